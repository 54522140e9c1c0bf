/*
 * Holds one school's data in memory and converts it to and from JSON: school details,
 * professionals and roles, classes with their students and diary, medicines grouped by time,
 * calendar events, notification contacts with their drafts, and the selected calendar
 * destinations. Many sections come in load/save pairs that use the same JSON keys. The loaders
 * fill shared collections such as classes, students, professionals and teacherRoles, and later
 * steps resolve ids against what earlier steps put there, so the order of steps inside each loader
 * matters. The medicine time groups also drive the Android alarms: each group's 1-based position
 * is its broadcast request code.
 */
package com.zalrato.school.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DETime;
import com.zalrato.school.alarms.AlarmReceiver;
import com.zalrato.school.jobIntentAlarms.JobAlarmReceiver;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DESchool {
    /**
     * Search-mode indexes into currentSearches; each value from 0 to 3 fits inside its five slots.
     */
    public static final int SEARCH_PROFESSIONAL = 3;
    public static final int SEARCH_STUDENT = 0;
    public static final int SEARCH_RESPONSIBLE = 1;
    public static final int SEARCH_CLASS = 2;
    public static final int SEARCH_NOTIFICATION_CONTACT = 3;

    /**
     * Target resolution passed to DEImage.loadFromSD for both the portrait and the landscape
     * school image.
     */
    public static final int IMAGE_DISPLAY_RESOLUTION = 300;
    private int idSchool;
    private String schoolName= "";
    private String CNPJ;
    private String cityRegistration;
    private String address;
    private String neighborhood;
    private String city;
    private String state;
    private String ZIP;
    private String mediaURL;
    private String mediaURLLandscape;
    /**
     * Refilled from the school JSON by loadSchoolData and written back in the same order by
     * saveSchoolData, as are the telephones below.
     */
    private ArrayList<String> emails = new ArrayList<>();
    private ArrayList<String> telephones = new ArrayList<>();
    private DEImage image = new DEImage();
    private DEImage imageLandscape = new DEImage();
    private DEProfessional principal = null;
    /**
     * Role names keyed by role id; on save, each keyAt/valueAt pair becomes an entry with an id
     * and a name.
     */
    private SparseArray<String> professionalRoles = new SparseArray<>();
    private SparseArray<String> teacherRoles = new SparseArray<>();
    /**
     * Students keyed by id. loadCalendar and loadStudents fill it, and
     * removeStudentDuplicatesFromDiary empties it.
     */
    private SparseArray<DEStudent> students = new SparseArray<>();
    private SparseArray<DEResponsible> responsibles = new SparseArray<>();
    /**
     * Levels keyed by idLevel. Classes take their DELevel from here, so this map must be filled
     * before classes are read.
     */
    private SparseArray<DELevel> levels = new SparseArray<>();
    private SparseArray<String> kinshipTypes = new SparseArray<>();
    private ArrayList<DEClass> classes = new ArrayList<>();
    /**
     * One entry per distinct medicine time, with at most one null-time group. It is sorted at the
     * end of loadMedicines and is also the list the alarms are built from.
     */
    private ArrayList<DEMedicineTimeGroup> medicineTimeGroups = new ArrayList<>();
    private ArrayList<DEProfessional> professionals = new ArrayList<>();
    private ArrayList<DENotificationContact> notificationContacts = new ArrayList<>();
    /**
     * Server timestamp text from "currentTimestamp", set by loadNotificationContacts; empty until
     * that runs.
     */
    private String notificationTimestamp = "";
    private DEServiceStatus serviceStatus;
    /**
     * Written by loadCalendar ("editSchoolEvents"), loadNotificationContacts ("canRemove") and
     * loadNotifications ("schoolLevelEnabled"), so whichever of these ran last decides the value.
     */
    private boolean schoolLevelEnabled = false;
    private boolean notificationScheduleEnabled = false;
    private boolean notificationSendAudioEnabled = false;
    /**
     * Defaults to "v2". loadNotificationContacts overwrites it, and only "v3" changes
     * messagesFilter.
     */
    private String messagesVersion = "v2";
    private boolean isInternalMessagesEnabled = false;
    private String messagesFilter = "";
    /**
     * One remembered search string per SEARCH_ mode; slots stay null until set.
     */
    private String[] currentSearches = new String[5];
    private DENotificationSenderList senders = new DENotificationSenderList();
    private ArrayList<DEKinship> kinships = new ArrayList<>();
    private DECalendarEventList schoolEvents = new DECalendarEventList();
    private ArrayList<DECalendarWeek> calendarWeeks = new ArrayList<>();
    /**
     * Flat display list that mixes DELoadingBlock, DECalendarWeek, DECalendarDay and
     * DECalendarMonth objects, hence the Object element type. buildCalendarList and
     * buildSearchList rebuild it.
     */
    private ArrayList<Object> calendarList = new ArrayList<>();
    private ArrayList<DECustomFieldGroup> defaultCustomFields = new ArrayList<>();

    /**
     * Message counts per scope, read from "notificationByScope". They stay 0 until that key
     * arrives.
     */
    private int publicMessageCount;
    private int privateMessageCount;
    private int externalMessageCount;

    // CALENDAR DESTINATIONS
    private StatusArrayList<DECalendarDestination> calendarDestinations = new StatusArrayList<>();
    /**
     * Destinations the user picked. Entries are told apart by getIdDestination, not by object
     * identity.
     */
    public ArrayList<DECalendarDestination> calendarSelectedDestinations = new ArrayList<>();

    public ArrayList<DECustomFieldGroup> getDefaultCustomFields() {
        return defaultCustomFields;
    }

    public boolean isNotificationScheduleEnabled() {return this.notificationScheduleEnabled;}
    public boolean isNotificationSendAudioEnabled() {return this.notificationSendAudioEnabled;}

    public StatusArrayList<DECalendarDestination> getCalendarDestinations() {
        return calendarDestinations;
    }

    /**
     * searchMode must be from 0 to 4 or the array access throws ArrayIndexOutOfBoundsException. A
     * mode that was never set returns null.
     */
    public String getCurrentSearch(int searchMode) {
        return currentSearches[searchMode];
    }

    /**
     * Same index range as getCurrentSearch; a later call for the same mode overwrites the earlier
     * string.
     */
    public void setCurrentSearch(String currentSearch, int searchMode) {
        this.currentSearches[searchMode] = currentSearch;
    }
    public boolean isSearchActive() {
        return false;
    }

    public int getPublicMessageCount() {
        return publicMessageCount;
    }

    public int getPrivateMessageCount() {
        return privateMessageCount;
    }

    public int getExternalMessageCount() { return externalMessageCount; }

    public String getMessagesFilter() {
        return this.messagesFilter;
    }

    public void setMessagesFilter(String messagesFilter) {
        this.messagesFilter = messagesFilter;
    }

    public ArrayList<DEClass> getClasses() {
        return classes;
    }

    public String getNotificationTimestamp() {
        return notificationTimestamp;
    }

    /**
     * Stores the given list itself, so later changes by the caller show up here.
     */
    public void setClasses(ArrayList<DEClass> classes) {
        this.classes = classes;
    }

    public ArrayList<DECalendarWeek> getCalendarWeeks() {
        return this.calendarWeeks;
    }

    /**
     * Returns the group whose time equals the given one, counting two nulls as equal, or appends
     * and returns a new group when none matches. The scan has no break, so it returns the last
     * match. Example: with groups for 08:00 and null, a null time returns the null group, while
     * 09:30 creates and returns a new 09:30 group.
     */
    private DEMedicineTimeGroup addTimeGroup(DETime time) {
        DEMedicineTimeGroup timeGroup = null;
        for (DEMedicineTimeGroup _tGroup : this.medicineTimeGroups) {
            if (_tGroup.getTime() == null && time == null) {
                timeGroup = _tGroup;
            }
            if (_tGroup.getTime() != null && time != null && _tGroup.getTime().equals(time)) {
                timeGroup = _tGroup;
            }
        }

        if (timeGroup == null) {
            timeGroup = new DEMedicineTimeGroup(time);
            this.medicineTimeGroups.add(timeGroup);
        }

        return timeGroup;
    }

    public ArrayList<Object> getCalendarList() {
        return this.calendarList;
    }

    /**
     * Replaces the display list with one DECalendarDay per search hit, built from the event's
     * start date and holding only that event. Two hits on the same date give two separate day
     * entries, and no loading blocks are added.
     */
    public void buildSearchList(ArrayList<DECalendarEvent> searchResults) {
        this.calendarList.clear();
        for (DECalendarEvent event : searchResults) {
            DECalendarDay calendarDay = new DECalendarDay(event.getStartDate());
            calendarDay.addEvent(event);
            this.calendarList.add(calendarDay);
        }
    }

    /**
     * Flattens calendarWeeks into the display list. It starts with a loading block, then adds each
     * week followed by its days and, when the week closes a month, a month separator, then a
     * closing loading block. Example: two seven-day weeks where the second ends a month give 1 + 8
     * + 9 + 1 = 19 entries. With no weeks the list holds a single loading block.
     */
    public void buildCalendarList() {
        this.calendarList.clear();
        if (this.calendarWeeks.size() > 0) {
            this.calendarList.add(new DELoadingBlock());
            for (DECalendarWeek week : this.calendarWeeks) {
                this.calendarList.add(week);
                for (DECalendarDay day : week.getDays()) {
                    this.calendarList.add(day);
                }

                if (week.isMonthEnd()) {
                    DECalendarMonth calendarMonth = new DECalendarMonth(week.getMonthSeparatorDate());
                    this.calendarList.add(calendarMonth);
                }
            }

            this.calendarList.add(new DELoadingBlock());
        } else {
            this.calendarList.add(new DELoadingBlock());
        }
    }

    public  ArrayList<DENotificationContact> getNotificationContacts() {
        return notificationContacts;
    }

    /**
     * Looks up the system AlarmManager and cancels every medicine alarm request code for the
     * current group count.
     */
    public void cancelAndroidAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        cancelAndroidAlarms(context, alarmManager);
    }

    /**
     * Picks the receiver class with the same API-level test as setAndroidAlarms, because a
     * PendingIntent matches only when both the component and the request code match. The isAlarm
     * extra set on older devices does not affect matching, since PendingIntent matching ignores
     * extras.
     */
    public void cancelAndroidAlarms(Context context, AlarmManager alarmManager) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= 29) {
            intent = new Intent(context, JobAlarmReceiver.class);
        } else {
            intent = new Intent(context, AlarmReceiver.class);
        }
        // One PendingIntent per alarm that setAndroidAlarms may have set: broadcasts with codes 1..n.
        for (int requestCode = 1; requestCode <= getMedicineTimeGroups().size(); requestCode++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
            // Each failed cancel is reported and the loop goes on, so one failure does not stop
            // the cancelling of later codes.
            try {
                alarmManager.cancel(pendingIntent);
            } catch (Exception e) {
                new DEBug(this.getClass().getSimpleName(), "cancelAndroidAlarms", e).doReportBug();
            }
        }
    }

    /**
     * Rebuilds the medicine alarms. It first cancels the codes for the current group count. Only
     * when the "enableMedicineAlarms" preference is on does it then schedule one RTC_WAKEUP alarm
     * per group whose time lies after now. Because cancelling comes first, turning the preference
     * off still clears alarms set earlier.
     */
    public void setAndroidAlarms(final Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        cancelAndroidAlarms(context, alarmManager);

        if (DEUserPreferences.getBoolean(context, "enableMedicineAlarms")) {
            DETime now = new DETime();
            int requestCode = 0;
            for (DEMedicineTimeGroup group : getMedicineTimeGroups()) {
                // The code advances for every group, skipped ones included, so the group at
                // 0-based position i always uses code i+1, which lines up with
                // cancelAndroidAlarms. Example: with groups [null, 08:00, 12:00] at 10:00, only
                // code 3 is set, for 12:00.
                requestCode++;
                DETime time = group.getTime();
                // Groups with no time, or with a time already past, get no alarm. The comparison
                // uses epoch milliseconds from DETime.toCalendar.
                if (time != null && time.toCalendar().getTimeInMillis() > now.toCalendar().getTimeInMillis()) {
                    PendingIntent pendingIntent;
                    if (Build.VERSION.SDK_INT >= 29)  { // Android 10
                        // API 29 and above: an exact alarm allowed while the device is idle,
                        // delivered to JobAlarmReceiver with no extras.
                        pendingIntent = PendingIntent.getBroadcast(context, requestCode/*.RequestCode*/, new Intent(context, JobAlarmReceiver.class), 0);
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.toCalendar().getTimeInMillis(), pendingIntent);
                    } else {
                        // Older API levels: an inexact set() alarm delivered to AlarmReceiver with
                        // isAlarm=true.
                        Intent intent = new Intent(context, AlarmReceiver.class);
                        intent.putExtra("isAlarm", true);
                        pendingIntent = PendingIntent.getBroadcast(context, requestCode/*.RequestCode*/, intent, 0);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, time.toCalendar().getTimeInMillis(), pendingIntent);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds medicineTimeGroups from "todayMedicines", where each array entry is one medicine
     * with its own "time". Entries that share a time end up in the same group through
     * addTimeGroup. The final sort fixes the group order, which the alarm request codes follow.
     */
    public void loadMedicines(JSONObject jsonMedicineTimeGroups) throws Exception {
        this.medicineTimeGroups.clear();

        JSONArray jsonTimeGroups = jsonMedicineTimeGroups.getJSONArray("todayMedicines");

        for (int i = 0; i < jsonTimeGroups.length(); i++) {
            JSONObject jsonMedicineGroup = jsonTimeGroups.getJSONObject(i);
            String jsonTime = jsonMedicineGroup.getString("time");
            DETime time = null;
            // The literal text "null" is treated like a missing time, so such medicines join the
            // single null-time group.
            if (jsonTime != null && !jsonTime.equals("null")) {
                time = new DETime(jsonTime);
            }

            DEMedicineTimeGroup timeGroup = addTimeGroup(time);
            DEMedicine medicine = new DEMedicine();
            medicine.loadMedicines(jsonMedicineGroup);
            timeGroup.addMedicine(medicine);
        }

        // Sorting waits until all entries are grouped and uses DEMedicineTimeGroup's natural
        // ordering.
        Collections.sort(this.medicineTimeGroups);
    }

    public  ArrayList<DEMedicineTimeGroup> getMedicineTimeGroups() {
        return medicineTimeGroups;
    }

    /**
     * Replaces classes with those in "classes", each loading its own diary with the two flags. It
     * then merges students that appear in several classes of the same level subject.
     */
    public void loadDiary(JSONObject jsonDiary, boolean isResponsible, boolean enableAllStudents) throws Exception {
        this.classes.clear();
        JSONArray jsonClasses = jsonDiary.getJSONArray("classes");

        for (int i = 0; i < jsonClasses.length(); i++) {
            JSONObject jsonClass = jsonClasses.getJSONObject(i);
            DEClass _class = new DEClass();
            _class.loadDiary(jsonClass,isResponsible,enableAllStudents);
            this.classes.add(_class);
        }
        this.removeStudentDuplicatesFromDiary();
    }

    /**
     * For each local class, merges the diary of every tmpSchool class with the same class id.
     * Classes found only in tmpSchool are ignored, and tmpSchool is only read.
     */
    public void mergeDiary(DESchool tmpSchool) {
        for (DEClass _class : classes) {

        for (DEClass _tmpClass : tmpSchool.classes) {
                if (_class.getClassId() == _tmpClass.getClassId()) {
                    _class.mergeDiary(_tmpClass);
                }
            }
        }
    }

    /**
     * Within each idLevelSubject, makes all classes share one DEStudent per student id. The first
     * class seen keeps its instance; in later classes the duplicate's activities are imported into
     * that instance and the slot is replaced with it. Example: student 42 in classes A and B of
     * the same subject ends up as A's object in both, now holding B's activities too. Classes with
     * a different idLevelSubject keep separate objects. this.students is emptied here and not
     * refilled.
     */
    private void removeStudentDuplicatesFromDiary() {
        this.students.clear();
        SparseArray<SparseArray<DEStudent>> classStudentsByKey = new SparseArray<>();
        for (DEClass _class : this.classes) {
            SparseArray<DEStudent> currentStudentList = classStudentsByKey.get(_class.getIdLevelSubject());
            if (currentStudentList == null) {
                currentStudentList = new SparseArray<>();
                classStudentsByKey.append(_class.getIdLevelSubject(), currentStudentList);
            }

            for (int i = 0; i < _class.getStudents().size(); i++) {
                DEStudent student = _class.getStudents().valueAt(i);

                int idStudent = student.getId();

                if (idStudent == Integer.MAX_VALUE) {
                    // DIRECT MESSAGE STUDENT (PREVENT IMPORT ERROR)
                    continue;
                }

                DEStudent currentStudent = currentStudentList.get(idStudent);
                // The identity check lets the same object appear again under another class without
                // being merged into itself.
                if (currentStudent == null || currentStudent == student) {
                    currentStudentList.append(idStudent, student);
                } else {

                    // IMPORT ACTIVITIES AND MEDICINES AND SET LOCAL VALUE (FOR MEDICINES / ACTIVITIES ADMINISTERED OFFLINE)
                    // if student exists on a previous subject, add activities and medicines to the original student
                    currentStudent.importDiaryActivities(student);
                    // Runs before setValueAt, so the class's activities are updated against the
                    // merged student that is about to replace the duplicate.
                    _class.importStudentStatusIntoActivities(currentStudent);
                    _class.getStudents().setValueAt(i, currentStudent);
                }
            }
        }
    }


    /**
     * Writes each class's diary in list order under "classes", the key loadDiary reads.
     */
    public void saveDiary(JSONObject jsonDiary) throws Exception {
        JSONArray jsonClasses = new JSONArray();
        int classListSize = this.classes.size();
        for (int i = 0; i < classListSize; i++) {
            JSONObject jsonClass = new JSONObject();
            DEClass _class = this.classes.get(i);
            _class.saveDiary(jsonClass);
            jsonClasses.put(jsonClass);
        }
        jsonDiary.put("classes", jsonClasses);
    }

    /**
     * Rebuilds students, school events and classes from calendar JSON. Students are loaded first
     * because both schoolEvents.load and DEClass.loadCalendar receive the filled students map.
     * Missing keys raise JSONException through getString, getBoolean and getJSONArray.
     */
    public void loadCalendar(JSONObject jsonCalendarData) throws Exception {
        this.schoolName = jsonCalendarData.getString("schoolName");
        this.schoolLevelEnabled = jsonCalendarData.getBoolean("editSchoolEvents");

        // LOAD STUDENTS FIRST
        this.students.clear();
        JSONArray jsonStudents = jsonCalendarData.getJSONArray("students");
        for (int i = 0; i < jsonStudents.length(); i++) {
            JSONObject jsonStudent = jsonStudents.getJSONObject(i);
            DEStudent student = new DEStudent();
            student.loadCalendar(jsonStudent);
            this.students.append(student.getId(), student);
        }

        // LOAD SCHOOL CALENDAR EVENTS
        JSONArray jsonSchoolEvents = jsonCalendarData.getJSONArray("schoolEvents");
        this.schoolEvents.load(jsonSchoolEvents, this.students);

        this.classes.clear();
        // LOAD CLASSES
        JSONArray jsonClasses = jsonCalendarData.getJSONArray("classes");
        for (int i = 0; i < jsonClasses.length(); i++) {
            JSONObject jsonClass = jsonClasses.getJSONObject(i);
            DEClass _class = new DEClass();
            _class.loadCalendar(jsonClass, this.students);
            this.classes.add(_class);
        }
    }

    /**
     * Writes the same keys loadCalendar reads (schoolName, editSchoolEvents, students,
     * schoolEvents, classes), so the result can be loaded back.
     */
    public void saveCalendar(JSONObject jsonCalendarData) throws Exception {
        jsonCalendarData.put("schoolName", this.schoolName);
        jsonCalendarData.put("editSchoolEvents", this.schoolLevelEnabled);

        // SAVE STUDENTS
        JSONArray jsonStudents = new JSONArray();
        for (int i = 0; i < this.students.size(); i++) {
            DEStudent student = this.students.valueAt(i);
            JSONObject jsonStudent = new JSONObject();
            student.saveCalendar(jsonStudent);
            jsonStudents.put(jsonStudent);
        }

        jsonCalendarData.put("students", jsonStudents);

        // SAVE SCHOOL EVENTS
        JSONArray jsonSchoolEvents = new JSONArray();
        this.schoolEvents.save(jsonSchoolEvents);
        jsonCalendarData.put("schoolEvents", jsonSchoolEvents);


        // SAVE CLASSES
        JSONArray jsonClasses = new JSONArray();
        for (int i = 0; i < this.classes.size(); i++) {
            DEClass _class = this.classes.get(i);
            JSONObject jsonClass = new JSONObject();
            _class.saveCalendar(jsonClass);
            jsonClasses.put(jsonClass);
        }
        jsonCalendarData.put("classes", jsonClasses);


    }

    public boolean isSchoolLevelEnabled() {return this.schoolLevelEnabled;}

    public String getSchoolName() {
        return this.schoolName;
    }


    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public DENotificationSenderList getSenders() {
        return senders;
    }
    /**
     * Linear scan that returns the first class with that id, or null.
     */
    public DEClass getClassById(int classId) {
        DEClass result = null;
        for (int i = 0; i < classes.size(); i++) {
            DEClass _class = classes.get(i);
            if (_class.getClassId() == classId) {
                result = _class;
                break;
            }
        }
        return result;
    }

    /**
     * Searches each class's own students map, not this.students, and returns the instance from the
     * first class that has the id, or null. After loadDiary the school-level map is empty, so only
     * this per-class lookup finds students then.
     */
    public DEStudent getStudentById(int idStudent) {
        DEStudent student = null;

        for (int i = 0; i < classes.size(); i++) {
            DEClass _class = classes.get(i);
            if (_class.students.get(idStudent) != null) {
                student = _class.students.get(idStudent);
                break;
            }
        }

        return student;
    }

    /**
     * Reads "notificationsRead" as an array of ids; a missing key gives an empty list. The node
     * must be an array or the ArrayNode cast throws, and Jackson's asInt turns non-numeric
     * elements into 0.
     */
    private ArrayList<Integer> getConfirmedNotificationIds(JsonNode notificationData) {
        ArrayList<Integer> confirmedNotificationIds = new ArrayList<>();
        if (notificationData.has("notificationsRead")) {
            ArrayNode messagesRead = (ArrayNode) notificationData.get("notificationsRead");
            for (JsonNode element : messagesRead) {
                confirmedNotificationIds.add(element.asInt());
            }
        }
        return confirmedNotificationIds;
    }

    /**
     * Passes the whole id list to every contact's message list, which decides which messages
     * match.
     */
    public void confirmReadNotifications(JsonNode notificationData) {
        ArrayList<Integer> confirmedNotificationIds = getConfirmedNotificationIds(notificationData);

        for(DENotificationContact _notificationContact : this.notificationContacts) {
            _notificationContact.getMessageList().confirmReadNotifications(confirmedNotificationIds);
        }
    }

    public DECalendarEventList getSchoolEvents() {
        return this.schoolEvents;
    }

    public String getMediaURL() {
        return this.mediaURL;
    }
    public String getMediaURLLandscape() {
        return this.mediaURLLandscape;
    }
    /**
     * Loads the principal and the school record. Required keys are read through getInt and
     * getString and throw JSONException when missing. idMediaLandscape defaults to 0, and both
     * media URLs default to "" when absent. Both images are then read from storage by media id at
     * IMAGE_DISPLAY_RESOLUTION, and the email and phone lists are replaced with each element's
     * toString form.
     */
    public void loadSchoolData(JSONObject schoolData) throws JSONException {
        //Professional
        this.principal = new DEProfessional();
        // The principal is replaced on every call; saveSchoolData needs it to be set.
        this.principal.load(schoolData.getJSONObject("principalData"));

        //SchoolData
        JSONObject jsonSchoolData = schoolData.getJSONObject("schoolData");

        idSchool = jsonSchoolData.getInt("idSchool");
        schoolName = jsonSchoolData.getString("name");
        CNPJ = jsonSchoolData.getString("cnpj");
        cityRegistration = jsonSchoolData.getString("inscricaoMunicipal");
        address = jsonSchoolData.getString("address");
        neighborhood = jsonSchoolData.getString("neighborhood");
        city = jsonSchoolData.getString("city");
        state = jsonSchoolData.getString("state");
        ZIP = jsonSchoolData.getString("zip");

        //SchoolImage
        int idSchoolImage = jsonSchoolData.getInt("idMedia");
        int idSchoolImageLandscape = 0;
        if (jsonSchoolData.has("idMediaLandscape")) {
            idSchoolImageLandscape = jsonSchoolData.getInt("idMediaLandscape");
        }

        this.mediaURL = "";
        if (jsonSchoolData.has("mediaURL")) {
            this.mediaURL = jsonSchoolData.getString("mediaURL");
        }

        this.mediaURLLandscape = "";
        if (jsonSchoolData.has("mediaURLLandscape")) {
            this.mediaURLLandscape = jsonSchoolData.getString("mediaURLLandscape");
        }

        image.loadFromSD(idSchoolImage, IMAGE_DISPLAY_RESOLUTION);
        imageLandscape.loadFromSD(idSchoolImageLandscape, IMAGE_DISPLAY_RESOLUTION);

        this.emails.clear();
        JSONArray emails = jsonSchoolData.getJSONArray("emails");
        int emailCount = emails.length();
        for (int i = 0; i < emailCount; i++) {
            String email = emails.get(i).toString();
            this.emails.add(email);
        }
        this.telephones.clear();
        JSONArray telephones = jsonSchoolData.getJSONArray("telephones");
        int telephoneCount = telephones.length();
        for (int i = 0; i < telephoneCount; i++) {
            String tel = telephones.get(i).toString();
            this.telephones.add(tel);
        }
    }

    /**
     * Replaces levels, classes, professional roles, teacher roles and professionals from the
     * professional JSON. The order is required: classes look up their level in levels, and each
     * professional resolves its classes through the temporary id-to-class map and through
     * teacherRoles, so both must be filled first. Professionals are sorted by natural order at the
     * end.
     */
    public void loadProfessionals(JSONObject professionalData) throws JSONException {
        SparseArray<DEClass> professionalClasses = new SparseArray<>();
        // LOAD LEVELS AND SUBJECTS

        this.levels.clear();
        JSONArray jsonLevels = professionalData.getJSONArray("levelsAndSubjects");
        for (int i = 0; i < jsonLevels.length(); i++) {
            DELevel level = new DELevel();
            level.load(jsonLevels.getJSONObject(i));
            this.levels.append(level.getIdLevel(), level);
        }

        this.classes.clear();
        JSONArray jsonClasses = professionalData.getJSONArray("classes");
        for (int i = 0; i < jsonClasses.length(); i++) {
            JSONObject jsonClass = jsonClasses.getJSONObject(i);
            DEClass _class = new DEClass();
            _class.loadNameAndId(jsonClass);
            // An absent or null idLevel leaves the class without a level. An unknown id makes
            // levels.get return null.
            if (jsonClass.has("idLevel") && !jsonClass.isNull("idLevel")) {
                _class.setLevel(levels.get(jsonClass.getInt("idLevel")));
            }
            this.classes.add(_class);
            // professionalClasses holds the same DEClass instances as this.classes, so the links
            // made by loadProfessionalClasses land on the shared objects.
            professionalClasses.append(_class.getClassId(), _class);
        }

        this.professionalRoles.clear();
        JSONArray jsonProfessionalRoles = professionalData.getJSONArray("professionalRoles");
        for (int i = 0; i < jsonProfessionalRoles.length(); i++) {
            JSONObject jsonProfessionalRole = jsonProfessionalRoles.getJSONObject(i);
            int idProfessionalRole = jsonProfessionalRole.getInt("idProfessionalRole");
            String name = jsonProfessionalRole.getString("name");
            this.professionalRoles.append(idProfessionalRole, name);
        }

        this.teacherRoles.clear();
        JSONArray jsonTeacherRoles = professionalData.getJSONArray("teacherRoles");
        for (int i = 0; i < jsonTeacherRoles.length(); i++) {
            JSONObject jsonTeacherRole = jsonTeacherRoles.getJSONObject(i);
            int idTeacherRole = jsonTeacherRole.getInt("idTeacherRole");
            String name = jsonTeacherRole.getString("name");
            this.teacherRoles.append(idTeacherRole, name);
        }

        this.professionals.clear();
        JSONArray jsonProfessionals = professionalData.getJSONArray("professionals");
        for (int i = 0; i < jsonProfessionals.length(); i++) {
            JSONObject jsonProfessional = jsonProfessionals.getJSONObject(i);
            DEProfessional professional = new DEProfessional();
            professional.load(jsonProfessional);
            this.professionals.add(professional);
            professional.loadProfessionalClasses(jsonProfessional, professionalClasses, this.teacherRoles);
        }

        Collections.sort(this.professionals);


    }


    /**
     * Writes classes (name and id), professional roles, teacher roles and professionals with their
     * class links. Levels are not written.
     */
    public void saveProfessionals(JSONObject professionalData) throws JSONException {

        // SAVE CLASSES
        JSONArray jsonClasses = new JSONArray();
        for (DEClass _class : this.classes) {
            JSONObject jsonClass = new JSONObject();
            _class.saveNameAndId(jsonClass);
            jsonClasses.put(jsonClass);
        }
        professionalData.put("classes", jsonClasses);


        JSONArray jsonProfessionalRoles = new JSONArray();
        for (int i = 0; i < this.professionalRoles.size(); i++) {
            JSONObject jsonProfessionalRole = new JSONObject();
            jsonProfessionalRole.put("idProfessionalRole", this.professionalRoles.keyAt(i));
            jsonProfessionalRole.put("name", this.professionalRoles.valueAt(i));
            jsonProfessionalRoles.put(jsonProfessionalRole);
        }
        professionalData.put("professionalRoles", jsonProfessionalRoles);

        JSONArray jsonTeacherRoles = new JSONArray();
        for (int i = 0; i < this.teacherRoles.size(); i++) {
            JSONObject jsonTeacherRole = new JSONObject();
            jsonTeacherRole.put("idTeacherRole", this.teacherRoles.keyAt(i));
            jsonTeacherRole.put("name", this.teacherRoles.valueAt(i));
            jsonTeacherRoles.put(jsonTeacherRole);
        }
        professionalData.put("teacherRoles", jsonTeacherRoles);

        JSONArray jsonProfessionals = new JSONArray();
        for (DEProfessional professional : this.professionals) {
            JSONObject jsonProfessional = new JSONObject();
            professional.save(jsonProfessional);
            professional.saveProfessionalClasses(jsonProfessional);
            jsonProfessionals.put(jsonProfessional);
        }

        professionalData.put("professionals", jsonProfessionals);
    }

    /**
     * Writes the principal and the school record under the keys loadSchoolData reads. The
     * principal must already be set, normally by loadSchoolData, or principal.save throws
     * NullPointerException. Media ids come from the current DEImage objects.
     */
    public void saveSchoolData(JSONObject saveData) throws JSONException {
        JSONObject principalData = new JSONObject();
        this.principal.save(principalData);
        saveData.put("principalData", principalData);

        JSONObject jsonSchool = new JSONObject();
        jsonSchool.put("idSchool", this.idSchool);
        jsonSchool.put("name", this.schoolName);
        jsonSchool.put("cnpj", this.CNPJ);
        jsonSchool.put("inscricaoMunicipal", this.cityRegistration);
        jsonSchool.put("address", this.address);
        jsonSchool.put("neighborhood", this.neighborhood);
        jsonSchool.put("city", this.city);
        jsonSchool.put("state", this.state);
        jsonSchool.put("zip", this.ZIP);
        jsonSchool.put("idMedia", this.image.getIdMedia());
        jsonSchool.put("idMediaLandscape", this.imageLandscape.getIdMedia());
        jsonSchool.put("mediaURL", this.mediaURL);
        jsonSchool.put("mediaURLLandscape", this.mediaURLLandscape);

        JSONArray jsonEmails = new JSONArray();
        for (String email : this.emails) {
            jsonEmails.put(email);
        }
        jsonSchool.put("emails", jsonEmails);

        JSONArray jsonTelephones = new JSONArray();
        for (String telephone : this.telephones) {
            jsonTelephones.put(telephone);
        }
        jsonSchool.put("telephones", jsonTelephones);


        saveData.put("schoolData", jsonSchool);

    }

    /**
     * Linear scan that returns the first match or null. The loaders use it to avoid adding a
     * professional twice.
     */
    public DEProfessional getProfessionalById(int idProfessional) {
        DEProfessional foundProfessional = null;
        for (DEProfessional professional : this.professionals) {
            if (professional.getId() == idProfessional) {
                foundProfessional = professional;
                break;
            }
        }
        return foundProfessional;
    }

    /**
     * Adds teachers from a diary array only when their id is not yet in professionals. An id
     * repeated in the array is added once, because the second check finds the first entry. The
     * list is not re-sorted here.
     */
    public void loadClassProfessionals(JSONArray jsonDiaryTeachers) throws JSONException {
        for (int i = 0; i < jsonDiaryTeachers.length(); i++) {
            JSONObject jsonTeacher = jsonDiaryTeachers.getJSONObject(i);
            DEProfessional professional = new DEProfessional();
            professional.load(jsonTeacher);
            if (this.getProfessionalById(professional.getId()) == null) {
                this.professionals.add(professional);
            }
        }
    }

    /**
     * Merges student data into what is already held instead of replacing it. Every section is
     * optional, and levels, classes, teacher roles, professionals, students and responsibles are
     * added only when their id is new. Two local maps point at the instances actually kept, so
     * class-teacher links and student class memberships attach to the shared objects. kinshipTypes
     * is always cleared, while defaultCustomFields is replaced only when its key is present.
     */
    public void loadStudents(JSONObject studentData) throws JSONException {
        SparseArray<DEClass> studentClasses = new SparseArray<>();
        SparseArray<DEProfessional> studentProfessionals = new SparseArray<>();
        if (studentData.has("levelsAndSubjects")) {
            JSONArray jsonLevels = studentData.getJSONArray("levelsAndSubjects");
            for (int i = 0; i < jsonLevels.length(); i++) {
                DELevel level = new DELevel();
                level.load(jsonLevels.getJSONObject(i));
                if (this.levels.get(level.getIdLevel()) == null) {
                    this.levels.append(level.getIdLevel(), level);
                }
            }
        }

        if (studentData.has("classes")) {
            JSONArray jsonClasses = studentData.getJSONArray("classes");
            for (int i = 0; i < jsonClasses.length(); i++) {
                JSONObject jsonClass = jsonClasses.getJSONObject(i);
                DEClass _class = new DEClass();
                _class.loadNameAndId(jsonClass);
                if (jsonClass.has("idLevel") && !jsonClass.isNull("idLevel")) {
                    _class.setLevel(levels.get(jsonClass.getInt("idLevel")));
                }
                // When the class already exists, the existing instance goes into studentClasses,
                // so later links attach to it and the new copy is dropped.
                DEClass currentClass = this.getClassById(_class.getClassId());
                if (currentClass == null) {
                    this.classes.add(_class);
                    studentClasses.append(_class.getClassId(), _class);
                } else {
                    studentClasses.append(currentClass.getClassId(), currentClass);
                }
            }
        }

        if (studentData.has("teacherRoles")) {
            JSONArray jsonTeacherRoles = studentData.getJSONArray("teacherRoles");
            for (int i = 0; i < jsonTeacherRoles.length(); i++) {
                JSONObject jsonTeacherRole = jsonTeacherRoles.getJSONObject(i);
                int idTeacherRole = jsonTeacherRole.getInt("idTeacherRole");
                String name = jsonTeacherRole.getString("name");
                if (this.teacherRoles.get(idTeacherRole) == null) {
                    this.teacherRoles.append(idTeacherRole, name);
                }
            }
        }


        if (studentData.has("professionals")) {
            JSONArray jsonProfessionals = studentData.getJSONArray("professionals");

            for (int i = 0; i < jsonProfessionals.length(); i++) {
                JSONObject jsonProfessional = jsonProfessionals.getJSONObject(i);
                DEProfessional professional = new DEProfessional();
                professional.load(jsonProfessional);

                // Reuses an existing professional in the same way as classes. Sorting afterwards
                // restores natural order after any additions.
                DEProfessional currentProfessional = this.getProfessionalById(professional.getId());
                if (currentProfessional == null) {
                    studentProfessionals.append(professional.getId(), professional);
                    this.professionals.add(professional);
                } else {
                    studentProfessionals.append(currentProfessional.getId(), currentProfessional);
                }
            }
            Collections.sort(this.professionals);
        }



        // Each entry links one class and one professional both ways through a DEClassTeacher.
        // idSubject defaults to 0 when absent or null. If one id is unknown, that reference is not
        // set and the link is stored only on the other side; if neither is known, the object is
        // dropped.
        if (studentData.has("classTeachers")) {
            JSONArray jsonClassTeachers = studentData.getJSONArray("classTeachers");

            for (int i = 0; i < jsonClassTeachers.length(); i++) {
                JSONObject jsonClassTeacher = jsonClassTeachers.getJSONObject(i);

                int idClass = jsonClassTeacher.getInt("idClass");
                int idTeacherRole = jsonClassTeacher.getInt("idTeacherRole");
                int idProfessional = jsonClassTeacher.getInt("idProfessional");

                int idSubject = 0;
                if (jsonClassTeacher.has("idSubject") && !jsonClassTeacher.isNull("idSubject")) {
                    idSubject = jsonClassTeacher.getInt("idSubject");
                }


                DEClassTeacher classTeacher = new DEClassTeacher();

                DEClass _class = studentClasses.get(idClass);
                if (_class != null) {
                    classTeacher.setClassReference(_class, idSubject);
                    _class.getProfessionals().add(classTeacher);
                }

                DEProfessional _professional = studentProfessionals.get(idProfessional);
                if (_professional != null) {
                    classTeacher.setProfessionalReference(_professional);
                    _professional.getClasses().add(classTeacher);
                }

                classTeacher.setIdTeacherRole(idTeacherRole);
            }
        }

        if (studentData.has("students")) {
            JSONArray jsonStudents = studentData.getJSONArray("students");
            for (int i = 0; i < jsonStudents.length(); i++) {
                JSONObject jsonStudent = jsonStudents.getJSONObject(i);
                DEStudent student = new DEStudent();
                student.loadStudents(jsonStudent);

                // When the student id is already held, the existing entry in this.students stays.
                // The freshly loaded object is still the one added to the listed classes.
                DEStudent currentStudent = this.students.get(student.getId());
                if (currentStudent == null) {
                    this.students.append(student.getId(), student);
                }

                // Class ids that are not in this call's studentClasses map are skipped.
                for (Integer idClass : student.getClasses()) {
                    DEClass _class = studentClasses.get(idClass.intValue());
                    if (_class != null) {
                        _class.getStudents().append(student.getId(), student);
                    }
                }
            }

        }

        if (studentData.has("responsibles")) {
            JSONArray jsonResponsibles = studentData.getJSONArray("responsibles");
            for (int i = 0; i < jsonResponsibles.length(); i++) {
                JSONObject jsonResponsible = jsonResponsibles.getJSONObject(i);
                DEResponsible responsible = new DEResponsible();
                responsible.load(jsonResponsible);

                DEResponsible currentResponsible = this.responsibles.get(responsible.getId());
                if (currentResponsible == null) {
                    this.responsibles.append(responsible.getId(), responsible);
                }
            }
        }


        // Cleared even when the key is absent, so a call without kinshipTypes leaves none.
        this.kinshipTypes.clear();
        if (studentData.has("kinshipTypes")) {

            JSONArray jsonKinshipTypes = studentData.getJSONArray("kinshipTypes");
            for (int i = 0; i < jsonKinshipTypes.length(); i++) {
                JSONObject jsonKinshipType = jsonKinshipTypes.getJSONObject(i);
                int idKinshipType = jsonKinshipType.getInt("idKinshipType");
                String name = jsonKinshipType.getString("name");
                this.kinshipTypes.append(idKinshipType, name);
            }
        }



        // Kinships resolve ids through this.students and this.responsibles, so the student and
        // responsible sections must run first. A kinship whose student or responsible is unknown
        // is skipped. Each kinship is added to the student, to the responsible and to
        // this.kinships, which this method adds to rather than replaces.
        if (studentData.has("kinships")) {
            JSONArray jsonKinships = studentData.getJSONArray("kinships");
            for (int i = 0; i < jsonKinships.length(); i++) {
                JSONObject jsonKinship = jsonKinships.getJSONObject(i);

                int idStudent = jsonKinship.getInt("idStudent");
                int idResponsible = jsonKinship.getInt("idResponsible");
                int idKinshipType = jsonKinship.getInt("idKinshipType");


                DEStudent student = this.students.get(idStudent);
                DEResponsible responsible = this.responsibles.get(idResponsible);

                if (student != null && responsible != null) {
                    DEKinship kinship = new DEKinship();
                    kinship.setResponsibleReference(responsible);
                    kinship.setStudentReference(student);
                    kinship.setIdKinshipType(idKinshipType);

                    student.getKinships().add(kinship);
                    responsible.getKinships().add(kinship);

                    this.kinships.add(kinship);
                }
            }
        }

        // Each group is read from "groupName" and its "fields" array, and all four field
        // attributes are required strings.
        if (studentData.has("defaultCustomFields")) {
            this.defaultCustomFields.clear();

            JSONArray jsonCustomFieldGroups = studentData.getJSONArray("defaultCustomFields");

            for (int i = 0; i < jsonCustomFieldGroups.length(); i++) {
                DECustomFieldGroup customFieldGroup = new DECustomFieldGroup();
                JSONObject jsonCustomFieldGroup = jsonCustomFieldGroups.getJSONObject(i);

                customFieldGroup.setName(jsonCustomFieldGroup.getString("groupName"));

                JSONArray jsonCustomFields = jsonCustomFieldGroup.getJSONArray("fields");
                for (int j = 0; j < jsonCustomFields.length(); j++) {
                    DECustomField customField = new DECustomField();
                    JSONObject jsonCustomField = jsonCustomFields.getJSONObject(j);

                    customField.setDescription(jsonCustomField.getString("description"));
                    customField.setValue(jsonCustomField.getString("value"));
                    customField.setAccessParents(jsonCustomField.getString("accessParents"));
                    customField.setAccessSchool(jsonCustomField.getString("accessSchool"));

                    customFieldGroup.getFields().add(customField);
                }

                this.defaultCustomFields.add(customFieldGroup);
            }
        }
    }

    /**
     * Writes classes plus a flat classTeachers array built from each class's professionals, then
     * teacher roles, professionals, students, responsibles, kinship types and kinships. Every
     * DEClassTeacher must have both its class and professional references set, and every kinship
     * both ends, or the getId calls throw NullPointerException. Levels and custom fields are not
     * written.
     */
    public void saveStudents(JSONObject saveData) throws JSONException {
        JSONArray jsonClasses = new JSONArray();
        JSONArray jsonClassTeachers = new JSONArray();
        for (DEClass _class : this.classes) {
            JSONObject jsonClass = new JSONObject();
            _class.saveNameAndId(jsonClass);
            jsonClasses.put(jsonClass);

            for (DEClassTeacher classTeacher : _class.getProfessionals()) {
                JSONObject jsonClassTeacher = new JSONObject();
                jsonClassTeacher.put("idClass", classTeacher.getClassReference().getClassId());
                jsonClassTeacher.put("idTeacherRole", classTeacher.getIdTeacherRole());
                jsonClassTeacher.put("idProfessional", classTeacher.getProfessionalReference().getId());
                jsonClassTeachers.put(jsonClassTeacher);
            }
        }
        saveData.put("classes", jsonClasses);
        saveData.put("classTeachers", jsonClassTeachers);

        JSONArray jsonTeacherRoles = new JSONArray();
        for (int i = 0; i < this.teacherRoles.size(); i++) {
            JSONObject jsonTeacherRole = new JSONObject();
            jsonTeacherRole.put("idTeacherRole", this.teacherRoles.keyAt(i));
            jsonTeacherRole.put("name", this.teacherRoles.valueAt(i));
            jsonTeacherRoles.put(jsonTeacherRole);
        }
        saveData.put("teacherRoles", jsonTeacherRoles);

        JSONArray jsonProfessionals = new JSONArray();
        for (DEProfessional professional : this.professionals) {
            JSONObject jsonProfessional = new JSONObject();
            professional.save(jsonProfessional);
            jsonProfessionals.put(jsonProfessional);
        }
        saveData.put("professionals", jsonProfessionals);

        JSONArray jsonStudents = new JSONArray();
        for (int i = 0; i < this.students.size(); i++) {
            DEStudent student = this.students.valueAt(i);
            JSONObject jsonStudent = new JSONObject();
            student.saveStudents(jsonStudent);
            jsonStudents.put(jsonStudent);
        }
        saveData.put("students", jsonStudents);

        JSONArray jsonResponsibles = new JSONArray();
        for (int i = 0; i < this.responsibles.size(); i++) {
            DEResponsible responsible = this.responsibles.valueAt(i);
            JSONObject jsonResponsible = new JSONObject();
            responsible.save(jsonResponsible);
            jsonResponsibles.put(jsonResponsible);
        }
        saveData.put("responsibles", jsonResponsibles);


        JSONArray jsonKinshipTypes = new JSONArray();
        for (int i = 0; i < this.kinshipTypes.size(); i++) {
            JSONObject jsonKinshipType = new JSONObject();
            jsonKinshipType.put("idKinshipType", this.kinshipTypes.keyAt(i));
            jsonKinshipType.put("name", this.kinshipTypes.valueAt(i));
            jsonKinshipTypes.put(jsonKinshipType);
        }
        saveData.put("kinshipTypes", jsonKinshipTypes);

        JSONArray jsonKinships = new JSONArray();
        for (int i = 0; i < this.kinships.size(); i++) {
            DEKinship kinship = this.kinships.get(i);
            JSONObject jsonKinship = new JSONObject();
            jsonKinship.put("idResponsible", kinship.getResponsibleReference().getId());
            jsonKinship.put("idStudent", kinship.getStudentReference().getId());
            jsonKinship.put("idKinshipType", kinship.getIdKinshipType());
            jsonKinships.put(jsonKinship);
        }
        saveData.put("kinships", jsonKinships);
    }


    public String getCNPJ() {
        return CNPJ;
    }

    public void setCNPJ(String CNPJ) {
        this.CNPJ = CNPJ;
    }

    public String getCityRegistration() {
        return cityRegistration;
    }

    public void setCity_registration(String city_registration) {
        this.cityRegistration = city_registration;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZIP() {
        return ZIP;
    }

    public void setZIP(String ZIP) {
        this.ZIP = ZIP;
    }

    public DEProfessional getPrincipal() {
        return principal;
    }

    public int getIdSchool() {
        return idSchool;
    }

    public void setIdSchool(int idSchool) {
        this.idSchool = idSchool;
    }

    public DEImage getImage() {
        return image;
    }
    public DEImage getImageLandscape() {
        return imageLandscape;
    }

    /**
     * Passes only the bitmap into the existing image object and saves it, so the held DEImage
     * instance stays the one saveSchoolData reads the media id from.
     */
    public void setImage(DEImage schoolImage) {
        this.image.setBitmapImage(schoolImage.getBitmapImage());
        this.image.saveImage();
    }

    public void setImageLandscape(DEImage schoolImageLandscape) {
        this.imageLandscape.setBitmapImage(schoolImageLandscape.getBitmapImage());
        this.imageLandscape.saveImage();
    }

    public ArrayList<String> getEmails() {
        return emails;
    }

    /**
     * Stores the given list itself; saveSchoolData writes whatever it holds at that time.
     */
    public void setEmails(ArrayList<String> emails) {
        this.emails = emails;
    }

    public ArrayList<String> getTelephones() {
        return telephones;
    }

    public void setTelephones(ArrayList<String> telephones) {
        this.telephones = telephones;
    }

    public DEServiceStatus getServiceStatus() {
        return this.serviceStatus;
    }

    public void setServiceStatus(DEServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public SparseArray<String> getProfessionalRoles() {
        return professionalRoles;
    }

    public void setProfessionalRoles(SparseArray<String> professionalRoles) {
        this.professionalRoles = professionalRoles;
    }

    public SparseArray<String> getTeacherRoles() {
        return teacherRoles;
    }

    public void setTeacherRoles(SparseArray<String> teacherRoles) {
        this.teacherRoles = teacherRoles;
    }

    public ArrayList<DEProfessional> getProfessionals() {
        return professionals;
    }

    public SparseArray<DEResponsible> getResponsibles() {
        return responsibles;
    }

    public void setResponsibles(SparseArray<DEResponsible> responsibles) {
        this.responsibles = responsibles;
    }

    public SparseArray<String> getKinshipTypes() {
        return kinshipTypes;
    }

    public void setKinshipTypes(SparseArray<String> kinshipTypes) {
        this.kinshipTypes = kinshipTypes;
    }

    public SparseArray<DEStudent> getStudents() {
        return students;
    }


    /**
     * Returns true at the first class that reports unfinished status recordings, and false when
     * none does or there are no classes.
     */
    public boolean hasUnfinishedStatusRecordings() {
        for (DEClass _class : this.classes) {
            if (_class.hasUnfinishedStatusRecordings()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the stored users list, replaces its professionals with this school's list and saves
     * it, so the rest of the stored list is kept as loaded.
     */
    public void saveUsersList(Context context) throws Exception {
        DEUsersList usersList = new DEUsersList();
        usersList.load(context);

        usersList.setProfessionals(this.professionals);

        usersList.save(context);
    }

    /**
     * Linear search by inbox id that returns the first match or null.
     */
    public DENotificationContact getNotificationContactById(int idNotificationInbox) {
        DENotificationContact _notificationContact = null;

        for (DENotificationContact nc : this.notificationContacts) {
            if (nc.getIdNotificationInbox() == idNotificationInbox) {
                _notificationContact = nc;
                break;
            }
        }

        return _notificationContact;
    }

    /**
     * Updates a contact in place when its idNotificationInbox is already known and appends a new
     * one otherwise, so repeated loads do not duplicate contacts. Contacts missing from the JSON
     * are kept. The list is then sorted by natural order. senders must be loaded first, because
     * each contact's load receives it.
     */
    private void loadMessageGroups(JsonNode notificationContacts) {
        JsonNode messageGroups = notificationContacts.get("messageGroups");
        for (JsonNode messageGroup : messageGroups) {
            DENotificationContact notificationContact = this.getNotificationContactById(messageGroup.get("idNotificationInbox").asInt());

            if(notificationContact == null) {
                notificationContact = new DENotificationContact();
                notificationContact.load(messageGroup, senders);
                this.notificationContacts.add(notificationContact);
            } else {
                notificationContact.load(messageGroup, senders);
            }
        }
        Collections.sort(this.notificationContacts);
    }

    /**
     * Reads notification settings and counts, then the message groups. Absent flags are handled
     * differently: enableSchedule keeps its previous value, enableSendAudio and
     * isInternalMessagesEnabled fall back to false, a missing canRemove leaves schoolLevelEnabled
     * untouched, and messagesVersion falls back to "v2". "currentTimestamp" is read without a
     * presence check.
     */
    public void loadNotificationContacts(JsonNode jsonNotificationContacts) {
        this.notificationTimestamp = jsonNotificationContacts.get("currentTimestamp").asText();

        this.senders.load(jsonNotificationContacts);

        if (jsonNotificationContacts.has("enableSchedule"))
            this.notificationScheduleEnabled = jsonNotificationContacts.get("enableSchedule").asBoolean();

        if (jsonNotificationContacts.has("enableSendAudio"))
            this.notificationSendAudioEnabled = jsonNotificationContacts.get("enableSendAudio").asBoolean();
        else
            this.notificationSendAudioEnabled = false;

        if (jsonNotificationContacts.has("canRemove")) {
            this.schoolLevelEnabled = jsonNotificationContacts.get("canRemove").asBoolean();
        }

        if (jsonNotificationContacts.has("messagesVersion")) {
            this.messagesVersion = jsonNotificationContacts.get("messagesVersion").asText();
        } else {
            this.messagesVersion = "v2";
        }

        // Only "v3" resets the filter to "All"; other versions keep whatever filter was already
        // set.
        if(this.messagesVersion.equals("v3")) {
            this.messagesFilter = "All";
        }

        if (jsonNotificationContacts.has("isInternalMessagesEnabled")) {
            this.isInternalMessagesEnabled = jsonNotificationContacts.get("isInternalMessagesEnabled").asBoolean();
        } else {
            this.isInternalMessagesEnabled = false;
        }

        if (jsonNotificationContacts.has("notificationByScope")) {
            JsonNode jsonNotificationByScope = jsonNotificationContacts.get("notificationByScope");
            // publicMessages and privateMessages are read without presence checks. A missing
            // externalMessages key leaves the previous external count unchanged.
            this.publicMessageCount = jsonNotificationByScope.get("publicMessages").asInt();
            this.privateMessageCount = jsonNotificationByScope.get("privateMessages").asInt();

            if(jsonNotificationByScope.has("externalMessages")) {
                this.externalMessageCount = jsonNotificationByScope.get("externalMessages").asInt();
            }
        }

        // Groups load last so they receive the senders loaded above.
        this.loadMessageGroups(jsonNotificationContacts);
    }

    public String getMessagesVersion() { return messagesVersion; }
    public boolean isInternalMessagesEnabled() { return isInternalMessagesEnabled; }

    /**
     * Writes schoolLevelEnabled, the senders and every contact under "messageGroups", which are
     * the keys loadNotifications reads back. The senders are written straight into the
     * notifications object rather than a nested one, matching senders.load being given the same
     * top-level node.
     */
    public void saveNotifications(JSONObject notifications) throws JSONException {
        notifications.put("schoolLevelEnabled", this.schoolLevelEnabled);

        JSONArray jsonContacts = new JSONArray();

        JSONObject jsonSenders = new JSONObject();
        this.senders.save(notifications);

        for (DENotificationContact _notificationContact: this.notificationContacts) {
            JSONObject jsonContact = new JSONObject();
            _notificationContact.save(jsonContact);

            jsonContacts.put(jsonContact);
        }

        notifications.put("messageGroups", jsonContacts);
    }
    /**
     * Saves every message whose send status is ERROR, across all contacts, as a draft, numbering
     * them from 1 in contact and message order. The index is stored on each message before it is
     * saved, so the message and its JSON carry the same index. Example: contact A with two failed
     * messages and contact B with one give draft indexes 1, 2 and 3.
     */
    public void saveNotificationDrafts(JSONObject notifications) throws JSONException {
        notifications.put("schoolLevelEnabled", this.schoolLevelEnabled);

        JSONArray jsonDrafts = new JSONArray();

        int draftIndex = 1;

        for (DENotificationContact notificationContact: this.notificationContacts) {

            for (DENotificationMessage message : notificationContact.getMessageList().getMessages()) {
                if (message.getSendStatus() == DENotificationMessage.SendStatus.ERROR) {
                    JSONObject jsonDraft = new JSONObject();
                    message.setDraftIndex(draftIndex);
                    message.save(jsonDraft);
                    jsonDrafts.put(jsonDraft);
                    draftIndex++;
                }
            }
        }

        notifications.put("drafts", jsonDrafts);
    }

    /**
     * Loads each draft and adds it to every contact whose scope and channel id match and whose
     * scope-specific id also matches. That id is the class id for Class, the destination against
     * idReferenceOrigin for ResponsibleChannel and Direct, and the student id for Student; School,
     * Group and ExternalChannel need nothing more. Other scopes never receive drafts.
     */
    public void loadNotificationDrafts(JSONObject notifications) throws Exception {
        JSONSafe jsonSafe = new JSONSafe(notifications);
        JSONArray jsonDrafts = jsonSafe.getJSONArray("drafts");
        for (int i = 0; i < jsonDrafts.length(); i++) {
            JSONObject jsonDraft = jsonDrafts.getJSONObject(i);
            DENotificationMessage draftMessage = new DENotificationMessage();
            draftMessage.load(jsonDraft, this.senders);

            for (DENotificationContact notificationContact: this.notificationContacts) {
                if(
                    (notificationContact.getScope().equals(draftMessage.getSendScope()))
                    && (draftMessage.getSendIdChannel() == notificationContact.getIdChannel())
                ) {
                    boolean loadDraft = false;

                    switch(notificationContact.getScope()) {
                        case "School":
                        case "Group":
                        case "ExternalChannel":
                            loadDraft = true;
                            break;
                        case "Class":
                            if(draftMessage.getSendIdClass() == notificationContact.getIdClass()) {
                                loadDraft = true;
                            }
                            break;
                        case "ResponsibleChannel":
                        case "Direct":
                            if(draftMessage.getSendIdDestination() == notificationContact.getIdReferenceOrigin()) {
                                loadDraft = true;
                            }
                            break;
                        case "Student":
                            if(draftMessage.getSendIdStudent() == notificationContact.getIdStudent()) {
                                loadDraft = true;
                            }
                    }

                    if(loadDraft) {
                        // The hasDraft check on the draft index keeps a repeated call from adding
                        // the same draft to a contact twice.
                        if(!notificationContact.getMessageList().hasDraft(draftMessage.getDraftIndex())) {
                            notificationContact.getMessageList().getMessages().add(draftMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads back what saveNotifications wrote: schoolLevelEnabled, the senders at the top level,
     * and the message groups, which are merged into existing contacts.
     */
    public void loadNotifications(JsonNode jsonNotifications) throws JSONException {
        this.schoolLevelEnabled = jsonNotifications.get("schoolLevelEnabled").asBoolean();
        this.senders.load(jsonNotifications);
        this.loadMessageGroups(jsonNotifications);
    }

    public SparseArray<DELevel> getLevels() {
        return levels;
    }

    public void setMediaURL(String mediaURL) {
        this.mediaURL = mediaURL;
    }

    public void setMediaURLLandscape(String mediaURLLandscape) {
        this.mediaURLLandscape = mediaURLLandscape;
    }

    /**
     * Matches by idDestination, so a different object with the same id counts as selected.
     */
    public boolean isSelectedCalendarDestination(DECalendarDestination destination) {
        boolean found = false;
        for(int i = 0; i < this.calendarSelectedDestinations.size(); i++) {
            DECalendarDestination _tmpDestination = this.calendarSelectedDestinations.get(i);
            if(_tmpDestination.getIdDestination() == destination.getIdDestination()) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Adds the destination only when no entry with the same idDestination exists.
     */
    public void addCalendarSelectedDestination(DECalendarDestination destination) {
        if(!this.isSelectedCalendarDestination(destination)) {
            this.calendarSelectedDestinations.add(destination);
        }
    }

    /**
     * Removes every entry with that id. Walking backwards keeps the indexes of entries not yet
     * visited valid after each removal.
     */
    public void removeCalendarSelectedDestination(DECalendarDestination destination) {
        for(int i = this.calendarSelectedDestinations.size() - 1; i >= 0; i--) {
            DECalendarDestination tmp = this.calendarSelectedDestinations.get(i);
            if(tmp.getIdDestination() == destination.getIdDestination()) {
                this.calendarSelectedDestinations.remove(i);
            }
        }
    }

    public ArrayList<DECalendarDestination> getCalendarSelectedDestinations() {
        return this.calendarSelectedDestinations;
    }

    /**
     * Replaces the selection with the destinations in the array, in array order, without checking
     * for repeated ids.
     */
    public void loadSelectedDestinations(JSONArray jsonDestinations) throws Exception {
        int destinationsCount = jsonDestinations.length();
        this.calendarSelectedDestinations.clear();

        for(int i = 0; i < destinationsCount; i++) {
            JSONObject jsonDestination = jsonDestinations.getJSONObject(i);
            DECalendarDestination destination = new DECalendarDestination();
            destination.load(jsonDestination);
            this.calendarSelectedDestinations.add(destination);
        }
    }
}
