package com.zalrato.school.models;

/**
 * A student's grade in one evaluation item. New entries start active with id 0, so the server
 * treats them as new.
 */
public class DEEvaluationItemStudent {
    int idEvaluationItemStudent = 0;
    DEStudent student;
    DEEvaluationItem evaluationItem;
    double value = 0;
    int isActive = 1;

    public int getIdEvaluationItemStudent() {
        return idEvaluationItemStudent;
    }

    public DEStudent getStudent() {
        return student;
    }

    public void setStudent(DEStudent student) {
        this.student = student;
    }

    public DEEvaluationItem getEvaluationItem() {
        return evaluationItem;
    }

    public void setEvaluationItem(DEEvaluationItem evaluationItem) {
        this.evaluationItem = evaluationItem;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    /**
     * The student's name, shown on the item's student tokens.
     */
    public String getName() {
        return student.getName();
    }
}
