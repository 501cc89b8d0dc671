/*
 * Creates the AsyncHttpClient on first use and gives the same one to every later caller, so
 * settings added to it are shared.
 */
package com.elletor.ikido.utils;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The app's one AsyncHttpClient.
 */
public class IKidoClient {

	private static AsyncHttpClient instance;

	public static AsyncHttpClient getInstance() {
		if (instance == null) {
			instance = new AsyncHttpClient();
		}
		return instance;
	}
}
