package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.util.DEDate;
import com.zalrato.school.adapters.DECalendarAdapter;
import com.zalrato.school.messaging.DEMessagingService;
import com.zalrato.school.views.DECalendarView;
import com.zalrato.school.views.DEMainMenu2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends BackendTestBase {

    /**
     * Job 20: with the new calendar off the tile opens the classic screen on the school calendar; a day picked
     * shows its events by hour, another calendar shows its own, and a push with command 3 reloads.
     */
    @Test
    public void classicCalendarShowsTheDaysEvents() throws Exception {
        DECalendarView view = openCalendar(DECalendarView.class, false);
        waitUntil(() -> view.getSchool() != null);
        assertEquals("Escola Monteiro Lobato", ((Button) view.findViewById(R.id.select_calendar)).getText().toString());
        pickDay(view, 2026, 11, 18);
        assertEquals("Festa de Natal", eventText(view, "Festa de Natal", R.id.event_name));
        assertEquals("14:00 - 18:00", eventText(view, "Festa de Natal", R.id.event_hour));

        view.findViewById(R.id.select_calendar).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1º Ano A", choice.getListView().getAdapter().getItem(2));
        shadowOf(choice).clickOnItem(2);
        tapDay(view, 21);
        assertEquals("1", eventText(view, "Passeio ao museu", R.id.event_confirmed_count));

        ObjectNode added = backend.getStore().list("calendarEventsV1").addObject();
        added.put("idEvent", 9).put("idClass", 2).put("scope", "Class").put("name", "Ensaio da formatura")
                .put("date", "20261221").put("startTime", "10:00").put("finishTime", "11:00").put("recurrency", "")
                .put("ocurrency", "").put("isDiaryStatusReporter", false).putArray("confirmations");
        Robolectric.setupService(DEMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("app").addData("command", "3").build());
        waitUntil(() -> findEvent(view, "Ensaio da formatura") != null);
        assertEquals("10:00 - 11:00", eventText(view, "Ensaio da formatura", R.id.event_hour));
    }

    /**
     * Job 21: an event made from the menu is named inline (an empty name is refused) and stored; a stored one
     * is renamed and removed, and the stand-in follows.
     */
    @Test
    public void classicCalendarAddsEditsAndRemovesEvents() throws Exception {
        DECalendarView view = openCalendar(DECalendarView.class, false);
        waitUntil(() -> view.getSchool() != null);
        pickDay(view, 2026, 11, 18);

        shadowOf(view).clickMenuItem(R.id.event_new);
        View editor = editorOf(view);
        editor.findViewById(R.id.event_confirm).performClick();
        assertEquals("Informe o nome", ((EditText) editor.findViewById(R.id.event_name)).getError().toString());
        ((EditText) editor.findViewById(R.id.event_name)).setText("Ensaio do coral");
        editor.findViewById(R.id.event_confirm).performClick();
        waitUntil(() -> backend.getStore().find("calendarEventsV1", "name", "Ensaio do coral") != null);
        ObjectNode stored = backend.getStore().find("calendarEventsV1", "name", "Ensaio do coral");
        assertEquals("20261218", stored.path("date").asText());
        assertEquals(0, stored.path("idClass").asInt());
        pickDay(view, 2026, 11, 18);
        assertEquals("Ensaio do coral", eventText(view, "Ensaio do coral", R.id.event_name));

        findEvent(view, "Festa de Natal").findViewById(R.id.event_edit).performClick();
        editor = editorOf(view);
        ((EditText) editor.findViewById(R.id.event_name)).setText("Festa de Natal e Ano Novo");
        editor.findViewById(R.id.event_confirm).performClick();
        waitUntil(() -> backend.getStore().find("calendarEventsV1", "idEvent", 1).path("name").asText()
                .equals("Festa de Natal e Ano Novo"));

        findEvent(view, "Festa de Natal e Ano Novo").findViewById(R.id.event_remove).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja remover este evento?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> backend.getStore().find("calendarEventsV1", "idEvent", 1) == null);
        waitUntil(() -> findEvent(view, "Festa de Natal e Ano Novo") == null);
    }

    /** Logs in as the principal with the new calendar on or off and opens the calendar tile. */
    private <T extends Activity> T openCalendar(Class<T> screen, boolean newCalendar) throws Exception {
        backend.getStore().root().with("school").put("isNewCalendarEnabled", newCalendar);
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        DEServiceCaller menuLoader = ReflectionHelpers.getField(menu, "mainLoader");
        waitUntil(() -> menuLoader.getServiceResponse() != null && !menuLoader.isExecuting());
        menu.findViewById(R.id.calendar_layout).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the day text and picks the date (month 0-based) in the DatePicker it opens. */
    private void pickDay(DECalendarView view, int year, int month, int day) throws Exception {
        view.findViewById(R.id.calendar_day_text).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !ReflectionHelpers.<DEServiceCaller>getField(view, "calendarLoader").isExecuting());
    }

    /** Taps the day of the shown month in the grid. */
    private void tapDay(DECalendarView view, int day) throws Exception {
        GridView grid = view.findViewById(R.id.gridViewCalendar);
        DECalendarAdapter adapter = view.getCalendarAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            DEDate date = adapter.getItem(position).getDate();
            if (date != null && date.getDay() == day) {
                grid.performItemClick(null, position, position);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no day " + day);
    }

    /** The shown row of the day's event with the name, or null. */
    private View findEvent(DECalendarView view, String name) {
        ExpandableListView list = view.findViewById(R.id.calendar_events_list);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup events = list.getChildAt(i).findViewById(R.id.calendar_hour_events);
            for (int j = 0; events != null && j < events.getChildCount(); j++) {
                TextView shown = events.getChildAt(j).findViewById(R.id.event_name);
                if (shown.isShown() && shown.getText().toString().equals(name)) {
                    return events.getChildAt(j);
                }
            }
        }
        return null;
    }

    private String eventText(DECalendarView view, String name, int id) {
        View row = findEvent(view, name);
        assertNotNull("no event " + name, row);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The inline editor shown in the day's list. */
    private View editorOf(DECalendarView view) {
        ExpandableListView list = view.findViewById(R.id.calendar_events_list);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup events = list.getChildAt(i).findViewById(R.id.calendar_hour_events);
            for (int j = 0; events != null && j < events.getChildCount(); j++) {
                View editor = events.getChildAt(j).findViewById(R.id.edit_layout);
                if (editor.isShown()) {
                    return editor;
                }
            }
        }
        throw new AssertionError("no editor shown");
    }
}
