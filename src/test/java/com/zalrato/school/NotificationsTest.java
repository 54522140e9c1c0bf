package com.zalrato.school;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrato.common.adapters.DEActionsAdapter;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.util.DEAudioRecorder;
import com.zalrato.school.views.DEMainMenu2;
import com.zalrato.school.views.DENotificationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends BackendTestBase {

    /** Job 7: the tile opens the conversations; they page on scroll and the search row narrows them. */
    @Test
    public void browsesPagesAndSearchesConversations() throws Exception {
        for (int i = 1; i <= 15; i++) {
            ObjectNode inbox = backend.getStore().list("notificationInboxes").addObject();
            inbox.put("idNotificationInbox", 100 + i).put("scope", "Group").put("idChannel", 100 + i)
                    .put("name", "Grupo " + i).putArray("idProfessionals").add(1);
        }
        DENotificationView view = openNotifications("1001", "senha1");
        ListView contacts = view.findViewById(R.id.notification_contact_list);

        List<String> names = contactNames(view);
        assertEquals(20, names.size());
        assertEquals("Patrícia Santos", names.get(0));
        assertTrue(names.contains("Equipe pedagógica"));

        contacts.setSelection(contacts.getAdapter().getCount() - 1);
        await(() -> true);
        shadowOf(contacts).getOnScrollListener().onScrollStateChanged(contacts, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        awaitContacts(view, 25);

        View search = contacts.getAdapter().getView(0, null, contacts);
        search.findViewById(R.id.comp_search_button).performClick();
        TextView field = search.findViewById(R.id.comp_search_field);
        field.setText("gabriel");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitContacts(view, 2);
        assertEquals(List.of("Patrícia Santos", "Gabriel Santos"), contactNames(view));
    }

    /** Job 8: a conversation shows its messages oldest first; unread ones are confirmed and the badge clears. */
    @Test
    public void readsAConversation() throws Exception {
        DENotificationView view = openNotifications("1003", "senha3");
        assertEquals("1", unreadBadge(view, "Carla Alves", "Infantil A"));

        openConversation(view, "Carla Alves", "Infantil A");

        assertEquals("Carla Alves", ((TextView) view.findViewById(R.id.textViewContactName)).getText().toString());
        assertEquals(List.of("Boa tarde! O Pedro vai sair mais cedo hoje, às 15h, com a tia Cláudia.",
                "Combinado, Carla. Vamos avisar a portaria."), messageTexts(view));
        await(() -> unreadBadge(view, "Carla Alves", "Infantil A") == null);
        assertEquals("[3]", backend.getStore().find("notificationMessages", "idNotification", 7).get("readBy").toString());
    }

    /** Job 9: a text goes out as SENDING, then SENT; the stand-in keeps it in the conversation. */
    @Test
    public void sendsATextMessage() throws Exception {
        DENotificationView view = openNotifications("1003", "senha3");
        openConversation(view, "Carla Alves", "Infantil A");
        EditText text = view.findViewById(R.id.editTextNotification);

        synchronized (backend.getStore()) {
            text.setText("Ela também pode buscar na sexta.");
            view.findViewById(R.id.buttonNotificationNew).performClick();
            waitUntil(() -> messageCount(view) == 3);
            assertTrue(isShown(messageRow(view, 3), R.id.progressSendNotification));
        }
        await(() -> isShown(messageRow(view, 3), R.id.notificationSendOK));
        assertEquals("", text.getText().toString());
        ObjectNode stored = lastStoredMessage();
        assertEquals(8, stored.get("idNotificationInbox").asInt());
        assertEquals("Ela também pode buscar na sexta.", stored.get("contents").asText());

        DENotificationView again = openNotifications("1003", "senha3");
        openConversation(again, "Carla Alves", "Infantil A");
        assertEquals("Ela também pode buscar na sexta.", messageTexts(again).get(2));
    }

    /** Job 9: a send that gets no reply is marked ERROR, kept as a draft on leaving, and can be sent again. */
    @Test
    public void failedSendIsKeptAndResent() throws Exception {
        DENotificationView view = openNotifications("1003", "senha3");
        openConversation(view, "Carla Alves", "Infantil A");
        String backendUrl = System.getProperty("zalrato.backend");
        System.setProperty("zalrato.backend", "http://127.0.0.1:1");
        ((EditText) view.findViewById(R.id.editTextNotification)).setText("Recado sem rede");
        view.findViewById(R.id.buttonNotificationNew).performClick();
        await(() -> messageCount(view) == 3 && isShown(messageRow(view, 3), R.id.notificationSendError));
        System.setProperty("zalrato.backend", backendUrl);
        controller.pause();

        DENotificationView again = openNotifications("1003", "senha3");
        openConversation(again, "Carla Alves", "Infantil A");
        await(() -> messageCount(again) == 3);
        assertEquals("Recado sem rede", messageTexts(again).get(2));
        assertTrue(isShown(messageRow(again, 3), R.id.notificationSendError));
        ListView messages = again.findViewById(R.id.notification_message_list);
        messages.performItemClick(null, 3, 3);
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Não foi possível enviar o comunicado", shadowOf(retry).getTitle().toString());
        shadowOf(retry).clickOnItem(0);
        await(() -> isShown(messageRow(again, 3), R.id.notificationSendOK));
        assertEquals("Recado sem rede", lastStoredMessage().get("contents").asText());
    }

    /** Job 10: a photo picked in the gallery goes up with its thumbnail and is sent; the stand-in serves it back. */
    @Test
    public void sendsAPhoto() throws Exception {
        DENotificationView view = openNotifications("1003", "senha3");
        openConversation(view, "Carla Alves", "Infantil A");

        view.findViewById(R.id.buttonNotificationCamera).performClick();
        Intent pick = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        Uri photo = Uri.fromFile(writePicture(new File(view.getCacheDir(), "passeio-turma.jpg"), 640, 480));
        shadowOf(view).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        await(() -> messageCount(view) == 3 && isShown(messageRow(view, 3), R.id.notificationSendOK));
        assertTrue(isShown(messageRow(view, 3), R.id.imageViewMessage));
        ObjectNode stored = lastStoredMessage();
        assertEquals("image/jpeg", stored.get("mimeType").asText());
        ObjectNode media = backend.getStore().find("media", "idMedia", stored.get("idMedia").asInt());
        Bitmap uploaded = decode(backend.getStore().getFile(media.get("filePath").asText()));
        assertEquals(640, uploaded.getWidth());
        assertEquals(200, decode(backend.getStore().getFile(media.get("thumbnailFilePath").asText())).getWidth());

        DENotificationView principal = openNotifications("1001", "senha1");
        openConversation(principal, "Carla Alves", "Infantil A");
        await(() -> ((ImageView) messageRow(principal, 3).findViewById(R.id.imageViewMessage)).getDrawable()
                instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) ((ImageView) messageRow(principal, 3).findViewById(R.id.imageViewMessage))
                .getDrawable()).getBitmap();
        assertEquals(640, shown.getWidth());
    }

    /** Job 10: another file goes up as one upload and is sent with its type and name. */
    @Test
    public void sendsAFile() throws Exception {
        DENotificationView view = openNotifications("1003", "senha3");
        openConversation(view, "Carla Alves", "Infantil A");
        view.findViewById(R.id.buttonNotificationCamera).performClick();
        Intent pick = shadowOf(view).getNextStartedActivityForResult().intent;
        File pdf = new File(view.getCacheDir(), "bilhete.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 bilhete".getBytes());
        shadowOf(view).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));

        await(() -> messageCount(view) == 3 && isShown(messageRow(view, 3), R.id.notificationSendOK));
        assertEquals("bilhete.pdf", text(messageRow(view, 3), R.id.textOriginalFileName));
        ObjectNode stored = lastStoredMessage();
        assertEquals("application/pdf", stored.get("mimeType").asText());
        assertEquals("bilhete.pdf", stored.get("originalFileName").asText());
        assertEquals(1, backend.getStore().list("uploads").size());
        ObjectNode media = backend.getStore().find("media", "idMedia", stored.get("idMedia").asInt());
        assertEquals("%PDF-1.4 bilhete", new String(backend.getStore().getFile(media.get("filePath").asText())));
    }

    /** Job 11: after the microphone is allowed, holding the button records; releasing sends the audio. */
    @Test
    public void recordsAndSendsAnAudioMessage() throws Exception {
        DENotificationView view = openNotifications("1003", "senha3");
        openConversation(view, "Carla Alves", "Infantil A");
        View button = view.findViewById(R.id.buttonRecordAudio);
        assertTrue(button.getVisibility() == View.VISIBLE);

        touch(button, MotionEvent.ACTION_DOWN, 10);
        touch(button, MotionEvent.ACTION_UP, 10);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(view).getLastRequestedPermission().requestedPermissions[0]);
        view.onRequestPermissionsResult(shadowOf(view).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});

        byte[] voice = record(view, button, 10);
        await(() -> messageCount(view) == 3 && isShown(messageRow(view, 3), R.id.notificationSendOK));
        assertTrue(isShown(messageRow(view, 3), R.id.audioPlayer));
        ObjectNode stored = lastStoredMessage();
        assertEquals("audio/x-m4a", stored.get("mimeType").asText());
        ObjectNode media = backend.getStore().find("media", "idMedia", stored.get("idMedia").asInt());
        assertArrayEquals(voice, backend.getStore().getFile(media.get("filePath").asText()));

        messageRow(view, 3).findViewById(R.id.audioPlayer).performClick();
        ImageView playIcon = messageRow(view, 3).findViewById(R.id.common_audio_player_icon);
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(playIcon.getDrawable()).getCreatedFromResId());
        assertEquals(0, view.getExternalFilesDir(Environment.DIRECTORY_MUSIC).list().length);
    }

    /** Job 11: sliding off the button, or a recording under 800 ms, cancels; nothing is sent. */
    @Test
    public void cancelledRecordingsAreNotSent() throws Exception {
        DEUserPreferences.setBoolean(RuntimeEnvironment.getApplication(), "acceptRecordAudio", true);
        DENotificationView view = openNotifications("1003", "senha3");
        openConversation(view, "Carla Alves", "Infantil A");
        View button = view.findViewById(R.id.buttonRecordAudio);
        int stored = backend.getStore().list("notificationMessages").size();

        record(view, button, -30);
        assertEquals("Gravação cancelada", ShadowToast.getTextOfLatestToast());
        assertTrue(isShown(view.getWindow().getDecorView(), R.id.editTextNotification));
        recordedMillis = 500;
        ShadowToast.reset();
        record(view, button, 10);
        assertEquals("Gravação cancelada", ShadowToast.getTextOfLatestToast());
        await(() -> true);
        assertEquals(2, messageCount(view));
        assertEquals(stored, backend.getStore().list("notificationMessages").size());
    }

    /** Job 12: a file downloads and opens through the FileProvider; opening it again downloads nothing. */
    @Test
    public void opensAnAttachment() throws Exception {
        DENotificationView view = openNotifications("1002", "senha2");
        openConversation(view, "Equipe pedagógica", "");
        assertEquals("calendario-provas.pdf", text(messageRow(view, 2), R.id.textOriginalFileName));

        Intent viewer = openFileMessage(view, 2);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("com.zalrato.school.fundamental", viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] seeded = backend.getStore().getFile("calendario-provas.pdf");
        assertArrayEquals(seeded, readAll(view, viewer.getData()));

        backend.getStore().putFile("calendario-provas.pdf", "outra versão".getBytes());
        Intent again = openFileMessage(view, 2);
        assertEquals(viewer.getData(), again.getData());
        assertArrayEquals(seeded, readAll(view, again.getData()));
    }

    /** Job 12: an image opens in the viewer, a video downloads into the video viewer, an audio plays in its row. */
    @Test
    public void opensImagesVideosAndAudio() throws Exception {
        DENotificationView view = openNotifications("1002", "senha2");
        openConversation(view, "Equipe pedagógica", "");
        ListView messages = view.findViewById(R.id.notification_message_list);
        await(() -> ((ImageView) messageRow(view, 3).findViewById(R.id.imageViewMessage)).getDrawable()
                instanceof BitmapDrawable);
        messages.performItemClick(messageRow(view, 3), 3, 3);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent image = nextStarted(view, Intent.ACTION_VIEW);
        assertEquals("image/*", image.getType());
        assertEquals("com.zalrato.school.fundamental", image.getData().getAuthority());

        messageRow(view, 4).findViewById(R.id.audioPlayer).performClick();
        ImageView playIcon = messageRow(view, 4).findViewById(R.id.common_audio_player_icon);
        await(() -> shadowOf(playIcon.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause);
        assertArrayEquals(backend.getStore().getFile("aviso-reuniao.wav"), Files.readAllBytes(
                new File(view.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "aviso-reuniao_412.wav").toPath()));

        DENotificationView teacher = openNotifications("1003", "senha3");
        openConversation(teacher, "Carla Alves", "Infantil A");
        teacher.findViewById(R.id.buttonNotificationCamera).performClick();
        Intent pick = shadowOf(teacher).getNextStartedActivityForResult().intent;
        File video = new File(teacher.getCacheDir(), "apresentacao.mp4");
        Files.write(video.toPath(), "mp4 apresentação".getBytes());
        shadowOf(teacher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        await(() -> messageCount(teacher) == 3 && isShown(messageRow(teacher, 3), R.id.notificationSendOK));
        assertEquals("video/mp4", lastStoredMessage().get("mimeType").asText());
        ListView teacherMessages = teacher.findViewById(R.id.notification_message_list);
        teacherMessages.performItemClick(messageRow(teacher, 3), 3, 3);
        AlertDialog actions = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ver vídeo", actions.getListView().getAdapter().getItem(0).toString());
        shadowOf(actions).clickOnItem(0);
        Intent player = nextStarted(teacher, Intent.ACTION_VIEW);
        assertEquals("video/*", player.getType());
        assertEquals("mp4 apresentação", new String(readAll(teacher, player.getData())));
    }

    /**
     * Job 7: the contact-type buttons count the unread messages and filter, the recent view is kept in the
     * preferences, the favourites filter narrows the list, and a failed load offers a retry.
     */
    @Test
    public void filtersSwitchesViewAndRetries() throws Exception {
        DENotificationView view = openNotifications("1001", "senha1");
        ListView contacts = view.findViewById(R.id.notification_contact_list);
        View types = contacts.getAdapter().getView(1, null, contacts);
        assertEquals("Públicos (1)", text(types, R.id.contact_type_public));
        assertEquals("Particulares (6)", text(types, R.id.contact_type_private));
        types.findViewById(R.id.contact_type_public).performClick();
        awaitContacts(view, 4);
        assertEquals(List.of("1º Ano A", "Escola Monteiro Lobato"), contactNames(view).subList(0, 2));
        contacts.getAdapter().getView(1, null, contacts).findViewById(R.id.contact_type_all).performClick();
        awaitContacts(view, 10);

        shadowOf(view).clickMenuItem(R.id.menu_change_view);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(DEUserPreferences.getBoolean(view, DENotificationView.NOTIFICATIONS_CLASSIC_MODE_TAG, true));
        awaitContacts(view, 10);

        MenuItem favourites = shadowOf(view).getOptionsMenu().findItem(R.id.menu_filter_favorite);
        view.onOptionsItemSelected(favourites);
        awaitContacts(view, 1);
        assertEquals(List.of("Equipe pedagógica"), contactNames(view));
        assertEquals(R.drawable.favorite_white, shadowOf(favourites.getIcon()).getCreatedFromResId());

        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        String backendUrl = System.getProperty("zalrato.backend");
        System.setProperty("zalrato.backend", "http://127.0.0.1:1");
        DENotificationView failed = openFromTile(menu);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Falha de conexão. Tentar de novo?", shadowOf(retry).getMessage().toString());
        System.setProperty("zalrato.backend", backendUrl);
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitContacts(failed, 10);

        System.setProperty("zalrato.backend", "http://127.0.0.1:1");
        failed.reloadContacts();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != retry);
        System.setProperty("zalrato.backend", backendUrl);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(failed::isFinishing);
    }

    /** Job 8: scrolling to the top loads older messages; the search bar reloads only the matching ones. */
    @Test
    public void loadsOlderMessagesAndSearches() throws Exception {
        for (int i = 1; i <= 35; i++) {
            ObjectNode message = backend.getStore().list("notificationMessages").addObject();
            message.put("idNotification", 100 + i).put("idNotificationInbox", 10).put("fromID", 4)
                    .put("isFromResponsible", false).put("mimeType", "text/plain").put("contents", "Aviso " + i)
                    .put("originalFileName", "").put("idMedia", 0).put("date", "20261217")
                    .put("time", String.format("08:%02d", i)).put("removed", false);
            message.putArray("readBy").add(1).add(2).add(3).add(4);
        }
        DENotificationView view = openNotifications("1002", "senha2");
        openConversation(view, "Equipe pedagógica", "");
        await(() -> messageCount(view) == 30);
        assertEquals("Aviso 6", messageTexts(view).get(0));
        assertEquals("Aviso 35", messageTexts(view).get(29));

        ListView messages = view.findViewById(R.id.notification_message_list);
        AbsListView.OnScrollListener scroll = shadowOf(messages).getOnScrollListener();
        scroll.onScroll(messages, 20, 10, 31);
        scroll.onScroll(messages, 0, 10, 31);
        scroll.onScrollStateChanged(messages, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> messageCount(view) == 39);
        assertEquals("Reunião pedagógica na quinta-feira às 17h, na sala dos professores.", messageTexts(view).get(0));

        view.findViewById(R.id.buttonOpenSearchBar).performClick();
        assertFalse(view.findViewById(R.id.bar_footer).isShown());
        TextView field = view.findViewById(R.id.search_messages_button).findViewById(R.id.comp_search_field);
        field.setText("aviso 3");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> messageTexts(view).equals(List.of("Aviso 3", "Aviso 30", "Aviso 31", "Aviso 32", "Aviso 33",
                "Aviso 34", "Aviso 35")));
        view.findViewById(R.id.search_messages_button).findViewById(R.id.comp_search_cancel).performClick();
        assertTrue(view.findViewById(R.id.bar_footer).isShown());
        await(() -> messageCount(view) == 30);
    }

    // ---- helpers ----

    private ActivityController<DENotificationView> controller;

    /** FileProvider keeps its roots in a static cache, but each test has its own data directory. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The host's media framework: every sound lasts recordedMillis.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(recordedMillis, 0));
    }

    /** Taps a file message, chooses "download", and returns the viewer intent inside the chooser started. */
    private Intent openFileMessage(DENotificationView view, int position) throws Exception {
        ListView messages = view.findViewById(R.id.notification_message_list);
        messages.performItemClick(messageRow(view, position), position, position);
        AlertDialog actions = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Baixar anexo", ((DEActionsAdapter) actions.getListView().getAdapter()).getItem(0).toString());
        shadowOf(actions).clickOnItem(0);
        Intent chooser = nextStarted(view, Intent.ACTION_CHOOSER);
        assertEquals("Abrir arquivo com", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** The next activity started with the action (those started before it are skipped). */
    private Intent nextStarted(Activity activity, String action) throws Exception {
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

    private int recordedMillis = 1500;

    private static void touch(View button, int action, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Holds the record button until the recorder has started, writes what the microphone would have
     * recorded (MediaRecorder writes nothing under Robolectric), and releases at the given height.
     */
    private byte[] record(DENotificationView view, View button, float releaseY) throws Exception {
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
    private static byte[] readAll(DENotificationView view, Uri uri) throws Exception {
        String path = uri.getPath();
        assertTrue(path, path.startsWith("/external_files/"));
        return Files.readAllBytes(new File(view.getExternalFilesDir(null), path.substring(16)).toPath());
    }

    private static File writePicture(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static Bitmap decode(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private ObjectNode lastStoredMessage() {
        ArrayNode messages = backend.getStore().list("notificationMessages");
        return (ObjectNode) messages.get(messages.size() - 1);
    }

    private static boolean isShown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private DENotificationView openNotifications(String registerCode, String password) throws Exception {
        // Activities started earlier would be taken for the one the login starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        DENotificationView view = openFromTile(openMainMenu(registerCode, password));
        await(() -> !contactNames(view).isEmpty());
        return view;
    }

    /** Taps the menu's tile and starts the screen it opens. */
    private DENotificationView openFromTile(DEMainMenu2 menu) throws Exception {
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
    private void await(BooleanSupplier condition) throws Exception {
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

    private void awaitContacts(DENotificationView view, int count) throws Exception {
        await(() -> contactNames(view).size() == count);
    }

    /** The contact rows of the list, by the name they show. */
    private static List<View> contactRows(DENotificationView view) {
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

    private static List<String> contactNames(DENotificationView view) {
        List<String> names = new ArrayList<>();
        for (View row : contactRows(view)) {
            names.add(text(row, R.id.notification_item_name));
        }
        return names;
    }

    private static int contactPosition(DENotificationView view, String name, String extra) {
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
    private static String unreadBadge(DENotificationView view, String name, String extra) {
        ListView contacts = view.findViewById(R.id.notification_contact_list);
        View row = contacts.getAdapter().getView(contactPosition(view, name, extra), null, contacts);
        TextView count = row.findViewById(R.id.notification_count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }

    /** Taps the contact and waits until its messages are shown. */
    private void openConversation(DENotificationView view, String name, String extra) throws Exception {
        ListView contacts = view.findViewById(R.id.notification_contact_list);
        int position = contactPosition(view, name, extra);
        contacts.performItemClick(null, position, position);
        await(() -> !messageTexts(view).isEmpty() || messageCount(view) > 0);
    }

    private static int messageCount(DENotificationView view) {
        ListView messages = view.findViewById(R.id.notification_message_list);
        return messages.getAdapter().getCount() - 1;
    }

    /** One row of the messages list as laid out (position 1 is the oldest message). */
    private static View messageRow(DENotificationView view, int position) {
        ListView messages = view.findViewById(R.id.notification_message_list);
        shadowOf(messages).populateItems();
        return messages.getChildAt(position - messages.getFirstVisiblePosition());
    }

    /** The texts of the text messages shown, in list order. */
    private static List<String> messageTexts(DENotificationView view) {
        List<String> texts = new ArrayList<>();
        for (int i = 1; i <= messageCount(view); i++) {
            View row = messageRow(view, i);
            if (row.findViewById(R.id.textViewMessage) != null) {
                texts.add(text(row, R.id.textViewMessage));
            }
        }
        return texts;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
