/*
 * Shows calendar destinations supplied by a subclass, with a selection marker on each and a click
 * that reports the chosen destination back to the subclass. While the list's status is not
 * STATUS_NONE, one extra row is added after the destinations and drawn with a loading layout.
 * getCount, getItem, getItemViewType and getView all apply that same rule, so they must stay in
 * step.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;
import com.zalrato.school.models.DECalendarDestination;
import com.zalrato.school.models.StatusArrayList;

/**
 * Base adapter for selecting calendar destinations.
 * Each row shows the name and image of a destination; a loading row is appended
 * when the list status is not 0.
 */
public abstract class DECalendarDestinationsAdapter extends BaseAdapter {
    /**
     * Called on every count, item and view lookup, so it should return the same list each time;
     * its status decides whether the extra loading row exists.
     */
    public abstract StatusArrayList<DECalendarDestination> getDestinationsList();
    public abstract void onDestinationSelected(DECalendarDestination destination);
    public abstract boolean isSelected(DECalendarDestination destination);

    /**
     * Example: three destinations with a status other than STATUS_NONE give a count of 4, the
     * fourth being the loading row.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (getDestinationsList().getStatus() == DECalendarDestination.STATUS_NONE){
           count = getDestinationsList().size();
        }
        else{
            count = getDestinationsList().size() + 1;
        }

        return count;
    }

    /**
     * Positions past the destinations exist only in the loading state and get a plain placeholder
     * Object. getView tells rows apart with instanceof on this result.
     */
    @Override
    public Object getItem(int position) {
        Object value = null;
        if (getDestinationsList().getStatus() == DECalendarDestination.STATUS_NONE){
            value = getDestinationsList().get(position);
        }
        else{
            if (position < getDestinationsList().size()){
                value = getDestinationsList().get(position);
            }
            else{
                value = new Object();
            }
        }
        return value;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    /**
     * Type 0 for destination rows and 1 for the loading row, matching the two layouts and the view
     * type count of 2, so a recycled view always has the right layout.
     */
    @Override
    public int getItemViewType(int position) {
        int value = 0;
        if (getDestinationsList().getStatus() == DECalendarDestination.STATUS_NONE) {
            value = 0;
        }
        else {
            if (position < getDestinationsList().size()){ //Destination
                value = 0;
            }
            else{ //Loading message
                value = 1;
            }
        }
        return value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        View resultView = null;

        Object item = getItem(position);

        // A recycled view already has the layout for this position's type, so inflation happens
        // only when none is passed in. Null is returned if no inflater or view is available.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {return null;}
            if (item instanceof DECalendarDestination) {
                convertView = inflater.inflate(R.layout.row_calendar_destination_select, parent, false);
            }
            else {
                convertView = inflater.inflate(R.layout.row_loading_posts, parent, false);
            }
        }
        if (convertView == null) { return null; }

        if (item instanceof DECalendarDestination){
            prepareDestinationView(convertView, (DECalendarDestination)item);
        }
        return convertView;
    }

    /**
     * Binds one destination row. The name view and main_layout must be present; the image and the
     * selection indicator are optional.
     */
    private void prepareDestinationView(View v, DECalendarDestination destination){
        DETextView tVDestinationName = v.findViewById(R.id.calendar_destination_name);
        tVDestinationName.setText(destination.getName());

        ImageView iVDestinationImage = v.findViewById(R.id.calendar_destination_image);
        if (iVDestinationImage != null) destination.putInView(iVDestinationImage);

        //Selection indicator
        View vSelected = v.findViewById(R.id.selected);
        if (vSelected != null) {vSelected.setVisibility(isSelected(destination)?View.VISIBLE:View.INVISIBLE);}

        // The destination is kept in the tag and read back on click, so the handler reports the
        // destination this recycled row shows now. The listener is set again on each bind.
        LinearLayout progressLayout = v.findViewById(R.id.main_layout);
        progressLayout.setTag(destination);

        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                DECalendarDestination destination = (DECalendarDestination) clickedView.getTag();
                onDestinationSelected(destination);
            }
        });
    }


}
