package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The text answer of a survey question. It is loaded from the question's own object, whose
 * "answer" key DESurveyDocument also writes; a missing key gives an empty answer.
 */
public class DESurveyAnswer {

    public DESurveyQuestion owner;
    public String answer = "";

    public DESurveyAnswer() {
    }

    public void load(JSONObject e) throws JSONException {
        JSONSafe b = new JSONSafe(e);

        answer = b.getString("answer");
    }

    public String getAnswer() {
        return answer;
    }
}
