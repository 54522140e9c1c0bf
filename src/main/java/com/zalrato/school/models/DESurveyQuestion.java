/*
 * One question of a survey document: either a choice among DESurveyOption entries or a free-text
 * DESurveyAnswer. load builds these with owner pointing back to this question. selectOption sets
 * the selected flags across the options, and isEnabled defers to the owning document.
 */
package com.zalrato.school.models;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DESurveyQuestion {

	DESurveyDocument owner;
	
	int idSurveyQuestion;
	String question;
	int sortField;
	boolean isOption;
	
	DESurveyAnswer answer = null;
	
	ArrayList<DESurveyOption> options = new ArrayList<DESurveyOption>();
	
	/**
	 * "options" is read even for text questions, so it must be present. A text answer is loaded
	 * from this same question object. For choice questions answer stays null, so callers check
	 * isOption before reading it.
	 */
	public void load(JSONObject e) throws JSONException {
		idSurveyQuestion = e.getInt("idSurveyQuestion");
		isOption = e.getBoolean("isOption");
		question = e.getString("question");
		sortField = e.getInt("sortField");
		
		JSONArray optionsJSON = e.getJSONArray("options");
		
		options.clear();
		
		if (isOption)
		{
			for (int index = 0; index < optionsJSON.length(); index++) {
				JSONObject optionJSON = optionsJSON.getJSONObject(index);
				
				DESurveyOption newOption = new DESurveyOption();
				newOption.owner = this;
				newOption.load(optionJSON);
				options.add(newOption);
			}
		}
		else
		{
			answer = new DESurveyAnswer();
			answer.owner = this;
			answer.load(e);
		}
	}
	
	public String getQuestionText() {
		// Example: sortField 3 and question "Age?" give "3. Age?".
		return new Integer(sortField).toString() + ". " + question;
	}
	
	public boolean isOption() {
		return isOption;
	}

	public ArrayList<DESurveyOption> getOptions() {
		return options;
	}
	
	public DESurveyAnswer getAnswer() {
		return answer;
	}
	
	public void selectOption(DESurveyOption option) {

		Iterator<DESurveyOption> it = options.iterator();
		
		while (it.hasNext()) {
			DESurveyOption optionElement = it.next();
			
			// Matching by reference or by id means an option copy with the same id still selects
			// the stored one. Every non-matching option is cleared.
			if ((optionElement == option) || (optionElement.idSurveyOption == option.idSurveyOption))
				optionElement.selected = true;
			else
				optionElement.selected = false;
		}
	}
	
	public int getSortField() {
		return sortField;
	}
	
	public boolean isEnabled() {
		return this.owner.isEnabled(this);
	}
	
}
