/*
 * Fetches the students of one class from the master data service, optionally narrowed by a search
 * term. The class id and term are fixed in the constructor. A successful response replaces the
 * contents of the student list, and getStudents returns that same list object each time.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DEStudent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEClassDiaryEventStudentsLoader  extends DEServiceCaller{

    @Override
    protected String getServiceAddress() {
        return "https://backend.example/services/timeline/masterDataService.php";
    }

    public enum LoadMode{
        RESET,
        ADD
    }

    private LoadMode mode;
    private ArrayList<DEStudent> students = new ArrayList<>();
    private int idClass;
    private String searchTerm;

    public DEClassDiaryEventStudentsLoader(Activity activity, int idClass, String searchTerm){
        super(activity, "masterDataService", "getClassStudents");
        this.idClass = idClass;
        this.searchTerm = searchTerm;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject input = new JSONObject();
        input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        input.put("password", DEUserPreferences.getPassword(activity));
        input.put("idClass", idClass);
        // A null term leaves the key out entirely instead of sending null.
        if(searchTerm != null){
            input.put("searchTerm", searchTerm);
        }
        return input;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject responseObject) throws Exception {
        if (response.isResponseOk()) {
            JSONArray array = responseObject.getJSONObject("data").getJSONArray("students");
            int length = array.length();
            // The list is cleared only after data.students has been read, so a failed response or
            // a missing key keeps the previous students.
            students.clear();
            for (int i = 0; i < length; i++) {
                JSONObject data = array.getJSONObject(i);
                DEStudent student = new DEStudent();
                // Each student is filled from its element with loadClassDiaryEvent, in array
                // order.
                student.loadClassDiaryEvent(data);
                students.add(student);
            }
        }
    }

    public ArrayList<DEStudent> getStudents() {
        return students;
    }
}
