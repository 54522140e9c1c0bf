package com.zalrato.school.adapters;

import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base for lists backed by one list of mixed objects. Subclasses fill objects and draw the rows.
 */
public abstract class ObjectsAdapter extends BaseAdapter {

    protected ArrayList<Object> objects = new ArrayList<>();

    /**
     * Returns the live list. Changing it without notifyDataSetChanged leaves the view stale.
     */
    public ArrayList<Object> getObjects() {
        return objects;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
