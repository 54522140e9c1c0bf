/*
 * Describes an evaluation category and its ordered evaluation levels, built from a JSON object.
 * Each level has an id, name, numeric value and icon, and the levels are read from the
 * evaluationLevels array. The category's name is exposed through DENamedObject.
 */
package com.zalrato.school.models;

import com.zalrato.common.util.DENamedObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEEvaluationCategory implements DENamedObject {
    int idEvaluationCategory;
    String name;
    ArrayList<DEEvaluationLevel> levels = new ArrayList<DEEvaluationLevel>();

    public void load(JSONObject jCategory) throws JSONException {
        this.idEvaluationCategory = jCategory.getInt("idEvaluationCategory");
        this.name = jCategory.getString("evaluationCategoryName");
        // Reloading replaces earlier levels instead of appending to them. Every level key is
        // required, so a missing one throws JSONException and leaves only the levels read so far.
        levels.clear();
        JSONArray jaLevels = jCategory.getJSONArray("evaluationLevels");
        for (int i = 0; i < jaLevels.length(); ++i) {
            JSONObject jLevel = jaLevels.getJSONObject(i);
            DEEvaluationLevel level = new DEEvaluationLevel();
            level.idEvaluationLevel = jLevel.getInt("idEvaluationLevel");
            level.name = jLevel.getString("evaluationLevelName");
            level.value = jLevel.getInt("evaluationLevelValue");
            level.icon = jLevel.getString("evaluationLevelIcon");
            levels.add(level);
        }

    }


    @Override
    public String getName() {
        return name;
    }

    public int getIdEvaluationCategory() {
        return idEvaluationCategory;
    }

    public ArrayList<DEEvaluationLevel> getLevels() {
        return levels;
    }
}
