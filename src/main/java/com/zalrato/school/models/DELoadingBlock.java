package com.zalrato.school.models;

/**
 * Marks a loading row in the calendar list.
 */
public class DELoadingBlock {
}
