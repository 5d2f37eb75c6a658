/*
 * SQLite helper for a single history table whose six columns are all TEXT, with id as the primary
 * key. Rows move in and out as maps keyed by the strings "KEY_ID", "KEY_DEVICE", "KEY_TIME",
 * "KEY_LOGCODE", "KEY_MESSAGE" and "KEY_IP". What ReadHistoryData returns therefore has the same
 * shape that CreateHistoryData takes. Each of the two methods opens the database and closes it
 * before returning.
 */
package com.lanneren.background;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseHandler extends SQLiteOpenHelper 
{
    private static final String DATABASE_NAME = "SOS_Watch_History.db";	// Database Name 
    /**
     * onUpgrade is empty, so raising this number leaves an existing table as it is.
     */
    private static final int DATABASE_VERSION = 1;    					// Database Version

    private static final String TABLE_HISTORY = "history";		// History table name

    // History table column names
    private static final String KEY_ID = "id";
    private static final String KEY_DEVICE = "deviceID";
    private static final String KEY_TIME = "timeStamp";
    private static final String KEY_LOGCODE = "logCode";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_IP = "ipAddress";
    
    /**
     * IF NOT EXISTS keeps onCreate from failing when the table is already there.
     */
    private static final String CREATE_TABLE_HISTORY = "CREATE TABLE IF NOT EXISTS "
          + TABLE_HISTORY + "(" + KEY_ID + " TEXT PRIMARY KEY," 
    		+ KEY_DEVICE + " TEXT, " + KEY_TIME + " TEXT, " + KEY_LOGCODE + " TEXT, "
    		      + KEY_MESSAGE + " TEXT, " + KEY_IP + " TEXT )";
	

	public DatabaseHandler(Context context) 
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        db.execSQL(CREATE_TABLE_HISTORY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {

    }
    
    public void CreateHistoryData(ArrayList<HashMap<String, String>> data) 
    {
    	Log.d("PA_Debug", "CreateHistoryData");
    	SQLiteDatabase db = this.getWritableDatabase();
    	db.beginTransaction();
    	for(int i =0; i<data.size(); i++)
    	{
        	ContentValues values = new ContentValues();
	        // A map that lacks one of these keys yields null, which is stored as SQL NULL.
	        values.put(KEY_ID, data.get(i).get("KEY_ID"));
	        values.put(KEY_DEVICE, data.get(i).get("KEY_DEVICE"));
	        values.put(KEY_TIME, data.get(i).get("KEY_TIME"));
	        values.put(KEY_LOGCODE, data.get(i).get("KEY_LOGCODE"));
	        values.put(KEY_MESSAGE, data.get(i).get("KEY_MESSAGE"));
	        values.put(KEY_IP, data.get(i).get("KEY_IP"));
	        // insert returns -1 on an error such as a repeated id. That row is skipped, the loop
	        // goes on, and the other rows still commit.
	        long result = db.insert(TABLE_HISTORY, null, values);
	        Log.d("PanicAlarm", "Insert result : "+result);
    	}
        // Without setTransactionSuccessful, endTransaction would roll back every insert. An empty
        // list commits an empty transaction.
        db.setTransactionSuccessful();
	    db.endTransaction();
	    db.close();
    }
    
    public ArrayList<HashMap<String, String>> ReadHistoryData() 
    {
        SQLiteDatabase db = this.getReadableDatabase();
        
        ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        Cursor cursor = db.query(TABLE_HISTORY, 
        		new String[] { KEY_ID, KEY_DEVICE, KEY_TIME, KEY_LOGCODE, KEY_MESSAGE, KEY_IP }, 
        		KEY_DEVICE + " LIKE ? ", new String[]{"%"}, null, null, null);
        if (cursor.moveToFirst()) 
		{
	    	while (!cursor.isAfterLast()) 
		    {
	    		HashMap<String, String> onedata = new HashMap<String, String>();
	    		// Indexes 0 to 5 follow the order of the projection array above.
	    		onedata.put("KEY_ID", cursor.getString(0));
	            onedata.put("KEY_DEVICE", cursor.getString(1));
	            onedata.put("KEY_TIME", cursor.getString(2));
	            onedata.put("KEY_LOGCODE", cursor.getString(3));
	            onedata.put("KEY_MESSAGE", cursor.getString(4));
	            onedata.put("KEY_IP", cursor.getString(5));
		    	data.add(onedata);
			    cursor.moveToNext();
		    }
		}
        cursor.close();
        db.close();
        return data;
    }
}
