/*
 * Holds what the server returns at login: boolean flags, a name, a professional id, school name
 * and image ids, media URLs, a lock type and message, and a notification count. The constructor
 * gives most fields defined values so getters work before load. load then overwrites them from one
 * JSON object, where some keys are required and throw when missing and others fall back to
 * defaults. As a side effect load writes a thumbnail through DEImage when the response carries
 * one.
 */
package com.zalrato.school.models;

import com.zalrato.common.file.DEImage;

import org.json.JSONException;
import org.json.JSONObject;

public final class DELogin {
    /**
     * Boxed Boolean flags; the constructor sets every one of them to false, so their getters
     * return false rather than null before load.
     */
    private Boolean enableDiary;
    private Boolean enableNotifications;
    private Boolean enableProfessionals;
    private Boolean enableStudents;
    private Boolean enableClasses;
    private Boolean enableMedicines;
    private Boolean enableSchoolData;
    private Boolean enableResponsibles;
    private Boolean enableTimeline;
    private Boolean diaryOKEnabled;
    private Boolean enableArriving;
    private Boolean enableProfessionalCheckin;
    private Boolean enableRoomChecklist;
    private int notificationCount;
    private String name;
    private int idMedia;
    private int idProfessional;
    private int idSchoolImage;
    private int idSchoolImageLandscape;
    private String mediaURL;
    private String mediaURLLandscape;
    private String schoolName;
    /**
     * Becomes 0 when the response has no lockType key.
     */
    private int lockType;
    /**
     * Not set by the constructor, so it is null until load runs; load makes it empty when the key
     * is absent.
     */
    private String lockMessage;
    private boolean enableSurvey;
    private Boolean enableFinancial;

    public Boolean getEnableResponsibles() {
        return enableResponsibles;
    }

    public Boolean getEnableRoomChecklist() {
        return enableRoomChecklist;
    }

    /**
     * Returns a primitive, which is false until load finds the key set to true.
     */
    public boolean getEnableStudentHealthControl() {
        return enableStudentHealthControl;
    }

    /**
     * Primitive, so false by default; only load sets it, as with enableAbsence and enableNursery
     * below.
     */
    private boolean enableStudentHealthControl;

    private Boolean enableCalendar;
    private Boolean enableClassDiary;
    /**
     * The constructor sets this to the empty string, but load uses "HIDE" when the key is absent,
     * so the value depends on whether load has run.
     */
    private String classDiaryButtonSetting;
    private String reportCardIdButtonSetting;
    private boolean enableTrashBin;
    private boolean enableAbsence;
    private boolean enableNursery;

    /**
     * name and lockMessage stay null and the int ids stay 0 until load runs.
     */
    public DELogin() {
        enableDiary = false;
        enableFinancial = false;
        enableNotifications = false;
        enableCalendar = false;
        enableProfessionals = false;
        enableStudents = false;
        enableClasses = false;
        enableMedicines = false;
        enableSchoolData = false;
        enableResponsibles = false;
        enableClassDiary = false;
        diaryOKEnabled = false;
        enableTimeline = false;
        enableArriving = false;
        enableProfessionalCheckin = false;
        enableRoomChecklist = false;
        enableSurvey = false;
        enableTrashBin = false;
        reportCardIdButtonSetting = "";
        classDiaryButtonSetting = "";
        notificationCount = 0;
        schoolName = "";
        mediaURL = "";
        mediaURLLandscape = "";
    }

    /**
     * The first block of keys is required: a missing one throws JSONException, and any fields
     * already assigned above it keep their new values.
     */
    public void load(JSONObject jsonResult) throws JSONException {
        enableDiary = jsonResult.getBoolean("enableDiary");
        enableNotifications = jsonResult.getBoolean("enableNotifications");
        enableCalendar = jsonResult.getBoolean("enableCalendar");
        enableStudents = jsonResult.getBoolean("enableStudents");
        enableProfessionals = jsonResult.getBoolean("enableProfessionals");
        enableClasses = jsonResult.getBoolean("enableClasses");
        enableSchoolData = jsonResult.getBoolean("enableSchoolData");
        enableResponsibles = jsonResult.getBoolean("enableResponsibles");
        enableMedicines = jsonResult.getBoolean("enableMedicines");
        enableTimeline = jsonResult.getBoolean("enableTimeline");
        // The JSON key is "isDiaryOKEnabled" while the field is diaryOKEnabled.
        diaryOKEnabled = jsonResult.getBoolean("isDiaryOKEnabled");
        notificationCount = jsonResult.getInt("notificationCount");
        name = jsonResult.getString("name");
        idMedia = jsonResult.getInt("idMedia");
        idProfessional = jsonResult.getInt("idProfessional");
        idSchoolImage = jsonResult.getInt("idSchoolImage");
        idSchoolImageLandscape = jsonResult.getInt("idSchoolImageLandscape");
        schoolName = jsonResult.getString("schoolName");
        // From here on, keys are optional and fall back to a default instead of throwing; a
        // response without lockType gives 0, and one without lockMessage gives an empty string.
        lockType = jsonResult.has("lockType") ? jsonResult.getInt("lockType") : 0;
        lockMessage = jsonResult.has("lockMessage") ? jsonResult.getString("lockMessage") : "";
        mediaURL = jsonResult.has("mediaURL") ? jsonResult.getString("mediaURL") : "";
        mediaURLLandscape =
                jsonResult.has("mediaURLLandscape") ? jsonResult.getString("mediaURLLandscape") : "";
        // This ternary gives the same result as the has-and-getBoolean form below: false when the
        // key is absent.
        enableArriving = jsonResult.has("isArrivingAtSchoolEnabled") ? jsonResult.getBoolean("isArrivingAtSchoolEnabled") : false;
        enableClassDiary = jsonResult.has("enableClassDiary") && jsonResult.getBoolean("enableClassDiary");
        enableFinancial = jsonResult.has("enableFinancial") && jsonResult.getBoolean("enableFinancial");
        reportCardIdButtonSetting = jsonResult.has("reportCardIdButtonSetting") ? jsonResult.getString("reportCardIdButtonSetting") : "";
        // An absent key gives "HIDE" rather than the empty string.
        classDiaryButtonSetting = jsonResult.has("classDiaryButtonSetting") ? jsonResult.getString("classDiaryButtonSetting") : "HIDE";
        enableProfessionalCheckin = jsonResult.has("isProfessionalCheckinEnabled") && jsonResult.getBoolean("isProfessionalCheckinEnabled");
        enableRoomChecklist = jsonResult.has("enableRoomChecklist") && jsonResult.getBoolean("enableRoomChecklist");
        // The JSON key is "enableSurveys" with a trailing s, while the field is enableSurvey.
        enableSurvey = jsonResult.has("enableSurveys") && jsonResult.getBoolean("enableSurveys");
        enableTrashBin = jsonResult.has("enableTrashBin") && jsonResult.getBoolean("enableTrashBin");
        enableStudentHealthControl = jsonResult.has("enableStudentHealthControl") && jsonResult.getBoolean("enableStudentHealthControl");
        enableAbsence = jsonResult.has("enableAbsence") && jsonResult.getBoolean("enableAbsence");
        enableNursery = jsonResult.has("enableNursery") && jsonResult.getBoolean("enableNursery");

        // The image is created every time, but it is filled only when the check below passes.
        DEImage image = new DEImage();
        // This key is required, so getString throws if it is absent, although an empty value is
        // accepted and simply skipped.
        String thumbnailBytes = jsonResult.getString("thumbnailBytes");
        // Both conditions must hold: an empty byte string, or an idMedia of 0, skips writing the
        // thumbnail.
        if (!thumbnailBytes.isEmpty() && idMedia > 0) {

            image.setImage(thumbnailBytes);
            image.setIdMedia(idMedia);
            // The thumbnail is saved before recycle is called on the same image.
            image.saveImageThumbnail();
            image.recycle();

        }
    }

    public boolean getEnableSurvey() {
        return enableSurvey;
    }

    public boolean getEnableTrashBin() {
        return enableTrashBin;
    }

    /**
     * Boxed, unlike getEnableSurvey and getEnableTrashBin, which return primitives.
     */
    public Boolean getEnableFinancial() {
        return enableFinancial;
    }

    public boolean getEnableAbsence() {
        return enableAbsence;
    }

    public boolean getEnableNursery() {
        return enableNursery;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public String getReportCardIdButtonSetting() {
        return reportCardIdButtonSetting;
    }

    public String getClassDiaryButtonSetting() {
        return classDiaryButtonSetting;
    }

    public String getMediaURLLandscape() {
        return mediaURLLandscape;
    }

    public Boolean getEnableDiary() {
        return enableDiary;
    }

    public Boolean getEnableMedicines() {
        return enableMedicines;
    }

    public Boolean getEnableProfessionalCheckin() {
        return enableProfessionalCheckin;
    }

    public Boolean getEnableNotifications() {
        return enableNotifications;
    }

    public Boolean getEnableCalendar() {
        return enableCalendar;
    }

    public Boolean getEnableClassDiary() {
        return enableClassDiary;
    }

    public Boolean getEnableProfessionals() {
        return enableProfessionals;
    }

    public Boolean getEnableStudents() {
        return enableStudents;
    }

    public Boolean getEnableClasses() {
        return enableClasses;
    }

    public Boolean getEnableSchoolData() {
        return enableSchoolData;
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    /**
     * null until load runs, because the constructor does not set name.
     */
    public String getName() {
        return name;
    }

    public int getIdMedia() {
        return idMedia;
    }

    public int getIdProfessional() {
        return idProfessional;
    }

    public int getIdSchoolImage() {
        return idSchoolImage;
    }

    public int getIdSchoolImageLandscape() {
        return idSchoolImageLandscape;
    }

    public Boolean getEnableTimeline() {
        return enableTimeline;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public Boolean getDiaryOKEnabled() {
        return diaryOKEnabled;
    }

    /**
     * 0 both before load and when the response lacks lockType.
     */
    public int getLockType() {
        return lockType;
    }

    public Boolean getEnableArriving() {
        return enableArriving;
    }

    /**
     * null before load and empty after a load whose response lacked lockMessage.
     */
    public String getLockMessage() {
        return lockMessage;
    }
}
