/*
 * Holds a finished session's score, question count and exam time read from JSON, and formats them
 * as a title and a message for display.
 */
package com.elletor.ikido.model;

import org.json.JSONObject;

public class Resultat {

	private double scoreSession;
	private int questionNumber;
	private int examTime;
	
	public Resultat(JSONObject object) {
		// A missing score gives NaN, which getTitle prints as "NaN"; missing ints give 0.
		scoreSession = object.optDouble("score_session");
		questionNumber = object.optInt("nbquestions_session");
		examTime = object.optInt("tpsExamen");
	}

	public double getScoreSession() {
		return scoreSession;
	}

	public void setScoreSession(double scoreSession) {
		this.scoreSession = scoreSession;
	}

	public int getQuestionNumber() {
		return questionNumber;
	}

	public void setQuestionNumber(int questionNumber) {
		this.questionNumber = questionNumber;
	}

	public int getExamTime() {
		return examTime;
	}

	public void setExamTime(int examTime) {
		this.examTime = examTime;
	}
	
	public String getTitle() {
		return "Votre note : " + scoreSession;
	}
	
	public String getMessage() {
		return "Temps d'examen : " + examTime + "\nNombre de questions : " + questionNumber;
	}
}
