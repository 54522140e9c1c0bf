/*
 * Holds a list of (title, icon resource) pairs and shows each pair as a row with an icon and a
 * title. addAction and clearActions change the lists and call notifyDataSetChanged, so the
 * attached list redraws.
 */
package com.zalrato.common.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.school.R;

import java.util.ArrayList;

/**
 * Rows of (icon, title) for an options dialog. Positions follow the order of addAction.
 */
public class DEActionsAdapter extends BaseAdapter {

    /**
     * titles and icons are parallel lists: entry i of each belongs to row i, so addAction and
     * clearActions always change both together.
     */
    private final ArrayList<String> titles = new ArrayList<String>();
    private final ArrayList<Integer> icons = new ArrayList<Integer>();

    public DEActionsAdapter() {
    }

    public void addAction(String title, int iconResId) {
        titles.add(title);
        icons.add(iconResId);
        notifyDataSetChanged();
    }

    public void clearActions() {
        titles.clear();
        icons.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, and getItem gives the title.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row already has the layout, so inflation happens only when the list has no
        // row to reuse.
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.common_action_row, parent, false);
        }
        ((ImageView) row.findViewById(R.id.common_action_icon)).setImageResource(icons.get(position));
        ((TextView) row.findViewById(R.id.common_action_title)).setText(titles.get(position));
        return row;
    }
}
