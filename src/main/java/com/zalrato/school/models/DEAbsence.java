/*
 * Absence record for a student or professional, with a reason, description, active flag and a
 * start and end date and time. load fills it from a server JSON object, splitting "begin" and
 * "end" strings into date and time parts. getSaveJson writes it back, rebuilding those strings
 * with getSaveDateTime.
 */
package com.zalrato.school.models;

import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;

import org.json.JSONException;
import org.json.JSONObject;

public class DEAbsence {
    int idAbsence;

    boolean isActive;
    iDEFilterItem person;
    DEAbsenceReason reason;
    String description;
    DEDate startDate;
    DETime startTime;
    DEDate endDate;
    DETime endTime;

    JSONObject source;

    /**
     * A new absence starts active with id 0 and a blank placeholder student (empty name, gender
     * "F", idReference Integer.MAX_VALUE), so person is never null before a real person is set.
     */
    public DEAbsence() {
        isActive = true;
        idAbsence = 0;
        startDate = new DEDate();
        startTime = new DETime();
        endDate = new DEDate();
        endTime = new DETime();

        DEStudent student = new DEStudent();
        student.setName("");
        student.setGender("F");
        student.setIdReference(Integer.MAX_VALUE);

        person = student;
        description = "";
    }

    public DEDate getEndDate() {
        return endDate;
    }

    public void setEndDate(DEDate endDate) {
        this.endDate = endDate;
    }

    public iDEFilterItem getPerson() {
        return person;
    }

    public void setPerson(iDEFilterItem person) {
        this.person = person;
    }

    public DEAbsenceReason getReason() {
        return reason;
    }

    public void setReason(DEAbsenceReason reason) {
        this.reason = reason;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DEDate getStartDate() {
        return startDate;
    }

    public void setStartDate(DEDate startDate) {
        this.startDate = startDate;
    }

    public DETime getStartTime() {
        return startTime;
    }

    public void setStartTime(DETime startTime) {
        this.startTime = startTime;
    }

    public DETime getEndTime() {
        return endTime;
    }

    public void setEndTime(DETime endTime) {
        this.endTime = endTime;
    }

    //
    // DE DATE / TIME CONVERSION  //
    // Expected format: 20200925
    private DEDate getDEDate(String dateTime) {
        // Takes the part before the first space and removes hyphens, so "2020-09-25 08:00:00"
        // becomes "20200925" for DEDate. Null or empty input gives null.
        if (dateTime == null || dateTime.isEmpty())
            return null;

        String date = dateTime.split(" ")[0];
        date = date.replace("-", "");
        return new DEDate(date);
    }

    private DETime getDETime(String dateTime) {
        if (dateTime == null || dateTime.isEmpty())
            return null;

        // Expects a date and time separated by a space; element 1 of the split is the time, so
        // "2020-09-25 08:00:00" gives "08:00:00".
        String time = dateTime.split(" ")[1];
        return new DETime(time);
    }

    public JSONObject getSource() {
        return source;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }

    //
    // SAVE (Server side)  //
    //
    // 2020-09-30 00:00:00
    public String getSaveDateTime(DEDate date, DETime time) {
        // DEDate's month is zero-based here, so it is shifted by one. For example, year 2020,
        // month 8, day 30 becomes "2020-09-30 " followed by time.toString().
        String day = String.format("%02d", date.getDay());
        String month = String.format("%02d", date.getMonth()+1);

        return String.format("%s-%s-%s %s", Integer.toString(date.getYear()), month, day, time.toString());
    }

    /**
     * The reason must already be set, because its id is read without a null check.
     */
    public JSONObject getSaveJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("idAbsence", idAbsence);
        // FK_idReference is written only for students or professionals; any other iDEFilterItem
        // leaves the key out.
        if (person instanceof DEStudent) {
            json.put("FK_idReference", ((DEStudent)person).getIdReference());
        }
        else if (person instanceof DEProfessional) {
            json.put("FK_idReference", ((DEProfessional)person).getIdReference());
        }
        json.put("FK_idAbsenceReason", reason.getIdReason());
        json.put("isActive", isActive);
        json.put("description", description);
        json.put("begin", getSaveDateTime(startDate, startTime));
        // The subsidiary key is always sent as an explicit JSON null.
        json.put("FK_idSubsidiary", JSONObject.NULL);
        json.put("end", getSaveDateTime(endDate, endTime));

    return json;
    }


    //
    // LOAD (Server side)  //
    //
    public void load(JSONObject jsonAbsence) throws JSONException {
        // The raw object is kept so getSource can return the server fields as they were received.
        this.source = jsonAbsence;
        this.idAbsence = jsonAbsence.getInt("idAbsence");
        this.description = jsonAbsence.getString("description");

        {
            String typeStr = jsonAbsence.getString("personType");
            // Only "S" and "P" replace the person; any other personType keeps the current one,
            // which is the constructor's placeholder on a fresh object.
            switch (typeStr) {
                case "S":
                    DEStudent student = new DEStudent();
                    student.setIdReference(jsonAbsence.getInt("FK_idReference"));
                    student.setGender(jsonAbsence.getString("gender"));
                    student.setName(jsonAbsence.getString("name"));
                    student.setThumbnailURL(jsonAbsence.getString("thumbnailURL"));

                    this.setPerson(student);
                    break;

                case "P":
                    DEProfessional professional = new DEProfessional();
                    professional.setIdReference(jsonAbsence.getInt("FK_idReference"));
                    professional.setGender(jsonAbsence.getString("gender"));
                    professional.setName(jsonAbsence.getString("name"));
                    professional.setThumbnailURL(jsonAbsence.getString("thumbnailURL"));

                    this.setPerson(professional);
                    break;

                default:
                    break;
            }
        }

        // "begin" and "end" must be non-empty date-time strings with a space, or the parts come
        // out null or the time lookup fails.
        String str = jsonAbsence.getString("begin");
        setStartDate(getDEDate(str));
        setStartTime(getDETime(str));

        str = jsonAbsence.getString("end");
        setEndDate(getDEDate(str));
        setEndTime(getDETime(str));
    }

}
