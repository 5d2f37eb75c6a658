/*
 * Runs one HTTP request to the alert server in the background and hands the response body to
 * connectionResult on the UI thread. Callers first call SetWebAction, which stores the action
 * code, JSON body and device id in static fields. doInBackground turns the action into a URL. The
 * static POST then sends the body, records the status in responseCode and keeps the body in
 * return_id. Because these fields are static, every instance shares them: a location post (action
 * 2) appends the body returned by an earlier request.
 */
package com.lanneren.background;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerCommunication extends AsyncTask<String, Void, String>
{
    private final String SERVER_DOMAIN =                   System.getProperty("alert.server", "https://alerts.example/");
    private final String SERVER_POST_DEVICE_SOS =          SERVER_DOMAIN + "api/alert/voice";
    private final String SERVER_POST_DEVICE_SOS_LOCATION = SERVER_DOMAIN + "api/alert/location/";
    private final String SERVER_GET_DEVICE_INFORMATION =   SERVER_DOMAIN + "api/device/";
    /**
     * Appended after the device id for action 3.
     */
    private final String SERVER_REQUEST_ALERT_LIMIT = "/request/increaseAlertLimit";

    public static int action;

    private static String content = "";
    private static String return_id = "";
    private static String device_id = "";
    /**
     * Reset to 0 by SetWebAction and set by POST. If the request throws before a status arrives,
     * it keeps its old value.
     */
    public static int responseCode = 0;
    private SharedPreferences prefs;
    /**
     * Must be assigned before execute, since onPostExecute calls it directly.
     */
    public AsyncTaskResult<String> connectionResult = null;
	
    public void SetWebAction(int act, String post_content, String post_device_id)
    {
    	Log.d("PA_Debug", "SetWebAction: " + act + ", " + post_content + ", " + post_device_id);
    	action = act;
    	content = post_content;
    	device_id = post_device_id;
    	responseCode = 0;
    	// Queuing a location post sets Background.send_sms unless Background.skip_sms is set.
    	if(action == 2 && !Background.skip_sms)
    	{
    		Background.send_sms = true;
    	}
    }
    
	@Override
	protected String doInBackground(String... urls)
	{
		String url = "";
		Log.d("JSON_Test", "doInBackground: " + responseCode);
		boolean isPost = true;
        // SetWebAction zeroes responseCode, so 202 is seen here only when no SetWebAction call
        // came after a 202 response. In that case action 3 returns "completed" without sending a
        // request, and the other actions set Background.send_sms and carry on.
        if(responseCode == 202)
        {
        	if(action==3)
        		return "completed";
        	Background.send_sms = true;
        }
        else if(responseCode != 200)
        	Log.d("JSON_Test", "Fail: " + responseCode);
		// Action codes: 0 is a GET of device info; 1 voice alert, 2 location, 3 alert limit and 4
		// prepayment are POSTs. Any other code leaves url empty, so new URL throws inside POST and
		// the result is "".
		switch (action)
		{
		  case 0:
		      url = SERVER_GET_DEVICE_INFORMATION + device_id;
		      isPost = false;
	      	break;
		  case 1:
		      url = SERVER_POST_DEVICE_SOS;
			  break;
		  case 2:
		      url = SERVER_POST_DEVICE_SOS_LOCATION + return_id;
		      Log.d("JSON_Test", "return id: " + return_id);
			  break;
		  case 3:
		      url = SERVER_GET_DEVICE_INFORMATION + device_id + SERVER_REQUEST_ALERT_LIMIT;	
		      Log.d("JSON_Test", "post: " + url);
		      break;
		  case 4:
		      // For action 4, content goes into the path and is also sent as the POST body.
		      url = SERVER_GET_DEVICE_INFORMATION + device_id + "/prepayment/" + content;	
		      Log.d("JSON_Test", "post: " + url);
			  break;
		}
		return POST(url, isPost, action);
	}
	  
    @Override
	protected void onPostExecute(String result)
	{
    	Log.d("JSON_Test", "onPostExecute");
    	connectionResult.taskFinish(result);
	}
    
	@Override
	protected void onCancelled() 
	{
	   super.onCancelled();
    }
    
    public static String POST(String url, boolean isPost, int WebAction)
    {
        String result = "";
        HttpURLConnection conn = null;
        Log.d("JSON_Test", "POST: " + url  + "," + isPost + "," + WebAction);
        try 
        {
            URL mURL = new URL(url);
            conn = (HttpURLConnection) mURL.openConnection();
            // Allows up to 10 s to connect and 5 s for each read.
            conn.setReadTimeout(5000 /* milliseconds */);
            conn.setConnectTimeout(10000 /* milliseconds */);
            
            if(isPost == true)
            {
	            conn.setDoOutput(true);
	            conn.setRequestMethod("POST");
	            conn.setRequestProperty("Content-Type", "application/json");
	            Log.d("JSON_Test", "JSON: " + content);
	            final OutputStream out = conn.getOutputStream();
	            // getBytes uses the platform default charset, which is UTF-8 on Android.
	            out.write(content.getBytes());
	            out.flush();
	            out.close();
            }
            else
            	conn.setRequestMethod("GET");
            
            responseCode = conn.getResponseCode();
            Log.d("JSON_Test", "Response: " + responseCode);
            // 202 and 200 are handled alike: the body becomes both the result and the new
            // return_id. Any other status gives "request fail" for a GET and "" for a POST, with
            // return_id unchanged.
            if(responseCode == HttpURLConnection.HTTP_ACCEPTED)
            {
            	InputStream is = conn.getInputStream();
	            result = getStringFromInputStream(is);
	            return_id = result;
	            Log.d("JSON_Test", "Result: " + result);
            } 
            else if(responseCode == HttpURLConnection.HTTP_OK)
            {
            	InputStream is = conn.getInputStream();
            	result = getStringFromInputStream(is);
            	return_id = result;
            	Log.d("JSON_Test", "Result: " + result);
            }
            else if(isPost == false)
            {
           		result = "request fail";
            }
         } 
         catch (Exception e)
         {
           // result is only set after a body has been read, so an exception raised earlier, such
           // as a timeout, leaves it empty.
           e.printStackTrace();
         } 
         finally
         {
           	if(conn != null)
           	{
           		conn.disconnect();
        	}
         }
         return result;
    }
    
    private static String getStringFromInputStream(InputStream is) throws IOException 
    {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        String result = "";
        
        // Lines are joined without separators, so a body of "a" and "b" on two lines becomes "ab".
        for (String line = null; (line = bufferedReader.readLine()) != null;) 
        {
            result += line;
        }
        is.close();
        return result;
    }
}
