/*
 * Each instance copies one HTTP resource to external storage on its own thread. The body goes to a
 * .part file, which is renamed onto the final name only after the whole stream has been written. A
 * class-wide counter of running downloads, kept under the class lock, decides when the shared
 * status returns to 0. With two tasks, the status stays 1 until the second one ends.
 */
package com.lanneren.background;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file in the background into the root of external storage, under the last path
 * segment of its address. The static status is 1 while a download runs and 0 once none is left.
 */
public class DownloadTask {

	/**
	 * Volatile so a poll from another thread sees the latest value; set_download_status can
	 * overwrite it apart from the counter.
	 */
	private static volatile int download_status = 0;
	private static int running = 0;

	private final String downloadUrl;

	public DownloadTask(Context context, String downloadUrl) {
		this.downloadUrl = downloadUrl;
		if (!new CheckForSDCard().isSDCardPresent()) {
			Log.d("PA_Debug", "No external storage, download skipped: " + downloadUrl);
			return;
		}
		// Counted before the thread starts, so the status already reads 1 when the constructor
		// returns.
		synchronized (DownloadTask.class) {
			running++;
			download_status = 1;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
				synchronized (DownloadTask.class) {
					running--;
					if (running == 0)
						download_status = 0;
				}
			}
		}).start();
	}

	private void download() {
		// Takes the text after the last slash, e.g. an address ending in /firmware/v1.5.zip gives
		// v1.5.zip.
		String fileName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
		File outputFile = new File(Environment.getExternalStorageDirectory(), fileName);
		File partFile = new File(outputFile.getPath() + ".part");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// A non-200 answer ends here before any .part file exists; the finally block still
			// disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d("PA_Debug", "Download failed: " + conn.getResponseCode() + " " + downloadUrl);
				return;
			}
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(partFile);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			os.close();
			is.close();
			// Renamed only when complete, so a reader never sees half a file.
			outputFile.delete();
			partFile.renameTo(outputFile);
			Log.d("PA_Debug", "Downloaded: " + outputFile);
		} catch (Exception e) {
			Log.d("PA_Debug", "Download failed: " + e);
			partFile.delete();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static void set_download_status(int status) {
		download_status = status;
	}

	public static int get_download_status() {
		return download_status;
	}
}
