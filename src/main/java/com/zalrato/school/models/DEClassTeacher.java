/*
 * Assigns a professional to a class, with a subject and a teacher role id. Assignments are ordered
 * by professional. The one-argument class setter tries to keep the current subject across a class
 * change. The other two overloads set class and subject directly.
 */
package com.zalrato.school.models;

public class DEClassTeacher implements Comparable<DEClassTeacher>{
    private DEClass classReference = null;
    private DEProfessional professionalReference = null;
    private DESubject subject = null;
    private int idTeacherRole = 0;

    public DEClass getClassReference() {
        return classReference;
    }

    /**
     * Looks up the old subject id in the new class's level and falls back to that level's first
     * subject when it is missing. For example, with subject 7 and a new level offering subjects 3
     * and 9, the result is 3. A null class keeps the old subject. The new class must have a
     * non-null level.
     */
    public void setClassReference(DEClass classReference_) {
        int idSubjectOld = subject!=null?subject.getIdSubject():0;
        if (classReference_!=null)
        {
            subject = classReference_.getLevel().getSubjectById(idSubjectOld);
            if (subject==null && classReference_.getLevel().getSubjects().size() > 0)
                subject = classReference_.getLevel().getSubjects().get(0);
        }

        this.classReference = classReference_;
    }

    public void setClassReference(DEClass classReference_, DESubject subject_) {
        this.classReference = classReference_;
        this.subject = subject_;
    }

    /**
     * Resolves the id against the class's level; a null class or a null level gives a null
     * subject.
     */
    public void setClassReference(DEClass classReference_, int idSubject_) {
        setClassReference(classReference_, (classReference_!=null&&classReference_.getLevel()!=null)?classReference_.getLevel().getSubjectById(idSubject_):null);
    }

    public DEProfessional getProfessionalReference() {
        return professionalReference;
    }

    public void setProfessionalReference(DEProfessional professionalReference) {
        this.professionalReference = professionalReference;
    }

    public int getIdTeacherRole() {
        return idTeacherRole;
    }

    public void setIdTeacherRole(int idTeacherRole) {
        this.idTeacherRole = idTeacherRole;
    }

    public DESubject getSubject() {
        return subject;
    }

    public void setSubject(DESubject subject_) {
        subject = subject_;
    }

    /**
     * Returns 0 when either side has no professional, so such assignments compare equal to any
     * other.
     */
    @Override
    public int compareTo(DEClassTeacher teacher) {
        if (this.professionalReference!=null && teacher.professionalReference!=null)
        {
            return this.professionalReference.compareTo(teacher.professionalReference);
        }
        else
        {
            return 0;
        }
    }
}
