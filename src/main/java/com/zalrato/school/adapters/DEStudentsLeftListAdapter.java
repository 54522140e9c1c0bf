/*
 * Backs a list of the school's students with a search row at position 0 and, while isLoading is
 * true, one trailing loading row. setSchool stores the school in the inherited field and calls
 * refreshInternalList, which copies and sorts the students and selects the first one when any
 * exist. getItemViewType classifies each position, and getView passes the row to the search,
 * student or loading builder. Row positions are one ahead of list indexes because of the search
 * row.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.school.R;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.models.DEStudent;

import java.util.ArrayList;
import java.util.Collections;

public class DEStudentsLeftListAdapter extends DESearchAndLoadAdapter {

    // The selected index
    int selectedIndex = -1;

    protected ArrayList<DEStudent> students = new ArrayList<>();

    /**
     * Layout for student rows. It must contain diary_student_name, diary_student_image and
     * student_select views, because getStudentView looks them up.
     */
    private int idRow = 0;

    public DEStudentsLeftListAdapter() {
        super();
        this.idRow = R.layout.row_student_select;
        this.searchType = DESchool.SEARCH_STUDENT;
    }

    /**
     * Lets a caller supply a different row layout that uses the same view ids.
     */
    public DEStudentsLeftListAdapter(int student_row) {
        super();
        idRow = student_row;
    }

    protected View getStudentView(int position, View view, ViewGroup parent, LayoutInflater inflater) {
        // The cast holds because getView calls this only for type-1 positions, where getItem
        // returns a DEStudent.
        DEStudent student = (DEStudent)getItem(position);

        if (view == null) {
            view = inflater.inflate(idRow, parent, false);
        }

        if (view != null) {
            TextView name = view.findViewById(R.id.diary_student_name);
            name.setText(student.getName());

            ImageView picture = view.findViewById(R.id.diary_student_image);
            student.putInImageView(picture);

            View select = view.findViewById(R.id.student_select);
            // Example: with selectedIndex 2, the row at position 3 shows the marker and every
            // other row hides it.
            int realPos = position-1;
            if (realPos == selectedIndex) {
                select.setVisibility(View.VISIBLE);
            } else {
                select.setVisibility(View.INVISIBLE);
            }
        }
        // White with zero alpha
        view.setBackgroundColor(0x00FFFFFF);
        return view;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The type from getItemViewType picks the builder. Recycled views passed in come from rows
        // of the same type.
        switch (getItemViewType(position)) {
            case 0: // search button
                view = getSearchView(view, parent, inflater);
                break;
            case 1: // student row
                view = getStudentView(position, view, parent, inflater);
                break;
            case 2: // loading progress
                view = getLoadingView(view, parent, inflater);
                break;
            default:
                view = null;
        }
        return view;
    }

    @Override
    public int getCount() {
        // The first view will be the search button, the last view might be the
        // loading progress view
        int total = students.size() + 1;
        // Example: no students while loading gives 2 rows, the search row and the loading row.
        if (isLoading)  {total++;}
        return total;
    }

    @Override
    public Object getItem(int position) {
        // The search button
        if (position == 0) {
            return new Object();
        } else if (position-1 < students.size()) {
            return students.get(position-1);
        } else {
            return new Object();
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The Search button
        if (position == 0) {
            return 0;
        }
        else if (position-1 < students.size()) {
            return 1;
        }
        else {
            return 2;
        }
    }

    // Getters & Setters

    public DESchool getSchool() {
        return school;
    }

    public void setSchool(DESchool school) {
        // This class has no school field of its own, so this assigns the inherited one that
        // getSearchView reads for the stored search.
        this.school = school;
        this.refreshInternalList();
    }

    /**
     * This function is called after the "setSchool" call,
     * as soon as the list of students is modified
     */
    public void refreshInternalList() {
        students.clear();

        // Copies the values through size and valueAt, then sorts them below, so index 0 ends up as
        // the first student in sorted order.
        for (int idx = 0; idx < school.getStudents().size(); idx++) {
            DEStudent student = school.getStudents().valueAt(idx);
            students.add(student);
        }

        // Select the first element by default
        if (students.size() > 0) selectedIndex = 0;

        // Sort the array
        Collections.sort(students);

        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public DEStudent getStudent(int position) {
        // Takes a list index, not a row position. Indexes outside 0..size-1 make ArrayList.get
        // throw.
        return students.get(position);
    }

    public void setSelectedStudent(DEStudent student) {
        // indexOf compares with equals. A student not in the list gives -1 and leaves the
        // selection unchanged.
        int index = students.indexOf(student);

        if (index >= 0 && index < students.size()) {
            setSelectedIndex(index);
        }
    }

    public void setSelectedIndex(int idx) {
        // The value is stored without a bounds check. One outside 0..size-1 matches no row, so no
        // marker is shown.
        selectedIndex = idx;
        notifyDataSetChanged();
    }

    public ArrayList<DEStudent> getStudents() {
        // Returns the internal list itself, so rows reflect any caller changes after the next
        // notifyDataSetChanged.
        return students;
    }
}
