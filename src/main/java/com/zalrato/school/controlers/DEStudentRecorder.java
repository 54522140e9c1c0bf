/*
 * Creates or updates a student through the "school" service. An id of Integer.MAX_VALUE marks a
 * student the server does not know yet, and it selects "createStudent" instead of
 * "setStudentData". On success, a new student gets its server id and is re-keyed in the school's
 * student collection. The photo's idMedia is recorded, and any pickers the server returns are
 * turned into DEPicker objects on the student. The student's service status goes from executing to
 * completed or error.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.models.DEPicker;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCallerImageSet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.models.DEStudent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEStudentRecorder extends DEServiceCallerImageSet {

    private DEStudent student = null;
    private DESchool school = null;

    public DEStudentRecorder(Activity activity, DEStudent student, DESchool school) {
        // The operation is fixed here, so the id must already be Integer.MAX_VALUE for a new
        // student before construction.
        super(activity, "school", student.getId() == Integer.MAX_VALUE? "createStudent" : "setStudentData");
        student.setServiceStatus(DEServiceStatus.EXCECUTING);
        this.student = student;
        this.school = school;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject result = new JSONObject(), wStudent = new JSONObject();
        result.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        result.put("password", DEUserPreferences.getPassword(activity));
        // The student's fields go into the same object that then gets mimeType and bytes, so all
        // of them sit side by side under "data".
        student.saveStudents(wStudent);
        wStudent.put("mimeType", "image/jpeg");
        wStudent.put("bytes", "");
        result.put("data", wStudent);
        return result;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject output) throws Exception {
        if (response.isResponseOk()) {
            JSONObject data = output.getJSONObject("data");
            // This must be checked before setId, because after that the id no longer equals the
            // new-student marker.
            if (student.getId() == Integer.MAX_VALUE) {
                int id = data.getInt("idStudent");
                student.setId(id);
                // Moves the entry from the placeholder key to the real one. For example, a
                // returned idStudent of 57 leaves the student under key 57 only.
                school.getStudents().remove(Integer.MAX_VALUE);
                school.getStudents().append(student.getId(), student);
            }
            // Defaults to 0 when idMedia is absent or JSON null, the value getImage treats as not
            // yet uploaded.
            int idMedia = 0;
            if (data.has("idMedia") && !data.isNull("idMedia"))
                idMedia = data.getInt("idMedia");
            // Only an image that actually holds a bitmap receives the id, and it is saved only
            // when the server returned a positive idMedia.
            if ((student.getImage() != null) && (student.getImage().getBitmapImage() != null)) {
                student.getImage().setIdMedia(idMedia);
                if (idMedia > 0)
                    student.getImage().saveImage();
            }
            // newPickers is optional, and when present it replaces the student's new-picker list
            // with one DEPicker per array element.
            if (data.has("newPickers")) {
                JSONArray pickers = data.getJSONArray("newPickers");
                ArrayList<DEPicker> newPickers = new ArrayList<>();
                for (int wi = 0; wi < pickers.length(); wi++) {
                    JSONObject wPicker = pickers.getJSONObject(wi);
                    DEPicker picker = new DEPicker();
                    picker.setIdPicker(wPicker.getInt("idPicker"));
                    picker.setName(wPicker.getString("name"));
                    picker.setDocument(wPicker.getString("document"));
                    picker.setMediaURL(wPicker.getString("fileName"));
                    picker.setIdMediaContent(wPicker.getInt("FK_idMediaContent"));
                    picker.setObservation(wPicker.getString("observation"));
                    // The student's kinship type list is attached before the picker's selected
                    // kinship type id is set.
                    picker.setKinshipTypes(student.getKinshipTypes());
                    picker.setKinshipType(wPicker.getInt("FK_idKinshipType"));
                    newPickers.add(picker);
                }
                student.setNewPickers(newPickers);
            }
            // Completed is set only after all parsing succeeds, so an exception above leaves the
            // status executing.
            student.setServiceStatus(DEServiceStatus.COMPLETED);
        }
        else
            student.setServiceStatus(DEServiceStatus.ERROR);
    }

    public DEStudent getStudent() {
        return student;
    }

    @Override
    public DEImage getImage() {
        // Returns the image only while its idMedia is 0, meaning it has not been stored on the
        // server; otherwise it returns null.
        return student.getImage().getIdMedia() == 0 ? student.getImage() : null;
    }
}
