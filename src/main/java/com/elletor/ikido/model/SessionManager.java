/*
 * Serializable list of Session objects built from a JSON array, with size, emptiness and
 * positional access.
 */
package com.elletor.ikido.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager implements Serializable {
	
	private static final long serialVersionUID = 2189574013081861903L;
	private ArrayList<Session> sessions;
	
	public SessionManager() {
		sessions = new ArrayList<Session>();
	}

	public SessionManager(JSONArray tabGetSession) {
		this();

		// An entry that is not an object throws, is printed and is skipped, so the list can be
		// shorter than the array.
		for(int i=0; i < tabGetSession.length(); i++) {
			try {
				JSONObject sessionObject = tabGetSession.getJSONObject(i);

				Session session = new Session(sessionObject);
				sessions.add(session);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public ArrayList<Session> getSessions() {
		return sessions;
	}

	public boolean hasSession() {
		return sessions != null && sessions.size() > 0; 
	}

	public int size() {
		return sessions.size();
	}

	public Object getItem(int position) {
		// A position outside 0 to size() - 1 throws IndexOutOfBoundsException.
		return sessions.get(position);
	}
}
