/*
 * Models a school class with its students, diary groups, diary activities and calendar events,
 * filled from JSON and written back to it. Each load method fills only part of the object.
 * loadListData and loadNameAndId read the name and id. loadDiary reads the diary header and then
 * calls loadDiaryDetails to rebuild groups, activities and students. loadCalendar reads the
 * events. Groups and activities are stored twice: in SparseArrays keyed by id for lookup and in
 * lists in JSON order for iteration and saving, and loadDiaryDetails clears and refills both
 * together. mergeDiary updates the students from a freshly loaded copy and keeps the existing
 * student objects where ids match.
 */
package com.zalrato.school.models;

import android.content.Context;
import android.util.SparseArray;
import android.widget.ImageView;

import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DENamedObject;
import com.zalrato.school.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEClass implements Comparable<DEClass>, iDEFilterItem, DENamedObject {
    protected int idClass = 0;
    protected SparseArray<DEStudent> students = new SparseArray<>();
    protected String name = "";
    /**
     * This field is package-private, and mergeDiary reads it directly from the other instance.
     */
    int unreadCount = 0;
    private int idDiaryVersion = 0;
    private int idLevelSubject = 0;
    private int subjectCount = 0;
    private boolean isDiaryLoaded = false;
    private String subjectName = "";
    private ArrayList<DEClassTeacher> professionals;
    private DEServiceStatus serviceStatus;
    private DELevel level;
    private boolean isNew;
    private int unreadNotificationCount = 0;

    private SparseArray<DEDiaryGroup> diaryGroups = new SparseArray<>();
    private ArrayList<DEDiaryGroup> diaryGroupsSorted = new ArrayList<>();
    private SparseArray<DEDiaryActivity> diaryActivities = new SparseArray<>();
    private ArrayList<DEDiaryActivity> diaryActivitiesSorted = new ArrayList<>();

    private DECalendarEventList events = new DECalendarEventList();
    /**
     * Holds the "pickers" JSON array taken during the last diary load; saveDiary writes it back as
     * is.
     */
    private JSONArray pickers = new JSONArray();

    public DEClass() {
        professionals = new ArrayList<>();
        serviceStatus = DEServiceStatus.UNKNOWN;
        level = null;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return this.unreadCount;
    }

    public DELevel getLevel() {
        return level;
    }

    public void setLevel(DELevel level) {
        this.level = level;
    }

    public int getIdLevelSubject() {
        return idLevelSubject;
    }

    public SparseArray<DEStudent> getStudents() {
        return students;
    }

    /**
     * For example, name "3A" with subject "Math" and subjectCount 2 gives "3A - Math"; with a
     * subjectCount of 1 or less, only "3A" is returned.
     */
    public String getClassSubjectName() {
        String classSubjectName = name;

        if (subjectCount > 1) {
            classSubjectName += " - " + subjectName;
        }

        return classSubjectName;
    }

    public String getName() {
        return name;
    }

    @Override
    public void putInImageView(ImageView view, DEServiceFragment.ServiceCallback callback) {
        view.setImageResource(R.drawable.ic_class_action);
    }

    @Override
    public String getExtraInfo(Context context) {
        return "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getClassId() {
        return idClass;
    }

    public void setClassId(int idClass) {
        this.idClass = idClass;
    }

    SparseArray<DEDiaryGroup> getDiaryGroups() {
        return diaryGroups;
    }

    SparseArray<DEDiaryActivity> getDiaryActivities() {
        return diaryActivities;
    }

    public void loadDiaryDetails(JSONObject jsonClass, boolean loadMedicines, boolean enableAllStudents) throws JSONException {
        idClass = jsonClass.getInt("idClass");
        idLevelSubject = jsonClass.getInt("idLevelSubject");
        // A missing unreadCount resets the count to 0 instead of keeping the old value.
        unreadCount = jsonClass.has("unreadCount") ? jsonClass.getInt("unreadCount") : 0;

        //region Load DiaryGroups
        diaryGroupsSorted.clear();
        diaryGroups.clear();
        JSONArray jsonDiaryGroups = jsonClass.getJSONArray("diaryGroups");
        for (int i = 0; i < jsonDiaryGroups.length(); i++) {
            JSONObject jsonDiaryGroup = jsonDiaryGroups.getJSONObject(i);
            DEDiaryGroup diaryGroup = new DEDiaryGroup();
            diaryGroup.load(jsonDiaryGroup);
            // A repeated group id replaces the earlier entry in diaryGroups, while both copies
            // stay in diaryGroupsSorted.
            this.diaryGroups.append(diaryGroup.getId(), diaryGroup);
            this.diaryGroupsSorted.add(diaryGroup);
        }
        //endregion

        //region Load DiaryActivities
        diaryActivitiesSorted.clear();
        this.diaryActivities.clear();
        JSONArray jsonDiaryActivities = jsonClass.getJSONArray("activities");
        for (int i = 0; i < jsonDiaryActivities.length(); i++) {
            JSONObject jsonDiaryActivity = jsonDiaryActivities.getJSONObject(i);
            DEDiaryActivity diaryActivity = new DEDiaryActivity();
            diaryActivity.load(jsonDiaryActivity, this, loadMedicines);
            // Activities that carry a medicine are kept only when loadMedicines is true; all other
            // activities are always kept.
            if (diaryActivity.getMedicine() == null || loadMedicines) {
                this.diaryActivities.append(diaryActivity.getId(), diaryActivity);
                this.diaryActivitiesSorted.add(diaryActivity);
            }
        }
        //endregion

        //region Load DiaryStudents
        students.clear();
        JSONArray jsonStudents = jsonClass.getJSONArray("students");
        for (int i = 0; i < jsonStudents.length(); i++) {
            JSONObject jsonStudent = jsonStudents.getJSONObject(i);
            DEStudent student = new DEStudent();

            // This adds an empty "pickers" array to the caller's JSON if none exists, and the
            // pickers field then refers to that same array. Because this runs inside the student
            // loop, an empty students array leaves pickers with its previous value.
            if(!jsonClass.has("pickers")) jsonClass.put("pickers", new JSONArray());
            pickers = jsonClass.getJSONArray("pickers");
            student.loadDiary(jsonStudent, this, jsonClass.getJSONArray("pickers"));
            this.students.append(student.getId(), student);
        }

        if(enableAllStudents){
            // Integer.MAX_VALUE is the key of the all-students entry. Since students were just
            // cleared, an entry can exist here only if the JSON held a student with that id, and
            // then it is only flagged rather than rebuilt.
            if(students.get(Integer.MAX_VALUE) == null) {
                DEStudent allStudents = new DEStudent();
                allStudents.setIsAllStudents(true);
                allStudents.defaultDiary(this);
                // The largest possible key keeps this entry last in the SparseArray's key order.
                students.append(Integer.MAX_VALUE, allStudents);
            } else {
                DEStudent allStudents = students.get(Integer.MAX_VALUE);
                allStudents.setIsAllStudents(true);
            }
        }
        //endregion
    }

    public void setDiaryLoaded(boolean diaryLoaded) {
        isDiaryLoaded = diaryLoaded;
    }

    public boolean isDiaryLoaded() {
        return isDiaryLoaded;
    }


    public void loadListData(JSONObject jsonClass) throws JSONException {
        this.name = jsonClass.getString("name");
        this.idClass = jsonClass.getInt("idClass");
    }

    void loadDiary(JSONObject jsonClass, boolean loadMedicines, boolean enableAllStudents) throws JSONException {
        this.name = jsonClass.getString("className");
        this.subjectName = jsonClass.getString("subjectName");
        this.subjectCount = jsonClass.getInt("subjectCount");
        // isDiaryLoaded comes from the JSON before the details are loaded, and getBoolean throws
        // if the key is missing.
        this.isDiaryLoaded = jsonClass.getBoolean("isDiaryLoaded");

        loadDiaryDetails(jsonClass, loadMedicines, enableAllStudents);
    }

    public void mergeDiary(DEClass classToMerge) {
        // Only unreadCount and the students are merged; name, groups, activities and events are
        // left as they are.
        unreadCount = classToMerge.unreadCount;

        //region Remove or Merge DiaryStudents
        int oldSize = this.students.size();
        // Removing a key shrinks the array, so both oldSize and i step back to revisit index i,
        // which now holds the next key. With keys 1, 2 and 3 where 2 is gone from the new copy, i
        // = 1 removes key 2, and the next pass reads key 3 at index 1.
        for (int i = 0; i < oldSize; i++) {
            int idStudent = this.students.keyAt(i);
            DEStudent currentStudent = this.students.get(idStudent);
            DEStudent newStudent = classToMerge.students.get(idStudent);
            if (currentStudent != null && newStudent != null) {
                // A student present in both copies keeps its object identity, and its data is
                // updated through DEStudent.mergeDiary.
                currentStudent.mergeDiary(newStudent);
            }

            if (currentStudent != null && newStudent == null) {
                this.students.remove(idStudent);
                oldSize--;
                i--;
            }
        }
        //endregion

        //region Add New DiaryStudents
        int newSize = classToMerge.students.size();
        // Students found only in the new copy are appended as the same objects, so both classes
        // share them afterwards.
        for (int i = 0; i < newSize; i++) {
            int idStudent = classToMerge.students.keyAt(i);
            DEStudent currentStudent = classToMerge.students.get(idStudent);
            DEStudent previousStudent = this.students.get(idStudent);
            if (currentStudent != null && previousStudent == null) {
                this.students.append(idStudent, currentStudent);
            }
        }
        //endregion
    }

    /**
     * Only activities kept at load time are reached, in their JSON order.
     */
    void importStudentStatusIntoActivities(DEStudent student) {
        for (DEDiaryActivity activity : diaryActivitiesSorted) {
            activity.importStudentStatus(student);
        }
    }

    /**
     * The keys written here mirror what loadDiary and loadDiaryDetails read, so this output can be
     * loaded again. unreadCount is not written, so reloading this output sets it to 0.
     */
    void saveDiary(JSONObject jsonClass) throws Exception {
        jsonClass.put("className", name);
        jsonClass.put("idClass", idClass);
        jsonClass.put("idLevelSubject", idLevelSubject);
        jsonClass.put("subjectName", subjectName);
        jsonClass.put("subjectCount", subjectCount);
        jsonClass.put("isDiaryLoaded", isDiaryLoaded);
        jsonClass.put("pickers", pickers);

        //region Save Diary Groups
        JSONArray JSONDiaryGroups = new JSONArray();
        for (DEDiaryGroup diaryGroup : diaryGroupsSorted) {
            JSONObject JSONDiaryGroup = new JSONObject();
            diaryGroup.save(JSONDiaryGroup);
            JSONDiaryGroups.put(JSONDiaryGroup);
        }
        jsonClass.put("diaryGroups", JSONDiaryGroups);
        //endregion

        //region Save Diary Activities
        JSONArray jsonActivities = new JSONArray();
        for (DEDiaryActivity activity : diaryActivitiesSorted) {
            JSONObject jsonActivity = new JSONObject();
            activity.save(jsonActivity);
            jsonActivities.put(jsonActivity);
        }
        jsonClass.put("activities", jsonActivities);
        //endregion

        //region Save Diary Students
        JSONArray jsonStudents = new JSONArray();
        // Students are written in key order, so an all-students entry, if present, comes last and
        // is saved like any other student.
        for (int i = 0; i < this.students.size(); i++) {
            DEStudent student = this.students.valueAt(i);
            JSONObject jsonStudent = new JSONObject();
            student.saveDiary(jsonStudent);
            jsonStudents.put(jsonStudent);
        }
        jsonClass.put("students", jsonStudents);
        //endregion
    }

    void loadNameAndId(JSONObject jsonClass) throws JSONException {
        this.name = jsonClass.getString("name");
        this.idClass = jsonClass.getInt("idClass");
        // A missing or null idDiaryVersion becomes 0.
        this.idDiaryVersion = !jsonClass.has("idDiaryVersion") || jsonClass.isNull("idDiaryVersion") ? 0 : jsonClass.getInt("idDiaryVersion");
    }

    public void saveNameAndId(JSONObject jsonClass) throws JSONException {
        jsonClass.put("name", this.name);
        jsonClass.put("idClass", this.idClass);
        jsonClass.put("idDiaryVersion", this.idDiaryVersion);
        // idLevel is written only when a level is set, and loadNameAndId does not read it back.
        if (level != null) {
            jsonClass.put("idLevel", level.getIdLevel());
        }
    }

    void loadCalendar(JSONObject jsonClass, SparseArray<DEStudent> students) throws JSONException {
        this.name = jsonClass.getString("name");
        this.idClass = jsonClass.getInt("idClass");

        JSONArray jsonEvents = jsonClass.getJSONArray("events");
        // The students passed in, not this class's own students, are handed to the event list
        // load.
        this.events.load(jsonEvents, students);
    }

    void saveCalendar(JSONObject jsonClass) throws JSONException {
        jsonClass.put("name", this.name);
        jsonClass.put("idClass", this.idClass);

        JSONArray activities = new JSONArray();
        this.events.save(activities);

        jsonClass.put("events", activities);
    }

    public DECalendarEventList getEvents() {
        return events;
    }

    public ArrayList<DEClassTeacher> getProfessionals() {
        return professionals;
    }

    public void setProfessionals(ArrayList<DEClassTeacher> professionals) {
        this.professionals = professionals;
    }

    public DEServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(DEServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    /**
     * Copies the students into a new list sorted by DEStudent's natural order; an all-students
     * entry is included if present.
     */
    public ArrayList<DEStudent> getSortedStudentsList() {
        ArrayList<DEStudent> result = new ArrayList<>();

        for (int i = 0; i < this.students.size(); i++) {
            result.add(this.students.valueAt(i));
        }

        Collections.sort(result);

        return result;
    }

    @Override
    public int compareTo(DEClass o) {
        return this.name.compareTo(o.name);
    }

    /**
     * Returns true as soon as any student reports unfinished status recordings.
     */
    boolean hasUnfinishedStatusRecordings() {
        for (int i = 0; i < students.size(); i++) {
            if (students.valueAt(i).hasUnfinishedStatusRecordings()) {
                return true;
            }
        }

        return false;
    }

    public ArrayList<DEDiaryGroup> getDiaryGroupsSorted() {
        return diaryGroupsSorted;
    }

    /**
     * Scans the id-keyed map, which holds the same activities as the sorted list because both are
     * filled together.
     */
    public boolean hasPresence() {
        for (int i = 0; i < diaryActivities.size(); i++) {
            if (diaryActivities.valueAt(i).isPresence()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAbsence() {
        for (int i = 0; i < diaryActivities.size(); i++) {
            if (diaryActivities.valueAt(i).isAbsence()) {
                return true;
            }
        }
        return false;
    }

    ArrayList<DEDiaryActivity> getDiaryActivitiesSorted() {
        return this.diaryActivitiesSorted;
    }

    public int getUnreadNotificationCount() {
        return unreadNotificationCount;
    }

    void setUnreadNotificationCount(int unreadNotificationCount) {
        this.unreadNotificationCount = unreadNotificationCount;
    }

    @Override
    public boolean hasImage() {
        // Always true, since putInImageView always sets the fixed class icon and ignores the
        // callback.
        return true;
    }
}
