package com.zalrato.school.models;

/**
 * One choice of an OPTIONS question. The options spinner shows toString(), the option text.
 */
public class DEProtocolOption {
    String text = "";

    @Override
    public String toString() {
        return text;
    }
}
