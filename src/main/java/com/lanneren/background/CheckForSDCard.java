package com.lanneren.background;

import android.os.Environment;

public class CheckForSDCard 
{
  //Check If SD Card is present or not method
  public boolean isSDCardPresent() 
  {
	// True only when external storage is mounted read-write. A read-only mount returns false.
	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }
}
