package com.elletor.ikido.model;

import android.content.Context;

import com.elletor.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

public class Progression implements Serializable {

	private static final long serialVersionUID = 7041826908352143801L;

	/**
	 * Maps a reference to "true"; only the presence of a key is checked.
	 */
	private HashMap<Integer, String> progression;

	public Progression() {
		progression = new HashMap<Integer, String>();
	}

	public boolean put(Context context, int reference) {
		if(progression == null)
			progression = new HashMap<Integer, String>();

		// put gives the earlier value, so null means the reference is new and has to be saved.
		if (progression.put(reference, "true") == null) {
			save(context);
			return true;
		}

		return false;
	}

	public boolean has(int reference) {
		if(progression == null)
			progression = new HashMap<Integer, String>();

		return progression.get(reference) != null;
	}

	/**
	 * Kept apart from the Examiners, which Entrainement saves under their dan's number.
	 */
	public static String fileName(int userId) {
		return "progression_" + userId;
	}

	/**
	 * Saved under the user id in the name, and only for a valid user; an IOException returns
	 * false.
	 */
	public boolean save(Context context) {
		User user = User.getInstance();

		if (user.isValid()) {
			try {
				return Utils.save(this, fileName(user.getId()), context);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
