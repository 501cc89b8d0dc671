/*
 * Downloads one URL into the image loader's cache directory on an AsyncTask, naming the file after
 * the URL's last path segment. While copying, it passes each chunk's byte count to the listener.
 * When the task ends, it hands the listener its position and a success flag. The position is
 * whatever the caller gave, so the caller can match results to its own list.
 */
package com.elletor.ikido.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends AsyncTask<Void, Integer, Boolean> {

	/**
	 * onDownloadedBytes gets per-chunk counts, not a running total, so the receiver must sum them
	 * itself.
	 */
	public interface OnDownloadedBytesListener {
		void onDownloadedBytes(long downloadedBytes);
		void onFinishItem(int position, Boolean result);
	}

	private Context context;
	private String url;
	private int position;
	private OnDownloadedBytesListener listener;


	public DownloadFile(Context context, String url, int position,OnDownloadedBytesListener listener) {
		super();
		this.context = context;
		this.listener = listener;
		this.url = url;
		this.position = position;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		int count;
		InputStream input = null;
		OutputStream output = null;
		try { 
			URL fileUrl = new URL(url); 
			URLConnection connection = fileUrl.openConnection(); 

			connection.connect(); 
			// The file name is everything after the last '/'. For example, ".../son_ikido/a.mp3"
			// gives "a.mp3". A URL without '/' downloads nothing and ends with false.
			int index = url.lastIndexOf('/');
			if(index != -1){
				String nameFile = url.substring(index+1);
				input = new BufferedInputStream(fileUrl.openStream()); 
				File cacheDir = StorageUtils.getCacheDirectory(context);
				File file = new File(cacheDir, nameFile);
				output = new FileOutputStream(file); 

				// Copies in chunks of up to 1024 bytes and reports each chunk's real count, which
				// can be smaller than the buffer.
				byte data[] = new byte[1024];

				long total = 0; 

				while ((count = input.read(data)) != -1) { 
					total += count; 
					output.write(data, 0, count); 
					this.onProgressUpdate(count);
				} 

				output.flush(); 
				output.close(); 
				input.close(); 
				Log.e(nameFile, total + " bytes");
				return true;
			}
		} catch (Exception e) { 
			e.printStackTrace();
		} finally {
			// A failed download closes its streams too; closing twice is harmless.
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached after any exception or when the URL has no '/', so the listener then gets false.
		return false;
	}


	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// AsyncTask runs onPostExecute on the UI thread, so onFinishItem runs there.
		if(listener != null){
			listener.onFinishItem(position, result);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// A call without values reports nothing.
		if(values.length>0){
			long nbByte = values[0];
			if(listener != null){
				listener.onDownloadedBytes(nbByte);
			}
		}
	}



}
