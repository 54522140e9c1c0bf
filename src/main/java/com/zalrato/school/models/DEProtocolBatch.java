package com.zalrato.school.models;

/**
 * A batch of measurements taken together, shown as a header row in a protocol list.
 */
public class DEProtocolBatch {
    private String name = "";

    public DEProtocolBatch() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
