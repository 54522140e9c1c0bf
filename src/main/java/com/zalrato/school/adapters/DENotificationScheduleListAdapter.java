/*
 * Draws each schedule from the adapter's JSONArray, reading the keys date, time, destinations and
 * messageText. getItems hands out the live array so pages can be appended in place, and setItems
 * swaps in a new array and redraws. The date row is the formatted date followed by the raw time
 * string, and the destinations row joins each destination's name.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DETextView;
import com.zalrato.school.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notification schedules as the server sends them, one JSONObject per row: when it is sent, to
 * whom, and the text.
 */
public class DENotificationScheduleListAdapter extends BaseAdapter {

    /**
     * Starts empty, so getCount is 0 until items arrive.
     */
    private JSONArray items = new JSONArray();

    /**
     * Returns the live array; the list appends each loaded page to it.
     */
    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
        // Redraws at once after the array is replaced.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject gives null when the entry is not a JSON object.
        return items.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject schedule = (JSONObject) getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_notification_schedule, parent, false);
        }

        // The date string is parsed by DEDate; a missing key gives an empty string.
        DEDate date = new DEDate(schedule.optString("date"));
        ((DETextView) convertView.findViewById(R.id.schedule_date)).setText(date.getDateFormat() + " " + schedule.optString("time"));

        // Destination names joined with commas, e.g. "1º ano A, 2º ano B".
        StringBuilder destinations = new StringBuilder();
        JSONArray jsonDestinations = schedule.optJSONArray("destinations");
        for (int i = 0; i < jsonDestinations.length(); i++) {
            // A separator goes before every name but the first, so three names get two separators.
            if (i > 0)
                destinations.append(", ");
            destinations.append(jsonDestinations.optJSONObject(i).optString("name"));
        }
        ((DETextView) convertView.findViewById(R.id.schedule_destinations)).setText(destinations.toString());

        ((DETextView) convertView.findViewById(R.id.schedule_text)).setText(schedule.optString("messageText"));

        return convertView;
    }
}
