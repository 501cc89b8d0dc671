/*
 * Serializable exam session built from the create-session reply: its reflection time, its session
 * id and a list of Situations, each holding attack and technique items. The situations' item lists
 * are treated as one flat sequence. size counts every item across all situations. getItem and
 * getSituation turn a flat position into the item, or the situation that owns it. leftAnswers
 * counts down the questions as they are answered.
 */
package com.elletor.ikido.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Examiner implements Serializable {

	private static final long serialVersionUID = 3345402850230903594L;

	private ArrayList<Situation> situations;
	private int reflexionTime;
	private int sessionId;

	private int answeredQuestions;

	public Examiner(JSONObject object) {
		situations = new ArrayList<Situation>();
		answeredQuestions = 0;
		
		try {
			reflexionTime = object.optInt("duree_reflexion");
			sessionId = object.optInt("id_session");

			// getJSONArray throws when the key is missing; the catch then leaves situations empty,
			// while the reflection time and session id are already set.
			JSONArray tabArrayExaminer = object.getJSONArray("tab_combo_examiner");

			for (int i = 0; i < tabArrayExaminer.length(); i++) {
				JSONObject situationObject = tabArrayExaminer.optJSONObject(i);

				Situation situation = new Situation(situationObject);
				situations.add(situation);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean add(Situation object) {
		return situations.add(object);
	}

	public ArrayList<Situation> getSituations() {
		return situations;
	}

	public int getReflexionTime() {
		return reflexionTime;
	}

	public void setReflexionTime(int reflexionTime) {
		this.reflexionTime = reflexionTime;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
	
	public int size() {
		int size = 0;
		
		for (Situation s : situations) {
			size += s.getAttaqueTechniques().size();
		}
		
		return size;
	}
	
	/**
	 * Subtracts each situation's count until the position fits; for example, with counts 3 and 2,
	 * position 4 becomes 1 and returns the second situation's item 1. A position past the end
	 * returns null.
	 */
	public Object getItem(int position) {
		for (Situation s : situations) {
			if(s.getAttaqueTechniques().size() > position)
				return s.getAttaqueTechniques().get(position);

			position -= s.getAttaqueTechniques().size();
		}
		
		return null;
	}
	
	/**
	 * Walks the situations the same way as getItem, but returns the situation that holds the
	 * position.
	 */
	public Situation getSituation(int position) {
		for(Situation s : situations) {
			if(s.getAttaqueTechniques().size() > position)
				return s;

			position -= s.getAttaqueTechniques().size();
		}
		
		return null;
	}
	
	/**
	 * Returns the count before this call's own answer is recorded; with 5 items, successive calls
	 * return 5, 4, 3 and so on.
	 */
	public int leftAnswers() {
		int leftAnswers = size() - answeredQuestions;
		answeredQuestions++;
		
		return leftAnswers;
	}
}
