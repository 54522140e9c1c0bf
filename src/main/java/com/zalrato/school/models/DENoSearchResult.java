package com.zalrato.school.models;

/**
 * Marks the "no results" row of a calendar search.
 */
public class DENoSearchResult {
}
