package com.zalrato.school.adapters;

import com.zalrato.school.models.DENotificationSender;

import java.util.ArrayList;

/**
 * The people who have not viewed a message yet, drawn like the ones who did.
 */
public class DENotificationWhoDidntViewAdapter extends DENotificationWhoViewedAdapter {

    @Override
    protected ArrayList<DENotificationSender> getSenders() {
        return notification.getWhoDidntView();
    }
}
