/*
 * Backs a list whose row 0 is a search button, followed by the school's responsibles in sorted
 * order and, while isLoading is true, one trailing loading row. setSchool stores the school and
 * calls refreshInternalList, which copies the school's responsibles into a local list, sorts them
 * and selects the first one. getItemViewType maps each position to one of three row kinds, and
 * getView passes the row to the search, responsible or loading view builder. Row positions are one
 * ahead of list indexes because of the search row, so selectedIndex and getResponsible take list
 * indexes, not positions.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.school.R;
import com.zalrato.school.models.DEResponsible;
import com.zalrato.school.models.DESchool;

import java.util.ArrayList;
import java.util.Collections;

public class DEResponsiblesLeftListAdapter extends DESearchAndLoadAdapter {

    /**
     * This field hides the base-class field of the same name. setSchool assigns both this one and
     * the base class's, which getSearchView reads.
     */
    DESchool school = null;

    // The selected index
    int selectedIndex = -1;

    /**
     * Sorted copy of the school's responsibles. The entry at index i is shown at list position
     * i+1. refreshInternalList rebuilds it in place, and getResponsibles returns this same object.
     */
    protected ArrayList<DEResponsible> responsibles = new ArrayList<>();

    public DEResponsiblesLeftListAdapter() {
        this.searchType = DESchool.SEARCH_RESPONSIBLE;
    }

    @Override
    public int getCount() {
        // The first view will be the search button, the last view might be the
        // loading progress view
        int total = responsibles.size() + 1;
        // Example: 3 responsibles while loading gives 3+1+1 = 5 rows, with search at 0,
        // responsibles at 1 to 3 and loading at 4.
        if (isLoading)  {total++;}
        return total;
    }

    /**
     * Takes a list index, not a row position. An index outside 0..size-1 makes ArrayList.get
     * throw.
     */
    public DEResponsible getResponsible(int index) {
        return responsibles.get(index);
    }

    @Override
    public Object getItem(int position) {
        // The search button
        if (position == 0) {
            // Placeholder objects stand in for the search and loading rows, so only responsible
            // rows return a DEResponsible.
            return new Object();
        } else if (position-1 < responsibles.size()) {
            return responsibles.get(position-1);
        } else {
            return new Object();
        }
    }

    protected View getResponsibleView(int position, View view, ViewGroup parent, LayoutInflater inflater) {
        // The cast holds because getView calls this only for type-1 positions, where getItem
        // returns a DEResponsible.
        DEResponsible responsible = (DEResponsible)getItem(position);

        if (view == null) {
            view = inflater.inflate(R.layout.row_responsible_select, parent, false);
        }

        if (view != null) {
            TextView name = view.findViewById(R.id.responsible_name);
            name.setText(responsible.getName());

            ImageView picture = view.findViewById(R.id.responsible_image);
            responsible.putInImageView(picture);

            View select = view.findViewById(R.id.responsible_select);
            // Subtracts one for the search row, so position 1 is list index 0 and can be compared
            // with selectedIndex.
            int realPos = (position-1);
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

        // The type decides which builder runs. With getViewTypeCount at 3, a recycled view passed
        // in comes from a row of the same type.
        switch (getItemViewType(position)) {
            case 0: // search button
                view = getSearchView(view, parent, inflater);
                break;
            case 1: // responsible row
                view = getResponsibleView(position, view, parent, inflater);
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
        else if (position-1 < responsibles.size()) {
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
        this.school = school;
        super.school = school;
        // The school must be non-null, because refreshInternalList reads its responsibles right
        // away.
        this.refreshInternalList();
    }

    /**
     * This function is called after the "setSchool" call,
     * as soon as the list of responsibles is modified
     */
    public void refreshInternalList() {
        responsibles.clear();

        // Copies the values through size and valueAt, in the school collection's index order; the
        // sort below sets the final order.
        for (int idx = 0; idx < school.getResponsibles().size(); idx++) {
            DEResponsible responsible = school.getResponsibles().valueAt(idx);
            responsibles.add(responsible);
        }

        // Select the first element, if a responsible is present
        if (responsibles.size() > 0) {
            // Index 0 refers to whichever responsible sorts first, because the sort below runs
            // before notifyDataSetChanged redraws the rows.
            selectedIndex = 0;
        } else {
            selectedIndex = -1;
        }

        // Sort the array
        Collections.sort(responsibles);

        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedResponsible(DEResponsible responsible) {
        // indexOf compares with equals. A responsible not in the list gives -1 and leaves the
        // selection unchanged.
        int index = responsibles.indexOf(responsible);

        if (index >= 0 && index < responsibles.size()) {
            setSelectedIndex(index);
        }
    }

    public void setSelectedIndex(int idx) {
        // Only the upper bound is checked. -1 clears the selection, and an index at or past size
        // is ignored.
        if (idx < responsibles.size()) {
            selectedIndex = idx;
            notifyDataSetChanged();
        }
    }

    public ArrayList<DEResponsible> getResponsibles() {
        // Returns the internal list itself, so rows reflect any caller changes after the next
        // notifyDataSetChanged.
        return responsibles;
    }
}
