/*
 * Models one class-and-subject entry of the class diary, from a summary row in a list through its
 * full details and back out as JSON for saving. loadList fills the summary fields and the search
 * term from a list row, and loadDetails rebuilds students, shared timeboxes, presences, program,
 * events, time frames and evaluations from the detail payload. getDisplayList flattens these into
 * one mixed list for display, grouped by student or by timebox. saveDetails writes presences, the
 * program, events and evaluations back. loadDetails must run before saveDetails, because saving
 * reads the program item and the idClassDiary that loading sets.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.util.DEDate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEClassDiaryClassSubject {
    /**
     * Values for viewType that getDisplayList switches on; viewType starts as VIEW_STUDENTS, and
     * any unknown value is shown grouped by timebox.
     */
    public static final int VIEW_TIMEBOXES = 0;
    public static final int VIEW_STUDENTS = 1;

    String className;
    String subjectName;
    String professionalName;
    int studentCount;
    DEDate date;
    String levelName;
    int idClass;
    int idSubject;
    int idTimePlan;
    int idTimeFrame;
    int idClassDiary;
    int viewType = VIEW_STUDENTS;
    String searchTerm;
    /**
     * An empty string means no filtering; it must stay non-null because both display methods call
     * isEmpty on it.
     */
    String searchFilter = "";
    ArrayList<DEStudent> students = new ArrayList<DEStudent>();
    ArrayList<DEClassDiaryPresenceStatus> presenceStatuses = new ArrayList<DEClassDiaryPresenceStatus>();
    /**
     * Each presence links one student to one timebox; the all-students entry added by
     * addApplyToAllStudent also gets a presence per timebox.
     */
    ArrayList<DEClassDiaryStudentPresence> studentPresences = new ArrayList<DEClassDiaryStudentPresence>();
    ArrayList<DEClassDiaryProgramItem> programItems = new ArrayList<DEClassDiaryProgramItem>();
    ArrayList<DEClassDiaryEventItem> eventItems = new ArrayList<DEClassDiaryEventItem>();
    ArrayList<DETimeFrameItem> timeFrameItems = new ArrayList<DETimeFrameItem>();
    ArrayList<DEEvaluationCategory> evaluationCategories = new ArrayList<DEEvaluationCategory>();
    ArrayList<DEEvaluationItem> evaluationItems = new ArrayList<DEEvaluationItem>();
    /**
     * Holds one instance per distinct timebox (by equals), collected from the students' presences;
     * presences point at these shared instances.
     */
    ArrayList<DEClassDiaryTimebox> timeBoxes = new ArrayList<DEClassDiaryTimebox>();

    public String getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
    public int getViewType() { return this.viewType; }

    /**
     * Returns a new list each call, so callers can keep it while the underlying lists change.
     */
    public ArrayList<Object> getDisplayList() {
        switch (viewType) {
            case VIEW_STUDENTS:
                return  getDisplayStudents();
            case VIEW_TIMEBOXES:
                return getDisplayTimeBoxes();
            default:
                return getDisplayTimeBoxes();
        }
    }

    public ArrayList<DEEvaluationItem> getEvaluationItems() {
        return evaluationItems;
    }

    public ArrayList<DEClassDiaryPresenceStatus> getPresenceStatuses() {
        return presenceStatuses;
    }
    /**
     * Emits each timebox followed by the matching presences of the students that pass the filter,
     * in student order; with timeboxes T1, T2 and students A, B this gives [T1, pA1, pB1, T2, pA2,
     * pB2].
     */
    private ArrayList<Object> getDisplayTimeBoxes() {
        ArrayList<Object> arrayList = new ArrayList<Object>();
        for (DEClassDiaryTimebox timebox : timeBoxes) {
            arrayList.add(timebox);
            for (DEStudent student : students) {
                // Matching is a case-insensitive substring test on the student's searchTerm, so
                // the filter "ana" keeps a student whose term contains "Ana".
                if (!searchFilter.isEmpty())
                    if (!student.searchTerm.toLowerCase().contains(searchFilter.toLowerCase()))
                        continue;
                for (DEClassDiaryStudentPresence studentPresence: studentPresences) {
                    // Reference equality works only because checkAddTimebox makes all presences in
                    // one slot share the same timebox object.
                    if ((studentPresence.getStudent() == student) && (studentPresence.getTimeBox() == timebox))
                        arrayList.add(studentPresence);
                }
            }
        }
        return arrayList;
    }
    /**
     * Emits each student that passes the filter followed by all of that student's presences; with
     * A and B each in T1, T2 this gives [A, pA1, pA2, B, pB1, pB2].
     */
    private ArrayList<Object> getDisplayStudents() {
        ArrayList<Object> arrayList = new ArrayList<Object>();

        for (DEStudent student : students) {
            if (!searchFilter.isEmpty())
                if (!student.searchTerm.toLowerCase().contains(searchFilter.toLowerCase()))
                    continue;
            arrayList.add(student);
            for (DEClassDiaryStudentPresence studentPresence: studentPresences) {
                if (student == studentPresence.getStudent())
                    arrayList.add(studentPresence);
            }
        }
        return arrayList;
    }

    public void setIdClass(int idClass) {
        this.idClass = idClass;
    }

    public void setIdSubject(int idSubject) { this.idSubject = idSubject; }

    public void setDate(DEDate date) { this.date = date; }
    /**
     * Fills the summary fields from one list row through JSONSafe, then builds searchTerm as
     * level, class, subject and professional names joined by single spaces, e.g. "7 A Math
     * Teacher", which DEClassDiaryMain filters on.
     */
    public void loadList(JSONObject item) throws JSONException {
        JSONSafe data = new JSONSafe(item);
        className = data.getString("className");
        subjectName =  data.getString("subjectName");
        professionalName =  data.getString("professionalName");
        levelName = data.getString("levelName");
        studentCount = data.getInt("numberOfStudents");
        // search parameters
        idClass = data.getInt("idClass");
        idSubject = data.getInt("idSubject");
        idTimePlan = data.getInt("idTimePlan");
        idTimeFrame = data.getInt("idTimeFrame");
        date = new DEDate(data.getString("lastClassDiaryDay"));
        // search term
        searchTerm = String.format("%s %s %s %s", levelName, className, subjectName, professionalName);
    }

    public String getClassName() {
        return className;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getProfessionalName() {
        return professionalName;
    }

    public String getLevelName() {
        return levelName;
    }

    public int getIdClass() {
        return idClass;
    }

    public int getIdSubject() {
        return idSubject;
    }

    public int getIdTimePlan() {
        return idTimePlan;
    }

    public int getIdTimeFrame() {
        return idTimeFrame;
    }

    public int getStudentCount() {
        return studentCount;
    }

    public DEDate getDate() {
        return date;
    }

    /**
     * Linear search using equals: returns the already stored timebox if one matches, otherwise
     * stores and returns the given one, so two students in the same slot end up with one shared
     * object.
     */
    private DEClassDiaryTimebox checkAddTimebox(DEClassDiaryTimebox timebox) {
        for (DEClassDiaryTimebox t : timeBoxes) {
            if (t.equals(timebox))
                return t;
        }
        timeBoxes.add(timebox);
        return timebox;
    }
    /**
     * Iterates the keys of the students object (key order is whatever names() returns), loads each
     * student, then turns every entry of its "presences" array into a timebox plus a presence
     * record.
     */
    private void loadStudents(JSONObject students) throws JSONException {
        JSONArray studentNames = students.names();
        for (int i = 0; i < studentNames.length(); i++) {
            JSONObject jStudent = students.getJSONObject(studentNames.getString(i));
            DEStudent student = new DEStudent();
            student.loadClassDiaryDetails(jStudent);
            JSONArray timeSubjectBoxes = jStudent.getJSONArray("presences");
            for (int tsb = 0; tsb < timeSubjectBoxes.length(); tsb++) {
                JSONObject jTimebox = timeSubjectBoxes.getJSONObject(tsb);
                DEClassDiaryTimebox timebox = new DEClassDiaryTimebox();
                timebox.load(jTimebox);
                // The freshly loaded timebox is replaced by the shared instance so later identity
                // comparisons and addApplyToAllStudent see one object per slot.
                timebox = checkAddTimebox(timebox);
                DEClassDiaryStudentPresence studentPresence = new DEClassDiaryStudentPresence();
                studentPresence.student = student;
                studentPresence.timeBox = timebox;
                // The presence ids come from the same JSON object that described the timebox.
                studentPresence.idClassDiaryPresence = jTimebox.getInt("idClassDiaryPresence");
                studentPresence.idPresenceStatus = jTimebox.getInt("idPresenceStatus");
                studentPresences.add(studentPresence);
            }
            this.students.add(student);
        }
    }
    /**
     * Linear search returning the first student with that id, or null when none matches; event and
     * evaluation loading rely on the null to build placeholders.
     */
    public DEStudent getStudentById(int idStudent) {
        for (DEStudent s : students) {
            if (s.getId() == idStudent)
                return s;
        }
        return null;
    }
    private void loadPresenceStatuses(JSONArray statuses) throws JSONException {
        for (int i = 0; i < statuses.length(); i++) {
            JSONObject jItem = statuses.getJSONObject(i);
            DEClassDiaryPresenceStatus status = new DEClassDiaryPresenceStatus();
            status.load(jItem);
            presenceStatuses.add(status);
        }
    }
    private void loadEvents(JSONArray events) throws JSONException {
        for (int i = 0; i < events.length(); i++) {
            JSONObject jItem = events.getJSONObject(i);
            DEClassDiaryEventItem item = new DEClassDiaryEventItem();
            item.load(jItem, this);
            eventItems.add(item);
        }
    }
    public void loadProgram(JSONObject jProgramItem) throws JSONException {
        DEClassDiaryProgramItem item = new DEClassDiaryProgramItem();
        item.load(jProgramItem);
        programItems.add(item);
    }
    /**
     * Order matters: students must load before addApplyToAllStudent (which needs the timeboxes
     * they produce) and before events (which resolve students by id), and time frames and
     * categories must load before evaluation items that look them up.
     */
    public void loadDetails(JSONObject jMain) throws JSONException {
        // timeFrameItems, evaluationCategories and evaluationItems are not cleared here; their
        // loaders clear them.
        students.clear();
        presenceStatuses.clear();
        studentPresences.clear();
        timeBoxes.clear();
        programItems.clear();
        eventItems.clear();
        // id of classdiary
        idClassDiary = jMain.getInt("idClassDiary");
        // load statuses
        loadPresenceStatuses(jMain.getJSONArray("status"));
        // load students
        loadStudents(jMain.getJSONObject("students"));
        // add apply to all
        addApplyToAllStudent();
        // load program
        loadProgram(jMain.getJSONObject("program"));
        // load events
        loadEvents(jMain.getJSONArray("events"));
        // load timeframe items
        loadTimeFrameItems(jMain.getJSONArray("timeFrameItems"));
        // add an empty event
        addDefaultNewEvent();
        // load evaluation categories and items
        if (jMain.has("evaluationCategories")) loadEvaluationCategories(jMain.getJSONArray("evaluationCategories"));
        // When a key is absent its loader is not called, so the matching list keeps whatever an
        // earlier load left in it.
        if (jMain.has("evaluationItems")) loadEvaluationItems(jMain.getJSONArray("evaluationItems"));
    }
    private DEEvaluationCategory getEvaluationCategoryById(int idEvaluationCategory) {
        for (DEEvaluationCategory item : evaluationCategories) {
            if (item.idEvaluationCategory == idEvaluationCategory) return item;
        }
        return null;
    }
    private DETimeFrameItem getTimeFrameItemById(int idTimeFrameItem) {
        for (DETimeFrameItem item : timeFrameItems) {
            if (item.idTimeFrameItem == idTimeFrameItem) return item;
        }
        return null;
    }
    /**
     * Rebuilds evaluationItems, linking each to its category and time frame by id (null when no
     * match) and each student entry to a loaded student.
     */
    private void loadEvaluationItems(JSONArray items) throws JSONException {
        evaluationItems.clear();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            DEEvaluationItem evaluationItem = new DEEvaluationItem();
            // load
            evaluationItem.idEvaluationItem = item.getInt("idClassDiaryEvaluationItem");
            evaluationItem.category = getEvaluationCategoryById(item.getInt("idEvaluationCategory"));
            // Strips hyphens from the due date, so a value shaped YYYY-MM-DD reaches DEDate as
            // YYYYMMDD.
            String dateStr = item.getString("dueDate").replace("-","").replace("-","");
            evaluationItem.dueDate = new DEDate(dateStr);
            evaluationItem.name = item.getString("classDiaryEvaluationItemName");
            evaluationItem.isActive = item.getInt("isActive");
            evaluationItem.timeFrameItem = getTimeFrameItemById(item.getInt("idTimeFrameItem"));
            // students
            JSONArray evaluationItemStudents = item.getJSONArray("evaluationItemStudents");
            for (int sIndex = 0;sIndex < evaluationItemStudents.length();sIndex++) {
                JSONObject current = evaluationItemStudents.getJSONObject(sIndex);
                DEEvaluationItemStudent evaluationItemStudent = new DEEvaluationItemStudent();
                evaluationItemStudent.idEvaluationItemStudent = current.getInt("idEvaluationStudent");
                evaluationItemStudent.student = getStudentById(current.getInt("idStudent"));
                // A student id not in the current list (for example one no longer enrolled) gets
                // an inactive placeholder carrying the id and name from the payload, so the grade
                // entry is kept and saved back.
                if (evaluationItemStudent.student == null) {
                    DEStudent tempStudent = new DEStudent();
                    tempStudent.setActive(false);
                    tempStudent.setId(current.getInt("idStudent"));
                    tempStudent.setName(current.getString("evaluationItemStudentName"));
                    evaluationItemStudent.student = tempStudent;
                }
                evaluationItemStudent.evaluationItem = evaluationItem;
                evaluationItemStudent.value = current.getDouble("evaluationItemStudentValue");
                evaluationItemStudent.isActive = current.getInt("isActive");
                evaluationItem.students.add(evaluationItemStudent);
            }
            // add
            evaluationItems.add(evaluationItem);
        }
    }
    private void loadEvaluationCategories(JSONArray categories) throws JSONException {
        evaluationCategories.clear();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject jItem = categories.getJSONObject(i);
            DEEvaluationCategory category = new DEEvaluationCategory();
            category.load(jItem);
            evaluationCategories.add(category);
        }
    }
    private void loadTimeFrameItems(JSONArray items) throws JSONException {
        timeFrameItems.clear();
        for (int i = 0; i < items.length(); i++) {
            JSONObject jItem = items.getJSONObject(i);
            DETimeFrameItem timeFrameItem = new DETimeFrameItem();
            timeFrameItem.idTimeFrameItem = jItem.getInt("idTimeFrameItem");
            timeFrameItem.name = jItem.getString("name");
            timeFrameItem.startDate = new DEDate(jItem.getString("startDate"));
            timeFrameItem.endDate = new DEDate(jItem.getString("endDate"));
            timeFrameItems.add(timeFrameItem);
        }
    }
    /**
     * Adds a pseudo-student flagged as all-students at index 0 with one presence per timebox;
     * nothing is added when there are no students, so an empty class gets no such row.
     */
    private void addApplyToAllStudent() {
        if (students.size() > 0) {
            DEStudent student = new DEStudent();
            student.setIsAllStudents(true);
            for (DEClassDiaryTimebox timebox : timeBoxes) {
                DEClassDiaryStudentPresence presence = new DEClassDiaryStudentPresence();
                presence.timeBox = timebox;
                presence.student = student;
                studentPresences.add(presence);
            }
            students.add(0, student);
        }
    }
    /**
     * Puts an editable blank event dated with the subject's date at the front; because its
     * description is empty, saveDetails skips it until text is entered.
     */
    private void addDefaultNewEvent() {
        DEClassDiaryEventItem newEvent = new DEClassDiaryEventItem();
        newEvent.setDate(date);
        newEvent.setNew(true);
        newEvent.setEdited(true);
        newEvent.setDescription("");
        eventItems.add(0, newEvent);
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    /**
     * Empties the detail lists; evaluationItems and the summary fields are left as they are.
     */
    public void clearDetails() {
        students.clear();
        presenceStatuses.clear();
        timeBoxes.clear();
        studentPresences.clear();
        programItems.clear();
        eventItems.clear();
        timeFrameItems.clear();
        evaluationCategories.clear();
    }

    public ArrayList<DEClassDiaryStudentPresence> getStudentPresences() {
        return studentPresences;
    }

    public ArrayList<DEClassDiaryEventItem> getEventItems() {
        return eventItems;
    }

    public String getSearchTerm() { return searchTerm; }

    public ArrayList<DEClassDiaryProgramItem> getProgramItems() {
        return programItems;
    }
    /**
     * Writes one record per real student presence; the all-students pseudo-student is skipped
     * since its presences are not stored.
     */
    private void savePresences(JSONArray presences) throws JSONException {
        for (DEStudent student : students) {
            if (student.isAllStudents()) continue;
            for (DEClassDiaryStudentPresence presence : studentPresences) {
                if (presence.getStudent() != student) continue;
                // A status id of 0 is treated as not set and is not sent.
                if (presence.getIdPresenceStatus() == 0) continue;
                // add
                JSONObject jItem = new JSONObject();
                jItem.put("idClassDiary", idClassDiary);
                jItem.put("idStudent", student.getId());
                jItem.put("idClassDiaryPresence", presence.idClassDiaryPresence);
                // The timebox adds its own identifying keys to the same record.
                presence.getTimeBox().save(jItem);
                jItem.put("idPresenceStatus", presence.getIdPresenceStatus());
                presences.put(jItem);
            }
        }
    }
    /**
     * Fills jMain with idClassDiary, presences, program, events and evaluationItems.
     */
    public void saveDetails(JSONObject jMain) throws JSONException {
        // presences
        JSONArray presences = new JSONArray();
        savePresences(presences);
        jMain.put("idClassDiary", idClassDiary);
        jMain.put("presences", presences);
        // program item
        JSONObject jProgram = new JSONObject();
        // only the first program item is saved
        DEClassDiaryProgramItem item = programItems.get(0);
        item.save(jProgram);
        jMain.put("program", jProgram);
        // event items
        JSONArray jEvents = new JSONArray();
        for (DEClassDiaryEventItem eventItem : eventItems) {
            // An event is sent only when it has at least one student and a non-empty description,
            // which also leaves out the blank default event.
            if (eventItem.students.size() > 0) {
                if (!eventItem.getDescription().isEmpty()) {
                    JSONObject jEventItem = new JSONObject();
                    eventItem.save(jEventItem);
                    jEvents.put(jEventItem);
                }
            }
        }
        jMain.put("events", jEvents);
        // evaluation
        JSONArray jEvaluation = new JSONArray();
        // Every evaluation item is stamped with the date of this call, while dueDate keeps the
        // loaded value.
        DEDate today = new DEDate();
        for (DEEvaluationItem evaluationItem : evaluationItems) {
            JSONObject jEvaluationItem = new JSONObject();
            jEvaluationItem.put("idClassDiaryEvaluationItem", evaluationItem.idEvaluationItem);
            jEvaluationItem.put("idClassDiary", idClassDiary);
            // Category and time frame must be non-null here; items whose ids matched nothing at
            // load time would throw a NullPointerException.
            jEvaluationItem.put("idEvaluationCategory", evaluationItem.getEvaluationCategory().getIdEvaluationCategory());
            jEvaluationItem.put("idTimeFrameItem", evaluationItem.getTimeFrameItem().getIdTimeFrameItem());
            jEvaluationItem.put("date", today.toString());
            jEvaluationItem.put("dueDate", evaluationItem.getDueDate().toString());
            jEvaluationItem.put("name", evaluationItem.getName());
            // The name is written both as name and as description, and the flags, status and value
            // that follow are the same fixed values for every item.
            jEvaluationItem.put("description", evaluationItem.getName());
            jEvaluationItem.put("content", JSONObject.NULL);
            jEvaluationItem.put("isVisibleToStudent", 0);
            jEvaluationItem.put("isConsideredToFinalGrade", 1);
            jEvaluationItem.put("isClassWork", 0);
            jEvaluationItem.put("isHomework", 0);
            jEvaluationItem.put("status", "PUBLISHED");
            jEvaluationItem.put("value", 100);
            jEvaluationItem.put("isActive", evaluationItem.getIsActive());
            // students of evaluation item
            JSONArray jEvaluationStudents = new JSONArray();
            for (DEEvaluationItemStudent evaluationItemStudent : evaluationItem.getStudents()) {
                JSONObject jEvaluationStudent = new JSONObject();
                jEvaluationStudent.put("idEvaluationStudent", evaluationItemStudent.getIdEvaluationItemStudent());
                jEvaluationStudent.put("idStudent", evaluationItemStudent.getStudent().getId());
                jEvaluationStudent.put("status", "DRAFT");
                jEvaluationStudent.put("value", evaluationItemStudent.getValue());
                jEvaluationStudent.put("isActive", evaluationItemStudent.getIsActive());
                jEvaluationStudents.put(jEvaluationStudent);
            }
            jEvaluationItem.put("students", jEvaluationStudents);
            jEvaluation.put(jEvaluationItem);
        }
        jMain.put("evaluationItems", jEvaluation);
    }

    public ArrayList<DEEvaluationCategory> getEvaluationCategories() {
        return evaluationCategories;
    }

    public ArrayList<DETimeFrameItem> getTimeFrameItems() {
        return timeFrameItems;
    }

    /**
     * Picks the time frame whose start-to-end range includes today, falling back to the first
     * item, or null when there are none.
     */
    public DETimeFrameItem getTimeFrameItemForToday() {
        DEDate today = new DEDate();
        String todayStr = today.toString();
        for (DETimeFrameItem item : timeFrameItems) {
            String startDate = item.startDate.toString();
            String endDate = item.endDate.toString();
            // Bounds are inclusive and compared as the strings DEDate.toString produces, so this
            // relies on that format sorting in date order.
            if (todayStr.compareTo(startDate) >= 0 && todayStr.compareTo(endDate) <= 0) return item;
        }
        if (timeFrameItems.size() > 0) return timeFrameItems.get(0);
        return null;
    }

    public int getIdClassDiary() { return idClassDiary; }
}
