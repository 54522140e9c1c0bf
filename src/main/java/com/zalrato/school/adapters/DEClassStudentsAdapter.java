package com.zalrato.school.adapters;

/**
 * Student picker of the classes screen: the same list as DEStudentsLeftListAdapter.
 */
public class DEClassStudentsAdapter extends DEStudentsLeftListAdapter {
}
