/*
 * Describes a protocol question: its id, answer type and text, plus a list of options. The string
 * constants name the type values. load reads id, type and text from JSON and leaves options
 * untouched.
 */
package com.zalrato.school.models;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DEProtocolQuestion {

	public static final String QUESTION_OPTIONS = "OPTIONS";
	public static final String QUESTION_TEXT = "TEXT";
	public static final String QUESTION_TEMPERATURE = "TEMPERATURE";
	public static final String QUESTION_YESNO = "YESNO";
	public static final String TIME = "TIME";


	/**
	 * Package-visible so DEProtocolMeasurement.save can read it; only load sets it, so questions
	 * built with a constructor keep 0.
	 */
	int idQuestion;
	String text;
	String type;

	ArrayList<DEProtocolOption> options = new ArrayList<DEProtocolOption>();

	public DEProtocolQuestion(){}

	public DEProtocolQuestion(String type, String text, ArrayList<DEProtocolOption> options) {
		// A null options argument keeps the initial empty list, so this constructor never leaves
		// options null.
		if(options != null){
			this.options = options;
		}

		this.type = type;
		this.text = text;
	}

	public int getIdQuestion() {
		return idQuestion;
	}

	public String getText(){
		return text;
	}

	public void setText(String text){
		this.text = text;
	}

	public String getType() {
		return type;
	}

	public ArrayList<DEProtocolOption> getOptions() {
		return options;
	}

	public void setOptions(ArrayList<DEProtocolOption> options) {
		this.options = options;
	}

	/**
	 * All three keys are required, as JSONObject getInt and getString throw JSONException when a
	 * key is missing.
	 */
	public void load(JSONObject jsonQuestion) throws JSONException{
		this.idQuestion = jsonQuestion.getInt("idQuestion");
		this.type = jsonQuestion.getString("type");
		this.text = jsonQuestion.getString("text");
	}
}
