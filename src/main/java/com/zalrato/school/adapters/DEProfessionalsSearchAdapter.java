/*
 * A professional picker built on DESearchAndLoadAdapter, which supplies the school, isLoading and
 * searchType fields and the search and loading row builders. getView asks getItemViewType for the
 * row kind and sends the position to one of three builders. Professional rows sit one position
 * after their list index. selectedIndex is kept as a list index, so rows compare against position
 * - 1.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.DEProfessional;
import com.zalrato.school.models.DESchool;

/**
 * Professional picker: search at position 0, the school's professionals in list order at 1..n,
 * then an optional loading row. The selected index is a list index, -1 for none.
 */
public class DEProfessionalsSearchAdapter extends DESearchAndLoadAdapter {

    /**
     * A professional row has position - 1 of at least 0, so -1 never shows a marker.
     */
    private int selectedIndex = -1;

    public DEProfessionalsSearchAdapter() {
        super();
        this.searchType = DESchool.SEARCH_PROFESSIONAL;
    }

    @Override
    public int getCount() {
        // For example, 3 professionals while loading gives 1 + 3 + 1 = 5 rows.
        int total = school.getProfessionals().size() + 1;
        if (isLoading) {
            total++;
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        // Non-professional positions return a placeholder, so casting requires checking
        // getItemViewType first.
        if (position > 0 && position - 1 < school.getProfessionals().size()) {
            return school.getProfessionals().get(position - 1);
        }
        return new Object();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Covers the three values 0, 1 and 2 that getItemViewType returns.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 professionals, positions 1 to 3 give type 1. Position 4 gives 4 - 1 = 3, which is
        // not below 3, so it gets type 2, the loading row.
        if (position == 0) {
            return 0;
        } else if (position - 1 < school.getProfessionals().size()) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The list recycles views by type, so each builder receives a convertView of its own
        // layout or null.
        switch (getItemViewType(position)) {
            case 0: // search button
                view = getSearchView(view, parent, inflater);
                break;
            case 1: // professional row
                view = getProfessionalView(position, view, parent, inflater);
                break;
            default: // loading progress
                view = getLoadingView(view, parent, inflater);
                break;
        }
        return view;
    }

    private View getProfessionalView(int position, View view, ViewGroup parent, LayoutInflater inflater) {
        // The cast holds because only type 1 positions reach this method.
        DEProfessional professional = (DEProfessional) getItem(position);

        if (view == null) {
            view = inflater.inflate(R.layout.row_professional_select, parent, false);
        }

        professional.putInImageView((ImageView) view.findViewById(R.id.professional_image), true);
        ((DETextView) view.findViewById(R.id.professional_name)).setText(professional.getName());

        // Converts the position to a list index. Position 1 shows the marker when selectedIndex is
        // 0.
        view.findViewById(R.id.professional_select).setVisibility((position - 1) == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    /**
     * The list is read from the school on every draw, so the selection is kept.
     */
    public void setSchool(DESchool school) {
        this.school = school;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // Unlike DEProfessionalsListAdapter, setting the selection redraws the list immediately.
        notifyDataSetChanged();
    }
}
