package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrato.common.adapters.DEActionsAdapter;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.util.DEAudioRecorder;
import com.zalrato.school.views.DEMainMenu2;
import com.zalrato.school.views.DENotificationView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/** The notifications screen as the tests reach and read it, and the turns its threads take. */
public abstract class NotificationsTestBase extends BackendTestBase {

    protected ActivityController<DENotificationView> controller;

    /** The host's media framework: every sound lasts recordedMillis. */
    @Before
    public void setSoundLength() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(recordedMillis, 0));
    }

    /** Taps a file message, chooses "download", and returns the viewer intent inside the chooser started. */
    protected Intent openFileMessage(DENotificationView view, int position) throws Exception {
        ListView messages = view.findViewById(R.id.notification_message_list);
        messages.performItemClick(messageRow(view, position), position, position);
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Baixar anexo", ((DEActionsAdapter) actions.getListView().getAdapter()).getItem(0).toString());
        shadowOf(actions).clickOnItem(0);
        Intent chooser = nextStarted(view, Intent.ACTION_CHOOSER);
        assertEquals("Abrir arquivo com", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** The next activity started with the action (those started before it are skipped). */
    protected Intent nextStarted(Activity activity, String action) throws Exception {
        Intent[] started = new Intent[1];
        await(() -> {
            Intent intent;
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
                if (action.equals(intent.getAction())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    protected int recordedMillis = 1500;

    protected static void touch(View button, int action, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Holds the record button until the recorder has started, writes what the microphone would have
     * recorded (MediaRecorder writes nothing under Robolectric), and releases at the given height.
     */
    protected byte[] record(DENotificationView view, View button, float releaseY) throws Exception {
        Field field = DENotificationView.class.getDeclaredField("recorder");
        field.setAccessible(true);
        DEAudioRecorder recorder = (DEAudioRecorder) field.get(view);
        touch(button, MotionEvent.ACTION_DOWN, 10);
        assertTrue(isShown(view.getWindow().getDecorView(), R.id.recordProgress));
        await(() -> recorder.getRecordingStatus() == 2 && recorder.getCurrentRecordingFilePath() != null);
        byte[] voice = ("m4a " + recorder.getCurrentRecordingFilePath()).getBytes();
        Files.write(new File(recorder.getCurrentRecordingFilePath()).toPath(), voice);
        touch(button, MotionEvent.ACTION_UP, releaseY);
        return voice;
    }

    /** The bytes of the app's file behind a FileProvider Uri of its external files. */
    protected static byte[] readAll(DENotificationView view, Uri uri) throws Exception {
        String path = uri.getPath();
        assertTrue(path, path.startsWith("/external_files/"));
        return Files.readAllBytes(new File(view.getExternalFilesDir(null), path.substring(16)).toPath());
    }

    protected static File writePicture(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    protected static Bitmap decode(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    protected ObjectNode lastStoredMessage() {
        ArrayNode messages = backend.getStore().list("notificationMessages");
        return (ObjectNode) messages.get(messages.size() - 1);
    }

    protected static boolean isShown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected DENotificationView openNotifications(String registerCode, String password) throws Exception {
        // Activities started earlier would be taken for the one the login starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        DENotificationView view = openFromTile(openMainMenu(registerCode, password));
        await(() -> !contactNames(view).isEmpty());
        return view;
    }

    /** Taps the menu's tile and starts the screen it opens. */
    protected DENotificationView openFromTile(DEMainMenu2 menu) throws Exception {
        menu.findViewById(R.id.notifications_layout).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(DENotificationView.class.getName(), intent.getComponent().getClassName());
        // The contacts arrive only after the first frame has built the options menu, as on a device.
        synchronized (backend.getStore()) {
            controller = Robolectric.buildActivity(DENotificationView.class, intent).setup();
            waitUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return shadowOf(controller.get()).getOptionsMenu() != null;
            });
        }
        return controller.get();
    }

    /**
     * Like waitUntil, but the main looper and the service calls take turns: the calls already queued
     * finish first, then the looper runs (with its frames) while the stand-in holds its answers back.
     * The loaders fill the models (e.g. the contacts) on their worker thread while the lists read
     * them on the main thread, so a list laid out meanwhile could see its rows change under it.
     */
    protected void await(BooleanSupplier condition) throws Exception {
        Field field = DEServiceCaller.class.getDeclaredField("SERIAL_EXECUTOR");
        field.setAccessible(true);
        ExecutorService calls = (ExecutorService) field.get(null);
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            calls.submit(() -> { }).get();
            synchronized (backend.getStore()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected void awaitContacts(DENotificationView view, int count) throws Exception {
        await(() -> contactNames(view).size() == count);
    }

    /** The contact rows of the list, by the name they show. */
    protected static List<View> contactRows(DENotificationView view) {
        ListView contacts = view.findViewById(R.id.notification_contact_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            View row = contacts.getAdapter().getView(i, null, contacts);
            if (row != null && row.findViewById(R.id.notification_item_name) != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    protected static List<String> contactNames(DENotificationView view) {
        List<String> names = new ArrayList<>();
        for (View row : contactRows(view)) {
            names.add(text(row, R.id.notification_item_name));
        }
        return names;
    }

    protected static int contactPosition(DENotificationView view, String name, String extra) {
        ListView contacts = view.findViewById(R.id.notification_contact_list);
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            View row = contacts.getAdapter().getView(i, null, contacts);
            if (row != null && row.findViewById(R.id.notification_item_name) != null
                    && name.equals(text(row, R.id.notification_item_name))
                    && extra.equals(text(row, R.id.notification_item_class))) {
                return i;
            }
        }
        throw new AssertionError("no contact " + name + " / " + extra);
    }

    /** The unread count the contact's row shows, or null when hidden. */
    protected static String unreadBadge(DENotificationView view, String name, String extra) {
        ListView contacts = view.findViewById(R.id.notification_contact_list);
        View row = contacts.getAdapter().getView(contactPosition(view, name, extra), null, contacts);
        TextView count = row.findViewById(R.id.notification_count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }

    /** Taps the contact and waits until its messages are shown. */
    protected void openConversation(DENotificationView view, String name, String extra) throws Exception {
        ListView contacts = view.findViewById(R.id.notification_contact_list);
        int position = contactPosition(view, name, extra);
        contacts.performItemClick(null, position, position);
        await(() -> !messageTexts(view).isEmpty() || messageCount(view) > 0);
    }

    protected static int messageCount(DENotificationView view) {
        ListView messages = view.findViewById(R.id.notification_message_list);
        return messages.getAdapter().getCount() - 1;
    }

    /** One row of the messages list as laid out (position 1 is the oldest message). */
    protected static View messageRow(DENotificationView view, int position) {
        ListView messages = view.findViewById(R.id.notification_message_list);
        shadowOf(messages).populateItems();
        return messages.getChildAt(position - messages.getFirstVisiblePosition());
    }

    /** The texts of the text messages shown, in list order. */
    protected static List<String> messageTexts(DENotificationView view) {
        List<String> texts = new ArrayList<>();
        for (int i = 1; i <= messageCount(view); i++) {
            View row = messageRow(view, i);
            if (row.findViewById(R.id.textViewMessage) != null) {
                texts.add(text(row, R.id.textViewMessage));
            }
        }
        return texts;
    }

    /** Taps a message as the user would (a text row takes the tap itself) and returns the actions dialog. */
    protected AlertDialog tapMessage(DENotificationView view, int position) throws Exception {
        View row = messageRow(view, position);
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            ListView messages = view.findViewById(R.id.notification_message_list);
            messages.performItemClick(row, position, position);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The titles of the actions dialog's rows. */
    protected static List<String> actions(AlertDialog dialog) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            titles.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** The texts shown in a list's rows under the id, e.g. the names of a viewers list. */
    protected static List<String> rowTexts(ListView list, int id) {
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
