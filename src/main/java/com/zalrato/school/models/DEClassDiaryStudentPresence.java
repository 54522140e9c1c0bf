/*
 * Links a student to a diary timebox and stores a presence status id and a presence record id.
 * Only the two ids have setters; student and time box are package-private fields with getters
 * only.
 */
package com.zalrato.school.models;

public class DEClassDiaryStudentPresence {
    DEStudent student;
    DEClassDiaryTimebox timeBox;
    int idPresenceStatus;
    int idClassDiaryPresence;

    public DEStudent getStudent() { return student; }
    public DEClassDiaryTimebox getTimeBox() { return timeBox; }

    public int getIdPresenceStatus() { return idPresenceStatus; }
    public void setIdPresenceStatus(int id) { idPresenceStatus = id; }

    public int getIdClassDiaryPresence() {
        return idClassDiaryPresence;
    }

    public void setIdClassDiaryPresence(int idClassDiaryPresence) {
        this.idClassDiaryPresence = idClassDiaryPresence;
    }
}
