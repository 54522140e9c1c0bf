package com.zalrato.school.models;

/**
 * One level of an evaluation category. The fields are filled by DEEvaluationCategory.load; icon is
 * a drawable name and may be empty.
 */
public class DEEvaluationLevel {
    int idEvaluationLevel;
    String name;
    int value;
    String icon;

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public String getIcon() {
        return icon;
    }
}
