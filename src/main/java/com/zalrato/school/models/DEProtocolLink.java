package com.zalrato.school.models;

/**
 * A protocol row that opens url when tapped.
 */
public class DEProtocolLink {
    public String url;

    public DEProtocolLink() {
    }
}
