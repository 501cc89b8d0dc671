/*
 * Helpers that check for a network connection and store one serializable object per file in the
 * app's private storage. load reads back exactly what save wrote under the same name.
 */
package com.elletor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Utils {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the info is null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Serializes the object into the app's private file of that name.
	 */
	public static boolean save(Object object, String name, Context context) throws IOException {
		// MODE_PRIVATE overwrites any earlier file of that name, so each save replaces the stored
		// object.
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
		return true;
	}

	/**
	 * Reads back what save wrote under that name, or null where nothing was saved.
	 */
	public static Object load(String name, Context context) throws IOException, ClassNotFoundException {
		ObjectInputStream in;
		try {
			in = new ObjectInputStream(context.openFileInput(name));
		} catch (FileNotFoundException e) {
			// Only a missing file is turned into null; other read errors and unknown classes are
			// still thrown.
			return null;
		}
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
