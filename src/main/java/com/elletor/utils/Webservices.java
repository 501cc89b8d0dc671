/*
 * Runs an HTTP GET or POST with Apache HttpClient on a new thread, optionally behind a
 * non-cancelable progress dialog. The HttpResponse, or null on any failure, goes to the Callback
 * through a Handler. The shorter overloads show the dialog, and the two without a callback pass
 * null. The Handler is built without a Looper argument, so it binds to the calling thread's
 * Looper. executeQuery must therefore be called from a thread that has one, and the callback runs
 * there.
 */
package com.elletor.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elletor.R;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Webservices {

	public enum Method {
		GET,
		POST
	}
	
	/**
	 * Execute an HTTP GET request without parameters.
	 */
	public static void executeQuery(Context context, final String url) {
		executeQuery(context, Method.GET, url, new HashMap<String, String>());
	}
	
	public static void executeQuery(Context context, Method method, String url, HashMap<String, String> param) {
		executeQuery(context, true, method, url, param, null);
	}
	
	public static void executeQuery(Context context, Method method, String url, HashMap<String, String> param, final Callback callback) {
		executeQuery(context, true, method, url, param, callback);
	}
	
	public static void executeQuery(Context context, boolean showDialog, Method method, final String url, final HashMap<String, String> param, final Callback callback) {
		// Each query keeps its own dialog, so that it dismisses that one and no other.
		ProgressDialog dialog = null;
		if(showDialog)
			try {
				// Indeterminate and not cancelable; if showing fails, the exception is swallowed
				// and progress stays null.
				dialog = ProgressDialog.show(context, context.getString((R.string.loading)), context.getString(R.string.please_wait), true, false);
			} catch(Exception e) {}
		final ProgressDialog progress = dialog;
		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
		
				// 0 is the only code the worker threads send.
				switch (msg.what)
				{
					case 0:
						// Any exception from dismissing is ignored so that the callback still
						// runs.
						try {
							progress.dismiss();
						} catch(Exception e) {
						}
						
						if(callback != null)
							callback.run(msg.obj);
						break;
				
					default:
						break;
				}
			}
		};

		// One Message per query, filled in by the worker thread before it is posted to the
		// handler.
		final Message msg = new Message();
		switch(method) {
		case GET: 
			Thread get = new Thread() {
				public void run() {
					HttpResponse response = executeGetQuery(url, param);
					msg.obj = response;
					msg.what = 0;
					handler.sendMessage(msg);
				}
			};
			get.start();
			break;
		case POST:
			Thread post = new Thread() {
				public void run() {
					HttpResponse response = executePostQuery(url, param);
					msg.obj = response;
					msg.what = 0;
					handler.sendMessage(msg);
				}
			};
			post.start();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Execute the HTTP POST request; returns null on failure.
	 */
	private static HttpResponse executePostQuery(String url, HashMap<String, String> param) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
        
		HttpResponse response = null;
		try {
			// Add your data
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        
			// Every map entry becomes a form field of the request body; an exception anywhere in
			// building or sending leaves response null.
			for(String key : param.keySet()) {
		        nameValuePairs.add(new BasicNameValuePair(key, param.get(key)));
			}

	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        // Execute HTTP Post Request
	        response = httpclient.execute(httppost);
	        
		} catch (Exception e) { }
		
		return response;
	}
	
	/**
	 * Execute the HTTP GET request; the parameters are appended to the url, encoded as in a form.
	 * Returns null on failure.
	 */
	private static HttpResponse executeGetQuery(String url, HashMap<String, String> param) {
		HttpResponse response = null;
		
		try {
			HttpClient httpclient = new DefaultHttpClient();
			
			int i = 0;
			String paramStr = "";
			// Builds key=value pairs joined by '&', each part URL-encoded in UTF-8. For example
			// {a=1, b=x y} gives "a=1&b=x+y", though the order follows HashMap iteration.
			for(String key : param.keySet()) {
				if(i != 0)
					paramStr += "&";
				paramStr += URLEncoder.encode(key, "UTF-8")+"="+URLEncoder.encode(param.get(key), "UTF-8");
				i++;
			}
			
			// The query string is appended directly to url with nothing in between, so the
			// caller's url supplies any '?'. A URI syntax error is caught and yields null.
			HttpGet httpget = new HttpGet(new URI( url + paramStr ));
			
			// Asks caches along the way not to answer from a stored copy.
			httpget.addHeader("pragma", "no-cache");
			response = httpclient.execute(httpget);
		} catch (Exception e) {
		}
		return response;
	}
}
