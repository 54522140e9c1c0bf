/*
 * Robolectric tests of the diary screen, run against a backend whose JSON store the tests read and
 * write directly. Each test logs in through the main menu with diaryIntent, starts the diary from
 * the intent that the menu's side pane launches, and drives the expandable list through helpers.
 * The helpers find a status row by student and activity name, expand it and click one of its
 * option children. Outcomes are checked on screen, through a row's status text and feedback marks,
 * and in the store, through stored(), which scans today's diaryStatuses. Records reach the store
 * and the row only some time after the click, so most checks poll with waitUntil.
 */
package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.util.DEDate;
import com.zalrato.school.adapters.DiaryActivitiesExpandableAdapter;
import com.zalrato.school.messaging.DEMessagingService;
import com.zalrato.school.models.DEDiaryStudentActivityStatus;
import com.zalrato.school.views.DEDiaryView;
import com.zalrato.school.views.DEMainMenu2;

import java.text.DateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * backend, openMainMenu and waitUntil are not declared here; they come from BackendTestBase, so
 * each test starts from that base's store and login setup.
 */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest extends BackendTestBase {

    /**
     * The student name under which group() finds the apply-to-all row, so pick(list, ALL, ...)
     * taps that row instead of a student's.
     */
    private static final String ALL = "";

    /** Tap "Presente" for a student, send it with OK; the stand-in holds it and a reload shows it. */
    @Test
    public void recordsAStatusAndReloadShowsIt() throws Exception {
        // The same intent is reused further down to open a second diary that reloads the day.
        Intent intent = diaryIntent("1003", "senha3");
        DEDiaryView diary = open(intent);
        ExpandableListView list = diary.findViewById(R.id.diary_list);
        // The class item's title names the class on show, so this checks which class the diary
        // opened with.
        assertEquals("Infantil A", shadowOf(diary).getOptionsMenu().findItem(R.id.menu_change_class).getTitle().toString());

        // Child 1 of the attendance row is the option later shown as "Presente"; with the OK
        // button on (the school's default here), the tap only marks the row as edited.
        pick(list, "Pedro Henrique Alves", "Presença", 1);
        assertTrue(feedback(list, "Pedro Henrique Alves", "Presença", R.id.service_edit));
        // Until OK is pressed nothing is sent, so student 1 has no stored status for activity 1.
        assertNull(stored(1, 1));

        // OK sends the pending batch; the write lands after the click returns, hence the poll on
        // the store.
        shadowOf(diary).clickMenuItem(R.id.menu_ok);
        waitUntil(() -> stored(1, 1) != null);
        assertEquals("1", stored(1, 1));
        // Once the send succeeds the row's feedback switches from the edit mark to the ok mark.
        waitUntil(() -> feedback(list, "Pedro Henrique Alves", "Presença", R.id.service_ok));

        // A new activity from the same intent loads the day again, so the status and icon below
        // must come back from the store.
        ExpandableListView reloaded = open(intent).findViewById(R.id.diary_list);
        assertEquals("Presente", statusText(reloaded, "Pedro Henrique Alves", "Presença"));
        ImageView icon = row(reloaded, "Pedro Henrique Alves", "Presença").findViewById(R.id.item_status_image);
        // The icon is compared by the drawable resource its bitmap was decoded from, since the
        // view only holds a BitmapDrawable.
        assertEquals(R.drawable.ic_present, shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
        // After the presence is recorded, this student's list holds the morning-snack activity
        // while the other student's does not.
        assertTrue(group(reloaded, "Pedro Henrique Alves", "Lanche da manhã") >= 0);
        assertEquals(-1, group(reloaded, "Laura Martins", "Lanche da manhã"));
    }

    /** Without the OK button each tap is sent at once (and the menu has no OK). */
    @Test
    public void withoutOkButtonEachTapIsRecordedAtOnce() throws Exception {
        // The flag is changed before login so both the menu's load and the diary read it; without
        // OK the options menu has no OK item.
        school().put("isDiaryOKEnabled", false);
        DEDiaryView diary = open(diaryIntent("1003", "senha3"));
        ExpandableListView list = diary.findViewById(R.id.diary_list);
        assertNull(shadowOf(diary).getOptionsMenu().findItem(R.id.menu_ok));

        // Option 2 of attendance is stored as "0" for student 2 and shown as "Ausente".
        pick(list, "Laura Martins", "Presença", 2);
        waitUntil(() -> "0".equals(stored(2, 1)));
        waitUntil(() -> feedback(list, "Laura Martins", "Presença", R.id.service_ok));
        assertEquals("Ausente", statusText(list, "Laura Martins", "Presença"));
    }

    /** "Aplicar a todos" sets the value for every student still on the default; a student set apart keeps hers. */
    @Test
    public void applyToAllSetsTheStudentsStillOnTheDefault() throws Exception {
        // Without OK, each pick below reaches the store on its own, so the order of the two
        // records can be checked.
        school().put("isDiaryOKEnabled", false);
        Intent intent = diaryIntent("1003", "senha3");
        ExpandableListView list = open(intent).findViewById(R.id.diary_list);
        // Student 2 is set apart first, so she is no longer on the default when the apply-to-all
        // row is used.
        pick(list, "Laura Martins", "Presença", 2);
        waitUntil(() -> "0".equals(stored(2, 1)));

        // Option 1 on the apply-to-all row records "1" for the students still on the default.
        pick(list, ALL, "Presença", 1);
        waitUntil(() -> "1".equals(stored(1, 1)));
        // Student 2's earlier "0" survives the apply-to-all.
        assertEquals("0", stored(2, 1));
        waitUntil(() -> feedback(list, "Pedro Henrique Alves", "Presença", R.id.service_ok));
        assertEquals("Presente", statusText(list, "Pedro Henrique Alves", "Presença"));
        assertEquals("Ausente", statusText(list, "Laura Martins", "Presença"));

        // the user's preference turns the row off
        DEUserPreferences.setBoolean(RuntimeEnvironment.getApplication(), "enableDiaryApplyToAll", false);
        // The preference only takes effect on the next opening, so a new diary is built and its
        // list must lack the apply-to-all row (group returns -1).
        assertEquals(-1, group(open(intent).findViewById(R.id.diary_list), ALL, "Presença"));
    }

    /** A failed record shows the error mark; tapping the row offers a resend, which records it. */
    @Test
    public void failedRecordOffersResend() throws Exception {
        school().put("isDiaryOKEnabled", false);
        DEDiaryView diary = open(diaryIntent("1003", "senha3"));
        ExpandableListView list = diary.findViewById(R.id.diary_list);
        // The greedy ".*:" strips everything through the last colon, so a base URL ending in
        // ":8080" yields 8080; the backend is later restarted on that same port.
        int port = Integer.parseInt(backend.getBaseUrl().replaceAll(".*:", ""));
        // With the backend down, the next record fails and the row shows the error mark.
        backend.stop();

        pick(list, "Pedro Henrique Alves", "Presença", 1);
        waitUntil(() -> feedback(list, "Pedro Henrique Alves", "Presença", R.id.service_error));

        backend.start(port);
        // Tapping the row itself, not one of its options, brings up the record error message with
        // a resend choice.
        tap(list, "Pedro Henrique Alves", "Presença");
        assertEquals(diary.getString(R.string.msg_err_diary_record), latestMessage());
        // The positive button resends the failed record, which now reaches the restarted backend.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "1".equals(stored(1, 1)));
        waitUntil(() -> feedback(list, "Pedro Henrique Alves", "Presença", R.id.service_ok));
    }

    /** Back with unsent changes, without OK: the batch is sent before leaving; if it fails the user is asked. */
    @Test
    public void backWithoutOkSendsTheUnsentChanges() throws Exception {
        school().put("isDiaryOKEnabled", false);
        DEDiaryView diary = open(diaryIntent("1003", "senha3"));
        ExpandableListView list = diary.findViewById(R.id.diary_list);
        int port = Integer.parseInt(backend.getBaseUrl().replaceAll(".*:", ""));
        backend.stop();
        pick(list, "Pedro Henrique Alves", "Presença", 1);
        waitUntil(() -> feedback(list, "Pedro Henrique Alves", "Presença", R.id.service_error));

        // Back with a failed, unsent record tries the batch again; with the backend still down it
        // asks the user instead of finishing.
        diary.onBackPressed();
        waitUntil(() -> diary.getString(R.string.msg_err_exit_diary).equals(latestMessage()));
        assertFalse(diary.isFinishing());
        // The negative button leaves the screen open, so Back can be pressed again once the
        // backend is up.
        answer(DialogInterface.BUTTON_NEGATIVE);

        backend.start(port);
        // This time the batch goes through before the screen finishes.
        diary.onBackPressed();
        waitUntil(() -> "1".equals(stored(1, 1)));
        waitUntil(diary::isFinishing);
    }

    /** Back with pending changes in OK mode keeps them in the cache file; the next opening shows them, unsent. */
    @Test
    public void backInOkModeKeepsThePendingChanges() throws Exception {
        Intent intent = diaryIntent("1003", "senha3");
        DEDiaryView diary = open(intent);
        pick(diary.findViewById(R.id.diary_list), "Laura Martins", "Presença", 1);
        // In OK mode Back finishes at once; the pending change is kept in the cache file, not
        // sent.
        diary.onBackPressed();
        assertTrue(diary.isFinishing());

        // The reopened diary shows the cached value with the edit mark, and the store still lacks
        // it until OK.
        DEDiaryView again = open(intent);
        ExpandableListView list = again.findViewById(R.id.diary_list);
        assertEquals("Presente", statusText(list, "Laura Martins", "Presença"));
        assertTrue(feedback(list, "Laura Martins", "Presença", R.id.service_edit));
        assertNull(stored(2, 1));
        shadowOf(again).clickMenuItem(R.id.menu_ok);
        waitUntil(() -> "1".equals(stored(2, 1)));
    }

    /** A time from the time dialog, a picker and typed free text are each recorded. */
    @Test
    public void timePickerAndFreeTextAreRecorded() throws Exception {
        school().put("isDiaryOKEnabled", false);
        // Student 1 is first stored as present, as if recorded on another device; the first test
        // shows that a present student's list holds activities that other students' lists lack.
        storeStatus(new DEDate(), 1, 1, "1");
        DEDiaryView diary = open(diaryIntent("1003", "senha3"));
        ExpandableListView list = diary.findViewById(R.id.diary_list);

        // Tapping the time activity's row opens a dialog with separate hour and minute fields.
        tap(list, "Pedro Henrique Alves", "Acordou às");
        Dialog timeDialog = ShadowDialog.getLatestDialog();
        ((EditText) timeDialog.findViewById(R.id.de_hour)).setText("14");
        ((EditText) timeDialog.findViewById(R.id.de_minute)).setText("05");
        timeDialog.findViewById(R.id.btn_confirm).performClick();
        // Hour "14" and minute "05" are stored and shown as "14:05" under activity 6.
        waitUntil(() -> "14:05".equals(stored(1, 6)));
        assertEquals("14:05", statusText(list, "Pedro Henrique Alves", "Acordou às"));

        // A picker activity stores the option number ("1" under activity 12) and shows that
        // option's label.
        pick(list, "Pedro Henrique Alves", "Quem buscou", 1);
        waitUntil(() -> "1".equals(stored(1, 12)));
        assertEquals("Cláudia Alves", statusText(list, "Pedro Henrique Alves", "Quem buscou"));

        // The free-text row carries its own EditText; the text is sent when the editor action DONE
        // fires, not on each keystroke.
        EditText text = row(list, "Pedro Henrique Alves", "Recado para a família").findViewById(R.id.item_status_text_edit);
        text.requestFocus();
        text.setText("Trouxe casaco");
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> "Trouxe casaco".equals(stored(1, 11)));
    }

    /** A push with command 1 reloads the class: a note the family wrote shows up. */
    @Test
    public void pushCommandOneRefreshesTheClass() throws Exception {
        DEDiaryView diary = open(diaryIntent("1003", "senha3"));
        ExpandableListView list = diary.findViewById(R.id.diary_list);
        // Before the push, the family's note is not in the list at all.
        assertEquals(-1, group(list, "Laura Martins", "Recado da família"));
        // The note is written straight into the store, so only a reload can bring it to the
        // screen.
        storeStatus(new DEDate(), 2, 10, "Buscar às 16h");

        // The messaging service is called directly with a "command" of "1"; no push delivery is
        // involved.
        new DEMessagingService().onMessageReceived(new RemoteMessage.Builder("school").addData("command", "1").build());
        waitUntil(() -> group(list, "Laura Martins", "Recado da família") >= 0);
        assertEquals("Buscar às 16h", statusText(list, "Laura Martins", "Recado da família"));
    }

    /** A login with no diary classes gets the message, then the screen closes. */
    @Test
    public void noClassesShowsTheMessageAndCloses() throws Exception {
        // open() is not used because it waits for more than one group, which a login without
        // classes never gets.
        DEDiaryView diary = Robolectric.buildActivity(DEDiaryView.class, diaryIntent("1004", "senha4")).setup().get();
        waitUntil(() -> diary.getString(R.string.msg_err_diary_no_classes).equals(latestMessage()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Answering the no-classes message closes the screen.
        assertTrue(diary.isFinishing());
    }

    /** The menu picks another class, shows the diary by activity, and another date. */
    @Test
    public void menuChangesClassViewAndDate() throws Exception {
        DEDiaryView diary = open(diaryIntent("1003", "senha3"));
        ExpandableListView list = diary.findViewById(R.id.diary_list);
        shadowOf(diary).clickMenuItem(R.id.menu_change_class);
        // The class dialog reuses the timeline_list id; populateItems makes its rows exist so
        // child 3 can be read.
        ListView classes = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.timeline_list);
        shadowOf(classes).populateItems();
        // This login sees four diary classes, the fourth being a subject class.
        assertEquals(4, classes.getCount());
        assertEquals("2º Ano B - Matemática", ((TextView) classes.getChildAt(3).findViewById(R.id.class_name)).getText().toString());
        // Item 1 switches the diary to another class; the wait is for one of that class's students
        // to appear.
        shadowOf(classes).performItemClick(1);
        waitUntil(() -> group(list, "Gabriel Santos", "Presença") >= 0);
        assertEquals("1º Ano A", shadowOf(diary).getOptionsMenu().findItem(R.id.menu_change_class).getTitle().toString());

        shadowOf(diary).clickMenuItem(R.id.menu_change_view);
        // Item 0 of the view dialog switches to the by-activity adapter; idling the main looper
        // lets the switch run.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getExpandableListAdapter() instanceof DiaryActivitiesExpandableAdapter);
        // In the by-activity view the first group header is the attendance activity.
        assertEquals("Frequência", ((TextView) list.getChildAt(0).findViewById(R.id.diary_group_name)).getText().toString());

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Yesterday's status for student 4, activity 13, is stored first so that the date change
        // has something to load.
        storeStatus(new DEDate(yesterday), 4, 13, "1");
        shadowOf(diary).clickMenuItem(R.id.menu_change_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is already zero-based, which is what updateDate expects, so no conversion
        // is needed.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> "Presente".equals(statusText(list, "Sofia Oliveira", "Presença")));
        // The date item's title shows the chosen day in the default date format of the locale.
        assertEquals(DateFormat.getDateInstance().format(yesterday.getTime()),
                shadowOf(diary).getOptionsMenu().findItem(R.id.menu_change_date).getTitle().toString());
    }

    // ---- helpers ----

    /** Logs in and returns the intent the menu's diary entry (side pane, as the seed school sets it) starts. */
    private Intent diaryIntent(String registerCode, String password) throws Exception {
        // Logs in through the base's main menu and waits for its load before taking the diary
        // intent.
        DEMainMenu2 menu = openMainMenu(registerCode, password);
        // the menu's own load stores the profile's apply-to-all setting, which the diary reads
        waitUntil(() -> DEUserPreferences.hasSetting(menu, "profileEnableDiaryApplyToAll"));
        // The diary entry on the side pane starts the diary activity.
        menu.findViewById(R.id.side_diary_layout).performClick();
        // The started intent is only recorded, not run; the caller builds the activity from it.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(DEDiaryView.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * setup() runs the activity up to resumed; the diary counts as loaded only once its adapter
     * holds more than one group, so a list with a single group or none keeps it waiting.
     */
    private static DEDiaryView open(Intent intent) throws Exception {
        DEDiaryView diary = Robolectric.buildActivity(DEDiaryView.class, intent).setup().get();
        ExpandableListView list = diary.findViewById(R.id.diary_list);
        waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 1);
        return diary;
    }

    /** The group position of a student's status of an activity ("" = the all-students row), or -1. */
    private static int group(ExpandableListView list, String student, String activity) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (adapter.getGroup(i) instanceof DEDiaryStudentActivityStatus) {
                DEDiaryStudentActivityStatus status = (DEDiaryStudentActivityStatus) adapter.getGroup(i);
                if (status.getStudent().getName().equals(student) && status.getDiaryActivity().getName().equals(activity)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The row the list shows for that status (scrolled into view), or null. */
    private static View row(ExpandableListView list, String student, String activity) {
        // Returns null when the status is not in the list at all.
        int group = group(list, student, activity);
        if (group < 0) {
            return null;
        }
        Object status = list.getExpandableListAdapter().getGroup(group);
        // Selecting the group scrolls it into view; idling the looper lets the layout run, so its
        // view exists as a child.
        list.setSelectedGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children are matched by identity against the status object, as the adapter tags each
            // row view with its group object; a row out of view stays unmatched and null is
            // returned.
            if (list.getChildAt(i).getTag() == status) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * True only when the row is shown and its feedback container's mark with the given id is
     * visible; a missing row gives false, so waitUntil keeps polling.
     */
    private static boolean feedback(ExpandableListView list, String student, String activity, int mark) {
        View row = row(list, student, activity);
        return row != null && row.findViewById(R.id.diary_record_feedback).findViewById(mark).getVisibility() == View.VISIBLE;
    }

    /**
     * Null when the row cannot be found, so equality checks in waitUntil simply fail and retry.
     */
    private static String statusText(ExpandableListView list, String student, String activity) {
        View row = row(list, student, activity);
        return row == null ? null : ((TextView) row.findViewById(R.id.item_status_text)).getText().toString();
    }

    /** Taps the status's row itself. */
    private static void tap(ExpandableListView list, String student, String activity) {
        // The assertion message names the student and activity, so a missing row fails with a
        // readable cause.
        int group = group(list, student, activity);
        assertTrue(student + "/" + activity, group >= 0);
        // The flat position of a collapsed group is turned into a click on that row, with the
        // group position passed as the id.
        list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
    }

    /** Expands the status's row and taps its option number child. */
    private static void pick(ExpandableListView list, String student, String activity, int child) {
        // Child positions count from 0, so child 1 is the second option under the row.
        int group = group(list, student, activity);
        assertTrue(student + "/" + activity, group >= 0);
        // The group has to be expanded before its children have flat positions to click.
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list, flat, child);
        // Runs the work the click posted to the main looper, such as the record request or the row
        // update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Changing this node changes what the backend serves, so tests set flags here before the login
     * that reads them.
     */
    private ObjectNode school() {
        return (ObjectNode) backend.getStore().root().get("school");
    }

    /**
     * Null when no alert dialog was shown or the latest one is already dismissed; the message is a
     * CharSequence, turned into a String for equals.
     */
    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps a button of the latest dialog (its answer runs on the main looper). */
    private static void answer(int button) {
        // Only the latest alert dialog is answered, so the caller must have just brought up the
        // one it means.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stand-in holds today for the student's activity, or null. */
    private String stored(int idStudent, int idActivity) {
        // Holds the store's monitor while scanning, so writes made under the same lock cannot
        // change the list mid-scan.
        synchronized (backend.getStore()) {
            for (JsonNode status : backend.getStore().list("diaryStatuses")) {
                // Only today's statuses match, compared as DEDate strings; the first match wins
                // and its statusValue is returned as text.
                if (status.path("date").asText().equals(new DEDate().toString()) && status.path("idStudent").asInt() == idStudent
                        && status.path("idActivity").asInt() == idActivity) {
                    return status.path("statusValue").asText();
                }
            }
            return null;
        }
    }

    /** A status recorded elsewhere (another device, the family), unread. */
    private void storeStatus(DEDate date, int idStudent, int idActivity, String statusValue) {
        // Written under the store's lock with isRead false, in the same date format that stored()
        // compares against.
        synchronized (backend.getStore()) {
            backend.getStore().list("diaryStatuses").addObject().put("date", date.toString()).put("idStudent", idStudent)
                    .put("idActivity", idActivity).put("statusValue", statusValue).put("isRead", false);
        }
    }
}
