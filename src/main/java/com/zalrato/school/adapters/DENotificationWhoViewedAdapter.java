/*
 * Lists the senders of a message, each row with name, role and picture. setNotification stores the
 * message without redrawing, so the caller notifies afterwards. Every read of the list goes
 * through getSenders, the one method subclasses override to list another group. Only getCount
 * checks for a missing message.
 */
package com.zalrato.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrato.school.R;
import com.zalrato.school.models.DENotificationMessage;
import com.zalrato.school.models.DENotificationSender;

import java.util.ArrayList;

/**
 * The people who viewed a message, with name, role and picture. Empty until a message is set.
 */
public class DENotificationWhoViewedAdapter extends BaseAdapter {

    /**
     * Stays null until setNotification is called; getCount then reports no rows.
     */
    protected DENotificationMessage notification = null;

    public void setNotification(DENotificationMessage notification) {
        // No redraw here; the list changes only when the caller calls notifyDataSetChanged.
        this.notification = notification;
    }

    /**
     * The people listed; only called once a message is set.
     */
    protected ArrayList<DENotificationSender> getSenders() {
        // Subclasses return another list here; count, items and rows all follow it.
        return notification.getWhoViewed();
    }

    @Override
    public int getCount() {
        // Guards the null message, so the list stays empty before one is set.
        return (notification != null) ? getSenders().size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getSenders().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DENotificationSender sender = (DENotificationSender) getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_notification_viewer, parent, false);
        }

        ((TextView) convertView.findViewById(R.id.textViewName)).setText(sender.getName());
        ((TextView) convertView.findViewById(R.id.textViewRole)).setText(sender.getRole());
        // The sender loads its own picture into the row's image view.
        sender.putInImageView((ImageView) convertView.findViewById(R.id.imageViewContact));

        return convertView;
    }
}
