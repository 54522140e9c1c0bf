/*
 * Level with an id, a name and a list of DESubject entries, read from and written to JSON. load
 * appends one subject per element of the "subjects" array, and save writes the same three keys, so
 * a saved level can be loaded back.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DELevel {
    int idLevel;
    String name;
    ArrayList<DESubject> subjects;

    public DELevel() {
        subjects = new ArrayList<DESubject>();
    }

    /**
     * Subjects are appended to the list the constructor made, which is not cleared first, so the
     * list grows with each call.
     */
    public final void load(JSONObject jsonObject) throws JSONException {
        JSONSafe jSafe = new JSONSafe(jsonObject);
        idLevel = jSafe.getInt("idLevel");
        name = jSafe.getString("name");
        // Read from the plain JSONObject rather than jSafe, so a missing "subjects" key throws
        // JSONException.
        JSONArray arraySubjects = jsonObject.getJSONArray("subjects");
        for (int i = 0; i < arraySubjects.length(); i++) {
            JSONObject obj = arraySubjects.getJSONObject(i);
            DESubject subject = new DESubject();
            subject.load(obj);
            this.subjects.add(subject);
        }
    }

    public final JSONObject save() throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("idLevel", this.idLevel);
        obj.put("name", this.name);
        JSONArray array = new JSONArray();
        for (DESubject subject : subjects) {
            array.put(subject.save());
        }
        obj.put("subjects", array);
        return obj;
    }

    public int getIdLevel() {
        return idLevel;
    }

    public String getName() {
        return name;
    }

    /**
     * Linear scan that returns the first subject with a matching id, or null when none matches or
     * the list is empty.
     */
    public DESubject getSubjectById(int idSubjectToFind) {
        for (DESubject subject : subjects) {
            if (subject.getIdSubject() == idSubjectToFind) return subject;
        }
        return null;
    }

    public ArrayList<DESubject> getSubjects() {
        return subjects;
    }
}
