/*
 * Holds one student and converts it to and from the several JSON shapes the school screens
 * exchange: the full registry record, report-card groups, daily diary entries, medicine lists,
 * calendar entries and class-diary events, each with its own load method and, for most, a matching
 * save method. Each load method overwrites only the fields its payload carries, so a single
 * instance can be filled by one screen's payload and read by another. Diary statuses link to their
 * activities in both directions: every status this class creates is added both to this student's
 * list and to the activity's student list. Pictures are drawn through a shared image holder whose
 * service status, which runs from unknown through executing to completed, decides whether to read
 * from disk, start a download or draw a gender avatar.
 */
package com.zalrato.school.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.models.DEPicker;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceFragment;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.school.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sorts by name for lists, and as a filter item it can draw its own picture into an ImageView.
 */
public class DEStudent implements Comparable<DEStudent>, iDEFilterItem {
    /**
     * Zero means the student has no class-diary event link; loadClassDiaryEvent uses the same zero
     * when its key is absent.
     */
    private int idClassDiaryEventStudent = 0;
    private boolean isNew;
    /**
     * Kept only by the getter and setter; no load or save method reads or writes it.
     */
    private JSONObject sourceJson;
    public int getIdClassDiaryEventStudent() {
        return idClassDiaryEventStudent;
    }

    public void setIdClassDiaryEventStudent(int idClassDiaryEventStudent) {
        this.idClassDiaryEventStudent = idClassDiaryEventStudent;
    }

    /**
     * Starts true and changes only through setActive.
     */
    private boolean isActive = true;
    /**
     * Set only by loadDiary; it is false when the payload omits the flag.
     */
    private boolean isHealthAbsence;
    /**
     * Filled only by loadMedicines; it falls back to zero when that payload omits it.
     */
    private int idPresenceActivity = 0;
    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isHealthAbsence() {
        return isHealthAbsence;
    }

    public boolean isNew() {
        return isNew;
    }
    public JSONObject getSourceJSON(){
        return sourceJson;
    }
    public void setSourceJSON(JSONObject sourceJSON){this.sourceJson=sourceJSON;}

    public void setNew(boolean aNew) {
        isNew = aNew;
    }
    public int getIdPresenceActivity() {
        return idPresenceActivity;
    }
    /**
     * Boxed Boolean; setIsAllStudents also blanks the name when this is set to true, so the entry
     * carries no student name.
     */
    private Boolean isAllStudents=false;
    /**
     * Integer.MAX_VALUE stands for "not loaded yet"; every load method replaces it with the
     * payload's idStudent.
     */
    private int id = Integer.MAX_VALUE;
    public ArrayList<Integer> getClasses() {
        return classes;
    }
    /**
     * Starts at Integer.MAX_VALUE like id, but no load method sets it; only setIdReference changes
     * it.
     */
    private int idReference = Integer.MAX_VALUE;
    private String name = "";

    @Override
    public String getName(){
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    private DEDate birth = new DEDate();
    private DEServiceStatus serviceStatus = DEServiceStatus.UNKNOWN;
    /**
     * Only "M" selects the first avatar when drawing a picture; any other value, including the "F"
     * used by loadDiary and loadCalendar when the key is missing, selects the other one.
     */
    private String gender="M";
    private String comments="";
    private String healthPlanName="";
    private String healthPlanNumber="";
    private String thumbnailURL="";
    private String mediaURL="";
    private String externalReference="";
    /**
     * Package-visible; only loadClassDiaryDetails fills it, copying the name.
     */
    String searchTerm = "";

    /**
     * Shared by both putInImageView paths and by getRoundedBitmap; its service status records
     * whether a download is still running.
     */
    private DEImage image = new DEImage();

    private int unreadNotificationCount = 0;


    /**
     * One entry per diary activity. defaultDiary, loadDiary and importDiaryActivities rebuild or
     * extend it, and the presence, note and merge checks below read it.
     */
    private ArrayList<DEDiaryStudentActivityStatus> diaryStatuses = new ArrayList<>();

    public ArrayList<DEDiaryStudentActivityStatus> getDiaryStatuses() {
        return diaryStatuses;
    }
    /**
     * Saved as "responsibles", but entries without a responsible reference are skipped there.
     */
    private ArrayList<DEKinship> kinships = new ArrayList<>();

    private ArrayList<DEPicker.DEKinshipTypes> kinshipTypes = new ArrayList<>();
    private ArrayList<String> alergies = new ArrayList<>();
    /**
     * Plain string list filled from "pickers" on load; saveStudents writes newPickers under that
     * key, so this list is never sent back.
     */
    private ArrayList<String> pickers = new ArrayList<>();
    /**
     * Detailed picker objects read from "newPickers"; saveStudents serialises these under the
     * "pickers" key.
     */
    private ArrayList<DEPicker> newPickers = new ArrayList<>();
    private ArrayList<Integer> classes = new ArrayList<>();
    private ArrayList<DEReportCardStudentGroup> reportCardGroups = new ArrayList<>();
    private ArrayList<DECustomFieldGroup> customFieldGroups = new ArrayList<>();

    public String getStudentClasses() {
        return studentClasses;
    }

    /**
     * Text taken as given from the medicines payload; it is separate from the numeric classes
     * list.
     */
    private String studentClasses = "";

    /**
     * Cache for getRoundedBitmap; setImage drops it so that a new image is drawn instead of the
     * stale one.
     */
    private Bitmap roundedBitmap = null;


    public String getExternalReference() {
        return externalReference;
    }

    public void setExternalReference(String externalReference) {
        this.externalReference = externalReference;
    }

    public int getIdReference() {
        return idReference;
    }

    public void setIdReference(int idReference) {
        this.idReference = idReference;
    }

    public ArrayList<DECustomFieldGroup> getCustomFieldGroups() { return customFieldGroups; }


    /**
     * Reads the full registry record. The id, name, idMedia, birth, gender, comments and health
     * plan keys are required, so a missing one throws a JSONException partway through and leaves
     * the earlier fields already overwritten. The URL fields and externalReference fall back to
     * empty strings.
     */
    void loadStudents(JSONObject jsonIn) throws JSONException {
        id = jsonIn.getInt("idStudent");
        name = jsonIn.getString("name");
        image.setIdMedia(jsonIn.getInt("idMedia"));
        birth = new DEDate(jsonIn.getString("birth"));
        gender = jsonIn.getString("gender");
        comments = jsonIn.getString("comments");
        healthPlanName = jsonIn.getString("healthPlanName");
        healthPlanNumber = jsonIn.getString("healthPlanNumber");
        thumbnailURL = jsonIn.has("thumbnailURL") ? jsonIn.getString("thumbnailURL") : "";
        mediaURL = jsonIn.has("mediaURL") ? jsonIn.getString("mediaURL") : "";
        externalReference = jsonIn.has("externalReference") ? jsonIn.getString("externalReference") : "";


        // The list helpers clear their target first, so classes, alergies and pickers are replaced
        // only when their key is present; otherwise the old contents stay.
        if (jsonIn.has("classes"))
            loadJSONIntegerArray(classes, jsonIn.getJSONArray("classes"));

        if (jsonIn.has("alergies"))
            loadJSONStringArray(alergies, jsonIn.getJSONArray("alergies"));

        if (jsonIn.has("pickers")) {
            loadJSONStringArray(pickers, jsonIn.getJSONArray("pickers"));

        }

        // Reading newPickers also requires a "kinshipTypes" array; getJSONArray throws when that
        // key is absent even though newPickers exists.
        if (jsonIn.has("newPickers")) {

            JSONObject newPicker;

            ArrayList<DEPicker.DEKinshipTypes> tempKinshipTypes = new ArrayList<>();


            JSONArray jsonKinshipTypes = jsonIn.getJSONArray("kinshipTypes");
            for (int j = 0; j < jsonKinshipTypes.length(); j++) {

                JSONObject jsonKinshipType = jsonKinshipTypes.getJSONObject(j);
                DEPicker.DEKinshipTypes tempKinshipType = new DEPicker.DEKinshipTypes();
                tempKinshipType.setIdKinshipType(jsonKinshipType.getInt("idKinshipType"));
                tempKinshipType.setKinshipType(jsonKinshipType.getString("type"));

                tempKinshipTypes.add(tempKinshipType);
            }

            // The same list object is given to every picker below, so each picker sees the same
            // kinship type choices.
            kinshipTypes = tempKinshipTypes;


            JSONArray newJsonPickers = jsonIn.getJSONArray("newPickers");

            for (int i = 0; i < newJsonPickers.length(); i++) {

                newPicker = newJsonPickers.getJSONObject(i);

                DEPicker dePicker = new DEPicker();

                dePicker.setIdPicker(newPicker.getInt("idPicker"));

                dePicker.setName(newPicker.getString("name"));

                dePicker.setDocument(newPicker.getString("document"));

                // The server's "fileName" becomes the picker's media URL; saveStudents writes the
                // upload's original file name back under that same key.
                dePicker.setMediaURL(newPicker.getString("fileName"));

                dePicker.setIdMediaContent(newPicker.getInt("FK_idMediaContent"));

                dePicker.setObservation(newPicker.getString("observation"));

                dePicker.setKinshipTypes(tempKinshipTypes);

                dePicker.setKinshipType(newPicker.getInt("FK_idKinshipType"));

                newPickers.add(dePicker);
            }
        }

        // Cleared before the presence check, so a payload without custom fields, or with them set
        // to null, leaves this student with none.
        customFieldGroups.clear();

        if (jsonIn.has("customFields") && !jsonIn.isNull("customFields")) {
            JSONObject newCustomField;
            DECustomFieldGroup newCustomFieldGroup;
            JSONArray jsonCustomFieldGroup = jsonIn.getJSONArray("customFields");

            for (int i = 0; i < jsonCustomFieldGroup.length(); i++) {

                newCustomFieldGroup = new DECustomFieldGroup();
                JSONObject jsonCustomField = jsonCustomFieldGroup.getJSONObject(i);

                newCustomFieldGroup.setName(jsonCustomField.getString("groupName"));

                JSONArray jsonCustomFields = jsonCustomField.getJSONArray("fields");


                for (int j = 0; j < jsonCustomFields.length(); j++) {
                    DECustomField newCustomFieldObj = new DECustomField();
                    newCustomField = jsonCustomFields.getJSONObject(j);

                    newCustomFieldObj.setDescription(newCustomField.getString("description"));
                    newCustomFieldObj.setValue(newCustomField.getString("value"));
                    newCustomFieldObj.setAccessParents(newCustomField.getString("accessParents"));
                    newCustomFieldObj.setAccessSchool(newCustomField.getString("accessSchool"));

                    newCustomFieldGroup.getFields().add(newCustomFieldObj);

                }


                customFieldGroups.add(newCustomFieldGroup);
            }
        }


    }

    /**
     * Report-card variant: reads the basic identity fields through JSONSafe, then rebuilds one
     * student group per entry of the "groups" object. The JSON object's key order is not fixed, so
     * reportCardGroups may come out in any order. Each group is loaded against the given
     * reportCard, which lets studentGroupForGroup later find it by instance.
     */
    void loadReportCard(JSONObject jsonIn, final DEReportCard reportCard) throws JSONException {
        JSONSafe jss = new JSONSafe(jsonIn);
        id = jss.getInt("idStudent");
        name = jss.getString("name");
        gender = jss.getString("gender");
        image.setIdMedia(jss.getInt("idMedia"));
        thumbnailURL = jss.getString("thumbnailURL");
        reportCardGroups.clear();
        JSONObject jsonGroups = jss.getJSONObject("groups");
        Iterator<String> keys = jsonGroups.keys();
        while (keys.hasNext()) {
            JSONObject jGroup = jsonGroups.getJSONObject(keys.next());
            DEReportCardStudentGroup rcsg = new DEReportCardStudentGroup();
            rcsg.load(jGroup, reportCard);
            reportCardGroups.add(rcsg);
        }
    }

    public ArrayList<DEReportCardStudentGroup> getReportCardGroups() {
        return reportCardGroups;
    }


    /**
     * Mirror of loadReportCard: groups are keyed by their group id as text, so a group with
     * idGroup 7 is written under "7". If two groups share an id, the later one overwrites the
     * earlier.
     */
    public void saveReportCardItems(JSONObject jsonOut) throws JSONException {
        jsonOut.put("idStudent", id);
        jsonOut.put("name", name);
        jsonOut.put("gender",gender);
        jsonOut.put("idMedia", image.getIdMedia());
        jsonOut.put("thumbnailURL", thumbnailURL);

        JSONObject jsonRCItems = new JSONObject();
        for (DEReportCardStudentGroup reportCardStudentGroup : reportCardGroups) {
            JSONObject jRCItem = new JSONObject();
            reportCardStudentGroup.save(jRCItem);
            jsonRCItems.put(Integer.toString(reportCardStudentGroup.group.idGroup), jRCItem);
        }
        jsonOut.put("groups", jsonRCItems);
    }

    /**
     * Compares by reference, not by id, so only the group instance that came from the same
     * DEReportCard finds a match; an equal copy returns null.
     */
    public DEReportCardStudentGroup studentGroupForGroup(DEReportCardGroup reportCardGroup) {
        for (DEReportCardStudentGroup rcs : reportCardGroups) {
            if (rcs.group == reportCardGroup) {
                return rcs;
            }
        }
        return null;
    }


    /**
     * Writes the registry record back. Classes and allergies go out as plain arrays, pickers are
     * built from newPickers, and responsibles come from kinships that have a responsible
     * reference. Custom fields are added only when at least one field can be edited by the school.
     */
    public void saveStudents(JSONObject jsonOut) throws JSONException {
        jsonOut.put("idStudent", id);
        jsonOut.put("name", name);
        jsonOut.put("idMedia", image.getIdMedia());
        jsonOut.put("birth", birth.toString());
        jsonOut.put("gender", gender);
        jsonOut.put("comments", comments);
        jsonOut.put("healthPlanName", healthPlanName);
        jsonOut.put("healthPlanNumber", healthPlanNumber);
        jsonOut.put("thumbnailURL", thumbnailURL);
        jsonOut.put("mediaURL", mediaURL);
        jsonOut.put("externalReference", externalReference);
        jsonOut.put("classes", saveJSONIntegerArray(classes));
        jsonOut.put("alergies", saveJSONStringArray(alergies));
        JSONArray jPickers = new JSONArray();


        for (DEPicker picker : newPickers) {


            // The upload data supplies the optional file keys; a picker without a new file sends
            // none of them.
            JSONObject newPicker = picker.getImageUpload();

            JSONObject jPicker = new JSONObject();

            jPicker.put("idPicker", picker.getIdPicker());
            jPicker.put("name", picker.getName());
            jPicker.put("FK_idMediaContent", picker.getIdMediaContent());
            jPicker.put("isActive", picker.getIsActive());
            jPicker.put("document", picker.getDocument());
            jPicker.put("observation", picker.getObservation());
            jPicker.put("FK_idKinshipType", picker.getKinshipType());
            if (newPicker.has("filePath"))
                jPicker.put("filePath", newPicker.getString("filePath"));
            if (newPicker.has("mimeType"))
                jPicker.put("mimeType", newPicker.getString("mimeType"));
            // The upload's "originalFileName" goes out as "fileName", the same key loadStudents
            // reads into the media URL.
            if (newPicker.has("originalFileName"))
                jPicker.put("fileName", newPicker.getString("originalFileName"));


            jPickers.put(jPicker);


        }
        jsonOut.put("pickers", jPickers);

        JSONArray jResponsibles = new JSONArray();
        for (DEKinship kinship : kinships) {

            if (kinship.getResponsibleReference() != null) {


                JSONObject jResponsible = new JSONObject();

                jResponsible.put("idResponsible", kinship.getResponsibleReference().getId());

                jResponsible.put("idKinshipType", kinship.getIdKinshipType());

                jResponsibles.put(jResponsible);
            }

        }

        jsonOut.put("responsibles", jResponsibles);


        // When any field is editable, every group and every field is sent, including read-only
        // ones; otherwise the "customFields" key is left out altogether.
        if (hasEditableCustomField()) {
            JSONArray jCustomFields = new JSONArray();

            for (DECustomFieldGroup groups : customFieldGroups) {


                JSONObject jCustomField = new JSONObject();
                JSONArray jCustomFieldFields = new JSONArray();

                jCustomField.put("groupName", groups.getName());

                for (DECustomField field : groups.getFields()) {

                    JSONObject jField = new JSONObject();
                    jField.put("description", field.getDescription());
                    jField.put("value", field.getValue());
                    jField.put("accessParents", field.getAccessParents());
                    jField.put("accessSchool", field.getAccessSchool());
                    jCustomFieldFields.put(jField);

                }


                jCustomField.put("fields", jCustomFieldFields);

                jCustomFields.put(jCustomField);

            }

        jsonOut.put("customFields", jCustomFields);

        }
}

    /**
     * True as soon as any field in any group has accessSchool exactly "edit"; the match is
     * case-sensitive and false for an empty list.
     */
    private boolean hasEditableCustomField() {
        for (DECustomFieldGroup groups : customFieldGroups) {

            for (DECustomField field : groups.getFields()) {

                if (field.getAccessSchool().equals("edit"))
                    return true;

            }

        }
        return false;
    }

    /**
     * Replaces the list contents with each element's toString, so numbers or nested values also
     * become text.
     */
    private void loadJSONStringArray(ArrayList<String> arrayList, JSONArray jsonArray) throws JSONException {
        int size, i;
        arrayList.clear();
        for (size = jsonArray.length(), i = 0; i < size; i++) {
            arrayList.add(jsonArray.get(i).toString());
        }
    }

    /**
     * Each element must already be a JSON integer; the cast throws ClassCastException for strings,
     * doubles or longs.
     */
    private void loadJSONIntegerArray(ArrayList<Integer> arrayList, JSONArray jsonArray)
            throws JSONException {
        int size, i;
        arrayList.clear();
        for (size = jsonArray.length(), i = 0; i < size; i++) {
            arrayList.add((Integer) jsonArray.get(i));
        }
    }

    private JSONArray saveJSONIntegerArray(ArrayList<Integer> arrayList) throws JSONException {
        JSONArray jsonArrayOut = new JSONArray();
        for (Integer i : arrayList) {
            jsonArrayOut.put(i);
        }
        return jsonArrayOut;
    }

    private JSONArray saveJSONStringArray(ArrayList<String> arrayList) throws JSONException {
        JSONArray jsonArrayOut = new JSONArray();
        for (String s : arrayList) {
            jsonArrayOut.put(s);
        }
        return jsonArrayOut;
    }


    /**
     * Builds a blank diary for this student from the class's sorted activities. Medicine,
     * responsible-filled and Picker activities are left out. Each status is marked
     * blank-when-loaded and gets the activity's default value, or an empty string when there is
     * none.
     */
    public void defaultDiary(final DEClass deClass) {
        diaryStatuses.clear();
        for (DEDiaryActivity diaryActivity : deClass.getDiaryActivitiesSorted()) {
                if (diaryActivity != null && diaryActivity.getMedicine() == null && !diaryActivity.isFilledByResponsible() && !diaryActivity.getStatusType().equals("Picker")) {
                DEDiaryStudentActivityStatus diaryStudentActivityStatus = new DEDiaryStudentActivityStatus();
                diaryStudentActivityStatus.setDiaryActivity(diaryActivity);
                DEDiaryStatusValue statusValue = diaryActivity.getDefaultStatusValue();
                diaryStudentActivityStatus.setBlankWhenLoaded(true);
                diaryStudentActivityStatus.setStudent(this);
                if (statusValue != null)
                    diaryStudentActivityStatus.setStatus(statusValue);
                else {
                    diaryStudentActivityStatus.setStatus("");
                }

                diaryStatuses.add(diaryStudentActivityStatus);
                // The same status object goes into both lists, so a change made through the
                // activity also shows on this student.
                diaryActivity.getStudentStatuses().add(diaryStudentActivityStatus);
            }
        }
    }

    /**
     * Medicine-list variant: the keys differ from the registry payload ("studentName",
     * "idStudentMedia"), and it fills the class text and presence activity id that no other load
     * sets.
     */
    void loadMedicines(JSONObject jsonIn) throws JSONException {

        id = jsonIn.getInt("idStudent");
        name = jsonIn.getString("studentName");
        gender = jsonIn.getString("gender");
        studentClasses = jsonIn.getString("studentClasses");
        image.setIdMedia(jsonIn.getInt("idStudentMedia"));
        thumbnailURL = jsonIn.has("studentThumbnailURL") ? jsonIn.getString("studentThumbnailURL") : "";
        idPresenceActivity = jsonIn.has("idPresenceActivity") ? jsonIn.getInt("idPresenceActivity") : 0;


    }

    /**
     * Diary variant. Each entry in "activities" is matched by id against the class's activities,
     * and unknown ids are skipped. For a matched activity it builds a status linked both ways,
     * keeping the read flag, apply-to-all flag, change status and blank flag. id is assigned first
     * because the picker filter below compares against it.
     */
    void loadDiary(JSONObject jsonIn, DEClass theClass, JSONArray pickerList) throws JSONException {
        id = jsonIn.getInt("idStudent");
        name = jsonIn.getString("name");
        image.setIdMedia(jsonIn.getInt("idMedia"));
        gender = jsonIn.has("gender") ? jsonIn.getString("gender") : "F";
        isHealthAbsence=jsonIn.has("isHealthAbsence")&&jsonIn.getBoolean("isHealthAbsence");
        thumbnailURL = jsonIn.has("thumbnailURL") ? jsonIn.getString("thumbnailURL") : "";
        diaryStatuses.clear();
        JSONArray jsonActivityValues = jsonIn.getJSONArray("activities");
        for (int i = 0; i < jsonActivityValues.length(); i++) {
            JSONObject jsonActivityValue = jsonActivityValues.getJSONObject(i);
            int idActivity = jsonActivityValue.getInt("idActivity");
            String statusValue = jsonActivityValue.getString("statusValue");
            boolean isBlank = jsonActivityValue.has("isBlank") && jsonActivityValue.getBoolean
                    ("isBlank");
            // valueOf throws IllegalArgumentException when the text names no DEServiceStatus
            // constant; only an absent key gives UNKNOWN.
            DEServiceStatus changeStatus = jsonActivityValue.has("changeStatus") ? DEServiceStatus.valueOf(jsonActivityValue.getString("changeStatus")) : DEServiceStatus.UNKNOWN;
            boolean isApplyToAll = jsonActivityValue.has("isApplyToAll") ? jsonActivityValue.getBoolean("isApplyToAll") : false;
            DEDiaryActivity deDiaryActivity = theClass.getDiaryActivities().get(idActivity);
            // Works out to the "isRead" flag when present, otherwise false.
            boolean isRead = (isRead = jsonActivityValue.has("isRead") ? jsonActivityValue.getBoolean("isRead") : false) || false;

            if (deDiaryActivity != null) {
                DEDiaryStudentActivityStatus diaryStudentActivityStatus = new DEDiaryStudentActivityStatus();
                diaryStudentActivityStatus.setDiaryActivity(deDiaryActivity);
                diaryStudentActivityStatus.setRead(isRead);
                diaryStudentActivityStatus.setApplyToAll(isApplyToAll);
                diaryStudentActivityStatus.setIdLevelSubject(theClass.getIdLevelSubject());
                // May be null when no status value matches; the picker branch and the fallback
                // below fill it in.
                DEDiaryStatusValue deDiaryStatusValue = deDiaryActivity.getStatusValueForValue(statusValue);
                diaryStudentActivityStatus.setStudent(this);
                diaryStudentActivityStatus.setChangeStatus(changeStatus);
                diaryStudentActivityStatus.setBlankWhenLoaded(isBlank);
                if (deDiaryActivity.getStatusType().equals("Picker")) {
                    ArrayList<DEDiaryStatusValue> pickerStatusValues = new ArrayList<>();

                    for (int j = 0; j < pickerList.length(); j++) {
                        JSONObject jsonPicker = pickerList.getJSONObject(j);
                        // A picker is offered when its entry has an "isDefault" key, whatever that
                        // key's value, or when it belongs to this student.
                        if (jsonPicker.has("isDefault") || (jsonPicker.has("FK_idStudent") && jsonPicker.getInt("FK_idStudent") == this.id)) {
                            DEDiaryStatusValue picker = new DEDiaryStatusValue();
                            picker.setActivity(deDiaryActivity);
                            picker.setName(jsonPicker.getString("name"));
                            picker.setValue(jsonPicker.getString("idUnique"));
                            // The picker with idUnique "0" is marked as the default choice.
                            picker.setDefault(jsonPicker.getString("idUnique").equals("0"));

                            pickerStatusValues.add(picker);
                            // Example: if statusValue is "12" and a matching picker has idUnique
                            // "12", that picker becomes the status; if statusValue is empty,
                            // nothing matches here.
                            if (!statusValue.isEmpty() && jsonPicker.getString("idUnique").equals(statusValue)) {
                                deDiaryStatusValue = picker;
                            }

                        }

                    }
                    // When nothing matched, the first offered picker is chosen, so a Picker
                    // activity with at least one picker never reaches the empty-value fallback.
                    if (deDiaryStatusValue == null && !pickerStatusValues.isEmpty())
                        deDiaryStatusValue = pickerStatusValues.get(0);
                    diaryStudentActivityStatus.setPickers(pickerStatusValues);
                }
                if (deDiaryStatusValue != null)
                    diaryStudentActivityStatus.setStatus(deDiaryStatusValue);
                else //Valor vazio
                {
                    // Fallback order: the activity's default value, then the raw text from the
                    // payload, which may be an empty string.
                    DEDiaryStatusValue defaultValue = deDiaryActivity.getDefaultStatusValue();

                    if (defaultValue != null)
                        diaryStudentActivityStatus.setStatus(defaultValue);
                    else
                        diaryStudentActivityStatus.setStatus(statusValue);
                }


                diaryStatuses.add(diaryStudentActivityStatus);
                deDiaryActivity.getStudentStatuses().add(diaryStudentActivityStatus);
            }
        }
    }

    /*
    Fetches information from 'deStudent' if any and adds it to 'this' pupil
    */
     void importDiaryActivities(DEStudent deStudent) {

        // For each of the other student's statuses, it looks for one of this student's statuses
        // with the same activity id. While scanning it remembers the last position whose activity
        // is in the same group. A missing status is reattached to this student and inserted at
        // that position, otherwise appended. Example: own list [A(g1), B(g1), C(g2)] and an
        // incoming D(g1) gives index 1, so the list becomes [A, D, B, C]. The moved status object
        // is shared with the other student, not copied.
        for (DEDiaryStudentActivityStatus diaryRef : deStudent.diaryStatuses) {
            boolean hasActivityRef = false;
            int indexToAdd = -1;
            int i = 0;
            for (DEDiaryStudentActivityStatus diarySource : diaryStatuses) {
                DEDiaryActivity diaryActitityRef = diarySource.getDiaryActivity();
                DEDiaryActivity diaryActititySource = diaryRef.getDiaryActivity();
                if (diaryActitityRef != null && diaryActititySource != null) {
                    DEDiaryGroup groupSource = diaryActitityRef.getGroup();
                    DEDiaryGroup groupRef = diaryActititySource.getGroup();
                    if (groupSource != null && groupRef != null) {
                        if (groupSource.getId() == groupRef.getId()) {
                            indexToAdd = i;
                        }
                    }
                    if (diaryActitityRef.getId() == diaryActititySource.getId()) {
                        hasActivityRef = true;

                    }


                }
                i++;
            }
            //Add activity if it doesn't exist
            if (!hasActivityRef) {
                diaryRef.setStudent(this);
                if (indexToAdd < 0 || indexToAdd >= diaryStatuses.size())
                    diaryStatuses.add(diaryRef);
                else
                    diaryStatuses.add(indexToAdd, diaryRef);
            }
        }

    }

    /**
     * Diary counterpart of loadDiary; each status writes its own JSON, and that JSON becomes one
     * element of "activities".
     */
    void saveDiary(JSONObject jsonOut) throws Exception {
        jsonOut.put("idStudent", id);
        jsonOut.put("idMedia", image.getIdMedia());
        jsonOut.put("name", name);
        jsonOut.put("gender", gender);
        jsonOut.put("thumbnailURL", thumbnailURL);
        JSONArray jsonActivityValues = new JSONArray();
        saveDiaryActivities(jsonActivityValues);
        jsonOut.put("activities", jsonActivityValues);
    }

    private void saveDiaryActivities(JSONArray jsonActivityValues) throws JSONException {
        for (int i = 0, size = diaryStatuses.size(); i < size; i++) {
            jsonActivityValues.put(diaryStatuses.get(i).getJSONStatus());
        }
    }

    /**
     * True when any status belongs to a presence activity and its value prints as exactly "1";
     * false for an empty diary.
     */
    public boolean isPresent() {
        for (int i = 0, size = diaryStatuses.size(); i < size; i++) {
            DEDiaryStudentActivityStatus deDiaryStudentActivityStatus = diaryStatuses.get(i);
            if (deDiaryStudentActivityStatus != null) {
                DEDiaryActivity deActivity = deDiaryStudentActivityStatus.getDiaryActivity();
                Object sValue = deDiaryStudentActivityStatus.getStatus();
                if (deActivity != null) {
                    if (deActivity.isPresence() && (sValue.toString().equals("1"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same test as isPresent, but for absence activities.
     */
    public boolean isAbsent() {
        for (int i = 0, size = diaryStatuses.size(); i < size; i++) {
            DEDiaryStudentActivityStatus deDiaryStudentActivityStatus = diaryStatuses.get(i);
            if (deDiaryStudentActivityStatus != null) {
                DEDiaryActivity deActivity = deDiaryStudentActivityStatus.getDiaryActivity();
                Object sValue = deDiaryStudentActivityStatus.getStatus();
                if (deActivity != null) {
                    if (deActivity.isAbsence() && (sValue.toString().equals("1"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int anId) {
        this.id = anId;
    }


    /**
     * Calendar variant; "classes" is required here, unlike in loadStudents, and gender defaults to
     * "F" when absent.
     */
    void loadCalendar(JSONObject jsonIn) throws JSONException {
        id = jsonIn.getInt("idStudent");
        name = jsonIn.getString("name");
        gender = jsonIn.has("gender") ? jsonIn.getString("gender") : "F";
        thumbnailURL = jsonIn.has("thumbnailURL") ? jsonIn.getString("thumbnailURL") : "";
        image.setIdMedia(jsonIn.getInt("idMedia"));
        loadJSONIntegerArray(classes, jsonIn.getJSONArray("classes"));
    }

    /**
     * Writes only id, name, media id and class ids; gender and thumbnail URL are not sent back.
     */
    void saveCalendar(JSONObject jsonOut) throws Exception {
        jsonOut.put("idStudent", id);
        jsonOut.put("name", name);
        jsonOut.put("idMedia", image.getIdMedia());
        jsonOut.put("classes", saveJSONIntegerArray(classes));//ids das classes
    }

    public ArrayList<DEKinship> getKinships() {
        return kinships;
    }

    public ArrayList<DEPicker.DEKinshipTypes> getKinshipTypes() {
        return kinshipTypes;
    }

    public void setKinshipTypes(ArrayList<DEPicker.DEKinshipTypes> kinshipTypes) {
        this.kinshipTypes = kinshipTypes;
    }

    public ArrayList<String> getAlergies() {
        return alergies;
    }

    public DEDate getBirth() {
        return birth;
    }

    public void setBirth(DEDate birth) {
        this.birth = birth;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public ArrayList<String> getPickers() {
        return pickers;
    }

    public void setPickers(ArrayList<String> pickers) {
        this.pickers = pickers;
    }

    //Pickers para enviar


    public ArrayList<DEPicker> getNewPickers() {
        return newPickers;
    }

    public void setNewPickers(ArrayList<DEPicker> newPickers) {
        this.newPickers = newPickers;
    }

    public String getHealthPlanNumber() {
        return healthPlanNumber;
    }

    public void setHealthPlanNumber(String healthPlanNumber) {
        this.healthPlanNumber = healthPlanNumber;
    }

    public String getHealthPlanName() {
        return healthPlanName;
    }

    public void setHealthPlanName(String healthPlanName) {
        this.healthPlanName = healthPlanName;
    }

    public DEServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(DEServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public void setAlergies(ArrayList<String> alergies) {
        this.alergies = alergies;
    }

    public void setKinships(ArrayList<DEKinship> kinships) {
        this.kinships = kinships;
    }

    /**
     * Compares at primary strength, so names that differ only by case or accents, such as "Ana"
     * and "ána", count as equal. Returns 0 when the other name is null.
     */
    @Override
    public int compareTo(DEStudent o) {
        if (o.name != null) {
            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);
            return collator.compare(name,o.getName());
        }
        return 0;
    }

    /**
     * A null list is ignored and the current classes stay; otherwise the given list is stored, not
     * copied.
     */
    public void setClasses(ArrayList<Integer> someClasses) {
        if (someClasses != null) {
            classes = someClasses;
        }
    }

    public Boolean isAllStudents() {
        return  this.isAllStudents;
    }

    public void setIsAllStudents(Boolean allStudents) {
        this.isAllStudents = allStudents;
        if(allStudents)
            this.name = "";
    }

    /**
     * True while any status is still being saved (EXCECUTING) or failed to save (ERROR);
     * mergeDiary leaves such statuses alone.
     */
    public boolean hasUnfinishedStatusRecordings(){
        for(DEDiaryStudentActivityStatus status:diaryStatuses){
            if(status.getChangeStatus()==DEServiceStatus.ERROR||status.getChangeStatus()==DEServiceStatus.EXCECUTING)return true;
        }
        return false;
    }

    /**
     * True when any status belongs to an activity that has a medicine.
     */
    public boolean hasMedicine() {
        for (DEDiaryStudentActivityStatus diarySource : diaryStatuses) {
            DEDiaryActivity diaryActity = diarySource.getDiaryActivity();

            if (diaryActity != null) {
                if (diaryActity.getMedicine() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Like hasNote, but only counts notes not yet marked as read.
     */
    public boolean hasNoteAlert() {
        for (DEDiaryStudentActivityStatus diarySource : diaryStatuses) {
            DEDiaryActivity diaryActity = diarySource.getDiaryActivity();
            Object status = diarySource.getStatus();
            if (diaryActity != null && status != null) {
                if (diaryActity.isFilledByResponsible() && !status.toString().isEmpty() && !diarySource.isRead()) {

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when some responsible-filled activity has a non-null status whose text is not empty.
     */
    public boolean hasNote() {
        for (DEDiaryStudentActivityStatus diarySource : diaryStatuses) {
            DEDiaryActivity diaryActity = diarySource.getDiaryActivity();
            Object status = diarySource.getStatus();
            if (diaryActity != null && status != null) {
                if (diaryActity.isFilledByResponsible() && !status.toString().isEmpty()) {

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks only the status whose activity id equals theActivity's id; theActivity itself must
     * not be null.
     */
    public boolean hasNote(DEDiaryActivity theActivity) {
        //True when the given activity, filled by the responsible, has a non-empty value
        for (DEDiaryStudentActivityStatus diarySource : diaryStatuses) {
            DEDiaryActivity diaryActivity = diarySource.getDiaryActivity();
            Object status = diarySource.getStatus();
            if (diaryActivity != null && theActivity.getId() == diaryActivity.getId() && diaryActivity.isFilledByResponsible() && status != null && !status.toString().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public DEImage getImage() {
        return image;
    }

    public void setImage(DEImage anImage) {
        this.roundedBitmap = null;
        this.image = anImage;
    }

    /**
     * The first status for the activity decides. A value object answers by its own default flag;
     * plain text counts as default when it is null or empty. Returns false when the student has no
     * status for that activity.
     */
    public boolean hasDefaultValueForActivity(DEDiaryActivity theActivity) {
        for (DEDiaryStudentActivityStatus diaryStatus : diaryStatuses) {
            if (diaryStatus.getDiaryActivity().getId() == theActivity.getId()) {
                if (diaryStatus.getStatus() instanceof DEDiaryStatusValue)
                    return ((DEDiaryStatusValue) diaryStatus.getStatus()).isDefault();
                else
                    return diaryStatus.getStatus() == null || diaryStatus.getStatus().toString().equals("");
            }
        }
        return false;
    }

    /**
     * Shows the full-size picture. A thumbnail that has finished loading is dropped and its status
     * reset to UNKNOWN, so the steps below reload it from mediaURL. The image is first read from
     * the card, then downloaded if still missing. Meanwhile a gender avatar is shown, and the
     * image is marked COMPLETED only when no download is running, so that a later call does not
     * try again.
     */
    public void putHighResInImageView(ImageView theImgView) {
        Activity parentActivity = (Activity) (theImgView.getContext());
        //Switch a completed low-res image to high resolution
        if (!image.isShowHighResImage() && image.getServiceStatus() == DEServiceStatus.COMPLETED && !mediaURL.isEmpty()) {
            image.clearImage();
            image.setShowHighResImage(true);
            image.setServiceStatus(DEServiceStatus.UNKNOWN);
        }

        if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !mediaURL.isEmpty()) {
            image.loadHighResFromSD();
            // The download is tagged with this student; the image stays EXCECUTING until it ends,
            // which keeps later calls from starting a second one.
            if (!image.hasBitmap()) {
                DEServiceCallerURLImageGet servImg = new DEServiceCallerURLImageGet(parentActivity, image, mediaURL);
                image.setServiceStatus(DEServiceStatus.EXCECUTING);
                servImg.setTag(this);
                servImg.doExecute();
            }
        }
        if (!image.hasBitmap()) {
            if (gender.equals("M")) {
                image.setBitmapImage(BitmapFactory.decodeResource(parentActivity.getResources(), R.drawable.avatar_menino));
            } else {
                image.setBitmapImage(BitmapFactory.decodeResource(parentActivity.getResources(), R.drawable.avatar_menina));
            }
            if (image.getServiceStatus() != DEServiceStatus.EXCECUTING) {
                image.setServiceStatus(DEServiceStatus.COMPLETED);
            }
        }
        theImgView.setImageBitmap(image.getRoundedShapeBitmapImage());
    }


    /**
     * Shortcut that draws the thumbnail without any callback for when a download finishes.
     */
    public void putInImageView(ImageView theImgView) {
        putInImageView(theImgView, null);
    }

    @Override
    public void putInImageView(ImageView theImgView, DEServiceFragment.ServiceCallback serviceCallback) {
        Activity parentActivity = (Activity) (theImgView.getContext());
        if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !thumbnailURL.isEmpty()) {
            image.thumbnailFromSD();
            if (!image.hasBitmap()) {
                DEServiceCallerURLImageGet servImg = new DEServiceCallerURLImageGet(serviceCallback, parentActivity, image, thumbnailURL);
                image.setServiceStatus(DEServiceStatus.EXCECUTING);
                servImg.setTag(this);
                servImg.doExecute();
            }
        }
        if (!image.hasBitmap()) {
            if (gender.equals("M")) {
                image.setBitmapImage(BitmapFactory.decodeResource(parentActivity.getResources(), R.drawable.avatar_menino));
            } else {
                image.setBitmapImage(BitmapFactory.decodeResource(parentActivity.getResources(), R.drawable.avatar_menina));
            }
            if (image.getServiceStatus() != DEServiceStatus.EXCECUTING) {
                image.setServiceStatus(DEServiceStatus.COMPLETED);
            }
        }
        theImgView.setImageBitmap(image.getRoundedShapeBitmapImage());
    }

    @Override
    public boolean hasImage() {
        return true;
    }

    /**
     * Computed once and cached. When the bitmap is not in memory it tries the thumbnail on disk;
     * if neither works it returns null and tries again on the next call.
     */
    public Bitmap getRoundedBitmap() {
        if (roundedBitmap == null && (image.getBitmapImage() != null || image.thumbnailFromSD())) //Bitmap is not in memory... no choice but to fetch it from disk...
            roundedBitmap = image.getRoundedShapeBitmapImage();
        return roundedBitmap;
    }

    public int getUnreadNotificationCount() {
        return unreadNotificationCount;
    }

    void setUnreadNotificationCount(final int unreadNotificationCount) {
        this.unreadNotificationCount = unreadNotificationCount;
    }

    @Override
    public String getExtraInfo(Context context) {
        return null;
    }

    public void setThumbnailURL(String theURL) {
        thumbnailURL = theURL;
    }

    /**
     * Copies the status and read flag from each source status into this student's status for the
     * same activity and level subject. A status still saving or failed to save is not changed.
     * When the activity has a fixed value list, the source value's position selects this
     * activity's own object at that position. Example: a source value at index 2 gives the target
     * the object at its own index 2, and a value not in the list is copied as it is.
     */
    public void mergeDiary(DEStudent source) {
        for (DEDiaryStudentActivityStatus targetAcivityStatus : this.diaryStatuses) {
            for (DEDiaryStudentActivityStatus sourceAcivityStatus : source.diaryStatuses) {
                if (targetAcivityStatus.getIdLevelSubject() == sourceAcivityStatus.getIdLevelSubject() && targetAcivityStatus.getDiaryActivity().getId() == sourceAcivityStatus.getDiaryActivity().getId() && (targetAcivityStatus.getChangeStatus() == DEServiceStatus.UNKNOWN || targetAcivityStatus.getChangeStatus() == DEServiceStatus.COMPLETED)) {

                    if (targetAcivityStatus.getDiaryActivity().getStatusValues().size() > 0) {
                        int index = sourceAcivityStatus.getDiaryActivity().getStatusValues().indexOf(sourceAcivityStatus.getStatus());
                        targetAcivityStatus.setStatus(index >= 0 ? targetAcivityStatus.getDiaryActivity().getStatusValues().get(index) : sourceAcivityStatus.getStatus());
                        targetAcivityStatus.setRead(sourceAcivityStatus.isRead());
                    } else {
                        targetAcivityStatus.setStatus(sourceAcivityStatus.getStatus());
                        targetAcivityStatus.setRead(sourceAcivityStatus.isRead());
                    }
                }
            }
        }
    }

    /**
     * Fills only id, name, gender and the search term; the search term is a copy of the name.
     */
    public void loadClassDiaryDetails(JSONObject jsonIn) throws JSONException {
        id = jsonIn.getInt("idStudent");
        name = jsonIn.getString("studentName");
        gender = jsonIn.getString("studentGender");
        searchTerm = name;

    }

    /**
     * idMedia arrives as text and is parsed; a non-numeric value throws NumberFormatException. A
     * missing event link falls back to zero.
     */
    public void loadClassDiaryEvent(JSONObject jsonIn) throws JSONException {
        idClassDiaryEventStudent=jsonIn.has("idClassDiaryEventStudent")?jsonIn.getInt("idClassDiaryEventStudent"):0;
        id = jsonIn.getInt("idStudent");
        name = jsonIn.getString("studentName");
        gender = jsonIn.getString("gender");
        thumbnailURL = jsonIn.getString("thumbnailURL");
        image.setIdMedia(Integer.parseInt(jsonIn.getString("idMedia")));
    }

    public String getSearchTerm() {
        return searchTerm;
    }


    /**
     * Writes only the student id.
     */
    public void saveClassDiaryDetails(JSONObject jsonOut) throws JSONException {
        jsonOut.put("idStudent", id);

    }
}
