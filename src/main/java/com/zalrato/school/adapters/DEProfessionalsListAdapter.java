/*
 * A list adapter for picking a professional, reading the current DESchool's professionals list on
 * every call. setSchool swaps the source and redraws at once. setSelectedIndex only stores the
 * index, so the marker moves on the next redraw. Positions are list indexes, with no header row to
 * subtract.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.DEProfessional;
import com.zalrato.school.models.DESchool;

/**
 * The school's professionals, one row each, with no search or loading rows: a position is an
 * index into getProfessionals(). The selected row shows a marker.
 */
public class DEProfessionalsListAdapter extends BaseAdapter {

    /**
     * Holds a school object from the start, so getCount has something to read before setSchool is
     * first called.
     */
    private DESchool school = new DESchool();
    /**
     * Matches no position, so no row shows the marker until an index is set.
     */
    private int selectedIndex = -1;

    @Override
    public int getCount() {
        return school.getProfessionals().size();
    }

    @Override
    public Object getItem(int position) {
        return school.getProfessionals().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DEProfessional professional = (DEProfessional) getItem(position);

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_professional_select, parent, false);
        }

        // Views are recycled, so the image, name and marker are all set on every call, overwriting
        // what the previous professional left in the row.
        professional.putInImageView((ImageView) view.findViewById(R.id.professional_image), true);
        ((DETextView) view.findViewById(R.id.professional_name)).setText(professional.getName());

        // Compared to the position directly, because position and list index are the same here.
        view.findViewById(R.id.professional_select).setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    public void setSchool(DESchool school) {
        this.school = school;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Does not redraw; callers notify when they are done.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }
}
