/*
 * Checks for newer watch firmware and fetches it. FirmwareCheck constructs a DownloadTask for
 * firmware.ini at the server base. It then parses the firmware.ini already on external storage and
 * compares the best version found with the device's current version string. The parsed version is
 * held in the static ver_major and ver_minor, which FirmwareDownload turns into the zip name, so
 * FirmwareDownload depends on an earlier parse.
 */
package com.lanneren.background;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Firmware 
{
	/**
	 * Base URL taken from the download.server system property when the class loads, or the literal
	 * default if that property is not set.
	 */
	private static String server = System.getProperty("download.server", "https://downloads.example/firmware-sos-watch/");
	public static String firmware_name;
	private static int ver_major = 0;
	private static int ver_minor = 0;
	
	/**
	 * Scans firmware.ini on external storage, leaves the highest version in ver_major and
	 * ver_minor and returns its line. FirmwareCheck reads those fields, not the return value.
	 */
	public static String get_firmware_version()
	{
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/firmware.ini");
        String line = "";
        String firmware = "";
        FileInputStream fis = null;
        try
        {
            // Returning here skips the reset below, so ver_major and ver_minor keep the values
            // from the previous scan.
            if (!file.exists())
                return "";
            fis = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            ver_major = 0;
            ver_minor = 0;

            while ((line = br.readLine()) != null)
            {
            	Log.d("PA_Debug","text: " + line);
            	// Fields are read by position: character 1 is the major, characters 3 and 4 the
            	// minor. For "v1.05", major is 1 and minor 5. A line without digits there, such as
            	// an empty one, is skipped.
            	if(line.matches(".\\d.\\d\\d.*"))
            	{
                    // Example with the fields at 1.05 mid-scan: "v1.07" has the same major and a
                    // higher minor, so it wins. "v2.00" has a higher major and replaces both
                    // fields. "v0.09" is ignored.
                    if(ver_major == Integer.valueOf(line.substring(1, 2)))
                    {
                    	if(ver_minor < Integer.valueOf(line.substring(3, 5)))
                    	{
                    		ver_minor = Integer.valueOf(line.substring(3, 5));
                    		firmware = line;
                    	}
                    }
                    else if(ver_major < Integer.valueOf(line.substring(1, 2)))
                    {
                    	ver_major = Integer.valueOf(line.substring(1, 2));
                		ver_minor = Integer.valueOf(line.substring(3, 5));
                		firmware = line;
                    }
            	}
            }
            br.close();
            Log.d("PA_Debug", "last line: " + firmware);
            return firmware;
        } 
        catch (IOException e)
        {
        	Log.d("PA_Debug", "Throw exception");
        	try
        	{
        		if(fis != null)
        			fis.close();
        	}
        	catch (IOException ex)
        	{
        	}
        }
		// After an IOException the fields keep whatever was parsed before the failure.
		return "";
	}
	
	public static boolean FirmwareCheck(Context context, String current_version)
	{
		boolean check_result = false;
		String URL = server + "firmware.ini";
	    new DownloadTask(context, URL);
        get_firmware_version();
       	// An empty current version reports no update. A non-empty one must be at least five
       	// characters in the same layout, or substring throws. Example: a parsed 1.07 against
       	// "v1.05" gives true, 1.03 gives false and 2.00 gives true.
       	if(!current_version.equals(""))
    	{
            if(ver_major == Integer.valueOf(current_version.substring(1, 2)))
            {
            	if(ver_minor > Integer.valueOf(current_version.substring(3, 5)))
                	check_result = true;
            }
            else if(ver_major > Integer.valueOf(current_version.substring(1, 2)))
            {
            	check_result = true;
        	}
    	}

		return check_result;
	}
	
	public static void FirmwareDownload(Context context)
	{
	    // The minor is written without padding, so version 1.05 gives "v1.5.zip".
	    firmware_name = "v" + ver_major + "." + ver_minor + ".zip";
		new DownloadTask(context, (server + firmware_name));
	}
}
