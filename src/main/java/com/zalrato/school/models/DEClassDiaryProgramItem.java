/*
 * Holds one dated program entry of a class diary and converts it to and from JSON. Each entry
 * pairs the content that was planned with the content that was actually taught. The setters raise
 * a change flag only when the new text differs from the old. load overwrites the fields directly
 * and leaves the flag alone, so a freshly loaded item reports no change.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.util.DEDate;

import org.json.JSONException;
import org.json.JSONObject;

public class DEClassDiaryProgramItem
{
    DEDate date;
    int idProgram = 0;
    String plannedContent = "";
    String actualContent = "";
    /**
     * Raised by the two content setters; nothing in this class lowers it again.
     */
    boolean isChanged = false;
    public boolean isChanged()
    {
        return isChanged;
    }

    public String getPlannedContent() {
        return plannedContent;
    }
    public void setPlannedContent(String value)
    {
        // value must be non-null, because equals is called on it. Passing the current text leaves
        // the flag untouched.
        if (!value.equals(plannedContent))
        {
            plannedContent = value;
            isChanged = true;
        }
    }

    public String getActualContent() {
        return actualContent;
    }

    public void setActualContent(String actualContent)
    {
        if (!actualContent.equals(this.actualContent))
        {
            this.actualContent = actualContent;
            isChanged = true;
        }
    }


    public void load(JSONObject jProgram) throws JSONException
    {
        JSONSafe jSafe = new JSONSafe(jProgram);
        this.idProgram = jSafe.getInt("idClassDiaryProgram");
        this.date = new DEDate(jSafe.getString("date"));
        this.plannedContent = jSafe.getString("program");
        this.actualContent = jSafe.getString("actual");
    }

    public void save(JSONObject jContent) throws JSONException
    {
        jContent.put("idClassDiaryProgram", this.idProgram);
        // date is assigned only in load, so an item needs a load before save can write it.
        jContent.put("date", this.date.toString());
        jContent.put("program", this.plannedContent);
        jContent.put("actual", this.actualContent);
    }

}
