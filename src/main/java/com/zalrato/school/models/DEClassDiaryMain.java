/*
 * Holds the list of class subjects loaded from a list payload and offers them filtered by a
 * case-insensitive search on each subject's search term, which combines level, class, subject and
 * professional names.
 */
package com.zalrato.school.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEClassDiaryMain {
    ArrayList<DEClassDiaryClassSubject> classSubjects = new ArrayList<DEClassDiaryClassSubject>();
    String searchFilter = "";

    /**
     * Appends to the existing list without clearing it.
     */
    public void loadList(JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            DEClassDiaryClassSubject classSubject = new DEClassDiaryClassSubject();
            classSubject.loadList(item);
            classSubjects.add(classSubject);
        }
    }
    public ArrayList<DEClassDiaryClassSubject> getClassSubjects() {
        // With an empty filter the stored list itself is returned; otherwise a new list of
        // matches, so "math" matches a term containing "Math".
        if (searchFilter.isEmpty()) return classSubjects;

        ArrayList<DEClassDiaryClassSubject> filtered = new ArrayList<>();
        for (DEClassDiaryClassSubject classSubject : classSubjects) {
            if (classSubject.getSearchTerm().toLowerCase().contains(searchFilter.toLowerCase())) {
                filtered.add(classSubject);
            }
        }
        return filtered;
    }

    public void setSearchFilter(String filter) {
        this.searchFilter = filter;
    }
}
