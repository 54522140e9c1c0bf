package com.zalrato.school.models;

import com.zalrato.common.util.DENamedObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reason for an absence, listed in the reason popup by its name.
 */
public class DEAbsenceReason implements DENamedObject {
    private int idReason;
    private String name = "";

    public DEAbsenceReason() {
    }

    /**
     * Both keys are required, or JSONException is thrown.
     */
    public void load(JSONObject jsonReason) throws JSONException {
        this.idReason = jsonReason.getInt("idAbsenceReason");
        this.name = jsonReason.getString("name");
    }

    public int getIdReason() {
        return idReason;
    }

    @Override
    public String getName() {
        return name;
    }
}
