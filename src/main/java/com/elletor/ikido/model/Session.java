/*
 * Reads a session's id, date and grade from a JSON object and throws JSONException if any key is
 * missing. toString turns them into the list label: grade 2, for example, gives "Session du <date>
 * (dan 2)".
 */
package com.elletor.ikido.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An unfinished exam session, from one tab_get_session row.
 */
public class Session implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String date;
	private int grade;

	public Session(JSONObject object) throws JSONException {
		id = object.getInt("id_session");
		date = object.getString("date_session");
		grade = object.getInt("grade");
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return "Session du " + date + " (dan " + grade + ")";
	}
}
