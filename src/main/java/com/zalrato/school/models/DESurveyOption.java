/*
 * One choice of a survey question, read from JSON through JSONSafe. selectMe makes the owning
 * question set this option as selected and clear the others. isEnabled asks the question's owning
 * document, so owner and owner.owner must both be set first, as DESurveyQuestion.load and
 * DESurveyDocument.load do.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONException;
import org.json.JSONObject;

public class DESurveyOption {

	int idSurveyOption;
	String option;
	int sortField;
	boolean selected;

	public DESurveyQuestion owner;

	public void load(JSONObject e) throws JSONException {
		JSONSafe b = new JSONSafe(e);

		idSurveyOption = b.getInt("idSurveyOption");
		option = b.getString("option");
		sortField = b.getInt("sortField");
		selected = b.getBoolean("selected");
	}

	public String getOption() {
		return option;
	}

	public int getSortField() {
		return sortField;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void selectMe() {
		owner.selectOption(this);
	}
	
	public boolean isEnabled() {
		return this.owner.owner.isEnabled(this);
	}

}
