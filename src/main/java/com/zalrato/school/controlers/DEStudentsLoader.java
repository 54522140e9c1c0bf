/*
 * Loads students page by page from the "masterDataService" "getStudents" operation into the
 * school. The size of the current list is used as the page offset, and the school's active student
 * search narrows the results. Each call asks for the next 40 students, and loadStudents merges the
 * returned data.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DEStudentsLoader extends DEServiceCaller {

    private DESchool school = null;

    public DEStudentsLoader(Activity activity, DESchool school) {
        super(activity, "masterDataService", "getStudents");
        this.school = school;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject result = new JSONObject();

        result.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        result.put("password", DEUserPreferences.getPassword(activity));
        result.put("pageSize", 40);
        // The offset is the number of students already held. For example, with 80 loaded this asks
        // for entries 80 to 119.
        result.put("pageOffset", school.getStudents().size());
        String search = school.getCurrentSearch(DESchool.SEARCH_STUDENT);
        // A null or empty search leaves searchTerm out, so the server returns the unfiltered list.
        if (!((search == null) || search.isEmpty()))
            result.put("searchTerm", search);

        return result;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject output) throws Exception {
        // On failure the school's list is left untouched.
        if (response.isResponseOk())
            school.loadStudents(output.getJSONObject("data"));
    }

    public DESchool getSchool() {
        return school;
    }

    @Override
    protected String getServiceAddress() {
        return "https://service-host.example/services/timeline/masterDataService.php";
    }
}
