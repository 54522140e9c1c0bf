/*
 * Drives the school calendar screens under Robolectric against the in-process backend inherited
 * from BackendTestBase. Each test logs in, opens the classic calendar, the new calendar, the event
 * editor or the answers report, works its widgets, then checks both what the screen shows and what
 * the backend store holds. Service calls run on the DEServiceCaller executor held in
 * SERIAL_EXECUTOR, so await and settle first wait for tasks queued there, then idle the main
 * looper, and poll until a 15-second deadline. Tests that change the store (adding an event,
 * changing a password, removing a class) do it before the action whose load should see the change.
 * The helpers further down find rows by the text they show rather than by position, and read
 * adapters where rows may be off screen.
 */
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
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.util.DEDate;
import com.zalrato.school.adapters.DECalendarAdapter;
import com.zalrato.school.adapters.DECalendarAdapter2;
import com.zalrato.school.messaging.DEMessagingService;
import com.zalrato.school.models.DECalendarDay;
import com.zalrato.school.models.DECalendarEvent;
import com.zalrato.school.models.DECalendarWeek;
import com.zalrato.school.views.DECalendarReportView;
import com.zalrato.school.views.DECalendarView;
import com.zalrato.school.views.DECalendarView2;
import com.zalrato.school.views.DEEventMaintain;
import com.zalrato.school.views.DEMainMenu2;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The backend field and openMainMenu used throughout come from BackendTestBase; each test reaches
 * the store through backend.getStore().
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends BackendTestBase {

    /**
     * With the new calendar off the tile opens the classic screen on the school calendar; a day picked
     * shows its events by hour, another calendar shows its own, and a push with command 3 reloads.
     */
    @Test
    public void classicCalendarShowsTheDaysEvents() throws Exception {
        // With false the menu's calendar tile must start DECalendarView; openTile asserts the
        // class of the started screen.
        DECalendarView view = openCalendar(DECalendarView.class, false);
        // getSchool stays null until the first calendar load has reached the screen, and the
        // button text is only the school's name after that.
        await(() -> view.getSchool() != null);
        assertEquals("Escola Monteiro Lobato", ((Button) view.findViewById(R.id.select_calendar)).getText().toString());
        // DatePicker months are 0-based, so 11 is December and this picks 18 December 2026.
        pickDay(view, 2026, 11, 18);
        assertEquals("Festa de Natal", eventText(view, "Festa de Natal", R.id.event_name));
        assertEquals("14:00 - 18:00", eventText(view, "Festa de Natal", R.id.event_hour));

        // The calendar picker is an AlertDialog list; the test checks that entry 2 is the class
        // calendar before clicking it, so the days then shown belong to that class.
        view.findViewById(R.id.select_calendar).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1º Ano A", choice.getListView().getAdapter().getItem(2));
        shadowOf(choice).clickOnItem(2);
        // tapDay looks up the day of the month already shown, here the 21st of December, in the
        // grid of the calendar picked above.
        tapDay(view, 21);
        assertEquals("1", eventText(view, "Passeio ao museu", R.id.event_confirmed_count));

        // The event is written straight into the store's calendarEventsV1 list with idClass 2 and
        // date 20261221, the class and day shown, so only a fresh load can make it appear.
        ObjectNode added = backend.getStore().list("calendarEventsV1").addObject();
        added.put("idEvent", 9).put("idClass", 2).put("scope", "Class").put("name", "Ensaio da formatura")
                .put("date", "20261221").put("startTime", "10:00").put("finishTime", "11:00").put("recurrency", "")
                .put("ocurrency", "").put("isDiaryStatusReporter", false).putArray("confirmations");
        // The push is delivered to the messaging service itself; the test never reloads the
        // screen, so the new row can only come from what that message starts.
        Robolectric.setupService(DEMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("app").addData("command", "3").build());
        // The reload runs on the worker, hence polling rather than a single check.
        await(() -> findEvent(view, "Ensaio da formatura") != null);
        assertEquals("10:00 - 11:00", eventText(view, "Ensaio da formatura", R.id.event_hour));
    }

    /**
     * A date of another month picked with the day text shows that month's events. The pick runs the
     * loader twice; the stand-in holds the second load until the screen has heard of the first.
     */
    @Test
    public void dateOfAnotherMonthPickedWhileTheLoaderRunsAgainShowsItsEvents() throws Exception {
        DECalendarView view = openCalendar(DECalendarView.class, false);
        await(() -> view.getSchool() != null);
        // The date 20270204 falls in February 2027, a month the screen has not loaded yet, so the
        // row can only come from a load of the picked month.
        ObjectNode added = backend.getStore().list("calendarEventsV1").addObject();
        added.put("idEvent", 9).put("idClass", 0).put("scope", "School").put("name", "Volta às aulas")
                .put("date", "20270204").put("startTime", "07:30").put("finishTime", "12:00").put("recurrency", "")
                .put("ocurrency", "").put("isDiaryStatusReporter", false).putArray("confirmations");
        // The original handler is read out of the backend's private handlers map under the key
        // "school.getCalendar" so that the wrapper below can hand each call on to it after holding
        // it.
        Backend.Handler load = ReflectionHelpers.<Map<String, Backend.Handler>>getField(backend, "handlers")
                .get("school.getCalendar");
        // loads numbers the calls; call 1 waits on picked and call 2 on firstHeard, while
        // secondAsked tells the test that call 2 has started.
        AtomicInteger loads = new AtomicInteger();
        CountDownLatch picked = new CountDownLatch(1);
        CountDownLatch secondAsked = new CountDownLatch(1);
        CountDownLatch firstHeard = new CountDownLatch(1);
        // The wrapper takes the place of the handler for the same service and method; calls after
        // the second wait on firstHeard as well, which is already released by then.
        backend.register("school", "getCalendar", call -> {
            int loaded = loads.incrementAndGet();
            if (loaded == 2) {
                secondAsked.countDown();
            }
            // Each wait gives up after 10 seconds and its result is ignored, so a latch that is
            // never counted down delays the call but does not hang it.
            try {
                (loaded == 1 ? picked : firstHeard).await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Turning the interrupt into an unchecked exception lets the lambda keep the
                // handler's signature.
                throw new IllegalStateException(e);
            }
            return load.handle(call);
        });
        view.findViewById(R.id.calendar_day_text).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 1 is February, so the pick is 4 February 2027.
        picker.updateDate(2027, 1, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        try {
            // The first idle delivers the pick; releasing picked then lets the first load finish,
            // and the second idle delivers its result to the screen while the second load is still
            // held on firstHeard.
            shadowOf(Looper.getMainLooper()).idle();
            picked.countDown();
            // await returns false on timeout, so this fails the test when the pick never causes a
            // second load within 10 seconds.
            assertTrue(secondAsked.await(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Both latches are released here even when an assertion fails, so no call stays
            // blocked on the worker that later steps and tests share.
            picked.countDown();
            firstHeard.countDown();
        }
        // calendarLoader is a private field of the screen; only once it has stopped executing has
        // the second load's result been shown.
        await(() -> !ReflectionHelpers.<DEServiceCaller>getField(view, "calendarLoader").isExecuting());
        assertEquals("07:30 - 12:00", eventText(view, "Volta às aulas", R.id.event_hour));
    }

    /**
     * An event made from the menu is named inline (an empty name is refused) and stored; a stored one
     * is renamed and removed, and the stand-in follows; tapping an hour makes one at that hour.
     */
    @Test
    public void classicCalendarAddsEditsAndRemovesEvents() throws Exception {
        DECalendarView view = openCalendar(DECalendarView.class, false);
        await(() -> view.getSchool() != null);
        pickDay(view, 2026, 11, 18);

        // The event_new menu item opens the inline editor inside the day's hour list rather than a
        // new screen.
        shadowOf(view).clickMenuItem(R.id.event_new);
        View editor = editorOf(view);
        // Confirming with an empty name puts an error on the name field and saves nothing, which
        // the later store lookup by the new name relies on.
        editor.findViewById(R.id.event_confirm).performClick();
        assertEquals("Informe o nome", ((EditText) editor.findViewById(R.id.event_name)).getError().toString());
        ((EditText) editor.findViewById(R.id.event_name)).setText("Ensaio do coral");
        editor.findViewById(R.id.event_confirm).performClick();
        // The save goes through the worker, so the store is polled for the new name.
        await(() -> backend.getStore().find("calendarEventsV1", "name", "Ensaio do coral") != null);
        ObjectNode stored = backend.getStore().find("calendarEventsV1", "name", "Ensaio do coral");
        // The date is kept as yyyyMMdd, so the 18 December picked above is 20261218, and idClass 0
        // because the school calendar is the one shown.
        assertEquals("20261218", stored.path("date").asText());
        assertEquals(0, stored.path("idClass").asInt());
        // Picking the same day again makes the list load once more, so the row shown comes from
        // the stored event.
        pickDay(view, 2026, 11, 18);
        assertEquals("Ensaio do coral", eventText(view, "Ensaio do coral", R.id.event_name));

        // The await below looks the event up by idEvent 1, the id the renamed "Festa de Natal" has
        // in the store.
        findEvent(view, "Festa de Natal").findViewById(R.id.event_edit).performClick();
        editor = editorOf(view);
        ((EditText) editor.findViewById(R.id.event_name)).setText("Festa de Natal e Ano Novo");
        editor.findViewById(R.id.event_confirm).performClick();
        await(() -> backend.getStore().find("calendarEventsV1", "idEvent", 1).path("name").asText()
                .equals("Festa de Natal e Ano Novo"));

        // Removing asks first; only the positive button deletes the record, after which the row
        // leaves the list.
        findEvent(view, "Festa de Natal e Ano Novo").findViewById(R.id.event_remove).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja remover este evento?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> backend.getStore().find("calendarEventsV1", "idEvent", 1) == null);
        await(() -> findEvent(view, "Festa de Natal e Ano Novo") == null);

        ExpandableListView hours = view.findViewById(R.id.calendar_events_list);
        // setSelection(9) scrolls the hour list so the row for hour 9 is the first child, which is
        // why child 0 is clicked with position and id 9.
        hours.setSelection(9);
        // The settle lets the list lay out after the scroll; before that child 0 is still the
        // earlier first row.
        settle();
        hours.performItemClick(hours.getChildAt(0), 9, 9);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja criar um evento neste dia?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the question opens the inline editor at the tapped hour; the settle lets it be
        // laid out before editorOf looks for it.
        settle();
        editor = editorOf(view);
        ((EditText) editor.findViewById(R.id.event_name)).setText("Reunião pedagógica");
        editor.findViewById(R.id.event_confirm).performClick();
        await(() -> backend.getStore().find("calendarEventsV1", "name", "Reunião pedagógica") != null);
        ObjectNode atNine = backend.getStore().find("calendarEventsV1", "name", "Reunião pedagógica");
        // The stored times show that an event created from an hour row starts at that hour and
        // lasts one hour: hour 9 gives 09:00 and 10:00.
        assertEquals("09:00 10:00", atNine.path("startTime").asText() + " " + atNine.path("finishTime").asText());
    }

    /**
     * With the new calendar on, the tile opens the new screen; a date jump shows the month's events, a
     * search with dates lists what matches, and a class picked in the filter pane (a wide screen reloads at
     * once) sets the badge, narrows the list and is kept as the login's filter.
     */
    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void newCalendarJumpsSearchesAndFilters() throws Exception {
        // Event 1 goes to the 10th of the month three months ahead and event 2 nine days later, so
        // both fall in the month reached by the three nextMonth clicks below.
        LocalDate day = LocalDate.now().plusMonths(3).withDayOfMonth(10);
        moveEvent(1, day);
        moveEvent(2, day.plusDays(9));
        // With true the tile must start DECalendarView2.
        DECalendarView2 view = openCalendar(DECalendarView2.class, true);
        ListView list = view.findViewById(R.id.calendar_events_list);
        // More than two adapter items is taken as the sign that the first load has filled the
        // list.
        await(() -> list.getAdapter().getCount() > 2);

        // menu_change_date brings up the month grid; three nextMonth clicks match plusMonths(3)
        // above.
        shadowOf(view).clickMenuItem(R.id.menu_change_date);
        for (int i = 0; i < 3; i++) {
            view.findViewById(R.id.nextMonth).performClick();
        }
        tapDay(view, 10);
        // After a day is tapped the calendar_bar is gone.
        assertEquals(View.GONE, view.findViewById(R.id.calendar_bar).getVisibility());
        View meeting = shownEvent(view, "Reunião de pais");
        assertNotNull(meeting);
        assertEquals("Escola Monteiro Lobato", text(meeting, R.id.calendar_name));
        assertEquals("Das 19:00 às 21:00", text(meeting, R.id.event_hour));
        assertEquals("Auditório", text(meeting, R.id.event_location));
        // Tapping the row starts the editor for a result, with request code 900, action editEvent
        // and the event's id 1 as extras.
        meeting.performClick();
        ShadowActivity.IntentForResult edit = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(900, edit.requestCode);
        assertEquals("editEvent", edit.intent.getStringExtra("action"));
        assertEquals(1, edit.intent.getIntExtra("idEvent", 0));

        shadowOf(view).clickMenuItem(R.id.event_search);
        // The end of the search range is set to 31 December (month 11) of the moved events' year,
        // so the range covers both events whatever month the test runs in.
        view.findViewById(R.id.date_to).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.getYear(), 11, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        EditText field = view.findViewById(R.id.de_search_button).findViewById(R.id.comp_search_field);
        field.setText("zoológico");
        // Sending IME_ACTION_SEARCH to the field submits the term as the keyboard's search key
        // would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> listed(view).equals(List.of("Passeio ao zoológico")));
        assertEquals("zoológico", text(view.findViewById(R.id.cancel_search_bar), R.id.search_term_display));
        // Cancelling the search brings back the full list, checked by the presence of both moved
        // events.
        view.findViewById(R.id.search_cancel_image).performClick();
        await(() -> listed(view).containsAll(List.of("Reunião de pais", "Passeio ao zoológico")));

        // The w800dp-h600dp qualifier gives a wide screen, where a tap in the filter pane reloads
        // the list straight away without sliding the pane.
        shadowOf(view).clickMenuItem(R.id.menu_change_filter);
        tapDestination(view, "2º Ano B");
        await(() -> listed(view).contains("Reunião de pais") && !listed(view).contains("Passeio ao zoológico"));
        // filter_count shows how many destinations are picked, one here.
        assertEquals("1", ((TextView) view.findViewById(R.id.filter_count)).getText().toString());
        // The filter is written to the professional with registerCode 1001 as a JSON array of
        // scope and id objects; the picked class is stored with id 3.
        JsonNode filter = backend.getStore().find("professionals", "registerCode", "1001").path("calendarFilter");
        assertEquals("[{\"scope\":\"class\",\"id\":3}]", filter.toString());
    }

    /** On a narrow screen the filter pane loads the destinations as it opens and applies a pick as it shuts. */
    @Test
    public void narrowScreenAppliesTheFilterAsThePaneCloses() throws Exception {
        DECalendarView2 view = openCalendar(DECalendarView2.class, true);
        ListView list = view.findViewById(R.id.calendar_events_list);
        await(() -> list.getAdapter().getCount() > 2);
        shadowOf(view).clickMenuItem(R.id.menu_change_filter);
        // Without the wide qualifier the pane has to slide open before its destinations are
        // listed.
        slide(view, true);
        tapDestination(view, "2º Ano B");
        // The badge follows the tap at once, but the stored filter is still the empty array
        // because nothing is applied while the pane is open.
        assertEquals("1", ((TextView) view.findViewById(R.id.filter_count)).getText().toString());
        JsonNode login = backend.getStore().find("professionals", "registerCode", "1001");
        assertEquals("[]", login.path("calendarFilter").toString());

        shadowOf(view).clickMenuItem(R.id.menu_change_filter);
        // Closing the pane applies the pick, so the stored filter is polled until it holds the
        // class.
        slide(view, false);
        await(() -> login.path("calendarFilter").toString().equals("[{\"scope\":\"class\",\"id\":3}]"));
    }

    /**
     * Jobs 20 and 22: a calendar that can't load (here the password was changed elsewhere) offers to try again;
     * trying again loads it, declining leaves the screen.
     */
    @Test
    public void calendarsThatCannotLoadOfferToTryAgain() throws Exception {
        // The same JSON node is kept and edited below, so each put changes the login the backend
        // checks.
        ObjectNode login = backend.getStore().find("professionals", "registerCode", "1001");
        DEMainMenu2 menu = openMenu(false);
        // The menu has already loaded with the right password; changing it now makes only the
        // calendar's own load fail.
        login.put("password", "trocada");
        DECalendarView classic = openTile(menu, DECalendarView.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Não foi possível carregar o calendário. Tentar de novo?",
                shadowOf(retry).getMessage().toString());
        // The password is put back before the retry so that the second attempt succeeds.
        login.put("password", "senha1");
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> classic.getSchool() != null);

        // reset clears the first alert, so the wait at the next screen only ends on a dialog the
        // new calendar shows.
        ShadowAlertDialog.reset();
        menu = openMenu(true);
        login.put("password", "trocada");
        DECalendarView2 view = openTile(menu, DECalendarView2.class);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Não foi possível carregar o calendário.", shadowOf(leave).getMessage().toString());
        // The new calendar's alert has no retry; its negative button closes the screen.
        leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(view.isFinishing());
    }

    /** Scrolling the new calendar to its end loads the weeks after it, and to its start the weeks before. */
    @Test
    public void newCalendarLoadsMoreWeeksAtItsEnds() throws Exception {
        DECalendarView2 view = openCalendar(DECalendarView2.class, true);
        ListView list = view.findViewById(R.id.calendar_events_list);
        await(() -> list.getAdapter().getCount() > 2);
        // The first week's start and last week's end are kept as text, and the waits below compare
        // the same text forms to see that the list grew at either end.
        String first = weeks(view).get(0).getFromDate().toString();
        String last = weeks(view).get(weeks(view).size() - 1).getToDate().toString();

        // Scrolling to the last row drags upward, towards later weeks; scrolling to row 0 drags
        // downward (see scroll).
        scroll(list, list.getAdapter().getCount() - 1);
        await(() -> weeks(view).get(weeks(view).size() - 1).getToDate().toString().compareTo(last) > 0);
        scroll(list, 0);
        await(() -> weeks(view).get(0).getFromDate().toString().compareTo(first) < 0);
    }

    /**
     * Jobs 22-23: tapping a week asks, then opens the editor for a new event in that week; the event typed there
     * (type, texts, answers by the families, a class picked in the dialog, a picture) is checked, its picture
     * uploaded and it is saved; the editor returns it and the calendar lists it.
     */
    @Test
    public void newEventFromAWeekIsSavedAndListed() throws Exception {
        DECalendarView2 view = openCalendar(DECalendarView2.class, true);
        ListView list = view.findViewById(R.id.calendar_events_list);
        await(() -> list.getAdapter().getCount() > 2);
        // The first laid-out row that contains a calendar_week view is taken; rows of days have
        // none, and the loop ends as soon as one is found.
        View week = null;
        for (int i = 0; week == null && i < list.getChildCount(); i++) {
            week = list.getChildAt(i).findViewById(R.id.calendar_week) != null ? list.getChildAt(i) : null;
        }
        week.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja criar um evento neste dia?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The new event starts for a result with the same request code 900 as editing, and
        // referenceDate carries the week's start as yyyyMMdd, parsed with BASIC_ISO_DATE below.
        ShadowActivity.IntentForResult opened = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(900, opened.requestCode);
        assertEquals("newEvent", opened.intent.getStringExtra("action"));
        String weekStart = opened.intent.getStringExtra("referenceDate");

        // The editor is built from the intent the calendar started, so it receives the same
        // extras.
        DEEventMaintain editor = Robolectric.buildActivity(DEEventMaintain.class, opened.intent).setup().get();
        // content_area only becomes visible once the editor's data has loaded.
        await(() -> editor.findViewById(R.id.content_area).getVisibility() == View.VISIBLE);
        choose(editor.findViewById(R.id.event_type), "Data comemorativa");
        // Picking this event type turns require_confirmation on.
        assertTrue(((Switch) editor.findViewById(R.id.require_confirmation)).isChecked());
        ((EditText) editor.findViewById(R.id.event_name)).setText("Visita ao museu");
        ((EditText) editor.findViewById(R.id.event_details)).setText("Levar autorização assinada");
        ((EditText) editor.findViewById(R.id.event_location)).setText("Museu da Cidade");
        choose(editor.findViewById(R.id.answer_model), "Resposta por responsável");
        choose(editor.findViewById(R.id.recurrecy), "Toda semana");
        editor.findViewById(R.id.recurrency_date_till).performClick();
        DatePickerDialog until = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The recurrence ends two weeks after the week's start; DatePicker wants a 0-based month,
        // hence getMonthValue() - 1.
        LocalDate lastWeek = LocalDate.parse(weekStart, DateTimeFormatter.BASIC_ISO_DATE).plusWeeks(2);
        until.updateDate(lastWeek.getYear(), lastWeek.getMonthValue() - 1, lastWeek.getDayOfMonth());
        until.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        pickDestination(editor, "1º Ano A");
        assertEquals("1º Ano A", text(editor.findViewById(R.id.destination_tokens), R.id.token_name));

        editor.findViewById(R.id.add_attachment).performClick();
        // add_attachment starts a chooser for a result; the test answers it with a file URI, as a
        // picker app would.
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        File picture = File.createTempFile("foto", ".png");
        // The picture's bytes come from a file kept in the backend store, so the uploaded copy can
        // be compared byte for byte.
        byte[] bytes = backend.getStore().getFile("autorizacao-passeio.png");
        Files.write(picture.toPath(), bytes);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        await(() -> editor.findViewById(R.id.attachment_file_name).isShown());

        // Accepting checks the form, uploads the picture, saves the event and finishes the editor
        // with a result.
        shadowOf(editor).clickMenuItem(R.id.menu_accept);
        await(editor::isFinishing);
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals("save", result.getStringExtra("operation"));
        ObjectNode stored = backend.getStore().find("calendarEvents", "name", "Visita ao museu");
        // eventData is a JSON string, and its idCalendarEvent must be the id the store gave the
        // saved event.
        assertEquals(stored.path("idCalendarEvent").asInt(),
                new JSONObject(result.getStringExtra("eventData")).getInt("idCalendarEvent"));
        // The event starts on the week's start date passed in referenceDate.
        assertEquals(weekStart, stored.path("startDate").asText());
        assertEquals("Museu da Cidade", stored.path("location").asText());
        assertEquals(5, stored.path("idCalendarType").asInt());
        assertEquals("responsible", stored.path("idCalendarScope").asText());
        assertEquals("week", stored.path("idCalendarRecurrency").asText());
        assertEquals(lastWeek.format(DateTimeFormatter.BASIC_ISO_DATE), stored.path("recurrencyEndDate").asText());
        // The saved event's idMedia leads to the media record, and its filePath to the uploaded
        // bytes.
        String filePath = backend.getStore().find("media", "idMedia", stored.path("idMedia").asInt())
                .path("filePath").asText();
        assertTrue(Arrays.equals(bytes, backend.getStore().getFile(filePath)));
        // Collects, in store order, the ids of the confirmation records that belong to the new
        // event.
        List<Integer> asked = new ArrayList<>();
        for (JsonNode answer : backend.getStore().list("calendarConfirmations")) {
            if (answer.path("idCalendarEvent").asInt() == stored.path("idCalendarEvent").asInt()) {
                asked.add(answer.path("id").asInt());
            }
        }
        assertEquals(List.of(303, 304), asked);

        // The editor's result is handed back to the calendar with the intent it started, which
        // shows a toast and adds the event to its list.
        shadowOf(view).receiveResult(opened.intent, Activity.RESULT_OK, result);
        assertEquals("Evento gravado", ShadowToast.getTextOfLatestToast());
        assertTrue(listed(view).contains("Visita ao museu"));
    }

    /**
     * An event opened for editing shows its answers and destinations; moving its date asks whether to drop
     * the answers, and saving drops them; the editor returns the event. Deleting one asks, marks it inactive and
     * returns it as removed.
     */
    @Test
    public void editedEventDropsItsAnswersAndDeletedOneTurnsInactive() throws Exception {
        // Logging in is enough here: the editor is opened directly, with the extras the calendar
        // would give it.
        openMainMenu("1001", "senha1");
        DEEventMaintain editor = openEditor("editEvent", 1).get();
        assertEquals("Aceitaram: 1", text(editor, R.id.accepted_count));
        assertEquals("Recusaram: 1", text(editor, R.id.denied_count));
        assertEquals("Não responderam: 4", text(editor, R.id.not_answered_count));
        assertEquals("Escola Monteiro Lobato", text(editor.findViewById(R.id.destination_tokens), R.id.token_name));
        assertEquals("Reunião de pais", text(editor, R.id.event_name));

        editor.findViewById(R.id.start_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 2 is March, so the new start date is 17 March 2027, stored as 20270317.
        picker.updateDate(2027, 2, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        shadowOf(editor).clickMenuItem(R.id.menu_accept);
        // Event 1 has answers, so accepting asks before saving.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Esta alteração apaga as confirmações já recebidas. Deseja continuar?",
                shadowOf(reset).getMessage().toString());
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(editor::isFinishing);
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals("save", result.getStringExtra("operation"));
        assertEquals("20270317", new JSONObject(result.getStringExtra("eventData")).getString("startDate"));
        assertEquals("20270317",
                backend.getStore().find("calendarEvents", "idCalendarEvent", 1).path("startDate").asText());
        for (JsonNode answer : backend.getStore().list("calendarConfirmations")) {
            // Each confirmation must either belong to another event or be unanswered, so none of
            // event 1's answers survive the save.
            assertTrue(answer.path("idCalendarEvent").asInt() != 1 || !answer.path("isAnswered").asBoolean());
        }

        DEEventMaintain deleting = openEditor("editEvent", 2).get();
        deleting.findViewById(R.id.attachment_image).performClick();
        // A one-element array lets the lambda keep the started intent once it is seen.
        Intent[] viewer = new Intent[1];
        // Tapping the attachment starts a viewer for the image once the file is at hand, so it is
        // polled for.
        await(() -> (viewer[0] = shadowOf(deleting).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("image/*", viewer[0].getType());
        // menu_discard asks first; accepting keeps the record with isActive false and returns it
        // with operation remove.
        shadowOf(deleting).clickMenuItem(R.id.menu_discard);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(deleting::isFinishing);
        result = shadowOf(deleting).getResultIntent();
        assertEquals("remove", result.getStringExtra("operation"));
        assertTrue(!new JSONObject(result.getStringExtra("eventData")).getBoolean("isActive"));
        assertTrue(!backend.getStore().find("calendarEvents", "idCalendarEvent", 2).path("isActive").asBoolean());
    }

    /**
     * Google Meet: a login without Google authorization is offered it at the stand-in's address; back from
     * there (the Google side records the grant) the event may ask for a Meet, which is being created once saved
     * and ready, with its link, when the event is read again.
     */
    @Test
    public void googleMeetIsAuthorizedAskedForAndJoined() throws Exception {
        openMainMenu("1001", "senha1");
        // The controller is kept so the editor can be paused and resumed, as when the user returns
        // from the browser.
        ActivityController<DEEventMaintain> controller = openEditor("editEvent", 3);
        DEEventMaintain editor = controller.get();
        assertEquals("Autorizar o acesso ao Google Agenda", text(editor, R.id.google_meet_button_text));
        editor.findViewById(R.id.google_meet_button).performClick();
        Intent[] browser = new Intent[1];
        // The authorization page is opened with ACTION_VIEW, and its address carries the login's
        // register code 1001 as the state parameter.
        await(() -> (browser[0] = shadowOf(editor).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        assertEquals("https://accounts.google.example/o/oauth2/v2/auth?client_id=monteirolobato-calendario&state=1001",
                browser[0].getDataString());
        // Setting isGoogleCalendarAuthorized on the login plays the part of the grant; pause and
        // resume make the editor read it again.
        backend.getStore().find("professionals", "registerCode", "1001").put("isGoogleCalendarAuthorized", true);
        controller.pause().resume();
        await(() -> text(editor, R.id.google_meet_button_text).equals("Sem videoconferência"));
        // With authorization, the button cycles from no conference to creating one on a click.
        editor.findViewById(R.id.google_meet_button).performClick();
        assertEquals("Criar videoconferência", text(editor, R.id.google_meet_button_text));
        shadowOf(editor).clickMenuItem(R.id.menu_accept);
        await(editor::isFinishing);
        // The saved event comes back with googleCalendarStatus CREATING.
        assertEquals("CREATING", new JSONObject(shadowOf(editor).getResultIntent().getStringExtra("eventData"))
                .getString("googleCalendarStatus"));

        DEEventMaintain again = openEditor("editEvent", 3).get();
        // Reopening event 3 shows the join state, and a tap opens the meeting's link with a view
        // intent.
        assertEquals("Entrar com o Google Meet", text(again, R.id.google_meet_button_text));
        again.findViewById(R.id.google_meet_button).performClick();
        assertEquals("https://meet.google.example/evt-3", shadowOf(again).getNextStartedActivity().getDataString());
    }

    /**
     * The counters of an event with answers open its report, which lists the answers, filters them by kind
     * and searches them by name; an answer a family gave for a student shows who gave it.
     */
    @Test
    public void reportListsFiltersAndSearchesTheAnswers() throws Exception {
        openMainMenu("1001", "senha1");
        // viewEvent opens event 4 in viewing mode.
        DEEventMaintain editor = openEditor("viewEvent", 4).get();
        assertEquals("Aceitaram: 3", text(editor, R.id.accepted_count));
        editor.findViewById(R.id.accepted_area).performClick();
        // Tapping the accepted counter starts the report with the event's id as the idEvent extra.
        Intent opened = shadowOf(editor).getNextStartedActivity();
        assertEquals(4, opened.getIntExtra("idEvent", 0));
        DECalendarReportView report = Robolectric.buildActivity(DECalendarReportView.class, opened).setup().get();
        ListView answers = report.findViewById(R.id.confirmations_list);
        await(() -> answers.isShown());
        // Child 0 of the report list is the header with the event's name and the accepted, denied
        // and unanswered counts; the answers start at child 1.
        View header = answers.getChildAt(0);
        assertEquals("Festa junina", text(header, R.id.event_name));
        assertEquals(List.of("3", "2", "1"), List.of(text(header, R.id.accepted_count), text(header, R.id.denied_count),
                text(header, R.id.not_answered_count)));
        // Every answer of the event is listed in this order before any filter is applied.
        assertEquals(List.of("Carla Alves", "Roberto Martins", "Patrícia Santos", "Marcos Oliveira",
                "Juliana Ferreira", "Renata Costa"), answerNames(answers));

        // Tapping the header's confirmed area keeps only the accepted answers, three here as the
        // header counts.
        header.findViewById(R.id.confirmed_area).performClick();
        await(() -> answerNames(answers).equals(List.of("Patrícia Santos", "Juliana Ferreira", "Renata Costa")));
        shadowOf(report).clickMenuItem(R.id.search);
        EditText field = report.findViewById(R.id.search_button).findViewById(R.id.comp_search_field);
        // The lower-case term still finds the name written with a capital, and the term is echoed
        // in search_term_display.
        field.setText("renata");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> answerNames(answers).equals(List.of("Renata Costa")));
        assertEquals("renata", text(report, R.id.search_term_display));

        // A second report, for event 2, is built straight from an intent with idEvent 2.
        Intent trip = new Intent(report, DECalendarReportView.class).putExtra("idEvent", 2);
        DECalendarReportView tripReport = Robolectric.buildActivity(DECalendarReportView.class, trip).setup().get();
        ListView tripAnswers = tripReport.findViewById(R.id.confirmations_list);
        await(() -> answerNames(tripAnswers).equals(List.of("Gabriel Santos", "Sofia Oliveira")));
        String confirmedBy = text(tripAnswers.getChildAt(1), R.id.confirmed_by_name);
        // The row's confirmed-by text begins with the family member's name and " - " and ends with
        // the time 18:30; the part between is not checked.
        assertTrue(confirmedBy, confirmedBy.startsWith("Patrícia Santos - ") && confirmedBy.endsWith(" 18:30"));
        // Child 2, the second answer, has no confirmed-by area shown.
        assertTrue(!tripAnswers.getChildAt(2).findViewById(R.id.confirmed_by_area).isShown());
    }

    /**
     * Rules of the calendar event editor: saving needs a destination and a name; the answers can't be due after the start; a reminder
     * given twice (ER83) and a destination gone from the school (ER82) show their messages and keep the form.
     */
    @Test
    public void editorRefusesWhatCannotBeSaved() throws Exception {
        openMainMenu("1001", "senha1");
        // Id 0 makes openEditor leave idEvent out of the intent, as for a new event.
        DEEventMaintain editor = openEditor("newEvent", 0).get();
        shadowOf(editor).clickMenuItem(R.id.menu_accept);
        // The destinations are checked before the name: an empty form gets the destinations alert
        // first.
        assertEquals("Adicione os destinatários do evento", dismissAlert());
        pickDestination(editor, "2º Ano B");
        shadowOf(editor).clickMenuItem(R.id.menu_accept);
        // With a destination picked, the missing name shows as an error on the field rather than
        // as an alert.
        assertEquals("Nome do evento", ((EditText) editor.findViewById(R.id.event_name)).getError().toString());
        ((EditText) editor.findViewById(R.id.event_name)).setText("Conselho de classe");

        ((Switch) editor.findViewById(R.id.require_confirmation)).setChecked(true);
        // The due date shown before the bad pick is kept so the test can see that the refused pick
        // leaves it unchanged.
        String due = text(editor.findViewById(R.id.confirm_due_date), R.id.date_text);
        editor.findViewById(R.id.confirm_due_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // 1 January of the year after the one shown lies after the event's start, so the pick is
        // refused with the alert below.
        picker.updateDate(picker.getDatePicker().getYear() + 1, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("A data limite de confirmação deve ser igual ou anterior à data de início", dismissAlert());
        assertEquals(due, text(editor.findViewById(R.id.confirm_due_date), R.id.date_text));

        // The added reminder gets "1 hora antes" from the list dialog, and saving is refused with
        // the reminders alert.
        editor.findViewById(R.id.common_object_list_add).performClick();
        pickItem("1 hora antes");
        shadowOf(editor).clickMenuItem(R.id.menu_accept);
        await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Verifique os lembretes do evento.", dismissAlert());
        // content_area still being shown proves the form stayed open after the refusal.
        assertTrue(editor.findViewById(R.id.content_area).isShown());
        ViewGroup reminders = editor.findViewById(R.id.common_object_list_rows);
        // Changing row 2's reminder to another value clears the reminders refusal, so the next
        // save gets past it.
        choose(reminders.getChildAt(2).findViewById(R.id.reminder_popper), "15 minutos antes");

        // The entry at index 2 of the classes list is taken out of the store before saving, so the
        // picked destination no longer exists on the backend.
        backend.getStore().list("classes").remove(2);
        shadowOf(editor).clickMenuItem(R.id.menu_accept);
        await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Verifique os destinatários do evento.", dismissAlert());
        assertTrue(editor.findViewById(R.id.content_area).isShown());
        // Neither refusal stored anything under the typed name.
        assertEquals(null, backend.getStore().find("calendarEvents", "name", "Conselho de classe"));
    }

    /** A teacher opening another's event sees it read-only. */
    @Test
    public void teacherSeesAnotherTeachersEventReadOnly() throws Exception {
        // Login 1002 opens event 2, which belongs to another teacher, so the name and the
        // add-destination control are disabled.
        openMainMenu("1002", "senha2");
        DEEventMaintain editor = openEditor("editEvent", 2).get();
        assertEquals("Passeio ao zoológico", text(editor, R.id.event_name));
        assertTrue(!editor.findViewById(R.id.event_name).isEnabled());
        assertTrue(!editor.findViewById(R.id.event_add_destination).isEnabled());
    }

    /**
     * Like waitUntil, but runs the main looper only while no service call is on its worker (see settle).
     */
    private static void await(BooleanSupplier condition) throws Exception {
        // The deadline is 15 seconds of wall time; each round first settles, so the condition sees
        // the state after the worker and the main looper have run.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Past the deadline the test fails with this message; otherwise it sleeps 20 ms and
            // tries again.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Lets the calls under way end, then runs the main looper: the loaders change the lists their screens show
     * on the worker, before the screen hears of it, and a layout in between would see a list it wasn't told of.
     */
    private static void settle() {
        // SERIAL_EXECUTOR is a private static field of DEServiceCaller, read by reflection.
        ExecutorService calls = ReflectionHelpers.getStaticField(DEServiceCaller.class, "SERIAL_EXECUTOR");
        try {
            // Waiting on an empty task submitted behind the calls already queued means the worker
            // has reached it before the main looper is idled.
            calls.submit(() -> { }).get();
        } catch (Exception e) {
            // Interruption or a failed task is turned into an AssertionError so callers need not
            // declare checked exceptions.
            throw new AssertionError(e);
        }
        // Idling runs what the calls posted to the main thread, such as delivering results to the
        // screens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in as the principal with the new calendar on or off and opens the calendar tile. */
    private <T extends Activity> T openCalendar(Class<T> screen, boolean newCalendar) throws Exception {
        return openTile(openMenu(newCalendar), screen);
    }

    /** Logs in as the principal, with the new calendar on or off, and waits for the main menu's load. */
    private DEMainMenu2 openMenu(boolean newCalendar) throws Exception {
        // The flag is written on the school record before logging in, so the menu sees it when it
        // loads and its tile starts the matching screen.
        backend.getStore().root().with("school").put("isNewCalendarEnabled", newCalendar);
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        DEServiceCaller menuLoader = ReflectionHelpers.getField(menu, "mainLoader");
        // The menu has finished loading only when mainLoader has a response and is no longer
        // executing; clicking the tile earlier would race that load.
        await(() -> menuLoader.getServiceResponse() != null && !menuLoader.isExecuting());
        return menu;
    }

    /** Clicks the calendar tile of the menu and opens the screen it starts. */
    private static <T extends Activity> T openTile(DEMainMenu2 menu, Class<T> screen) {
        // The tile click only records the started intent; the screen is built from it below.
        menu.findViewById(R.id.calendar_layout).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is created, then settled, so the work its onCreate queued runs before start,
        // postCreate and resume.
        ActivityController<T> screenController = Robolectric.buildActivity(screen, intent).create();
        settle();
        return screenController.start().postCreate(null).resume().visible().get();
    }

    /** Taps the day text and picks the date (month 0-based) in the DatePicker it opens. */
    private void pickDay(DECalendarView view, int year, int month, int day) throws Exception {
        view.findViewById(R.id.calendar_day_text).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The loader is waited for so the list shows the picked day's events when the caller reads
        // it.
        await(() -> !ReflectionHelpers.<DEServiceCaller>getField(view, "calendarLoader").isExecuting());
    }

    /** Taps the day of the shown month in the grid. */
    private void tapDay(DECalendarView view, int day) throws Exception {
        // Cells whose item has no date are skipped; the first cell whose date has the asked day is
        // clicked with a null view.
        GridView grid = view.findViewById(R.id.gridViewCalendar);
        DECalendarAdapter adapter = view.getCalendarAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            DEDate date = adapter.getItem(position).getDate();
            if (date != null && date.getDay() == day) {
                grid.performItemClick(null, position, position);
                settle();
                return;
            }
        }
        // Reaching here means no dated cell of the shown month has that day.
        fail("no day " + day);
    }

    /** The shown row of the day's event with the name, or null. */
    private View findEvent(DECalendarView view, String name) {
        // The list is settled first so its rows reflect the latest load, then each laid-out hour
        // row's events are searched.
        ExpandableListView list = view.findViewById(R.id.calendar_events_list);
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup events = list.getChildAt(i).findViewById(R.id.calendar_hour_events);
            for (int j = 0; events != null && j < events.getChildCount(); j++) {
                TextView shown = events.getChildAt(j).findViewById(R.id.event_name);
                // Only a row whose name view is shown counts, so rows hidden in the list are never
                // returned.
                if (shown.isShown() && shown.getText().toString().equals(name)) {
                    return events.getChildAt(j);
                }
            }
        }
        return null;
    }

    /**
     * Returns the text of the view with the id inside the named event's row, and fails naming the
     * event when no such row is shown.
     */
    private String eventText(DECalendarView view, String name, int id) {
        View row = findEvent(view, name);
        assertNotNull("no event " + name, row);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The inline editor shown in the day's list. */
    private View editorOf(DECalendarView view) {
        // Returns the first shown edit_layout among the laid-out hour rows; an editor scrolled out
        // of view is not found.
        ExpandableListView list = view.findViewById(R.id.calendar_events_list);
        settle();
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

    /** Taps the day of the shown month in the new calendar's grid. */
    private void tapDay(DECalendarView2 view, int day) {
        GridView grid = view.findViewById(R.id.gridViewCalendar);
        // The new calendar's grid adapter is cast to DECalendarAdapter2 to reach each cell's date;
        // the search is the same as the classic tapDay.
        DECalendarAdapter2 adapter = (DECalendarAdapter2) grid.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            DEDate date = adapter.getItem(position).getDate();
            if (date != null && date.getDay() == day) {
                grid.performItemClick(null, position, position);
                settle();
                return;
            }
        }
        fail("no day " + day);
    }

    /** The shown row of the new calendar's event with the name, or null. */
    private View shownEvent(DECalendarView2 view, String name) {
        // Searches the day_events group of each laid-out row; rows without that group are skipped
        // by the null check.
        ListView list = view.findViewById(R.id.calendar_events_list);
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup events = list.getChildAt(i).findViewById(R.id.day_events);
            for (int j = 0; events != null && j < events.getChildCount(); j++) {
                if (text(events.getChildAt(j), R.id.event_name).equals(name)) {
                    return events.getChildAt(j);
                }
            }
        }
        return null;
    }

    /** The names of the events the new calendar's list holds, in order. */
    private static List<String> listed(DECalendarView2 view) {
        // Reads the adapter rather than the views, so events of rows off screen are included; only
        // DECalendarDay items carry events, and week items are skipped.
        List<String> names = new ArrayList<>();
        ListAdapter adapter = ((ListView) view.findViewById(R.id.calendar_events_list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof DECalendarDay) {
                for (DECalendarEvent event : ((DECalendarDay) adapter.getItem(i)).getEvents()) {
                    names.add(event.getName());
                }
            }
        }
        return names;
    }

    /**
     * Text of the TextView with the id inside a row or other view.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Text of the TextView with the id on a whole screen.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Puts a stored event of the new calendar on the date (its answers due the same day). */
    private void moveEvent(int idCalendarEvent, LocalDate date) {
        // BASIC_ISO_DATE gives yyyyMMdd, so 10 March 2027 becomes 20270310, the form the store
        // keeps dates in.
        String day = date.format(DateTimeFormatter.BASIC_ISO_DATE);
        backend.getStore().find("calendarEvents", "idCalendarEvent", idCalendarEvent)
                .put("startDate", day).put("endDate", day).put("confirmDueDate", day);
    }

    /** Opens the popup select and picks the item with the text. */
    private static void choose(View popup, String item) {
        // The click opens the popup's list dialog, which pickItem then answers.
        popup.performClick();
        pickItem(item);
    }

    /** Opens the editor's destinations dialog, ticks the one with the name and accepts. */
    private static void pickDestination(DEEventMaintain editor, String name) throws Exception {
        editor.findViewById(R.id.event_add_destination).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.findViewById(R.id.item_list);
        // The dialog loads its destinations on the worker, so its rows are waited for before the
        // names are read.
        await(() -> items.getChildCount() > 0);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (text(items.getChildAt(i), R.id.filter_item_name).equals(name)) {
                // Every laid-out row with the name is clicked; the loop does not stop at the
                // first.
                items.getChildAt(i).performClick();
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Opens the event editor with the extras the calendar gives it, and waits for its form. */
    private static ActivityController<DEEventMaintain> openEditor(String action, int idEvent) throws Exception {
        // The application context stands in for the calendar as the intent's sender; the action
        // extra is always set.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DEEventMaintain.class)
                .putExtra("action", action);
        if (idEvent > 0) {
            intent.putExtra("idEvent", idEvent);
        }
        // setup runs the whole lifecycle up to a visible activity; the form counts as ready when
        // content_area is shown.
        ActivityController<DEEventMaintain> controller =
                Robolectric.buildActivity(DEEventMaintain.class, intent).setup();
        await(() -> controller.get().findViewById(R.id.content_area).isShown());
        return controller;
    }

    /** Picks the item with the text in the list dialog shown. */
    private static void pickItem(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by toString, the text the dialog shows for them; the first match
            // is clicked.
            if (items.getItem(i).toString().equals(item)) {
                shadowOf(dialog).clickOnItem(i);
                settle();
                return;
            }
        }
        fail("no item " + item);
    }

    /** The message of the alert shown, which is then accepted. */
    private static String dismissAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the button is pressed, since pressing closes the alert.
        String message = shadowOf(alert).getMessage().toString();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return message;
    }

    /** The names of the answers the report lists (below its header row). */
    private static List<String> answerNames(ListView answers) {
        settle();
        List<String> names = new ArrayList<>();
        // Starts at 1 to skip the header row, and only counts laid-out rows.
        for (int i = 1; i < answers.getChildCount(); i++) {
            names.add(text(answers.getChildAt(i), R.id.destination_name));
        }
        return names;
    }

    /** Shows the list's row at the position, then drags the list with a finger a little, as towards it. */
    private static void scroll(ListView list, int position) {
        // The row is brought into view first, then a finger drag is made from the list's centre.
        list.setSelection(position);
        settle();
        long time = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() / 2f;
        // At row 0 the finger moves down 100 px, towards earlier rows; elsewhere it moves up 100
        // px.
        float dy = position == 0 ? 100 : -100;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves 100 ms apart reach the full distance; from a centre at y 300 moving up they
        // go to 280, 260, 240, 220 and 200.
        for (int step = 1; step <= 5; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 100, MotionEvent.ACTION_MOVE, x,
                    y + dy * step / 5, 0));
        }
        // The finger lifts one second after it touched, at the end of the drag, and the settle
        // lets the load that follows run.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
        settle();
    }

    /** The weeks the new calendar's list holds, in order. */
    private static List<DECalendarWeek> weeks(DECalendarView2 view) {
        List<DECalendarWeek> weeks = new ArrayList<>();
        ListAdapter adapter = ((ListView) view.findViewById(R.id.calendar_events_list)).getAdapter();
        // Only DECalendarWeek items are collected, so day items between them are skipped.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof DECalendarWeek) {
                weeks.add((DECalendarWeek) adapter.getItem(i));
            }
        }
        return weeks;
    }

    /** Waits for the filter pane's destinations and taps the one with the name. */
    private static void tapDestination(DECalendarView2 view, String name) throws Exception {
        ListView destinations = view.findViewById(R.id.calendar_destinations);
        // More than three laid-out rows is taken as the sign that the destinations have loaded.
        await(() -> destinations.getChildCount() > 3);
        for (int i = 0; i < destinations.getChildCount(); i++) {
            if (text(destinations.getChildAt(i), R.id.calendar_destination_name).equals(name)) {
                // The click goes to the row's main_layout, not to the row itself.
                destinations.getChildAt(i).findViewById(R.id.main_layout).performClick();
                settle();
                return;
            }
        }
        fail("no destination " + name);
    }

    /** Runs the filter pane's slide to its end, as the frames of the screen would, and checks where it is. */
    private static void slide(DECalendarView2 view, boolean open) {
        SlidingPaneLayout pane = view.findViewById(R.id.calendar_sliding_panel);
        // Fifty rounds of 20 ms give the pane's scroller a second of real time; each computeScroll
        // moves it on, and the settle in between runs what that posts.
        for (int i = 0; i < 50; i++) {
            SystemClock.sleep(20);
            pane.computeScroll();
            settle();
        }
        // The pane must have ended open or shut as asked.
        assertEquals(open, pane.isOpen());
    }
}
