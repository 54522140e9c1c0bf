/*
 * Medicine entry with a dose, a presentation, a date range, a name, URLs, an image and presence
 * flags. load reads the basic fields, taking the name from "name". loadMedicines reads the same
 * fields but takes the name from "medicineName", adds presence, and builds a DEMedicineActivity
 * and a DEStudent from the same JSON, then copies the activity's statuses into the student.
 * prescriptionThumbnailToImageView fills a view from memory or the SD copy, then from a URL fetch,
 * then from a placeholder drawable.
 */
package com.zalrato.school.models;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.school.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DEMedicine {
    private int id;
    private int idMedia;
    private int idPresentation;
    private String presentationName;
    private DEDate startDate;
    private DEDate endDate;

    private boolean studentPresent;
    private boolean recordPresence;

    public boolean isStudentPresent() {
        return studentPresent;
    }

    public boolean isRecordPresence() {
        return recordPresence;
    }

    public void setRecordPresence(boolean recordPresence) {
        this.recordPresence = recordPresence;
    }

    /**
     * Returns the DEMedicineActivity typed as its DEDiaryActivity supertype; it is null unless
     * loadMedicines has run.
     */
    public DEDiaryActivity getActivity() {
        return activity;
    }

    private DEMedicineActivity activity;

    public String getName() {
        return name;
    }

    private String name;
    private String dose;

    private DEImage image;

    private String thumbnailURL;
    private String mediaURL;

    public String getMediaURL() {
        return mediaURL;
    }

    private DEStudent student;

    /**
     * thumbnailURL and mediaURL stay null until a loader runs, so prescriptionThumbnailToImageView
     * needs load or loadMedicines to be called first.
     */
    public DEMedicine() {
        image = new DEImage();
        idMedia = 0;
        idPresentation = 0;
        name = "";
    }

    /**
     * idMedicine, idMedia, dose, presentationName, startDate and endDate are required and throw
     * JSONException when missing; the other keys default to 0 or an empty string.
     */
    public void load(JSONObject obj) throws JSONException {
        this.id = obj.getInt("idMedicine");
        this.idMedia = obj.getInt("idMedia");
        this.dose = obj.getString("dose");
        this.idPresentation = obj.has("idPresentation") ? obj.getInt("idPresentation") : 0;
        this.name = obj.has("name") ? obj.getString("name") : "";
        this.presentationName = obj.getString("presentationName");
        this.startDate = new DEDate(obj.getString("startDate"));
        this.endDate = new DEDate(obj.getString("endDate"));
        this.thumbnailURL = obj.has("medicineThumbnailURL") ? obj.getString("medicineThumbnailURL") : "";
        this.mediaURL = obj.has("medicineMediaURL") ? obj.getString("medicineMediaURL") : "";
        // A positive media id tries to fill the image from its SD copy straight away; 0 leaves the
        // image empty.
        if (this.idMedia > 0) {
            this.image.setIdMedia(this.idMedia);
            image.thumbnailFromSD();
        }

    }

    public void prescriptionThumbnailToImageView(ImageView imageView) {
        // The view's context is cast to Activity, so the view must belong to an Activity.
        Activity activity = (Activity) imageView.getContext();
        // A fetch is tried only while the status is still UNKNOWN and the URL is non-empty; once
        // the status moves on, later calls skip this block.
        if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !thumbnailURL.isEmpty()) {
            image.thumbnailFromSD();
            if (!image.hasBitmap()) {
                DEServiceCallerURLImageGet imageGetURL = new DEServiceCallerURLImageGet(activity, image, this.thumbnailURL);
                // The status is set to EXCECUTING before doExecute, so rebinding the view while
                // the download runs does not start a second request.
                image.setServiceStatus(DEServiceStatus.EXCECUTING);
                imageGetURL.setTag(this);
                imageGetURL.doExecute();
            }
        }
        // While a download runs, or when nothing was found, the placeholder drawable is shown. The
        // status becomes COMPLETED only when no request is running, and that stops any later
        // retry.
        if (!image.hasBitmap()) {
            image.setBitmapImage(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_view_image_dark));
            if (image.getServiceStatus() != DEServiceStatus.EXCECUTING) {
                image.setServiceStatus(DEServiceStatus.COMPLETED);
            }
        }
        imageView.setImageBitmap(image.getBitmapImage());
    }

    /**
     * Package-private. It takes the name from "medicineName" instead of "name", and a missing
     * isPresent counts as present.
     */
    void loadMedicines(JSONObject obj) throws JSONException {
        this.id = obj.getInt("idMedicine");
        this.idMedia = obj.getInt("idMedia");
        this.dose = obj.getString("dose");
        this.idPresentation = obj.has("idPresentation") ? obj.getInt("idPresentation") : 0;
        this.name = obj.has("medicineName") ? obj.getString("medicineName") : "";
        this.presentationName = obj.getString("presentationName");
        this.startDate = new DEDate(obj.getString("startDate"));
        this.endDate = new DEDate(obj.getString("endDate"));
        this.thumbnailURL = obj.has("medicineThumbnailURL") ? obj.getString("medicineThumbnailURL") : "";
        this.mediaURL = obj.has("medicineMediaURL") ? obj.getString("medicineMediaURL") : "";
        this.studentPresent = obj.has("isPresent") ? obj.getBoolean("isPresent") : true;
        if (this.idMedia > 0) {
            this.image.setIdMedia(this.idMedia);
            image.thumbnailFromSD();
        }
        // Each call replaces the student and activity with new instances.
        student = new DEStudent();
        activity = new DEMedicineActivity();
        // The activity must load before the loop below, because the loop copies the statuses this
        // call creates.
        activity.load(obj);
        // After the student loads, its diary status list gains each of the activity's statuses,
        // and both hold references to the same status objects.
        this.student.loadMedicines(obj);
        for (DEDiaryStudentActivityStatus diaryStatusTemp : activity.getStudentStatuses()) {
            this.student.getDiaryStatuses().add(diaryStatusTemp);
        }
    }

    /**
     * Returns the first student status, or null when there is none; activity is set only by
     * loadMedicines, so that call must come first.
     */
    public DEDiaryStudentActivityStatus getStatus() {
        if (activity.getStudentStatuses().size() > 0)
            return activity.getStudentStatuses().get(0);
        return null;
    }

    /**
     * Writes into the caller's object and stores the name under "name", as load reads it.
     * Presence, student and activity are not written, and startDate and endDate must already be
     * set.
     */
    public void save(JSONObject obj) throws Exception {
        obj.put("idMedicine", this.id);
        obj.put("idMedia", this.idMedia);
        obj.put("dose", this.dose);
        obj.put("name", this.name);
        obj.put("idPresentation", this.idPresentation);
        obj.put("presentationName", this.presentationName);
        obj.put("startDate", startDate.toString());
        obj.put("endDate", endDate.toString());
        obj.put("medicineThumbnailURL", this.thumbnailURL);
        obj.put("medicineMediaURL", this.mediaURL);
    }

    public int getId() {
        return id;
    }

    public String getDose() {
        return dose;
    }

    public String getPresentationName() {
        return presentationName;
    }

    public DEDate getStartDate() {
        return startDate;
    }

    public DEDate getEndDate() {
        return endDate;
    }

    public DEImage getImage() {
        return image;
    }

    public int getIdMedia() {
        return idMedia;
    }

    public DEStudent getStudent() {
        return student;
    }

    public void setStudent(DEStudent student) {
        this.student = student;
    }

    public void setStudentPresent(boolean studentPresent) {
        this.studentPresent = studentPresent;
    }
}
