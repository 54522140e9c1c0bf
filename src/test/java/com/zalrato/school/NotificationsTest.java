/*
 * Robolectric tests that drive the notifications screen end to end against a backend whose store
 * each test seeds, reads and sometimes edits directly. A test opens the screen for a numbered
 * login, clicks, types or feeds results into the activity, then waits with await until the
 * asynchronous work shows up in the views and in the store. The backend store, the backend system
 * property, the activity controller and recordedMillis are shared with the base class. Tests that
 * make the backend unreachable swap that property out and must restore the saved value before any
 * step that needs a reply.
 */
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrato.common.preferences.DEUserPreferences;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.school.messaging.DEMessagingService;
import com.zalrato.school.views.DEMainMenu2;
import com.zalrato.school.views.DENotificationView;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Inherits the backend, the login and open helpers, and the row and wait helpers from
 * NotificationsTestBase; only the section-reading overload of rowTexts is defined here.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends NotificationsTestBase {

    /** The tile opens the conversations; they page on scroll and the search row narrows them. */
    @Test
    public void browsesPagesAndSearchesConversations() throws Exception {
        // Fifteen extra group inboxes are enough to overflow the first page of contacts, so a
        // second page has to be fetched.
        for (int i = 1; i <= 15; i++) {
            ObjectNode inbox = backend.getStore().list("notificationInboxes").addObject();
            // Each group uses the same number for its inbox and channel, 101 to 115, and lists
            // professional 1, which puts it in the contacts of login 1001.
            inbox.put("idNotificationInbox", 100 + i).put("scope", "Group").put("idChannel", 100 + i)
                    .put("name", "Grupo " + i).putArray("idProfessionals").add(1);
        }
        // Login 1001 sees these groups through the professional id 1 added to each inbox.
        DENotificationView view = openNotifications("1001", "senha1");
        ListView contacts = view.findViewById(R.id.notification_contact_list);

        List<String> names = contactNames(view);
        // The ten seeded contacts, the count the all filter reaches in
        // filtersSwitchesViewAndRetries, plus the fifteen groups make 25. The first page holds
        // only 20 of them, which leaves 5 for the next page.
        assertEquals(20, names.size());
        assertEquals("Patrícia Santos", names.get(0));
        assertTrue(names.contains("Equipe pedagógica"));

        // Selecting the adapter's last row simulates reaching the bottom of the list; the idle
        // scroll state sent below is what asks for the next page.
        contacts.setSelection(contacts.getAdapter().getCount() - 1);
        await(() -> true);
        shadowOf(contacts).getOnScrollListener().onScrollStateChanged(contacts, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Five more rows arrive, 20 + 5 = 25, so the second page holds everything that is left.
        awaitContacts(view, 25);

        // Adapter position 0 is the search row and position 1 the contact-type row, so the search
        // button and field are taken from a freshly built row 0.
        View search = contacts.getAdapter().getView(0, null, contacts);
        search.findViewById(R.id.comp_search_button).performClick();
        TextView field = search.findViewById(R.id.comp_search_field);
        // Lower-case input is used, so the match must ignore case to find the capitalised name.
        field.setText("gabriel");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only the two contacts whose data matches the search are left, and the first contact
        // stays in front of the match.
        awaitContacts(view, 2);
        assertEquals(List.of("Patrícia Santos", "Gabriel Santos"), contactNames(view));
    }

    /** A conversation shows its messages oldest first; unread ones are confirmed and the badge clears. */
    @Test
    public void readsAConversation() throws Exception {
        DENotificationView view = openNotifications("1003", "senha3");
        // The badge text is the unread count for this contact and class; null means the badge is
        // not shown.
        assertEquals("1", unreadBadge(view, "Carla Alves", "Infantil A"));

        openConversation(view, "Carla Alves", "Infantil A");

        assertEquals("Carla Alves", ((TextView) view.findViewById(R.id.textViewContactName)).getText().toString());
        assertEquals(List.of("Boa tarde! O Pedro vai sair mais cedo hoje, às 15h, com a tia Cláudia.",
                "Combinado, Carla. Vamos avisar a portaria."), messageTexts(view));
        // Opening the conversation sends the read confirmation, and the badge is cleared only
        // after that round trip.
        await(() -> unreadBadge(view, "Carla Alves", "Infantil A") == null);
        // Message 7 records the readers by user id; login 1003 reads as user 3, so the list
        // becomes exactly [3].
        assertEquals("[3]", backend.getStore().find("notificationMessages", "idNotification", 7).get("readBy").toString());
    }

    /** A message whose sender is no longer among the contacts is still shown. */
    @Test
    public void aMessageFromAnUnknownSenderIsShown() throws Exception {
        // Sender 999 is not among the seeded contacts, so the message rows have to be built
        // without a matching contact.
        backend.getStore().find("notificationMessages", "idNotification", 7).put("fromID", 999);
        DENotificationView view = openNotifications("1003", "senha3");
        openConversation(view, "Carla Alves", "Infantil A");
        // Both texts still appear in order, so a missing sender changes neither the count nor the
        // order.
        assertEquals(List.of("Boa tarde! O Pedro vai sair mais cedo hoje, às 15h, com a tia Cláudia.",
                "Combinado, Carla. Vamos avisar a portaria."), messageTexts(view));
    }

    /** A conversation whose load failed loads when it is opened again. */
    @Test
    public void aConversationThatFailedToLoadLoadsWhenOpenedAgain() throws Exception {
        DENotificationView view = openNotifications("1003", "senha3");
        // The configured backend URL is saved so it can be put back once the failed load has been
        // provoked.
        String backendUrl = System.getProperty("zalrato.backend");
        // Requests now go to a local URL where no server answers, so the conversation load fails.
        System.setProperty("zalrato.backend", "http://127.0.0.1:1");
        ListView contacts = view.findViewById(R.id.notification_contact_list);
        int position = contactPosition(view, "Carla Alves", "Infantil A");
        // The click goes straight to the list position of the contact, which starts the load that
        // is meant to fail.
        contacts.performItemClick(null, position, position);
        await(() -> true);
        // The property is restored before the second open; otherwise that open would fail the same
        // way.
        System.setProperty("zalrato.backend", backendUrl);
        openConversation(view, "Carla Alves", "Infantil A");
        // Two messages after the retry show that the earlier failure left no stale empty state
        // that would stop the reload.
        assertEquals(2, messageTexts(view).size());
    }

    /** A text goes out as SENDING, then SENT; the stand-in keeps it in the conversation. */
    @Test
    public void sendsATextMessage() throws Exception {
        DENotificationView view = openNotifications("1003", "senha3");
        openConversation(view, "Carla Alves", "Infantil A");
        EditText text = view.findViewById(R.id.editTextNotification);

        // Holding the store's monitor during these steps lets the new row be caught in its sending
        // state, with the spinner visible, before the send can be confirmed.
        synchronized (backend.getStore()) {
            text.setText("Ela também pode buscar na sexta.");
            view.findViewById(R.id.buttonNotificationNew).performClick();
            // waitUntil is used inside the lock; the row count goes from 2 to 3 as soon as the
            // message is queued, before any reply.
            waitUntil(() -> messageCount(view) == 3);
            assertTrue(isShown(messageRow(view, 3), R.id.progressSendNotification));
        }
        // After the lock is released the same row switches from the spinner to the sent mark.
        await(() -> isShown(messageRow(view, 3), R.id.notificationSendOK));
        // The input field is emptied once the send succeeds.
        assertEquals("", text.getText().toString());
        ObjectNode stored = lastStoredMessage();
        // Inbox 8 is the conversation between this teacher and this parent, so the stored message
        // is tied to it and not to another contact.
        assertEquals(8, stored.get("idNotificationInbox").asInt());
        assertEquals("Ela também pode buscar na sexta.", stored.get("contents").asText());

        // A fresh screen reloads from the backend, so the third message there proves the text was
        // stored rather than only shown locally.
        DENotificationView again = openNotifications("1003", "senha3");
        openConversation(again, "Carla Alves", "Infantil A");
        assertEquals("Ela também pode buscar na sexta.", messageTexts(again).get(2));
    }

    /** A send that gets no reply is marked ERROR, kept as a draft on leaving, and can be sent again. */
    @Test
    public void failedSendIsKeptAndResent() throws Exception {
        DENotificationView view = openNotifications("1003", "senha3");
        openConversation(view, "Carla Alves", "Infantil A");
        String backendUrl = System.getProperty("zalrato.backend");
        // With no reachable backend, the send that follows gets no reply and ends in the error
        // state.
        System.setProperty("zalrato.backend", "http://127.0.0.1:1");
        ((EditText) view.findViewById(R.id.editTextNotification)).setText("Recado sem rede");
        view.findViewById(R.id.buttonNotificationNew).performClick();
        // The row is added first and then marked with the error icon, so both conditions are
        // checked together.
        await(() -> messageCount(view) == 3 && isShown(messageRow(view, 3), R.id.notificationSendError));
        // The URL is restored before leaving the screen, so the later resend can reach the
        // backend.
        System.setProperty("zalrato.backend", backendUrl);
        // Pausing the activity is the leaving step that should keep the failed message as a draft.
        controller.pause();

        DENotificationView again = openNotifications("1003", "senha3");
        openConversation(again, "Carla Alves", "Infantil A");
        // The reopened conversation shows the two seeded messages plus the kept draft, three rows
        // in all.
        await(() -> messageCount(again) == 3);
        assertEquals("Recado sem rede", messageTexts(again).get(2));
        assertTrue(isShown(messageRow(again, 3), R.id.notificationSendError));
        ListView messages = again.findViewById(R.id.notification_message_list);
        // The list position is taken to line up with messageRow's numbering, so 3 is the failed
        // message.
        messages.performItemClick(null, 3, 3);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Não foi possível enviar o comunicado", shadowOf(retry).getTitle().toString());
        // Item 0 of the retry dialog resends; the test then expects the sent mark and the text in
        // the store.
        shadowOf(retry).clickOnItem(0);
        await(() -> isShown(messageRow(again, 3), R.id.notificationSendOK));
        // The last stored message carries the draft text, so the resend used the kept contents.
        assertEquals("Recado sem rede", lastStoredMessage().get("contents").asText());
    }

    /** A photo picked in the gallery goes up with its thumbnail and is sent; the stand-in serves it back. */
    @Test
    public void sendsAPhoto() throws Exception {
        DENotificationView view = openNotifications("1003", "senha3");
        openConversation(view, "Carla Alves", "Infantil A");

        view.findViewById(R.id.buttonNotificationCamera).performClick();
        // The camera button launches a chooser for a result; the picked file is fed back through
        // that same intent.
        Intent pick = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // A 640 by 480 picture is written to the cache and handed back as a file URI, as a gallery
        // result would be.
        Uri photo = Uri.fromFile(writePicture(new File(view.getCacheDir(), "passeio-turma.jpg"), 640, 480));
        shadowOf(view).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        await(() -> messageCount(view) == 3 && isShown(messageRow(view, 3), R.id.notificationSendOK));
        // The sent row shows an image view, so the message is rendered as a photo and not as a
        // file.
        assertTrue(isShown(messageRow(view, 3), R.id.imageViewMessage));
        ObjectNode stored = lastStoredMessage();
        assertEquals("image/jpeg", stored.get("mimeType").asText());
        // The stored message points to a media record by idMedia, and the record holds the paths
        // of both the full file and the thumbnail.
        ObjectNode media = backend.getStore().find("media", "idMedia", stored.get("idMedia").asInt());
        Bitmap uploaded = decode(backend.getStore().getFile(media.get("filePath").asText()));
        // The full upload keeps the original width of 640 pixels.
        assertEquals(640, uploaded.getWidth());
        // The thumbnail is 200 pixels wide, narrower than the 640-pixel original.
        assertEquals(200, decode(backend.getStore().getFile(media.get("thumbnailFilePath").asText())).getWidth());

        // Login 1001 opens the same conversation, so the photo is fetched back from the backend
        // rather than taken from the sender's cache.
        DENotificationView principal = openNotifications("1001", "senha1");
        openConversation(principal, "Carla Alves", "Infantil A");
        // The image view only holds a BitmapDrawable once the download has finished, so the wait
        // is on the drawable type.
        await(() -> ((ImageView) messageRow(principal, 3).findViewById(R.id.imageViewMessage)).getDrawable()
                instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) ((ImageView) messageRow(principal, 3).findViewById(R.id.imageViewMessage))
                .getDrawable()).getBitmap();
        // The bitmap shown has the full 640-pixel width, not the thumbnail's 200.
        assertEquals(640, shown.getWidth());
    }

    /** Another file goes up as one upload and is sent with its type and name. */
    @Test
    public void sendsAFile() throws Exception {
        DENotificationView view = openNotifications("1003", "senha3");
        openConversation(view, "Carla Alves", "Infantil A");
        view.findViewById(R.id.buttonNotificationCamera).performClick();
        Intent pick = shadowOf(view).getNextStartedActivityForResult().intent;
        File pdf = new File(view.getCacheDir(), "bilhete.pdf");
        // The bytes start with a PDF header, and the test expects the file to be sent as
        // application/pdf.
        Files.write(pdf.toPath(), "%PDF-1.4 bilhete".getBytes());
        shadowOf(view).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));

        await(() -> messageCount(view) == 3 && isShown(messageRow(view, 3), R.id.notificationSendOK));
        // File messages show their original file name in the row.
        assertEquals("bilhete.pdf", text(messageRow(view, 3), R.id.textOriginalFileName));
        ObjectNode stored = lastStoredMessage();
        assertEquals("application/pdf", stored.get("mimeType").asText());
        assertEquals("bilhete.pdf", stored.get("originalFileName").asText());
        // Exactly one upload entry is expected: a file other than an image or video gets no
        // thumbnail upload.
        assertEquals(1, backend.getStore().list("uploads").size());
        ObjectNode media = backend.getStore().find("media", "idMedia", stored.get("idMedia").asInt());
        // The stored bytes match what was written, so the file goes up unchanged.
        assertEquals("%PDF-1.4 bilhete", new String(backend.getStore().getFile(media.get("filePath").asText())));
    }

    /** After the microphone is allowed, holding the button records; releasing sends the audio. */
    @Test
    public void recordsAndSendsAnAudioMessage() throws Exception {
        DENotificationView view = openNotifications("1003", "senha3");
        openConversation(view, "Carla Alves", "Infantil A");
        View button = view.findViewById(R.id.buttonRecordAudio);
        // The record button is visible when the conversation opens.
        assertTrue(button.getVisibility() == View.VISIBLE);

        // This first press and release only triggers the microphone permission request; nothing is
        // recorded yet.
        touch(button, MotionEvent.ACTION_DOWN, 10);
        touch(button, MotionEvent.ACTION_UP, 10);
        // The request is checked to ask for RECORD_AUDIO first, before the result is delivered.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(view).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is delivered with the request code of the last request, so the activity can
        // match the answer to its request.
        view.onRequestPermissionsResult(shadowOf(view).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});

        // The record helper holds the button and releases it 10 pixels along the vertical axis,
        // still on the button, and returns the recorded bytes for the comparison below.
        byte[] voice = record(view, button, 10);
        await(() -> messageCount(view) == 3 && isShown(messageRow(view, 3), R.id.notificationSendOK));
        assertTrue(isShown(messageRow(view, 3), R.id.audioPlayer));
        ObjectNode stored = lastStoredMessage();
        // Recorded voice is sent with the audio/x-m4a type.
        assertEquals("audio/x-m4a", stored.get("mimeType").asText());
        ObjectNode media = backend.getStore().find("media", "idMedia", stored.get("idMedia").asInt());
        // The uploaded file holds exactly the recorded bytes.
        assertArrayEquals(voice, backend.getStore().getFile(media.get("filePath").asText()));

        // Tapping the player starts playback; the icon turning into the pause drawable is the
        // visible sign.
        messageRow(view, 3).findViewById(R.id.audioPlayer).performClick();
        ImageView playIcon = messageRow(view, 3).findViewById(R.id.common_audio_player_icon);
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(playIcon.getDrawable()).getCreatedFromResId());
        // Playing the message just sent writes nothing into the app's music folder, which stays
        // empty.
        assertEquals(0, view.getExternalFilesDir(Environment.DIRECTORY_MUSIC).list().length);
    }

    /** Sliding off the button, or a recording under 800 ms, cancels; nothing is sent. */
    @Test
    public void cancelledRecordingsAreNotSent() throws Exception {
        // The preference is set before the screen opens, so the first press in this test goes
        // straight to recording, while recordsAndSendsAnAudioMessage first had to grant the
        // permission.
        DEUserPreferences.setBoolean(RuntimeEnvironment.getApplication(), "acceptRecordAudio", true);
        DENotificationView view = openNotifications("1003", "senha3");
        openConversation(view, "Carla Alves", "Infantil A");
        View button = view.findViewById(R.id.buttonRecordAudio);
        // The store's message count is taken now, so the end of the test can show that no message
        // was added.
        int stored = backend.getStore().list("notificationMessages").size();

        // A release 30 pixels in the other direction lands off the button, which cancels the
        // recording.
        record(view, button, -30);
        assertEquals("Gravação cancelada", ShadowToast.getTextOfLatestToast());
        // After the cancel the text input is visible again in the window.
        assertTrue(isShown(view.getWindow().getDecorView(), R.id.editTextNotification));
        // 500 ms is under the 800 ms minimum, so the next release with a normal offset is still
        // cancelled.
        recordedMillis = 500;
        ShadowToast.reset();
        record(view, button, 10);
        assertEquals("Gravação cancelada", ShadowToast.getTextOfLatestToast());
        await(() -> true);
        // The conversation still holds only its two seeded messages.
        assertEquals(2, messageCount(view));
        // The store count is unchanged, so neither cancelled recording reached the backend.
        assertEquals(stored, backend.getStore().list("notificationMessages").size());
    }

    /** A file downloads and opens through the FileProvider; opening it again downloads nothing. */
    @Test
    public void opensAnAttachment() throws Exception {
        DENotificationView view = openNotifications("1002", "senha2");
        openConversation(view, "Equipe pedagógica", "");
        assertEquals("calendario-provas.pdf", text(messageRow(view, 2), R.id.textOriginalFileName));

        // The helper opens the file message in row 2 and returns the viewer intent that was
        // started.
        Intent viewer = openFileMessage(view, 2);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The URI authority is the app's FileProvider authority, so the file is shared through
        // that provider.
        assertEquals("com.zalrato.school.fundamental", viewer.getData().getAuthority());
        // The read-grant flag is tested as a bit in the flags mask, since other flags may be set
        // too.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] seeded = backend.getStore().getFile("calendario-provas.pdf");
        // Reading through the content URI returns the seeded bytes, so the download was complete.
        assertArrayEquals(seeded, readAll(view, viewer.getData()));

        // The backend file is replaced before the second open. If the app downloaded again, the
        // new bytes would show up.
        backend.getStore().putFile("calendario-provas.pdf", "outra versão".getBytes());
        Intent again = openFileMessage(view, 2);
        // The same URI and the old bytes prove the second open reused the local copy.
        assertEquals(viewer.getData(), again.getData());
        assertArrayEquals(seeded, readAll(view, again.getData()));
    }

    /**
     * An image opens in the viewer, an audio plays in its row, and a video, once the stand-in has
     * converted it (checked after a push), downloads into the video viewer.
     */
    @Test
    public void opensImagesVideosAndAudio() throws Exception {
        DENotificationView view = openNotifications("1002", "senha2");
        openConversation(view, "Equipe pedagógica", "");
        ListView messages = view.findViewById(R.id.notification_message_list);
        await(() -> ((ImageView) messageRow(view, 3).findViewById(R.id.imageViewMessage)).getDrawable()
                instanceof BitmapDrawable);
        // The click waits until the image has loaded; item 0 of the dialog that opens shows it in
        // the viewer.
        messages.performItemClick(messageRow(view, 3), 3, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent image = nextStarted(view, Intent.ACTION_VIEW);
        assertEquals("image/*", image.getType());
        assertEquals("com.zalrato.school.fundamental", image.getData().getAuthority());

        // Row 4 is an audio message received from the backend; playing it first downloads it.
        messageRow(view, 4).findViewById(R.id.audioPlayer).performClick();
        ImageView playIcon = messageRow(view, 4).findViewById(R.id.common_audio_player_icon);
        await(() -> shadowOf(playIcon.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause);
        // The downloaded audio is saved in the app's music folder under the original base name
        // with a suffix added, and its bytes match the backend file.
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
        // The video is sent with the video/mp4 type.
        assertEquals("video/mp4", lastStoredMessage().get("mimeType").asText());
        // While the backend has not finished converting the video, the file-name label shows the
        // processing text.
        assertEquals("Processando o vídeo…", text(messageRow(teacher, 3), R.id.textOriginalFileName));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping a video that is still processing opens no new dialog, so the latest dialog is
        // the same one as before.
        assertEquals(before, tapMessage(teacher, 3));

        // A push (command 2) reloads the latest messages and checks the media still processing.
        new DEMessagingService().onMessageReceived(new RemoteMessage.Builder("escola").addData("command", "2").build());
        // The label is hidden once the conversion is reported done, and that is the signal that
        // the video can be opened.
        await(() -> !isShown(messageRow(teacher, 3), R.id.textOriginalFileName));
        AlertDialog actions = tapMessage(teacher, 3);
        // The first action offered is to view the video; item 0 then starts the viewer.
        assertEquals("Ver vídeo", actions.getListView().getAdapter().getItem(0).toString());
        shadowOf(actions).clickOnItem(0);
        Intent player = nextStarted(teacher, Intent.ACTION_VIEW);
        assertEquals("video/*", player.getType());
        assertEquals("mp4 apresentação", new String(readAll(teacher, player.getData())));
    }

    /**
     * The contact-type buttons count the unread messages and filter, the recent view is kept in the
     * preferences, the favourites filter narrows the list, and a failed load offers a retry.
     */
    @Test
    public void filtersSwitchesViewAndRetries() throws Exception {
        DENotificationView view = openNotifications("1001", "senha1");
        ListView contacts = view.findViewById(R.id.notification_contact_list);
        View types = contacts.getAdapter().getView(1, null, contacts);
        // The contact-type row shows the unread count per type in brackets: 1 public and 6 private
        // for login 1001.
        assertEquals("Públicos (1)", text(types, R.id.contact_type_public));
        assertEquals("Particulares (6)", text(types, R.id.contact_type_private));
        // Picking the public type narrows the list to 4 contacts.
        types.findViewById(R.id.contact_type_public).performClick();
        awaitContacts(view, 4);
        // Only the first two names are checked, since they are the ones the test pins down in
        // order.
        assertEquals(List.of("1º Ano A", "Escola Monteiro Lobato"), contactNames(view).subList(0, 2));
        contacts.getAdapter().getView(1, null, contacts).findViewById(R.id.contact_type_all).performClick();
        awaitContacts(view, 10);

        shadowOf(view).clickMenuItem(R.id.menu_change_view);
        // Item 1 of the change-view dialog turns classic mode off and writes that to the
        // preferences.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The default passed is true, so reading false proves the value was actually written.
        assertFalse(DEUserPreferences.getBoolean(view, DENotificationView.NOTIFICATIONS_CLASSIC_MODE_TAG, true));
        awaitContacts(view, 10);

        MenuItem favourites = shadowOf(view).getOptionsMenu().findItem(R.id.menu_filter_favorite);
        // The favourites item is selected directly through onOptionsItemSelected with the item
        // from the shadow menu.
        view.onOptionsItemSelected(favourites);
        awaitContacts(view, 1);
        assertEquals(List.of("Equipe pedagógica"), contactNames(view));
        // With the filter on, the menu icon switches to the white favourite drawable.
        assertEquals(R.drawable.favorite_white, shadowOf(favourites.getIcon()).getCreatedFromResId());

        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        String backendUrl = System.getProperty("zalrato.backend");
        // The screen is opened from the main menu tile while the backend is unreachable, so the
        // first contact load fails.
        System.setProperty("zalrato.backend", "http://127.0.0.1:1");
        DENotificationView failed = openFromTile(menu);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        // The failure shows a retry dialog with this message.
        assertEquals("Falha de conexão. Tentar de novo?", shadowOf(retry).getMessage().toString());
        System.setProperty("zalrato.backend", backendUrl);
        // The URL is restored before the positive button, so the retry succeeds and brings back
        // all 10 contacts.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitContacts(failed, 10);

        System.setProperty("zalrato.backend", "http://127.0.0.1:1");
        // A second failure is provoked on the same screen with reloadContacts.
        failed.reloadContacts();
        // The check compares the dialog's identity, so it waits for a new dialog and not the one
        // already handled.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != retry);
        System.setProperty("zalrato.backend", backendUrl);
        // The negative button of the retry dialog gives up, and the activity finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(failed::isFinishing);
    }

    /** Scrolling to the top loads older messages; the search bar reloads only the matching ones. */
    @Test
    public void loadsOlderMessagesAndSearches() throws Exception {
        for (int i = 1; i <= 35; i++) {
            ObjectNode message = backend.getStore().list("notificationMessages").addObject();
            // Each added message goes to inbox 10 from staff member 4. It is plain text, is not
            // removed, and has no media, since idMedia is 0.
            message.put("idNotification", 100 + i).put("idNotificationInbox", 10).put("fromID", 4)
                    .put("isFromResponsible", false).put("mimeType", "text/plain").put("contents", "Aviso " + i)
                    .put("originalFileName", "").put("idMedia", 0).put("date", "20261217")
                    .put("time", String.format("08:%02d", i)).put("removed", false);
            // Users 1 to 4 are already listed as readers, so these messages add no unread badges.
            message.putArray("readBy").add(1).add(2).add(3).add(4);
        }
        DENotificationView view = openNotifications("1002", "senha2");
        openConversation(view, "Equipe pedagógica", "");
        // The first page holds the 30 newest of the 39 messages in this inbox: the 35 added plus
        // the 4 seeded ones.
        await(() -> messageCount(view) == 30);
        // Oldest first: the 30 newest are numbers 6 to 35, so the page runs from number 6 to
        // number 35.
        assertEquals("Aviso 6", messageTexts(view).get(0));
        assertEquals("Aviso 35", messageTexts(view).get(29));

        ListView messages = view.findViewById(R.id.notification_message_list);
        AbsListView.OnScrollListener scroll = shadowOf(messages).getOnScrollListener();
        // The first visible position moves from 20 to 0, a scroll up to the top; the idle state
        // that follows asks for older messages.
        scroll.onScroll(messages, 20, 10, 31);
        scroll.onScroll(messages, 0, 10, 31);
        scroll.onScrollStateChanged(messages, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The older page adds the remaining 9: numbers 1 to 5 and the 4 seeded messages, for 39 in
        // all.
        await(() -> messageCount(view) == 39);
        // The oldest message is now a seeded text, placed before all of the added ones.
        assertEquals("Reunião pedagógica na quinta-feira às 17h, na sala dos professores.", messageTexts(view).get(0));

        view.findViewById(R.id.buttonOpenSearchBar).performClick();
        // Opening the search bar hides the footer with the input.
        assertFalse(view.findViewById(R.id.bar_footer).isShown());
        TextView field = view.findViewById(R.id.search_messages_button).findViewById(R.id.comp_search_field);
        // The search ignores case and matches part of a text: "aviso 3" hits 3 and 30 to 35, but
        // not 13 or 23.
        field.setText("aviso 3");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The results come back oldest first, seven of them.
        await(() -> messageTexts(view).equals(List.of("Aviso 3", "Aviso 30", "Aviso 31", "Aviso 32", "Aviso 33",
                "Aviso 34", "Aviso 35")));
        view.findViewById(R.id.search_messages_button).findViewById(R.id.comp_search_cancel).performClick();
        // Cancelling the search shows the footer again and reloads the normal first page of 30.
        assertTrue(view.findViewById(R.id.bar_footer).isShown());
        await(() -> messageCount(view) == 30);
    }

    /** A message is forwarded to the contacts picked as tokens; the stand-in adds it to each. */
    @Test
    public void forwardsAMessage() throws Exception {
        DENotificationView view = openNotifications("1003", "senha3");
        openConversation(view, "Carla Alves", "Infantil A");
        tapMessage(view, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        AlertDialog forward = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Encaminhar comunicado", shadowOf(forward).getTitle().toString());
        ListView items = forward.findViewById(R.id.item_list);
        // The forward dialog lists 10 contacts once it has loaded them.
        await(() -> rowTexts(items, R.id.filter_item_name).size() == 10);
        List<String> names = rowTexts(items, R.id.filter_item_name);
        // Rows are clicked by their index in the displayed names, so every click picks the
        // intended contact.
        items.getChildAt(names.indexOf("Equipe pedagógica")).performClick();
        items.getChildAt(names.indexOf("Gabriel Santos")).performClick();
        FlowLayout tokens = forward.findViewById(R.id.tokens_list);
        // Tokens appear in the order they were picked.
        assertEquals("Equipe pedagógica", text(tokens.getChildAt(0), R.id.token_name));
        assertEquals("Gabriel Santos", text(tokens.getChildAt(1), R.id.token_name));
        // The positive button forwards the message to all picked contacts.
        forward.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(() -> "Comunicado encaminhado".equals(ShadowToast.getTextOfLatestToast()));
        List<Integer> inboxes = new ArrayList<>();
        for (JsonNode message : backend.getStore().list("notificationMessages")) {
            if (message.get("contents").asText().equals("Combinado, Carla. Vamos avisar a portaria.")) {
                inboxes.add(message.get("idNotificationInbox").asInt());
            }
        }
        // The original stays in inbox 8, and a copy is added for each picked contact, in inboxes 3
        // and 10.
        assertEquals(List.of(8, 3, 10), inboxes);
        // Both forward targets move to the top two places of the contact list, in either order.
        await(() -> contactNames(view).subList(0, 2).containsAll(List.of("Gabriel Santos", "Equipe pedagógica")));
    }

    /** Who viewed and who did not view come from the stand-in's read confirmations; Back returns to the messages. */
    @Test
    public void showsWhoViewedAndWhoDidNot() throws Exception {
        DENotificationView view = openNotifications("1004", "senha4");
        openConversation(view, "Equipe pedagógica", "");
        // Each panel holds its own professionals list, read through the panel that contains it.
        ListView viewed = view.findViewById(R.id.whoViewedPanel).findViewById(R.id.professionals_list);
        ListView notViewed = view.findViewById(R.id.whoDidntViewPanel).findViewById(R.id.professionals_list);

        shadowOf(tapMessage(view, 1)).clickOnItem(1);
        await(() -> view.findViewById(R.id.whoViewedPanel).getVisibility() == View.VISIBLE);
        // Login 1004 sees message 1 as viewed by one person so far.
        assertEquals(List.of("Maria Aparecida Souza"), rowTexts(viewed, R.id.textViewName));
        view.onBackPressed();
        assertEquals(View.VISIBLE, view.findViewById(R.id.messagesPanel).getVisibility());

        // Item 2 of the message actions opens the not-viewed panel, while item 1 opened the viewed
        // panel.
        shadowOf(tapMessage(view, 1)).clickOnItem(2);
        await(() -> view.findViewById(R.id.whoDidntViewPanel).getVisibility() == View.VISIBLE);
        assertEquals("Ainda não visualizaram",
                text(view.findViewById(R.id.whoDidntViewPanel), R.id.textViewContactName));
        // Two people have not viewed it yet, in this order.
        assertEquals(List.of("João Carlos Pereira", "Ana Beatriz Lima"), rowTexts(notViewed, R.id.textViewName));
        view.onBackPressed();

        DENotificationView joao = openNotifications("1002", "senha2");
        openConversation(joao, "Equipe pedagógica", "");
        // Login 1002 opening the conversation adds its read confirmation, which takes message 9's
        // readers to 3.
        await(() -> backend.getStore().find("notificationMessages", "idNotification", 9).get("readBy").size() == 3);
        // The actions are tapped on the first screen, which still exists, so the panel has to be
        // reloaded from the backend.
        shadowOf(tapMessage(view, 1)).clickOnItem(2);
        await(() -> rowTexts(notViewed, R.id.textViewName).equals(List.of("Ana Beatriz Lima")));
        view.onBackPressed();
        shadowOf(tapMessage(view, 1)).clickOnItem(1);
        // The reader moves from the not-viewed list to the end of the viewed list.
        await(() -> rowTexts(viewed, R.id.textViewName).equals(List.of("Maria Aparecida Souza", "João Carlos Pereira")));
    }

    /** Favouriting shows the star and marks the contact; the favourites filter then finds it. */
    @Test
    public void favouritesAMessage() throws Exception {
        DENotificationView view = openNotifications("1002", "senha2");
        openConversation(view, "1º Ano A", "");
        AlertDialog actions = tapMessage(view, 1);
        // Item 3 toggles the favourite, and its label says which way it will go.
        assertEquals("Marcar como favorito", actions(actions).get(3));
        shadowOf(actions).clickOnItem(3);
        await(() -> isShown(messageRow(view, 1), R.id.imageMessageFavorite));
        // The contact's row in the list also shows the favourite mark.
        assertTrue(isShown(contactRows(view).get(contactNames(view).indexOf("1º Ano A")), R.id.notification_favorite));
        // Login 1002 is user 2, so favoriteBy becomes exactly [2].
        assertEquals("[2]", backend.getStore().find("notificationMessages", "idNotification", 5).get("favoriteBy").toString());

        // With a favourite set, the favourites filter leaves only this contact.
        view.onOptionsItemSelected(shadowOf(view).getOptionsMenu().findItem(R.id.menu_filter_favorite));
        awaitContacts(view, 1);
        assertEquals(List.of("1º Ano A"), contactNames(view));

        actions = tapMessage(view, 1);
        // A second tap offers to unmark the favourite, at the same position.
        assertEquals("Desmarcar favorito", actions(actions).get(3));
        shadowOf(actions).clickOnItem(3);
        await(() -> !isShown(messageRow(view, 1), R.id.imageMessageFavorite));
        // Unmarking empties favoriteBy again.
        assertEquals("[]", backend.getStore().find("notificationMessages", "idNotification", 5).get("favoriteBy").toString());
    }

    /** An own message is removed after the confirmation; the stand-in marks it removed. */
    @Test
    public void removesAMessage() throws Exception {
        DENotificationView view = openNotifications("1002", "senha2");
        openConversation(view, "1º Ano A", "");
        AlertDialog actions = tapMessage(view, 1);
        // For the user's own message, item 4 is remove; for others' messages the same position is
        // cancel.
        assertEquals("Remover comunicado", actions(actions).get(4));
        shadowOf(actions).clickOnItem(4);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja remover este comunicado?", shadowOf(confirm).getMessage().toString());
        // The removal only happens after the confirm dialog's positive button.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The only message in this conversation disappears from the list.
        await(() -> messageCount(view) == 0);
        assertEquals("Comunicado removido", ShadowToast.getTextOfLatestToast());
        // The store keeps the message but flags it as removed.
        assertTrue(backend.getStore().find("notificationMessages", "idNotification", 5).get("removed").asBoolean());
    }

    /** A message the login may not remove offers no removal, and its last row (cancel) does nothing. */
    @Test
    public void othersMessagesOfferNoRemoval() throws Exception {
        DENotificationView view = openNotifications("1002", "senha2");
        openConversation(view, "Equipe pedagógica", "");
        AlertDialog actions = tapMessage(view, 1);
        // Without a remove entry, the list has five items and cancel is last.
        assertEquals(List.of("Encaminhar", "Quem visualizou", "Quem não visualizou", "Marcar como favorito", "Cancelar"),
                actions(actions));
        // Clicking cancel at position 4 checks that the position used for removal elsewhere does
        // nothing here.
        shadowOf(actions).clickOnItem(4);
        await(() -> true);
        // No confirm dialog opens, so the actions dialog is still the latest.
        assertEquals(actions, ShadowAlertDialog.getLatestAlertDialog());
        // Message 9 is not flagged as removed.
        assertFalse(backend.getStore().find("notificationMessages", "idNotification", 9).get("removed").asBoolean());
    }

    /** The header of a student channel and of a responsible channel opens its details. */
    @Test
    public void showsChannelDetails() throws Exception {
        DENotificationView view = openNotifications("1001", "senha1");
        openConversation(view, "Pedro Henrique Alves", "Infantil A");
        // Tapping the conversation header opens the details dialog.
        view.findViewById(R.id.bar_header).performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Detalhes", shadowOf(details).getTitle().toString());
        // The details are loaded after the dialog opens; the progress bar going away marks the end
        // of the load.
        await(() -> details.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Pedro Henrique Alves", text(details.findViewById(R.id.studentDetailsLayout), R.id.studentName));
        assertEquals(List.of("Infantil A"), rowTexts(details.findViewById(R.id.classesLayout)));
        assertEquals(List.of("Unidade Centro"), rowTexts(details.findViewById(R.id.subsidiariesLayout)));
        assertEquals(List.of("Carla Alves - Mãe"), rowTexts(details.findViewById(R.id.responsiblesLayout)));
        // Each picker row joins its fields with line breaks, and the row ends with one.
        assertEquals(List.of("Cláudia Alves - Tio(a)\nRG 12.345.678-9\nTia\n"),
                rowTexts(details.findViewById(R.id.pickersLayout)));

        // A parent's conversation shows details of the students instead of a student's own data.
        openConversation(view, "Carla Alves", "Infantil A");
        view.findViewById(R.id.bar_header).performClick();
        AlertDialog responsible = ShadowAlertDialog.getLatestAlertDialog();
        await(() -> responsible.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Carla Alves", text(responsible.findViewById(R.id.studentDetailsLayout), R.id.studentName));
        // The students section lists the student name and then the class as separate rows.
        assertEquals(List.of("Pedro Henrique Alves", "Infantil A"),
                rowTexts(responsible.findViewById(R.id.studentsLayout)));
    }

    /** The class names of the rows a details section holds (spacer rows left out). */
    private static List<String> rowTexts(LinearLayout section) {
        // Reads the className view of each child row of a details section.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < section.getChildCount(); i++) {
            // Children without a className view, such as spacers, are skipped.
            if (section.getChildAt(i).findViewById(R.id.className) != null) {
                texts.add(text(section.getChildAt(i), R.id.className));
            }
        }
        // The texts come back in child order, which is the order the section shows them.
        return texts;
    }
}
