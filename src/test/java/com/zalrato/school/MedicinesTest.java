/*
 * Drives the medicines screen end to end under Robolectric against the backend store inherited
 * from BackendTestBase. Each test logs in through the main menu, opens DEMedicinesView, and acts
 * on list rows, dialogs and menu items. It then checks both the visible row text and the
 * diaryStatuses records the screen wrote. The helpers open the screen and wait for its list, build
 * row views straight from the adapter, and look up a status record by student, activity and date,
 * comparing status values as strings.
 */
package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.school.views.DEMainMenu2;
import com.zalrato.school.views.DEMedicinesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class MedicinesTest extends BackendTestBase {

    /**
     * Computed once per class load in the compact eight-digit year-month-day form, which is the
     * same form the seeded and written diaryStatuses records use in their "date" field.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

    /** From the side tile, without the OK mode; a medicine of a student not yet present asks to confirm presence. */
    @Test
    public void recordsAMedicineAtOnceAfterConfirmingPresence() throws Exception {
        ((ObjectNode) backend.getStore().root().get("school")).put("isDiaryOKEnabled", false);
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        menu.findViewById(R.id.side_medicines_layout).performClick();
        // The side tile starts the screen by intent; openMedicines checks that the intent targets
        // DEMedicinesView before building it from that intent.
        DEMedicinesView screen = openMedicines(shadowOf(menu).getNextStartedActivity());
        ListView list = screen.findViewById(R.id.medicines_list);

        // 10:00 and 14:00 (Amoxicilina of Pedro), then the group without a time (Loratadina of Gabriel).
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("10:00", text(row(list, 0), R.id.medicine_group_time));
        assertEquals("Pedro Henrique Alves", text(row(list, 1), R.id.medicine_student_name));
        assertEquals("Infantil A", text(row(list, 1), R.id.medicine_student_classes));
        assertEquals("5 ml Suspensão oral de Amoxicilina", text(row(list, 1), R.id.medicine_description));
        assertEquals("Quando necessário", text(row(list, 4), R.id.medicine_group_time));
        assertEquals("Gabriel Santos", text(row(list, 5), R.id.medicine_student_name));

        // Row 1 is Pedro's 10:00 dose; tapping it opens a three-item options dialog whose item 1
        // later shows as "Administrado".
        shadowOf(list).performItemClick(1);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Situação do medicamento", shadowOf(options).getTitle().toString());
        assertEquals(3, shadowOf(options).getAdapter().getCount());
        shadowOf(options).clickOnItem(1);
        AlertDialog presence = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A presença deste aluno ainda não foi registrada hoje.", shadowOf(presence).getMessage().toString());
        // Confirming presence writes two records, checked below: the presence record under
        // activity 1 and the medicine record under activity 101, both with value "1".
        presence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> "Dados gravados".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", statusValue(1, 101, TODAY));
        assertEquals("1", statusValue(1, 1, TODAY));
        assertEquals("Administrado", text(row(list, 1), R.id.medicine_status_text));

        // The prescription: tapping it fetches the image and shows it in the viewer.
        row(list, 1).findViewById(R.id.medicine_prescription_image).performClick();
        // A one-slot array lets the lambda store the started intent, since a lambda may only
        // capture effectively final locals.
        Intent[] viewer = new Intent[1];
        // The image is fetched before the viewer starts, so the test waits for the started
        // activity instead of reading it straight away.
        waitUntil(() -> (viewer[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("image/*", viewer[0].getType());
    }

    /**
     * Opened with no extras (as the health menu does) the screen waits for OK; cancelling the presence prompt puts
     * the old value back; a student already present is not asked about.
     */
    @Test
    public void okModeRecordsOnlyOnOk() throws Exception {
        // Seeding a status for student 3 under activity 13 is what lets the row-5 choice below
        // skip the presence prompt.
        ArrayNode statuses = backend.getStore().list("diaryStatuses");
        statuses.addObject().put("date", TODAY).put("idStudent", 3).put("idActivity", 13).put("statusValue", "1");
        openMainMenu("1001", "senha1");
        // A plain intent with no extras puts the screen in OK mode, where choices stay on screen
        // until menu_ok is clicked.
        DEMedicinesView screen = openMedicines(new Intent(RuntimeEnvironment.getApplication(), DEMedicinesView.class));
        ListView list = screen.findViewById(R.id.medicines_list);

        String before = text(row(list, 1), R.id.medicine_status_text);
        shadowOf(list).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Cancelling the presence prompt must leave the row's status text as it was before the
        // tap.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs any work posted to the main thread, so the comparison sees the row after the cancel
        // has been handled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, text(row(list, 1), R.id.medicine_status_text));

        shadowOf(list).performItemClick(5);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(2);
        // The latest dialog is still the options dialog, which shows that no presence prompt was
        // opened for this already present student.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == options);
        assertEquals("Não administrado", text(row(list, 5), R.id.medicine_status_text));
        // In OK mode the choice is only shown on the row; nothing is stored for student 3 and
        // activity 102 yet.
        assertNull(status(3, 102, TODAY));

        shadowOf(screen).clickMenuItem(R.id.menu_ok);
        waitUntil(() -> "Dados gravados".equals(ShadowToast.getTextOfLatestToast()));
        // After OK, the held choice is stored as "2", the value shown as "Não administrado"; the
        // cancelled choice for student 1 left no record.
        assertEquals("2", statusValue(3, 102, TODAY));
        assertNull(status(1, 101, TODAY));
    }

    /** The date picker reloads the list for the picked day, with that day's recorded values. */
    @Test
    public void datePickerShowsAnotherDay() throws Exception {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // A "2" stored for yesterday is what the picker must bring onto row 1, where it shows as
        // "Não administrado".
        backend.getStore().list("diaryStatuses").addObject().put("date", yesterday.format(DateTimeFormatter.BASIC_ISO_DATE))
                .put("idStudent", 1).put("idActivity", 101).put("statusValue", "2");
        openMainMenu("1001", "senha1");
        DEMedicinesView screen = openMedicines(new Intent(RuntimeEnvironment.getApplication(), DEMedicinesView.class));
        ListView list = screen.findViewById(R.id.medicines_list);
        // Today's row must not already read "Não administrado"; otherwise the wait below would
        // pass without any reload.
        assertFalse("Não administrado".equals(text(row(list, 1), R.id.medicine_status_text)));

        shadowOf(screen).clickMenuItem(R.id.menu_change_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, while LocalDate months start at 1, hence the minus
        // one.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(() -> "Não administrado".equals(text(row(list, 1), R.id.medicine_status_text)));
    }

    /**
     * A main-menu load sets one alarm per later time group; the switch cancels and sets them again; a fired
     * alarm rings and notifies; opening the medicines screen from the notification stops the ringing.
     */
    @Test
    public void alarmsFollowTheSwitchRingAndStop() throws Exception {
        LocalTime now = LocalTime.now();
        // Before 23:00, adding 30 and 45 minutes stays within the same day. For example, at 09:10
        // the times are 00:00, 09:40 and 09:55, so only the last two are later and two alarms are
        // expected; close to midnight the added times would wrap to the early morning.
        assumeTrue(now.isBefore(LocalTime.of(23, 0)));
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        ArrayNode times = ((ObjectNode) backend.getStore().list("medicines").get(0)).putArray("times");
        times.add("00:00").add(now.plusMinutes(30).format(hhmm)).add(now.plusMinutes(45).format(hhmm));
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm preference starts on, so the main-menu load schedules the alarms without any
        // switch being pressed.
        DEUserPreferences.setBoolean(context, "enableMedicineAlarms", true);

        openMainMenu("1001", "senha1");
        // Only the two groups later than now get an alarm; the 00:00 group has already passed
        // today.
        waitUntil(() -> shadowOf(alarmManager).getScheduledAlarms().size() == 2);

        DEMedicinesView screen = openMedicines(new Intent(context, DEMedicinesView.class));
        shadowOf(screen).clickMenuItem(R.id.menu_switch_alarm);
        assertEquals("Alarmes de medicamentos desligados", ShadowToast.getTextOfLatestToast());
        // Switching off both cancels every scheduled alarm and stores false in the preference.
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        assertFalse(DEUserPreferences.getBoolean(context, "enableMedicineAlarms"));

        shadowOf(screen).clickMenuItem(R.id.menu_switch_alarm);
        assertEquals("Alarmes de medicamentos ligados", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());

        // The host delivers the alarm: its broadcast reaches the receiver, which rings and notifies.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] ringtone = new MediaPlayer[1];
        // Registering the default alarm ringtone with a 1000 ms duration and no preparation delay
        // lets the shadow player accept that source. The create listener captures the player the
        // receiver builds, so its state can be checked later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtone[0] = player);
        // Sending the scheduled PendingIntent stands in for the system firing the alarm; idling
        // the main looper then delivers the broadcast to the receiver.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Está na hora de dar os medicamentos", shadowOf(notification).getContentText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ringtone[0]).getState());

        // The notification's content intent is read back to check that it targets the medicines
        // screen.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DEMedicinesView.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(DEMedicinesView.class, opened).setup();
        // Starting the screen from that intent moves the captured player to END, meaning the
        // ringing was stopped and the player released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone[0]).getState());
    }

    /**
     * Builds the activity through setup, which runs create, start and resume, and returns once the
     * list's adapter has at least one row, since the list fills after the screen opens.
     */
    private DEMedicinesView openMedicines(Intent intent) throws Exception {
        assertEquals(DEMedicinesView.class.getName(), intent.getComponent().getClassName());
        DEMedicinesView screen = Robolectric.buildActivity(DEMedicinesView.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.medicines_list);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return screen;
    }

    /**
     * Asks the adapter for a new view with no recycled view, so the row reflects the current data
     * even when the ListView has not laid out its children; each call inflates a separate view.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Scans diaryStatuses in order and returns the first record matching student, activity and
     * date, or null when none matches; the date must be in the same compact form as TODAY.
     */
    private JsonNode status(int idStudent, int idActivity, String date) {
        for (JsonNode status : backend.getStore().list("diaryStatuses")) {
            if (status.path("idStudent").asInt() == idStudent && status.path("idActivity").asInt() == idActivity
                    && status.path("date").asText().equals(date)) {
                return status;
            }
        }
        return null;
    }

    /**
     * Returns null when no record exists, which lets tests tell an unwritten status from a written
     * one.
     */
    private String statusValue(int idStudent, int idActivity, String date) {
        JsonNode status = status(idStudent, idActivity, date);
        return status == null ? null : status.path("statusValue").asText();
    }
}
