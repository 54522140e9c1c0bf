/*
 * Models one class diary event: its date, description, post flag and the students it concerns,
 * plus what is needed to save changes. load resolves students through the owning
 * DEClassDiaryClassSubject and remembers their event record ids; save writes current and removed
 * students together with those ids. backupEventProperties and resetEventProperties let an edit be
 * cancelled, and setDescription only takes effect while the event is in edit mode.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.util.DEDate;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEClassDiaryEventItem {
    int idEvent;
    boolean isNew;
    DEDate date;
    String description;
    boolean isPost;
    ArrayList<DEStudent> students;
    ArrayList<DEStudent> studentsRemove;
    /**
     * Maps each loaded student to its event-student record id, so save can send the stored id even
     * if the student object's own field changes later.
     */
    HashMap<DEStudent, Integer> recordIds = new HashMap<DEStudent, Integer>();
    // edit mode
    boolean edited = false;
    /**
     * Snapshot taken by backupEventProperties for resetEventProperties to restore.
     */
    String backupDescription;
    ArrayList<DEStudent> backupStudents;

    public int getIdEvent() {
        return idEvent;
    }

    public boolean isNew() {
        return isNew;
    }

    public DEDate getDate() {
        return date;
    }

    public String getDescription() { return description; }

    public ArrayList<DEStudent> getStudents() {
        return students;
    }

    public ArrayList<DEStudent> getStudentsRemove() {
        return studentsRemove;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }
    public void setEdited(boolean isEdited) {
        edited = isEdited;
    }
    public boolean getEdited() { return edited; }
    public void setDate(DEDate date) {
        this.date = date;
    }
    /**
     * Outside edit mode the call is ignored, so callers must setEdited(true) first.
     */
    public void setDescription(String description) {
        if (edited) this.description = description;
    }

    public void setPost(boolean post) {
        isPost = post;
    }
    public boolean getPost() {
        return isPost;
    }

    public DEClassDiaryEventItem() {
        students = new ArrayList<DEStudent>();
        backupStudents = new ArrayList<DEStudent>();
        studentsRemove = new ArrayList<DEStudent>();
        date = new DEDate();
        edited = false;
    }

    public void backupEventProperties() {
        // backup
        backupDescription = description;
        // Copies the list so later changes to students do not alter the backup.
        backupStudents = new ArrayList<DEStudent>(students);
    }

    public void resetEventProperties() {
        // reset
        if (backupDescription != null) {
            description = backupDescription;
            backupDescription = null;
        }
        // An empty student backup is not restored, so cancelling cannot empty the student list.
        if (backupStudents != null && !backupStudents.isEmpty()) {
            students = backupStudents;
            backupStudents = null;
        }
    }

    /**
     * Fills the event from JSON; students are looked up by id in classSubject, so classSubject
     * must already have its students loaded.
     */
    public void load(JSONObject item, DEClassDiaryClassSubject classSubject) throws JSONException {
        JSONSafe json = new JSONSafe(item);
        idEvent = json.getInt("idEvent");
        date = new DEDate(json.getString("date"));
        description = json.getString("description");
        isPost = json.getBoolean("isPost");
        // students that made the event
        JSONArray jStudents = json.getJSONArray("students");
        for (int i = 0; i < jStudents.length(); i++) {
            JSONObject jStudent = jStudents.getJSONObject(i);
            DEStudent student = classSubject.getStudentById(jStudent.getInt("idStudent"));
            if (student == null) {
                student = new DEStudent();
                student.getIdClassDiaryEventStudent();
            } else {
                // set idClassDiaryEventStudent
                student.setIdClassDiaryEventStudent(jStudent.getInt("idClassDiaryEventStudent"));
                recordIds.put(student, jStudent.getInt("idClassDiaryEventStudent"));
            }
            students.add(student);
        }
    }
    /**
     * After save, studentsRemove is empty.
     */
    public void save(JSONObject jItem) throws JSONException {
        // The event is always sent as active; removed students are flagged through each student's
        // isActive value instead.
        jItem.put("idEvent", idEvent);
        jItem.put("isActive", 1);
        jItem.put("date", date.toString());
        jItem.put("description", description);
        jItem.put("isPost", isPost);
        jItem.put("edited", edited);
        // Add students removed
        ArrayList<DEStudent> aux = new ArrayList<DEStudent>(students);
        for (DEStudent s : studentsRemove) {
            boolean exist = false;
            for (DEStudent st : students) {
                if (st.getId() == s.getId()) exist = true;
            }
            if (!exist) aux.add(s);
        }
        JSONArray jStudents = new JSONArray();
        for (DEStudent student : aux) {
            JSONObject jStudent = new JSONObject();
            Integer recordId = recordIds.get(student);
            // Prefers the id remembered at load time and falls back to the id held by the student
            // object.
            jStudent.put("idClassDiaryEventStudent", recordId != null ? recordId : student.getIdClassDiaryEventStudent());
            jStudent.put("idStudent", student.getId());
            jStudent.put("isActive", student.isActive() ? 1 : 0);
            jStudents.put(jStudent);
        }
        // A new empty list is assigned, so each removal is sent only once.
        studentsRemove = new ArrayList<DEStudent>();
        jItem.put("students", jStudents);
    }
}
