/*
 * Callback through which ServerCommunication passes each finished request's response string.
 */
package com.lanneren.background;

public interface AsyncTaskResult<T>
{
   public void taskFinish(T result);
}
