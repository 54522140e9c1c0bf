package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.DEClass;
import com.zalrato.school.models.DESchool;

/**
 * Search at position 0, the school's classes in list order at 1..n, then an optional loading row.
 * The selected index is a list index, -1 for none.
 */
public class DEClassesAdapter extends DESearchAndLoadAdapter {

    private int selectedIndex = -1;

    public DEClassesAdapter() {
        super();
        this.searchType = DESchool.SEARCH_CLASS;
    }

    @Override
    public int getCount() {
        // For example, 4 classes while loading gives 1 + 4 + 1 = 6 rows.
        int total = school.getClasses().size() + 1;
        if (isLoading) {
            total++;
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        // Non-class positions return a placeholder, so casting requires checking
        // getItemViewType first.
        if (position > 0 && position - 1 < school.getClasses().size()) {
            return school.getClasses().get(position - 1);
        }
        return new Object();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else if (position - 1 < school.getClasses().size()) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (getItemViewType(position)) {
            case 0: // search button
                view = getSearchView(view, parent, inflater);
                break;
            case 1: // class row
                view = getClassView(position, view, parent, inflater);
                break;
            default: // loading progress
                view = getLoadingView(view, parent, inflater);
                break;
        }
        return view;
    }

    private View getClassView(int position, View view, ViewGroup parent, LayoutInflater inflater) {
        DEClass disciplineClass = (DEClass) getItem(position);

        if (view == null) {
            view = inflater.inflate(R.layout.row_class_select, parent, false);
        }

        ((DETextView) view.findViewById(R.id.class_name)).setText(disciplineClass.getName());

        // INVISIBLE keeps the marker's space, so rows do not shift.
        view.findViewById(R.id.class_select).setVisibility((position - 1) == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    /**
     * Selects the first class, if there is one, as the students and responsibles lists do.
     */
    public void setSchool(DESchool school) {
        this.school = school;
        selectedIndex = (school.getClasses().size() > 0) ? 0 : -1;
        notifyDataSetChanged();
    }

    /**
     * Redraws the list after the school's classes changed, for example after a save.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }
}
