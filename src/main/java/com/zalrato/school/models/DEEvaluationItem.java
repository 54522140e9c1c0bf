/*
 * Models one evaluation within a time frame, with a category, a due date, an active flag and
 * per-student records. Student records are matched by student id, so a different object for the
 * same student still finds its record.
 */
package com.zalrato.school.models;

import com.zalrato.common.util.DEDate;

import java.util.ArrayList;

public class DEEvaluationItem {
    int idEvaluationItem;
    DETimeFrameItem timeFrameItem;
    String name;
    DEEvaluationCategory category;
    DEDate dueDate = new DEDate();
    /**
     * Kept as an int rather than a boolean; new items start at 1.
     */
    int isActive = 1;
    ArrayList<DEEvaluationItemStudent> students = new ArrayList<DEEvaluationItemStudent>();

    public DEDate getDueDate() {
        return dueDate;
    }

    public void setDueDate(DEDate value) {
        dueDate = value;
    }

    public ArrayList<DEEvaluationItemStudent> getStudents() {
        return students;
    }

    /**
     * Returns the first record whose student id equals the argument's, or null when none matches.
     * The argument and every record's student must be non-null.
     */
    public DEEvaluationItemStudent getEvalStudent(DEStudent student) {
        for (DEEvaluationItemStudent evalStudent : students) {
            if (evalStudent.student.getId() == student.getId())
                return evalStudent;
        }
        return null;
    }

    public int getIdEvaluationItem() {
        return idEvaluationItem;
    }

    public DETimeFrameItem getTimeFrameItem() {
        return timeFrameItem;
    }

    public String getName() {
        return name;
    }

    public void setEvaluationCategory(DEEvaluationCategory category) {
        this.category = category;
    }

    public void setTimeFrame(DETimeFrameItem timeFrame) {
        this.timeFrameItem = timeFrame;
    }

    public DEEvaluationCategory getEvaluationCategory() {
        return category;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsActive() {
        return isActive;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }
}
