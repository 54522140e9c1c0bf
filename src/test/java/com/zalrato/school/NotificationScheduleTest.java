/*
 * Exercises the notification-schedule flow under Robolectric, from the notifications screen's
 * schedule menu through DENotificationScheduleList to DENotificationScheduleItem. Each test opens
 * the list through openScheduleList, starts an item screen from the intent the list asked for,
 * drives pickers, text, destinations and attachments, then checks the toasts, the result intent
 * and the records in the backend store. Result intents are handed back to the list by hand with
 * receiveResult, because Robolectric does not carry them between the separately built activities.
 * Saves and loads finish after the click, so checks wait through await from NotificationsTestBase.
 */
package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrato.school.views.DENotificationScheduleItem;
import com.zalrato.school.views.DENotificationScheduleList;
import com.zalrato.school.views.DENotificationView;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationScheduleTest extends NotificationsTestBase {

    /** A new schedule with date, time, text, a destination and an attachment is saved; the list shows it. */
    @Test
    public void schedulesANotification() throws Exception {
        ActivityController<DENotificationScheduleList> list = openScheduleList();
        // The store starts with one schedule, shown in day/month/year hour:minute form.
        assertEquals(List.of("01/02/2027 07:30"), rowTexts(scheduleRows(list.get()), R.id.schedule_date));

        shadowOf(list.get()).clickMenuItem(R.id.notification_schedule_new);
        ShadowActivity.IntentForResult started = shadowOf(list.get()).getNextStartedActivityForResult();
        // An idNotificationSchedule of 0 marks a new schedule; the default of -1 would show the
        // extra was missing.
        assertEquals(0, started.intent.getIntExtra("idNotificationSchedule", -1));
        DENotificationScheduleItem item = Robolectric.buildActivity(DENotificationScheduleItem.class, started.intent)
                .setup().get();

        item.findViewById(R.id.date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month index 2 is the third month, which is why the stored scheduleTo asserted below
        // carries month 03 and time 18:00:00.
        datePicker.updateDate(2027, 2, 10);
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        item.findViewById(R.id.time).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(18, 0);
        timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        ((EditText) item.findViewById(R.id.messageText)).setText("Reunião de pais na quarta-feira.");
        pickDestination(item, "1º Ano A");
        File circular = new File(item.getCacheDir(), "circular.pdf");
        // A small file in the cache directory supplies a file Uri for the attachment pick; its
        // bytes are compared later with the stored media file.
        Files.write(circular.toPath(), "%PDF-1.4 circular".getBytes());
        item.findViewById(R.id.add_attachment).performClick();
        Intent pick = shadowOf(item).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands the file Uri back as the result of the ACTION_GET_CONTENT pick, the same way the
        // chooser would.
        shadowOf(item).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(circular)));
        assertEquals("circular.pdf", text(((FlowLayout) item.findViewById(R.id.attachment_tokens)).getChildAt(0),
                R.id.token_name));

        shadowOf(item).clickMenuItem(R.id.menu_accept);
        // Saving finishes after the click, so the test waits for the screen to finish before
        // reading its toast and result.
        await(item::isFinishing);
        assertEquals("Agendamento salvo com sucesso.", ShadowToast.getTextOfLatestToast());
        Intent result = shadowOf(item).getResultIntent();
        assertEquals("saved", result.getStringExtra("status"));
        // The schedule is for a later time, so it is saved but not sent.
        assertFalse(result.getBooleanExtra("isSent", true));

        // Index 1 is the new schedule, because the seeded one stays at index 0.
        JsonNode schedule = backend.getStore().list("notificationSchedules").get(1);
        assertEquals("2027-03-10 18:00:00", schedule.get("scheduleTo").asText());
        assertEquals("Reunião de pais na quarta-feira.", schedule.get("messageText").asText());
        assertEquals("1º Ano A", schedule.get("destinations").get(0).get("name").asText());
        assertEquals(2, schedule.get("destinations").get(0).get("idChannel").asInt());
        JsonNode attachment = schedule.get("attachments").get(0);
        assertEquals("application/pdf", attachment.get("mimeType").asText());
        // The attachment only refers to a media record by idMedia; that record's filePath leads to
        // the stored bytes.
        ObjectNode media = backend.getStore().find("media", "idMedia", attachment.get("idMedia").asInt());
        assertEquals("%PDF-1.4 circular", new String(backend.getStore().getFile(media.get("filePath").asText())));

        // Delivers the item's result to the list, then pauses and resumes it; the test waits until
        // a second row appears.
        shadowOf(list.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
        list.pause().resume();
        await(() -> rowTexts(scheduleRows(list.get()), R.id.schedule_date).size() == 2);
        // The new, later schedule is listed above the seeded one.
        assertEquals(List.of("10/03/2027 18:00", "01/02/2027 07:30"), rowTexts(scheduleRows(list.get()), R.id.schedule_date));
        // An unsent save leaves the list open, unlike the sent case in the next test.
        assertFalse(list.get().isFinishing());
    }

    /** Destinations and content are required; a schedule due now is sent at once, and the list closes. */
    @Test
    public void validatesAndSendsADueSchedule() throws Exception {
        ActivityController<DENotificationScheduleList> list = openScheduleList();
        shadowOf(list.get()).clickMenuItem(R.id.notification_schedule_new);
        ShadowActivity.IntentForResult started = shadowOf(list.get()).getNextStartedActivityForResult();
        DENotificationScheduleItem item = Robolectric.buildActivity(DENotificationScheduleItem.class, started.intent)
                .setup().get();

        shadowOf(item).clickMenuItem(R.id.menu_accept);
        // With nothing filled in, the destinations check fails first; the content check is only
        // reached once a destination exists.
        assertEquals("Adicione os destinatários", ShadowToast.getTextOfLatestToast());
        pickDestination(item, "Equipe pedagógica");
        shadowOf(item).clickMenuItem(R.id.menu_accept);
        assertEquals("Adicione o conteúdo", ShadowToast.getTextOfLatestToast());
        // Failed validations store nothing: only the seeded schedule is present.
        assertEquals(1, backend.getStore().list("notificationSchedules").size());

        ((EditText) item.findViewById(R.id.messageText)).setText("Lembrete: conselho de classe agora.");
        // The date and time were left as they opened, so the schedule is due now and is sent at
        // once, as isSent in the result shows.
        shadowOf(item).clickMenuItem(R.id.menu_accept);
        await(item::isFinishing);
        Intent result = shadowOf(item).getResultIntent();
        assertTrue(result.getBooleanExtra("isSent", false));
        // The sent message is read as the last entry of notificationMessages, and its contents,
        // inbox and sender are compared with fixed values.
        JsonNode sent = backend.getStore().list("notificationMessages").get(backend.getStore()
                .list("notificationMessages").size() - 1);
        assertEquals("Lembrete: conselho de classe agora.", sent.get("contents").asText());
        assertEquals(10, sent.get("idNotificationInbox").asInt());
        assertEquals(1, sent.get("fromID").asInt());

        shadowOf(list.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
        // A sent result makes the list show "Comunicados enviados" and finish itself.
        assertEquals("Comunicados enviados", ShadowToast.getTextOfLatestToast());
        assertTrue(list.get().isFinishing());
    }

    /**
     * A tapped schedule opens filled in; Up with changes asks to save; delete asks first; the
     * stand-in refuses (ER33) to change a schedule already sent.
     */
    @Test
    public void editsDeletesAndIsRefusedForSentSchedules() throws Exception {
        // Adds a second schedule with id 2 already marked sent, so the refusal case below has a
        // target.
        ObjectNode sent = backend.getStore().list("notificationSchedules").addObject();
        sent.put("idNotificationSchedule", 2).put("idProfessional", 1).put("date", "20261201").put("time", "08:00")
                .put("scheduleTo", "2026-12-01 08:00:00").put("messageText", "Início das férias.").put("isSent", true);
        sent.putArray("destinations").addObject().put("idDestination", 2).put("name", "Escola Monteiro Lobato")
                .put("idChannel", 1);
        sent.putArray("attachments");
        ActivityController<DENotificationScheduleList> list = openScheduleList();
        assertEquals(List.of("Bem-vindos ao ano letivo de 2027! As aulas começam hoje às 7h30.", "Início das férias."),
                rowTexts(scheduleRows(list.get()), R.id.schedule_text));

        DENotificationScheduleItem item = openScheduleRow(list.get(), 0);
        // The item screen fills its fields after opening, so the test waits until the message text
        // is present.
        await(() -> ((EditText) item.findViewById(R.id.messageText)).getText().length() > 0);
        // The item screen shows the date with a two-digit year, unlike the list's four-digit form.
        assertEquals("01/02/27", text(item.findViewById(R.id.date), R.id.date_text));
        assertEquals("07:30", text(item.findViewById(R.id.time), R.id.time_text));
        assertEquals("Escola Monteiro Lobato", text(((FlowLayout) item.findViewById(R.id.destination_tokens))
                .getChildAt(0), R.id.token_name));
        ((EditText) item.findViewById(R.id.messageText)).setText("Bem-vindos!");
        // Up after editing the text asks whether to save and send; the negative button closes
        // without saving and returns status "cancel".
        shadowOf(item).clickMenuItem(android.R.id.home);
        AlertDialog askToSave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja gravar e enviar?", shadowOf(askToSave).getMessage().toString());
        askToSave.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(item::isFinishing);
        assertEquals("cancel", shadowOf(item).getResultIntent().getStringExtra("status"));

        DENotificationScheduleItem again = openScheduleRow(list.get(), 0);
        await(() -> ((EditText) again.findViewById(R.id.messageText)).getText().length() > 0);
        shadowOf(again).clickMenuItem(R.id.menu_discard);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja remover este agendamento?", shadowOf(confirm).getMessage().toString());
        // Confirming removes the schedule with id 1 from the store, and the item returns status
        // "delete".
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(again::isFinishing);
        assertEquals("delete", shadowOf(again).getResultIntent().getStringExtra("status"));
        assertNull(backend.getStore().find("notificationSchedules", "idNotificationSchedule", 1));

        // The list was not refreshed after the delete, so position 1 is still the sent schedule
        // with id 2.
        DENotificationScheduleItem refused = openScheduleRow(list.get(), 1);
        await(() -> ((EditText) refused.findViewById(R.id.messageText)).getText().length() > 0);
        shadowOf(refused).clickMenuItem(R.id.menu_discard);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The backend refuses to delete a sent schedule: the item shows the permission toast,
        // stays open, and the stored text is unchanged.
        await(() -> "Usuário não possui permissão para esse serviço.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
        assertEquals("Início das férias.", backend.getStore().find("notificationSchedules", "idNotificationSchedule", 2)
                .get("messageText").asText());
    }

    // ---- helpers ----

    /** A new schedule turned before it is saved keeps its text, destination and attachment. */
    @Test
    public void aTurnedScheduleKeepsWhatWasTyped() throws Exception {
        ActivityController<DENotificationScheduleList> list = openScheduleList();
        shadowOf(list.get()).clickMenuItem(R.id.notification_schedule_new);
        // The controller is kept so the same activity can be recreated below.
        ActivityController<DENotificationScheduleItem> controller = Robolectric.buildActivity(
                DENotificationScheduleItem.class, shadowOf(list.get()).getNextStartedActivityForResult().intent).setup();
        DENotificationScheduleItem item = controller.get();
        ((EditText) item.findViewById(R.id.messageText)).setText("Texto antes de girar");
        pickDestination(item, "1º Ano A");
        File circular = new File(item.getCacheDir(), "circular.pdf");
        Files.write(circular.toPath(), "%PDF-1.4 circular".getBytes());
        item.findViewById(R.id.add_attachment).performClick();
        Intent pick = shadowOf(item).getNextStartedActivityForResult().intent;
        shadowOf(item).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(circular)));

        // Recreate destroys the activity and builds a new one from its saved state, as on a
        // rotation; the new instance must come from controller.get().
        controller.recreate();
        DENotificationScheduleItem turned = controller.get();
        assertEquals("Texto antes de girar", ((EditText) turned.findViewById(R.id.messageText)).getText().toString());
        shadowOf(turned).clickMenuItem(R.id.menu_accept);
        await(turned::isFinishing);
        // The saved record proves that the destination and attachment also survived the
        // recreation, not only the visible text.
        JsonNode schedule = backend.getStore().list("notificationSchedules").get(1);
        assertEquals("Texto antes de girar", schedule.get("messageText").asText());
        assertEquals("1º Ano A", schedule.get("destinations").get(0).get("name").asText());
        assertEquals("application/pdf", schedule.get("attachments").get(0).get("mimeType").asText());
    }

    /** The notifications screen's schedule menu, and the list it starts. */
    private ActivityController<DENotificationScheduleList> openScheduleList() throws Exception {
        // Logs in through the notifications screen, whose options menu must show the schedule item
        // for this user.
        DENotificationView view = openNotifications("1001", "senha1");
        assertTrue(shadowOf(view).getOptionsMenu().findItem(R.id.menu_schedule).isVisible());
        shadowOf(view).clickMenuItem(R.id.menu_schedule);
        Intent intent = shadowOf(view).getNextStartedActivity();
        assertEquals(DENotificationScheduleList.class.getName(), intent.getComponent().getClassName());
        ActivityController<DENotificationScheduleList> list =
                Robolectric.buildActivity(DENotificationScheduleList.class, intent).setup();
        // Waits until the loading indicator is hidden, so the rows are present before the test
        // reads them.
        await(() -> list.get().findViewById(R.id.loading_progress).getVisibility() != android.view.View.VISIBLE);
        return list;
    }

    private static ListView scheduleRows(DENotificationScheduleList list) {
        return list.findViewById(R.id.notificationScheduleList);
    }

    /** Taps a row of the list and starts the item screen it asks for. */
    private DENotificationScheduleItem openScheduleRow(DENotificationScheduleList list, int position) {
        ListView rows = scheduleRows(list);
        // Lays out the ListView's children, so getChildAt returns a view for the position instead
        // of null.
        shadowOf(rows).populateItems();
        // Passes the position as the row id too, then builds the item screen from the intent the
        // list started for a result.
        rows.performItemClick(rows.getChildAt(position), position, position);
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DENotificationScheduleItem.class, intent).setup().get();
    }

    /** The destinations dialog: the contact is picked and the choice confirmed. */
    private void pickDestination(DENotificationScheduleItem item, String name) throws Exception {
        item.findViewById(R.id.add_destination).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Selecione os destinatários", shadowOf(dialog).getTitle().toString());
        ListView items = dialog.findViewById(R.id.item_list);
        // The dialog loads its names after opening, so the test waits until the wanted name is
        // listed before taking its index.
        await(() -> rowTexts(items, R.id.filter_item_name).contains(name));
        // Uses the name's index in the row texts as the child index, which holds while all rows
        // are laid out in order.
        items.getChildAt(rowTexts(items, R.id.filter_item_name).indexOf(name)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The chosen destination appears as a token only after the dialog is confirmed, so the
        // test waits for the first token.
        await(() -> ((FlowLayout) item.findViewById(R.id.destination_tokens)).getChildCount() > 0);
        assertEquals(name, text(((FlowLayout) item.findViewById(R.id.destination_tokens)).getChildAt(0), R.id.token_name));
    }
}
