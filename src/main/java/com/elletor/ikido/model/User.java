/*
 * Keeps the signed-in user as one shared instance, created on first use, whose fields login fills
 * and logout clears. isValid looks only at login, so after logout the instance is still there but
 * reports signed out and holds a null Progression.
 */
package com.elletor.ikido.model;

import android.content.Context;

import com.elletor.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, from connexion.php's user_info.
 */
public class User {

	private static User instance;

	private int id;
	private String login;
	private Progression progression;

	public static User getInstance() {
		if (instance == null) {
			instance = new User();
		}
		return instance;
	}

	/**
	 * Keeps the id and login and loads the Progression saved under the user id, or starts an empty
	 * one.
	 */
	public void login(Context context, JSONObject userInfo) throws JSONException {
		id = userInfo.getInt("id_user");
		login = userInfo.getString("login");

		// Any failure to read the saved file is printed and treated like a missing file, so an
		// unreadable save starts a new Progression instead of failing the login.
		Object saved = null;
		try {
			saved = Utils.load(Progression.fileName(id), context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		progression = (saved instanceof Progression) ? (Progression) saved : new Progression();
	}

	public boolean isValid() {
		return login != null;
	}

	public int getId() {
		return id;
	}

	public String getLogin() {
		return login;
	}

	public Progression getProgression() {
		return progression;
	}

	public User logout() {
		id = 0;
		login = null;
		progression = null;
		return this;
	}
}
