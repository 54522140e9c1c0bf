/*
 * Holds one student custom field as four strings with plain getters and setters; all start empty,
 * so a fresh field never returns null.
 */
package com.zalrato.school.models;

/**
 * One custom field of a student. accessSchool is "hide", "edit" or anything else for read-only.
 */
public class DECustomField {
    private String description = "";
    private String value = "";
    private String accessParents = "";
    /**
     * Starts empty, which matches neither "hide" nor "edit", so a field whose school access was
     * never set counts as read-only.
     */
    private String accessSchool = "";

    public DECustomField() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAccessParents() {
        return accessParents;
    }

    public void setAccessParents(String accessParents) {
        this.accessParents = accessParents;
    }

    public String getAccessSchool() {
        return accessSchool;
    }

    public void setAccessSchool(String accessSchool) {
        this.accessSchool = accessSchool;
    }
}
