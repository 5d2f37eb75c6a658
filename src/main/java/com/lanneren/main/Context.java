/*
 * Holds two integer constants, 1 and 2, named for phone-call debugging.
 */
package com.lanneren.main;

public class Context {
	public static final int DEBUG_PHONE_CALL_TEST			=1;
	public static final int DEBUG_PHONE_CALL_SKIP_TX		=2;

}
