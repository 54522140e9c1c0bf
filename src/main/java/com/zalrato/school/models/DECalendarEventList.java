/*
 * Groups events by the text of their start date, so the events of one day are found with a single
 * map lookup. load rebuilds the whole map from a JSON array, building each event with its compact
 * load and this list as owner. save writes the events back in HashMap iteration order, so date
 * order is not kept.
 */
package com.zalrato.school.models;

import android.util.SparseArray;

import com.zalrato.common.util.DEDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DECalendarEventList {

    /**
     * removeEvent drops a key once its last event is gone, so a key is never left with an empty
     * list.
     */
    private Map<String, ArrayList<DECalendarEvent>> eventsHash = new HashMap<>();

    public void load(JSONArray jsonEvents, SparseArray<DEStudent> arrayStudents) throws JSONException {
        this.eventsHash.clear();
        int size = jsonEvents.length();
        for (int i = 0; i < size; i++) {
            JSONObject jsonEvent = jsonEvents.getJSONObject(i);
            DECalendarEvent event = new DECalendarEvent(this);
            event.load(jsonEvent, arrayStudents);
            String keyDate = event.getStartDate().toString();
            ArrayList<DECalendarEvent> listEvents = eventsHash.get(keyDate);
            if (listEvents == null) {
                listEvents = new ArrayList<>();
            }
            listEvents.add(event);
            eventsHash.put(keyDate, listEvents);
        }
    }

    /**
     * Does nothing if the key or the event is missing. Lookup uses equals, which DECalendarEvent
     * does not override, so the same object must be passed.
     */
    public void removeEvent(String dateAsKey, DECalendarEvent event) {
        if (eventsHash.get(dateAsKey) != null
                && eventsHash.get(dateAsKey).indexOf(event) >= 0) {
            eventsHash.get(dateAsKey).remove(event);
            if (eventsHash.get(dateAsKey).size() == 0) {
                eventsHash.remove(dateAsKey);
            }
        }
    }

    public void addEvent(String dateAsKey, DECalendarEvent event) {
        if (eventsHash.get(dateAsKey) == null) {
            eventsHash.put(dateAsKey, new ArrayList<DECalendarEvent>());
        }
        eventsHash.get(dateAsKey).add(event);
    }

    public void save(JSONArray jsonEvents) throws JSONException {
        for (ArrayList<DECalendarEvent> eventsOnDate : eventsHash.values()) {
            for (DECalendarEvent event: eventsOnDate) {
                JSONObject jsonEvent = new JSONObject();
                event.save(jsonEvent);
                jsonEvents.put(jsonEvent);
            }
        }
    }

    /**
     * Returns null, not an empty list, for a date with no events.
     */
    public ArrayList<DECalendarEvent> getEventsOnDate(DEDate date) {
        String keyDate = date.toString();
        return eventsHash.get(keyDate);
    }
}
