/*
 * Mutable link between a DEStudent and a DEResponsible with a kinship type id, plus isNew and
 * isChanged flags that callers set and read; the class never reads its own flags or references.
 */
package com.zalrato.school.models;

public class DEKinship {
    private boolean isChanged;
    private boolean isNew;
    private DEStudent studentReference;
    private DEResponsible responsibleReference;
    private int idKinshipType;

    /**
     * Both flags start false, idKinshipType starts at 0, and the references stay null until their
     * setters run.
     */
    public DEKinship() {
        isNew = false;
        isChanged = false;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean changed) {
        isChanged = changed;
    }

    public DEStudent getStudentReference() {
        return studentReference;
    }

    public void setStudentReference(DEStudent studentReference) {
        this.studentReference = studentReference;
    }

    public DEResponsible getResponsibleReference() {
        return responsibleReference;
    }

    public void setResponsibleReference(DEResponsible responsibleReference) {
        this.responsibleReference = responsibleReference;
    }

    public int getIdKinshipType() {
        return idKinshipType;
    }

    public void setIdKinshipType(int idKinshipType) {
        this.idKinshipType = idKinshipType;
    }
}
