/*
 * Holds one calendar event and converts it to and from two JSON layouts. load2 and save2 handle
 * the full layout (dates, recurrence, confirmation counts, attachment, destinations, reminders),
 * while load and save handle a compact layout that lists per-student confirmations resolved
 * against a student map. Editing helpers keep related dates consistent: moveStartDate carries the
 * end, confirmation due and recurrence end dates along with the start, and moveStartTime shifts
 * the finish time by the same delta. putInImageView starts a single thumbnail download into the
 * shared image and shows a placeholder until that image reports COMPLETED.
 */
package com.zalrato.school.models;

import android.app.Activity;
import android.util.SparseArray;
import android.widget.ImageView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;
import com.zalrato.school.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DECalendarEvent {

    public static final String SCOPE_CLASS = "Class";
    public static final String EVENT_IMAGE_PREFIX = "EventImage";

    private int idMedia = 0;
    /**
     * An empty string or the text "null" both mean there is no attachment, as hasAttachment and
     * putInImageView check.
     */
    private String mediaURL = "";
    private String thumbnailURL = "";

    private int idEvent = 0;
    private String name = "";
    /**
     * recurrency and ocurrency are read and written only by the compact load and save; the full
     * layout uses idCalendarRecurrency instead.
     */
    private String recurrency = "";
    private String ocurrency = "";
    private String scope = "";
    private DEDate startDate = null;
    private DEDate endDate = null;
    /**
     * load2 replaces this with a copy of the start date when the JSON gives no recurrence end
     * date.
     */
    private DEDate recurrencyDate = new DEDate();
    private DETime startTime = null;
    private DETime finishTime = null;
    private String description;
    private ArrayList<DECalendarReminder> reminders = new ArrayList<>();
    private ArrayList<DECalendarDestination> destinations = new ArrayList<>();

    /**
     * The three counts are filled only by load2, from the "confirmations" object, and are zero
     * when confirmation is not required or the object is missing.
     */
    private int acceptedCount;
    private int declinedCount;
    private int notAnsweredCount;

    /**
     * confirmed and absent are filled only by the compact load, which appends to them; save writes
     * confirmed entries first, then absent ones.
     */
    private ArrayList<DEStudent> confirmed = new ArrayList<>();
    private ArrayList<DEStudent> absent = new ArrayList<>();
    private boolean isEditMode = false;
    private boolean isNew = false;
    private boolean isDiaryStatusReporter = false;
    private boolean isAllDay = false;
    private String idCalendarRecurrency= "none"; // none,day,week,month,year
    private String idCalendarScope = "student";  // student,responsible
    private int idCalendarEventType = 2;
    private String idCalendarEventMaster = "";
    private String idExternal = "";
    private String location = "";
    private String idCalendarIcon = "";
    private boolean isConfirmationRequired = true; // Se o evento exige confirmação de ciência
    private DEDate confirmDueDate = new DEDate();  // Data limite para a confirmação de ciência
    /**
     * Set only by the constructor that takes a list, and left null by the default constructor.
     */
    private DECalendarEventList owner;
    /**
     * The event's own status, separate from the image status that putInImageView checks.
     */
    private DEServiceStatus serviceStatus = DEServiceStatus.UNKNOWN;
    private boolean isActive = true;
    /**
     * Its service status drives putInImageView: UNKNOWN means no download has been started yet.
     */
    private DEImage image = new DEImage();
    /**
     * When non-null, save2 sends this file's mime type, path and download address instead of the
     * stored attachment fields.
     */
    DEUploadFile uploadFile = null;
    private String mimeType = "";
    /**
     * Starts as true, but load2 sets it to false when the JSON has no "isReadOnly" key.
     */
    private boolean isReadOnly = true;
    private String conferenceLink = "";
    private String googleCalendarStatus = "";
    private String googleCalendarEventId = "";

    public DECalendarEvent() {
    }

    public DECalendarEvent(DECalendarEventList owner) {
        this.owner = owner;
    }

    public String getConferenceLink() {
        return conferenceLink;
    }

    public String getGoogleCalendarStatus() {
        return googleCalendarStatus;
    }

    public String getGoogleCalendarEventId() {
        return googleCalendarEventId;
    }

    public void setGoogleCalendarStatus(String googleCalendarStatus) {
        this.googleCalendarStatus = googleCalendarStatus;
    }

    public DEImage getImage() {
        return image;
    }

    public void setImage(DEImage image) {
        this.image = image;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public DEUploadFile getUploadFile() {
        return uploadFile;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setUploadFile(DEUploadFile uploadFile) {
        this.uploadFile = uploadFile;
    }

    /**
     * Maps the recurrence id to a position from 0 to 4, e.g. "week" gives 2; "none" and any
     * unknown id give 0, matching setRecurrencyIndex.
     */
    public int getRecurrencyIndex() {
        switch (idCalendarRecurrency) {
            case "day": return 1;
            case "week": return 2;
            case "month": return 3;
            case "year": return 4;
            default: return 0;
        }
    }

    /**
     * Only 0 and 1 change the scope; any other index leaves the current value, unlike
     * setRecurrencyIndex, which falls back to "none".
     */
    public void setCalendarScopeIndex(int index) {
        switch (index) {
            case 0:
                idCalendarScope = "student";
                break;
            case 1:
                idCalendarScope = "responsible";
                break;
        }
    }

    /**
     * An unknown scope reads as 0, the same as "student".
     */
    public int getCalendarScopeIndex() {
        switch (idCalendarScope) {
            case "student": return 0;
            case "responsible": return 1;
            default: return 0;
        }
    }

    /**
     * An index outside 1 to 4 stores "none", so passing getRecurrencyIndex() back in turns any
     * unknown id into "none".
     */
    public void setRecurrencyIndex(int index) {
        switch (index) {
            case 1:
                idCalendarRecurrency= "day";
                break;
            case 2:
                idCalendarRecurrency= "week";
                break;
            case 3:
                idCalendarRecurrency= "month";
                break;
            case 4:
                idCalendarRecurrency= "year";
                break;
            default:
                idCalendarRecurrency= "none";
        }
    }

    public boolean isConfirmationRequired() {
        return isConfirmationRequired;
    }

    public void setConfirmationRequired(boolean confirmationRequired) {
        isConfirmationRequired = confirmationRequired;
    }

    public DEDate getConfirmDueDate() {
        return confirmDueDate;
    }

    public void setConfirmDueDate(DEDate confirmDueDate) {
        this.confirmDueDate = confirmDueDate;
    }

    /**
     * Reads the full layout. The org.json get methods throw JSONException for a missing key, so
     * every key read without a has() check is required. JSON null values come back from getString
     * as the text "null", which is why several fields are compared to that text below.
     */
    public void load2(JSONObject jsonEvent) throws Exception {
        this.idEvent = jsonEvent.getInt("idCalendarEvent");
        this.name = jsonEvent.getString("name");
        this.location = jsonEvent.getString("location");
        // These times are replaced further down when the event is all-day.
        this.startTime = new DETime(jsonEvent.getString("startTime"));
        this.finishTime = new DETime(jsonEvent.getString("endTime"));
        this.description = jsonEvent.getString("description");
        this.startDate = new DEDate(jsonEvent.getString("startDate"));
        this.endDate = new DEDate(jsonEvent.getString("endDate"));
        this.idMedia = jsonEvent.has("idMedia") ? jsonEvent.getInt("idMedia") : 0;
        this.isAllDay = jsonEvent.getBoolean("isAllDay");
        this.idCalendarRecurrency= jsonEvent.getString("idCalendarRecurrency");
        this.idCalendarEventType = jsonEvent.getInt("idCalendarType");
        this.idCalendarScope = jsonEvent.getString("idCalendarScope");
        this.idCalendarEventMaster = jsonEvent.getString("idCalendarEventMaster");
        this.isActive = jsonEvent.has("isActive") ? jsonEvent.getBoolean("isActive") : true;
        this.thumbnailURL = jsonEvent.getString("thumbnailURL");
        this.mediaURL = jsonEvent.getString("mediaURL");
        this.mimeType = jsonEvent.getString("mimeType");
        this.isConfirmationRequired = jsonEvent.getBoolean("isConfirmationRequired");
        idCalendarIcon = jsonEvent.getString("idCalendarIcon");
        isReadOnly = jsonEvent.has("isReadOnly") ? jsonEvent.getBoolean("isReadOnly") : false;
        googleCalendarStatus = jsonEvent.has("googleCalendarStatus") ? jsonEvent.getString("googleCalendarStatus") : "";
        googleCalendarEventId = jsonEvent.has("googleCalendarEventId") ? jsonEvent.getString("googleCalendarEventId") : "";
        conferenceLink = jsonEvent.has("conferenceLink") ? jsonEvent.getString("conferenceLink") : "";

        // All-day events always get 00:00 to 23:59, whatever times the JSON holds.
        if (isAllDay) {
            this.startTime = new DETime("00:00");
            this.finishTime = new DETime("23:59");
        }

        // The counts are reset to zero in the other branch, so counts from an earlier load2 on the
        // same instance do not carry over.
        if (isConfirmationRequired && jsonEvent.has("confirmations")) {
            JSONObject jsonConfirmed = jsonEvent.getJSONObject("confirmations");

            acceptedCount = jsonConfirmed.getInt("confirmed");
            declinedCount = jsonConfirmed.getInt("notConfirmed");
            notAnsweredCount = jsonConfirmed.getInt("notAnswered");
        } else {
            acceptedCount = 0;
            declinedCount = 0;
            notAnsweredCount = 0;
        }

        // A null, empty or "null" master id is stored as an empty string.
        if (this.idCalendarEventMaster == null || this.idCalendarEventMaster.isEmpty() || this.idCalendarEventMaster.equals("null")) {
            this.idCalendarEventMaster = "";
        }

        this.idExternal = jsonEvent.getString("idExternal");
        if (idExternal != null && idExternal.equals("null")) {
            this.idExternal = "";
        }

        // Location is read a second time here so that a "null" value can be replaced by an empty
        // string.
        this.location = jsonEvent.getString("location");
        if (location == null || location.equals("null")) {
            this.location = "";
        }

        // The fallback copies startDate, so startDate must already be parsed above; building it
        // from the start date's text gives a separate DEDate object.
        String sRecurrencyDate = jsonEvent.getString("recurrencyEndDate");
        if (!sRecurrencyDate.isEmpty() && !sRecurrencyDate.equals("null")) {
            recurrencyDate = new DEDate(sRecurrencyDate);
        } else {
            recurrencyDate = new DEDate(startDate.toString());
        }

        // confirmDueDate is parsed as given, with no "null" check.
        this.confirmDueDate = new DEDate(jsonEvent.getString("confirmDueDate"));

        // Destinations and reminders are cleared and rebuilt only when their key is present;
        // otherwise the existing entries stay.
        if (jsonEvent.has("destinations")) {
            this.destinations.clear();
            JSONArray jsonDestinations = jsonEvent.getJSONArray("destinations");
            for (int i = 0; i < jsonDestinations.length(); i++) {
                DECalendarDestination destination = new DECalendarDestination();
                destination.load(jsonDestinations.getJSONObject(i));
                this.destinations.add(destination);
            }
        }

        if (jsonEvent.has("reminders")) {
            this.reminders.clear();
            JSONArray jsonDestinations = jsonEvent.getJSONArray("reminders");
            for (int i = 0; i < jsonDestinations.length(); i++) {
                DECalendarReminder reminder = new DECalendarReminder();
                reminder.load(jsonDestinations.getJSONObject(i));
                this.reminders.add(reminder);
            }
        }
    }

    public int getAcceptedCount() {
        return acceptedCount;
    }

    public int getDeclinedCount() {
        return declinedCount;
    }

    public int getNotAnsweredCount() {
        return notAnsweredCount;
    }

    /**
     * The first call that finds a usable thumbnail URL and an UNKNOWN image status starts the
     * download and marks the status EXCECUTING, so later calls do not start a second download. The
     * view's context must be an Activity, since it is cast to one.
     */
    public void putInImageView(ImageView imageView) {
        if (thumbnailURL != null && !thumbnailURL.isEmpty() && !thumbnailURL.equals("null") && image.getServiceStatus() == DEServiceStatus.UNKNOWN) {
            DEServiceCallerURLImageGet caller = new DEServiceCallerURLImageGet((Activity) imageView.getContext(), image, thumbnailURL);
            caller.setTag(this);
            image.setServiceStatus(DEServiceStatus.EXCECUTING);
            caller.doExecute();
        }
        // Unless the download has finished by the time of this check, the placeholder icon is
        // shown, and the bitmap appears on a later call. A completed download with no bitmap also
        // shows the placeholder.
        if (image.getServiceStatus() == DEServiceStatus.COMPLETED) {
            if (image.getBitmapImage() != null) {
                imageView.setImageBitmap(image.getBitmapImage());
            } else {
                imageView.setImageResource(R.drawable.ic_attachment);
            }
        } else {
            imageView.setImageResource(R.drawable.ic_attachment);
        }
    }

    public boolean hasAttachment() {
        return mediaURL != null
                && !mediaURL.isEmpty()
                && !mediaURL.equals("null");
    }

    /**
     * Writes the full layout read by load2, putting the fields in place under the same keys.
     */
    public void save2(JSONObject jsonEvent) throws Exception {
        jsonEvent.put("idCalendarEvent", this.idEvent);
        jsonEvent.put("name", this.name);
        jsonEvent.put("location", this.location);
        jsonEvent.put("startTime", this.startTime);
        jsonEvent.put("endTime", this.finishTime);
        jsonEvent.put("description", this.description);
        jsonEvent.put("startDate", this.startDate.toString());
        jsonEvent.put("endDate", this.endDate.toString());
        jsonEvent.put("isAllDay", this.isAllDay);
        jsonEvent.put("idCalendarRecurrency", this.idCalendarRecurrency);
        jsonEvent.put("recurrencyEndDate", this.recurrencyDate.toString());
        jsonEvent.put("isConfirmationRequired", this.isConfirmationRequired);
        jsonEvent.put("confirmDueDate", this.confirmDueDate);
        jsonEvent.put("idCalendarType", this.idCalendarEventType);
        jsonEvent.put("idCalendarScope", this.idCalendarScope);
        jsonEvent.put("idCalendarIcon", this.idCalendarIcon);
        jsonEvent.put("idCalendarEventMaster", this.idCalendarEventMaster);
        jsonEvent.put("idExternal", this.idExternal);
        jsonEvent.put("location", this.location);
        jsonEvent.put("isActive", this.isActive);
        jsonEvent.put("conferenceLink", this.conferenceLink);
        jsonEvent.put("googleCalendarStatus", this.googleCalendarStatus);
        jsonEvent.put("googleCalendarEventId", this.googleCalendarEventId);

        // A pending upload replaces the stored attachment: the thumbnail URL is sent empty and the
        // media URL becomes the upload's download address.
        if (uploadFile != null) {
            jsonEvent.put("mimeType", uploadFile.getMimeType());
            jsonEvent.put("filePath", uploadFile.getFilePath());
            jsonEvent.put("thumbnailURL", "");
            jsonEvent.put("mediaURL", uploadFile.getDownloadAddress());
        } else {
            jsonEvent.put("thumbnailURL", this.thumbnailURL);
            jsonEvent.put("mediaURL", this.mediaURL);
            jsonEvent.put("mimeType", this.mimeType);
        }

        // Destinations and reminders are always written, as empty arrays when their lists are
        // empty.
        JSONArray jsonDestinations = new JSONArray();
        for (DECalendarDestination destination: this.destinations) {
            JSONObject jsonDestination = new JSONObject();
            destination.save(jsonDestination);
            jsonDestinations.put(jsonDestination);
        }
        jsonEvent.put("destinations", jsonDestinations);

        JSONArray jsonReminders = new JSONArray();
        for (DECalendarReminder reminder: this.reminders) {
            JSONObject jsonReminder = new JSONObject();
            reminder.save(jsonReminder);
            jsonReminders.put(jsonReminder);
        }
        jsonEvent.put("reminders", jsonReminders);
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    /**
     * Starts and ends on a default DEDate, with the default DETime cut down to the whole hour, and
     * the finish one hour later. If that hour is 23 or more, the end date moves to the next day
     * and the finish becomes 00:00: for example, hour 23 gives 23:00 to 00:00 on the following
     * date, while hour 14 gives 14:00 to 15:00 on the same date.
     */
    public void newDefaultEvent() {
        this.startDate = new DEDate();
        this.endDate = new DEDate();
        this.startTime = new DETime();
        this.startTime.setMinute(0);
        this.finishTime = new DETime();
        this.finishTime.setMinute(0);
        if (finishTime.getHour() >= 23) {
            Calendar calEnd = endDate.toCalendar();
            calEnd.add(Calendar.DAY_OF_MONTH, 1);
            this.endDate = new DEDate(calEnd);
            this.finishTime.setHour(0);
        } else {
            this.finishTime.setHour(finishTime.getHour() + 1);
        }

        // Clearing first makes createDefaultReminders add its two defaults, because it does
        // nothing when reminders already exist.
        this.reminders.clear();
        createDefaultReminders();
    }

    /**
     * Adds the one-hour and one-day reminders only when the list is empty, so reminders loaded or
     * entered earlier are kept.
     */
    public void createDefaultReminders() {
        if (reminders.size() == 0) {
            reminders.add(new DECalendarReminder(DECalendarReminder.MINUTES_1_HOUR));
            reminders.add(new DECalendarReminder(DECalendarReminder.MINUTES_1_DAY));
        }
    }

    public ArrayList<DECalendarDestination> getDestinations() {
        return destinations;
    }

    public ArrayList<DECalendarReminder> getReminders() {
        return reminders;
    }

    public boolean isAllDay() {
        return isAllDay;
    }

    public void setAllDay(boolean allDay) {
        isAllDay = allDay;
    }

    public int getIdMedia() {
        return idMedia;
    }

    /**
     * Reads the compact format, with the start date under "date" (or "startDate", as save writes
     * it) and the end under "finishTime".
     * Students are looked up by id in arrayStudent, and ids not found are dropped. Entries are
     * appended to confirmed and absent without clearing them, so each load needs a fresh instance.
     */
    public void load(JSONObject jsonEvent, SparseArray<DEStudent> arrayStudent) throws JSONException {

        // The compact layout keys the id as "idEvent", not "idCalendarEvent" as in load2.
        this.idEvent = jsonEvent.getInt("idEvent");
        this.name = jsonEvent.getString("name");
        this.startDate = new DEDate(jsonEvent.has("date") ? jsonEvent.getString("date") : jsonEvent.getString("startDate"));
        this.recurrency = jsonEvent.getString("recurrency");
        this.ocurrency = jsonEvent.getString("ocurrency");
        this.startTime = new DETime(jsonEvent.getString("startTime"));
        this.finishTime = new DETime(jsonEvent.getString("finishTime"));
        this.isDiaryStatusReporter = jsonEvent.getBoolean("isDiaryStatusReporter");
        this.scope = jsonEvent.getString("scope");
        // isNew and isEditMode are optional and read as false when absent.
        this.isNew = jsonEvent.has("isNew") && jsonEvent.getBoolean("isNew");
        this.isEditMode = (jsonEvent.has("isEditMode") && jsonEvent.getBoolean("isEditMode"));

        // Here "confirmations" is an array of per-student entries, unlike the object of counts
        // that load2 reads.
        JSONArray jsonArrayConfirmations = jsonEvent.getJSONArray("confirmations");
        for (int i = 0; i < jsonArrayConfirmations.length(); i++) {
            JSONObject jsonConfirmation = jsonArrayConfirmations.getJSONObject(i);
            int idStudent = jsonConfirmation.getInt("idStudent");
            boolean isConfirm = jsonConfirmation.getBoolean("isConfirmed");
            DEStudent student = arrayStudent.get(idStudent);
            if (student != null) {
                if (isConfirm) {
                    this.confirmed.add(student);
                } else {
                    this.absent.add(student);
                }
            }
        }
    }

    /**
     * Writes the compact layout that load reads back. The start date goes under "startDate", which
     * load accepts when "date" is missing. End date, attachment, destinations and reminders are
     * not part of this layout.
     */
    public void save(JSONObject jsonEvent) throws JSONException {

        jsonEvent.put("idEvent", idEvent);
        jsonEvent.put("name", name);
        jsonEvent.put("startDate", startDate.toString());
        jsonEvent.put("ocurrency", ocurrency);
        jsonEvent.put("recurrency", recurrency);
        jsonEvent.put("startTime", startTime.toString());
        jsonEvent.put("finishTime", finishTime.toString());
        jsonEvent.put("isDiaryStatusReporter", isDiaryStatusReporter);
        jsonEvent.put("scope", scope);
        jsonEvent.put("isNew", isNew);
        jsonEvent.put("isEditMode", isEditMode);

        JSONArray arrConfirmations = new JSONArray();

        for (DEStudent student: confirmed) {
            JSONObject jsonConfirmation = new JSONObject();
            jsonConfirmation.put("idStudent", student.getId());
            jsonConfirmation.put("isConfirmed", true);
            arrConfirmations.put(jsonConfirmation);
        }

        for (DEStudent student: absent) {
            JSONObject jsonConfirmation = new JSONObject();
            jsonConfirmation.put("idStudent", student.getId());
            jsonConfirmation.put("isConfirmed", false);
            arrConfirmations.put(jsonConfirmation);
        }

        jsonEvent.put("confirmations", arrConfirmations);
    }

    public void loadReport(JSONObject data) throws Exception {

    }

    public final int getIdEvent() {
        return idEvent;
    }

    /**
     * Assigning an id marks the event as no longer new.
     */
    public final void setIdEvent(int idEvent) {
        this.idEvent = idEvent;
        this.isNew = false;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final DEDate getStartDate() {
        return startDate;
    }

    public DEDate getEndDate() {
        return endDate;
    }

    /**
     * If the new end falls before the start, the start is moved to a copy of the end date; e.g.
     * start on the 10th with the end set to the 8th leaves both on the 8th. startDate must not be
     * null.
     */
    public void setEndDate(DEDate value) {
        endDate = value;
        if (endDate.toCalendar().getTimeInMillis() < startDate.toCalendar().getTimeInMillis()) {
            startDate = new DEDate(endDate.toString());
        }
    }

    public DEDate getRecurrencyDate() {
        return recurrencyDate;
    }

    public void setRecurrencyDate(DEDate recurrencyDate) {
        this.recurrencyDate = recurrencyDate;
    }

    public final void setStartDate(DEDate startDate) {
        this.startDate = startDate;
    }

    public final DETime getStartTime() {
        return startTime;
    }

    public final void setStartTime(DETime startTime) {
        this.startTime = startTime;
    }

    public final DETime getFinishTime() {
        return finishTime;
    }

    public final void setFinishTime(DETime finishTime) {
        this.finishTime = finishTime;
    }

    public ArrayList<DEStudent> getConfirmed() {
        return confirmed;
    }

    public ArrayList<DEStudent> getAbsent() {
        return absent;
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
    }

    public DECalendarEventList getOwner() {
        return owner;
    }

    public DEServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(DEServiceStatus aStatus) {
        serviceStatus = aStatus;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void setRecurrency(String recurrency) {
        this.recurrency = recurrency;
    }

    public void setOcurrency(String ocurrency) {
        this.ocurrency = ocurrency;
    }

    public String getScope() {
        return scope;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Stores the caller's list itself, so later changes to that list also change this event's
     * reminders.
     */
    public void setReminders(ArrayList<DECalendarReminder> value) {
        this.reminders = value;
    }

    /**
     * Keeps the end, confirmation due and recurrence end dates at the same millisecond offsets
     * from the start. For example, start on the 10th, end on the 12th and due on the 9th, moved to
     * the 20th, gives end on the 22nd and due on the 19th. All four dates must be non-null.
     */
    public void moveStartDate(DEDate value) {

        // The offsets must be taken before startDate is replaced below, because they are measured
        // from the old start.
        long duration = endDate.toCalendar().getTimeInMillis() - startDate.toCalendar().getTimeInMillis();
        long confirmationDueAs = confirmDueDate.toCalendar().getTimeInMillis() - startDate.toCalendar().getTimeInMillis();
        long recurrencyAs = recurrencyDate.toCalendar().getTimeInMillis() - startDate.toCalendar().getTimeInMillis();

        this.startDate = value;
        // Each calendar is built from the new start and then set to the new start plus its offset.
        Calendar cal = value.toCalendar();
        cal.setTimeInMillis(value.toCalendar().getTimeInMillis() + duration);
        this.endDate = new DEDate(cal);

        Calendar calDue = value.toCalendar();
        calDue.setTimeInMillis(value.toCalendar().getTimeInMillis() + confirmationDueAs);
        this.confirmDueDate = new DEDate(calDue);

        Calendar calRecurrency = value.toCalendar();
        calRecurrency.setTimeInMillis(value.toCalendar().getTimeInMillis() + recurrencyAs);
        this.recurrencyDate = new DEDate(calRecurrency);
    }

    /**
     * Measures how far the start time moves on the start date, then shifts the finish time by the
     * same amount. For example, 09:00 to 10:30 moved to start at 09:45 gives a finish of 11:15.
     * Both calendars use the same date, so the delta stays under 86,400,000 ms and fits the int
     * cast.
     */
    public void moveStartTime(DETime value) {

        Calendar oldCalStart = startDate.toCalendar();
        oldCalStart.set(Calendar.HOUR_OF_DAY, startTime.getHour());
        oldCalStart.set(Calendar.MINUTE, startTime.getMinute());

        Calendar newCalStart = startDate.toCalendar();
        newCalStart.set(Calendar.HOUR_OF_DAY, value.getHour());
        newCalStart.set(Calendar.MINUTE, value.getMinute());
        long deltaTimeMiliseonds = newCalStart.getTimeInMillis() - oldCalStart.getTimeInMillis();

        Calendar calStartEnd = endDate.toCalendar();
        calStartEnd.set(Calendar.HOUR_OF_DAY, finishTime.getHour());
        calStartEnd.set(Calendar.MINUTE, finishTime.getMinute());
        // Only the hour and minute of the shifted result are kept and endDate is left as it is, so
        // a finish of 23:30 shifted by one hour becomes 00:30 on the same end date.
        calStartEnd.add(Calendar.MILLISECOND, (int)(deltaTimeMiliseonds));
        // finishTime is changed in place, so anyone holding the same DETime object sees the new
        // value.
        finishTime.setHour(calStartEnd.get(Calendar.HOUR_OF_DAY));
        finishTime.setMinute(calStartEnd.get(Calendar.MINUTE));

        startTime = value;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public int getIdCalendarEventType() {
        return idCalendarEventType;
    }

    public void setIdCalendarEventType(int idCalendarEventType) {
        this.idCalendarEventType = idCalendarEventType;
    }

    /**
     * Clears the upload and the stored attachment fields, so hasAttachment returns false and save2
     * sends empty URLs.
     */
    public void clearAttachment() {
        uploadFile = null;
        mediaURL = "";
        thumbnailURL = "";
        idMedia = 0;
    }

    /**
     * Returns true while today's date text sorts at or before the end date's text, so an event
     * whose end date is today still counts as editable.
     */
    public boolean isEditable() {
        DEDate today = new DEDate();
        return today.toString().compareTo(endDate.toString()) <= 0;
    }

    /**
     * The four known icon ids each map to their own drawable; any other id, including the empty
     * default, shows the generic calendar icon.
     */
    public void iconToView(ImageView icon) {
        switch (idCalendarIcon) {
            case "commemorative":
                icon.setImageResource(R.drawable.ic_event_festive);
                break;
            case "anniversary":
                icon.setImageResource(R.drawable.ic_event_birthday);
                break;
            case "holiday":
                icon.setImageResource(R.drawable.ic_event_holiday);
                break;
            case "vacation":
                icon.setImageResource(R.drawable.ic_event_vacation);
                break;
            default:
                icon.setImageResource(R.drawable.ic_main_calendar_black);
                break;
        }
    }

    public void setIdCalendarIcon(String idCalendarIcon) {
        this.idCalendarIcon = idCalendarIcon;
    }
}
