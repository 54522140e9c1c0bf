/*
 * Loads students for a filter list page by page from a remote service and turns each returned
 * entry into a student filter item. A call with page offset zero starts a fresh search: it clears
 * the list and bumps a generation counter. Each request captures that counter, so a reply from an
 * earlier search is dropped rather than mixed into the new results.
 */
package com.zalrato.school.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.school.controlers.DEServiceGenericSchool;
import com.zalrato.school.models.DEStudent;
import com.zalrato.school.models.iDEFilterItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEHealthNurseryStudentFilterView extends DEFilterView {

    ArrayList<iDEFilterItem> items = new ArrayList<iDEFilterItem>();
    int loadGeneration = 0;

    public DEHealthNurseryStudentFilterView(Context context) {
        super(context);
    }

    public DEHealthNurseryStudentFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DEHealthNurseryStudentFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
    }

    @Override
    int getPageSize() {
        return 20;
    }

    @Override
    public ArrayList<iDEFilterItem> getItems() {
        return items;
    }

    @Override
    void callLoadService(final String searchTerm, final int pageOffset) {

        // Offset zero marks a new search, so earlier results are discarded here; a later page
        // keeps the list and appends to it.
        if (pageOffset==0) {
            loadGeneration++;
            items.clear();
        }
        // Captured before the request so that the response handler can compare it with the counter
        // at reply time.
        final int generation = loadGeneration;

        new DEServiceGenericSchool((Activity)getContext()) {

            @Override
            public void onResponseError(DEServiceError error) {
                super.onResponseError(error);
            }

            @Override
            public void onResponseOk(JSONObject json) throws JSONException {
                // A page of an earlier search is dropped.
                if (generation != loadGeneration)
                    return;
                JSONObject data = json.getJSONObject("data");
                JSONArray jsonArray = data.getJSONArray("students");
                // Students are appended in response order; if an entry lacks one of the read keys,
                // a JSONException stops the loop, and the students already added stay in the list.
                for(int i=0; i<jsonArray.length(); i++){
                    JSONObject jsonStudent = jsonArray.getJSONObject(i);
                    DEStudent student = new DEStudent();
                    student.setIdReference(jsonStudent.getInt("idReference"));
                    student.setName(jsonStudent.getString("name"));
                    student.setGender(jsonStudent.getString("gender"));
                    student.setThumbnailURL(jsonStudent.getString("thumbnailURL"));
                    student.getImage().setIdMedia(jsonStudent.getInt("idMedia"));
                    items.add(student);
                }
                itemsAdapter.notifyDataSetChanged();
            }

            @Override
            public void fillServiceParameters() throws JSONException {
                serviceAddress    = "https://school-backend.example/services/timeline/masterDataService.php";
                serviceClassName  = "masterDataService";
                serviceMethodName = "getStudents";
                serviceParameters.put("searchTerm", searchTerm);
                serviceParameters.put("pageSize", getPageSize());
                // pageOffset counts pages, not rows: with a page size of 20, page 2 asks the
                // service to start at row 40.
                serviceParameters.put("pageOffset", getPageSize()*pageOffset);
            }
        }.doExecute();
    }

}
