/*
 * Checks the main menu shown after the principal logs in: the school name, the splash image, the
 * count badges and section headers, the sliding side pane, and the back behaviour. It also checks
 * which screen or web module each tile starts, and how the school's lockType holds back login and
 * clicks. School settings and counts are changed through backend.getStore() before a menu or form
 * is built, or before a pause and resume, so each change takes effect on the next load. Helpers
 * wait for counts, walk tile and target pairs, step the pane's animation, and accept the lock
 * dialog.
 */
package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrato.school.views.DEAboutView;
import com.zalrato.school.views.DEEmbedUI5;
import com.zalrato.school.views.DEMainMenu2;
import com.zalrato.school.views.DESimpleLoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends BackendTestBase {

    /** School name, splash, badges from the stand-in (reloaded on resume, "+9" above 9), headers and pane. */
    @Test
    public void menuShowsSchoolCountsAndPane() throws Exception {
        Intent intent = login(openLoginForm(), "1001", "senha1");
        ActivityController<DEMainMenu2> controller = Robolectric.buildActivity(DEMainMenu2.class, intent).setup();
        DEMainMenu2 menu = controller.get();
        assertEquals("Escola Monteiro Lobato", text(menu, R.id.textSchoolName));
        assertTrue(splash(menu).contains("splash_portrait"));
        // Only the timeline badge is waited for; the medicine and notification badges are read
        // straight after it without a wait of their own.
        waitUntil(() -> text(menu, R.id.timeline_count).equals("2"));
        assertEquals("7", text(menu, R.id.notificationCount));
        assertEquals("3", text(menu, R.id.medicineCount));
        assertEquals(View.GONE, menu.findViewById(R.id.diaryCount).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.master_data_header).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.extras_header).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.financial_header).getVisibility());

        // Raising the unread posts count for professional 1 to 12, then pausing and resuming,
        // makes the menu reload its counts; since 12 is above 9, the badge shows "+9".
        backend.getStore().find("timelineUnreadCounts", "idProfessional", 1).put("unreadPostsCount", 12);
        controller.pause().resume();
        waitUntil(() -> text(menu, R.id.timeline_count).equals("+9"));

        // The school image downloaded on this start shows from the next one on.
        waitUntil(() -> new File(menu.getFilesDir(), "images/DEImage_1.jpg").exists());
        // A second menu built from the same intent finds the saved file, so its splash is
        // described by DEImage_1.jpg instead of splash_portrait.
        assertTrue(splash(Robolectric.buildActivity(DEMainMenu2.class, intent).setup().get()).contains("DEImage_1.jpg"));

        SlidingPaneLayout pane = menu.findViewById(R.id.menu_panel);
        menu.findViewById(R.id.panel_button).performClick();
        settle(pane);
        assertTrue(pane.isOpen());
        // The first back press only closes the open pane and leaves the activity running; the
        // second one finishes it.
        menu.onBackPressed();
        settle(pane);
        assertFalse(pane.isOpen());
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    /** Every tile and side-pane button opens its screen with the menu's extras, in both button settings. */
    @Test
    public void tilesOpenTheirScreens() throws Exception {
        // The arguments alternate between a view id and its target: a class name under the views
        // package, or "#" followed by a web module view.
        checkTiles(openMenuAfterLoad(), R.id.notifications_layout, "DENotificationView",
                R.id.calendar_layout, "DECalendarView2", R.id.diary_layout, "#classDiary",
                R.id.timeline_layout, "DETimelineView", R.id.report_card_layout, "#reportCardCompetency",
                R.id.settings_layout, "DESettingsView", R.id.students_layout, "#students",
                R.id.responsibles_layout, "#responsibles", R.id.professionals_layout, "#professionals",
                R.id.classes_layout, "#classes", R.id.arriving_layout, "#arrivals", R.id.school_layout, "#school",
                R.id.side_diary_layout, "DEDiaryView", R.id.side_medicines_layout, "DEMedicinesView",
                R.id.side_professional_checkin, "DEHealthProtocolProfessionalCheckin",
                R.id.side_professional_checkout, "DEHealthProtocolProfessionalCheckout",
                R.id.side_room_checklist, "DEHealthProtocolRoomChecklist",
                R.id.side_student_control, "DEHealthProtocolStudentControl",
                R.id.side_health_absences, "DEHealthAbsenceList", R.id.side_health_nursery, "DEHealthNurseryListView",
                R.id.side_surveys, "#surveys", R.id.side_meals, "#meals", R.id.side_authorizations, "#authorizations",
                R.id.layout_change_pass, "DEChangePassView", R.id.about_layout, "DEAboutView");

        // Second round: the checks below expect the report card and class diary to move to side
        // buttons, financial and trash tiles to open, the timeline tile to be disabled, and the
        // older calendar screen to be used.
        ObjectNode school = (ObjectNode) backend.getStore().root().get("school");
        school.put("reportCardIdButtonSetting", "MAIN_LEFT").put("classDiaryButtonSetting", "MAIN_LEFT")
                .put("enableFinancial", true).put("enableTrashBin", true).put("enableTimeline", false)
                .put("isNewCalendarEnabled", false);
        ActivityController<DEMainMenu2> controller = openMenuAfterLoad();
        // The timeline tile is expected to stay on screen but be disabled, not hidden.
        assertFalse(controller.get().findViewById(R.id.timeline_layout).isEnabled());
        checkTiles(controller, R.id.medicines_layout, "DEHealthMenuView", R.id.calendar_layout, "DECalendarView",
                R.id.diary_layout, "DEDiaryView", R.id.side_class_diary_layout, "#classDiary",
                R.id.side_report_card_layout, "#reportCardCompetency", R.id.financial_layout, "#financial",
                R.id.side_trash_layout, "#trashBin");
    }

    /** The school's lockType shows its message before the menu and before buttons above it; 4 blocks login. */
    @Test
    public void lockTypeShowsItsMessageFirst() throws Exception {
        ObjectNode school = (ObjectNode) backend.getStore().root().get("school");
        school.put("lockType", 2).put("lockMessage", "Há pendências com a escola");
        DESimpleLoginView form = submitLogin();
        okLockMessage("Há pendências com a escola");
        DEMainMenu2 menu = Robolectric.buildActivity(DEMainMenu2.class, shadowOf(form).getNextStartedActivity())
                .setup().get();

        // With lockType 2, clicking students starts nothing until the lock message is accepted,
        // and then starts the students module; about opens at once without a message.
        menu.findViewById(R.id.students_layout).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        okLockMessage("Há pendências com a escola");
        assertEquals("students", shadowOf(menu).getNextStartedActivity().getStringExtra("initialView"));
        menu.findViewById(R.id.about_layout).performClick();
        assertEquals(DEAboutView.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // With lockType 4, accepting the message finishes the form with RESULT_OK and starts no
        // menu.
        school.put("lockType", 4).put("lockMessage", "Acesso bloqueado");
        form = submitLogin();
        okLockMessage("Acesso bloqueado");
        assertNull(shadowOf(form).getNextStartedActivity());
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the splash image was made from. */
    private static String splash(DEMainMenu2 menu) {
        ImageView image = menu.findViewById(R.id.welcome_image);
        // Robolectric's shadow bitmap records what the bitmap was decoded from, which lets the
        // test tell the bundled splash from a downloaded file.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription();
    }

    /** Robolectric draws no frames: runs the pane's slide as the frames would. */
    private static void settle(SlidingPaneLayout pane) {
        // A hundred 16 ms steps make 1.6 s of simulated time, and each step calls computeScroll to
        // advance the slide.
        for (int i = 0; i < 100; i++) {
            pane.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Logs in as the principal and opens the menu once its counts have loaded. */
    private ActivityController<DEMainMenu2> openMenuAfterLoad() throws Exception {
        Intent intent = login(openLoginForm(), "1001", "senha1");
        ActivityController<DEMainMenu2> controller = Robolectric.buildActivity(DEMainMenu2.class, intent).setup();
        // Waiting for the medicine count of "3" ensures that the tiles opened later pass
        // medicineCount 3, as checkTiles asserts.
        waitUntil(() -> text(controller.get(), R.id.medicineCount).equals("3"));
        return controller;
    }

    /**
     * Clicks each tile and checks what it starts: the named screen with the menu's extras, or the web
     * module "#view"; then opens it. Coming back to the menu accepts clicks again.
     */
    private static void checkTiles(ActivityController<DEMainMenu2> controller, Object... tilesAndTargets)
            throws InterruptedException {
        DEMainMenu2 menu = controller.get();
        // The step is 2; an odd-length argument list would throw ArrayIndexOutOfBoundsException on
        // the final target read.
        for (int i = 0; i < tilesAndTargets.length; i += 2) {
            String target = (String) tilesAndTargets[i + 1];
            menu.findViewById((Integer) tilesAndTargets[i]).performClick();
            Intent intent = shadowOf(menu).getNextStartedActivity();
            if (target.startsWith("#")) {
                assertEquals(DEEmbedUI5.class.getName(), intent.getComponent().getClassName());
                assertEquals(target.substring(1), intent.getStringExtra("initialView"));
            } else {
                assertEquals("com.zalrato.school.views." + target, intent.getComponent().getClassName());
                // Screens inside the app, as opposed to web module views, must receive
                // okButtonEnabled true and the loaded medicine count.
                assertTrue(intent.getBooleanExtra("okButtonEnabled", false));
                assertEquals(3, intent.getIntExtra("medicineCount", 0));
            }
            runBetweenCalls(() -> Robolectric.buildActivity(activityClass(intent), intent).setup());
            settleServiceCalls();
            // Pausing and resuming stands for leaving the menu and coming back to it before the
            // next tile is clicked.
            controller.pause().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) {
        try {
            // The cast is unchecked; a class name that does not resolve fails the test as an
            // AssertionError.
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the form and sends the principal's login; the reply's lock message is then awaited. */
    private static DESimpleLoginView submitLogin() {
        // Nothing is awaited here; the caller must wait for the reply's dialog, as okLockMessage
        // does.
        DESimpleLoginView form = openLoginForm();
        ((TextView) form.findViewById(R.id.registerCodeEdit)).setText("1001");
        ((TextView) form.findViewById(R.id.passwordEdit)).setText("senha1");
        shadowOf(form).clickMenuItem(R.id.menu_accept);
        return form;
    }

    private static void okLockMessage(String message) throws Exception {
        // Skips any progress dialog and waits until a dialog is both the latest one and showing.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // Idling after the positive button runs whatever the acceptance triggers, such as starting
        // the menu or finishing the form, before the caller checks it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
