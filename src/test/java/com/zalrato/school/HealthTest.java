/*
 * Robolectric tests of the health screens reached from the main menu: the health menu,
 * professional check-in and check-out, the room checklist, student control, health absences and
 * nursery records. Each test logs in with openMainMenu and builds the screen from the intent the
 * menu or a list would start, or from a bare intent after login. It then fills rows that the list
 * adapter builds afresh, through buttons and text fields. Outcomes are read from toasts and
 * dialogs and from the backend store's measurements and absences, which answers and records are
 * written to. School flags put on the store before login decide which entries and rules apply, and
 * asynchronous loads are awaited with waitUntil.
 */
package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrato.school.models.iDEFilterItem;
import com.zalrato.school.views.DEHealthAbsenceDetailView;
import com.zalrato.school.views.DEHealthAbsenceList;
import com.zalrato.school.views.DEHealthMenuView;
import com.zalrato.school.views.DEHealthNurseryDetailView;
import com.zalrato.school.views.DEHealthNurseryListView;
import com.zalrato.school.views.DEHealthProtocolProfessionalCheckin;
import com.zalrato.school.views.DEHealthProtocolProfessionalCheckout;
import com.zalrato.school.views.DEHealthProtocolRoomChecklist;
import com.zalrato.school.views.DEHealthProtocolStudentControl;
import com.zalrato.school.views.DEMainMenu2;
import com.zalrato.school.views.DEMedicinesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * backend, openMainMenu and waitUntil come from BackendTestBase; the helpers at the end are what
 * tie the screens' adapters to the store checks.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthTest extends BackendTestBase {

    /** With a health flag on and the report card off the main tile, the tile opens the health menu. */
    @Test
    public void healthMenuOpensEachEntry() throws Exception {
        // With the report card hidden, the main tile's click starts the health menu instead.
        school().put("reportCardIdButtonSetting", "HIDE");
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        // The medicine count on the tile reads "3" once the menu's load is done, so the click
        // below sees loaded settings.
        waitUntil(() -> "3".equals(((TextView) menu.findViewById(R.id.medicineCount)).getText().toString()));
        menu.findViewById(R.id.medicines_layout).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(DEHealthMenuView.class.getName(), intent.getComponent().getClassName());
        DEHealthMenuView healthMenu = Robolectric.buildActivity(DEHealthMenuView.class, intent).setup().get();
        ListView list = healthMenu.findViewById(R.id.healthMenuList);

        // All flags on give seven entries, from professional check-in first to medicines last.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Check-in do profissional", text(row(list, 0), R.id.itemText));
        assertEquals("Medicamentos", text(row(list, 6), R.id.itemText));
        // The medicines entry carries the same count as the tile, while the other entries hide
        // their count view.
        assertEquals("3", text(row(list, 6), R.id.notification_count));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.notification_count).getVisibility());
        Class<?>[] screens = {DEHealthProtocolProfessionalCheckin.class, DEHealthProtocolProfessionalCheckout.class,
                DEHealthProtocolRoomChecklist.class, DEHealthProtocolStudentControl.class, DEHealthAbsenceList.class,
                DEHealthNurseryListView.class, DEMedicinesView.class};
        // Each position starts its own screen, and none of those intents carries extras.
        for (int position = 0; position < screens.length; position++) {
            shadowOf(list).performItemClick(position);
            Intent started = shadowOf(healthMenu).getNextStartedActivity();
            assertEquals(screens[position].getName(), started.getComponent().getClassName());
            assertNull(started.getExtras());
        }
    }

    /** The entries follow the school's flags; medicines is always last. */
    @Test
    public void healthMenuFollowsTheFlags() throws Exception {
        // With check-in, room checklist and nursery turned off, three entries remain, medicines
        // still last.
        school().put("reportCardIdButtonSetting", "HIDE").put("isProfessionalCheckinEnabled", false)
                .put("enableRoomChecklist", false).put("enableNursery", false);
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        menu.findViewById(R.id.medicines_layout).performClick();
        DEHealthMenuView healthMenu = Robolectric.buildActivity(DEHealthMenuView.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView list = healthMenu.findViewById(R.id.healthMenuList);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Controle dos alunos", text(row(list, 0), R.id.itemText));
        assertEquals("Afastamentos", text(row(list, 1), R.id.itemText));
        assertEquals("Medicamentos", text(row(list, 2), R.id.itemText));
    }

    /** Check-in from the side pane; every question must be answered; saving shows the stand-in's message. */
    @Test
    public void professionalChecksIn() throws Exception {
        DEMainMenu2 menu = openMainMenu("1002", "senha2");
        menu.findViewById(R.id.side_professional_checkin).performClick();
        Activity screen = open(DEHealthProtocolProfessionalCheckin.class, shadowOf(menu).getNextStartedActivity());
        // Check-in shows five rows: the person row, three questions and a link row.
        ListView list = waitForRows(screen, 5);

        assertEquals("João Carlos Pereira", text(row(list, 0), R.id.studentName));
        // For this login the person row hides its more-options icon, so it cannot switch to
        // another professional.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.moreOptions).getVisibility());
        assertEquals("Está com febre, tosse ou dor de garganta?", text(row(list, 1), R.id.questionText));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.textTemperature).getVisibility());

        // Accepting before answering is refused with the highlighted-items toast and nothing is
        // saved.
        shadowOf(screen).clickMenuItem(R.id.menu_accept);
        assertEquals("Responda a todos os itens destacados", ShadowToast.getTextOfLatestToast());

        row(list, 1).findViewById(R.id.noButton).performClick();
        ((EditText) row(list, 2).findViewById(R.id.textTemperature)).setText("365");
        row(list, 3).findViewById(R.id.noButton).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_accept);

        // The save is confirmed by a dialog whose message starts with the check-in time.
        AlertDialog message = waitForDialog();
        assertTrue(shadowOf(message).getMessage().toString().startsWith("Check-in registrado às "));
        // Only after its positive button does the screen toast the saved protocol and finish.
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Protocolo de saúde gravado", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Answers are stored under question ids 1 to 3 for reference 102, the reference of this
        // login, with yes/no kept as "Yes"/"No".
        assertEquals("No", measurementValue(1, 102));
        assertEquals("36.5", measurementValue(2, 102));
        assertEquals("No", measurementValue(3, 102));

        // The link row of the protocol opens its page.
        row(list, 4).performClick();
        assertEquals("https://saude.monteirolobato.example/protocolo-sanitario",
                shadowOf(screen).getNextStartedActivity().getDataString());
    }

    /** Check-out from the side pane loads its own questions. */
    @Test
    public void professionalChecksOut() throws Exception {
        DEMainMenu2 menu = openMainMenu("1003", "senha3");
        menu.findViewById(R.id.side_professional_checkout).performClick();
        Activity screen = open(DEHealthProtocolProfessionalCheckout.class, shadowOf(menu).getNextStartedActivity());
        // Check-out loads three rows from its own question set (ids 4 and 5), not the check-in
        // questions.
        ListView list = waitForRows(screen, 3);

        assertEquals("Ana Beatriz Lima", text(row(list, 0), R.id.studentName));
        assertEquals("Temperatura na saída (°C)", text(row(list, 2), R.id.questionText));
        row(list, 1).findViewById(R.id.yesButton).performClick();
        ((EditText) row(list, 2).findViewById(R.id.textTemperature)).setText("37");
        shadowOf(screen).clickMenuItem(R.id.menu_accept);

        assertTrue(shadowOf(waitForDialog()).getMessage().toString().startsWith("Check-out registrado às "));
        assertEquals("Yes", measurementValue(4, 103));
        assertEquals("37.0", measurementValue(5, 103));
    }

    /** The principal may report for another professional, picked from the list the row opens. */
    @Test
    public void principalReportsForAnotherProfessional() throws Exception {
        openMainMenu("1001", "senha1");
        // A null intent makes open() build a bare one, as the principal's login needs no menu
        // click here.
        Activity screen = open(DEHealthProtocolProfessionalCheckin.class, null);
        ListView list = waitForRows(screen, 5);
        // For the principal the person row shows more options, so it can pick someone else.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.moreOptions).getVisibility());

        row(list, 0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView professionals = dialog.findViewById(R.id.timeline_list);
        // The professionals dialog fills asynchronously; it is ready when it holds four entries.
        waitUntil(() -> professionals.getAdapter().getCount() == 4);
        // Picking entry 3 reloads the screen for that professional, so the wait covers both the
        // row count and the name.
        shadowOf(professionals).performItemClick(3);
        waitUntil(() -> list.getAdapter().getCount() == 5 && "Fernanda Ribeiro".equals(text(row(list, 0), R.id.studentName)));

        row(list, 1).findViewById(R.id.yesButton).performClick();
        ((EditText) row(list, 2).findViewById(R.id.textTemperature)).setText("38.2");
        row(list, 3).findViewById(R.id.noButton).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_accept);
        waitForDialog();
        // The answers are stored under the chosen professional's reference 104, and none under the
        // principal's 101.
        assertEquals("38.2", measurementValue(2, 104));
        assertNull(measurementValue(2, 101));
    }

    /**
     * When the menu forces the check-in, Up is hidden and Back only reminds; once it is saved the menu
     * stops forcing it. A professional with a valid health absence gets no questions, only the notice.
     */
    @Test
    public void forcedCheckinAndHealthAbsence() throws Exception {
        // With forceCheckin on, the main menu itself starts the check-in screen once it has
        // loaded.
        school().put("forceCheckin", true);
        DEMainMenu2 menu = openMainMenu("1002", "senha2");
        // The one-element array lets the lambda keep the intent it polled out of the
        // started-activity queue.
        Intent[] forced = new Intent[1];
        waitUntil(() -> (forced[0] = shadowOf(menu).getNextStartedActivity()) != null);
        assertEquals(DEHealthProtocolProfessionalCheckin.class.getName(), forced[0].getComponent().getClassName());
        Activity screen = open(DEHealthProtocolProfessionalCheckin.class, forced[0]);
        ListView list = waitForRows(screen, 5);
        // Up is hidden when the action bar's display options lack the home-as-up bit, so the
        // masked value is 0.
        assertEquals(0, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Back does not leave a forced check-in; it only shows the reminder toast.
        screen.onBackPressed();
        assertEquals("O check-in é obrigatório. Responda às perguntas e grave.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        row(list, 1).findViewById(R.id.noButton).performClick();
        ((EditText) row(list, 2).findViewById(R.id.textTemperature)).setText("36");
        row(list, 3).findViewById(R.id.noButton).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_accept);
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Drains the queued started activities, so the check below sees only what the new menu
        // starts.
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // The menu loads on create and on resume: each load asked for the check-in.
        }
        DEMainMenu2 again = openMainMenu("1002", "senha2");
        // After this login's menu has loaded, no check-in is started, since it was already saved.
        waitUntil(() -> "3".equals(((TextView) again.findViewById(R.id.medicineCount)).getText().toString()));
        assertNull(shadowOf(again).getNextStartedActivity());

        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // An active absence for reference 103, from a day before to a day after now, is written in
        // the store's "yyyy-MM-dd HH:mm:ss" form.
        backend.getStore().list("absences").addObject().put("idAbsence", 90).put("FK_idReference", 103)
                .put("personType", "P").put("FK_idAbsenceReason", 1).put("description", "Atestado")
                .put("begin", now.minusDays(1).format(format)).put("end", now.plusDays(1).format(format)).put("isActive", true);
        openMainMenu("1003", "senha3");
        Activity absent = open(DEHealthProtocolProfessionalCheckin.class, null);
        String notice = "Consta um afastamento médico válido para este profissional; o protocolo não precisa ser respondido.";
        // For that professional the screen shows the absence notice in a dialog instead of asking.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && notice.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Only two rows are listed instead of the five check-in rows, as the questions are left
        // out.
        assertEquals(2, ((ListView) absent.findViewById(R.id.questionsList)).getAdapter().getCount());
    }

    /** Room checklist from the side pane: another class is picked, the batches answered and saved. */
    @Test
    public void roomChecklistForAPickedClass() throws Exception {
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        menu.findViewById(R.id.side_room_checklist).performClick();
        Activity screen = open(DEHealthProtocolRoomChecklist.class, shadowOf(menu).getNextStartedActivity());
        // Fourteen rows: the class row at 0, then two batches whose header rows sit at 1 and 9.
        ListView list = waitForRows(screen, 14);
        assertEquals("Infantil A", text(row(list, 0), R.id.class_name));
        assertEquals("Abertura da sala", text(row(list, 1), R.id.batchName));
        assertEquals("Fechamento da sala", text(row(list, 9), R.id.batchName));

        shadowOf(screen).clickMenuItem(R.id.menu_change_class);
        pick(ShadowAlertDialog.getLatestAlertDialog(), "2º Ano B");
        // Picking another class reloads the same fourteen-row layout; the wait checks the class
        // row's name too.
        waitUntil(() -> list.getAdapter().getCount() == 14 && "2º Ano B".equals(text(row(list, 0), R.id.class_name)));

        // Row 2 is answered yes and row 4, a free-text question, gets a text; both fall in the
        // first batch.
        row(list, 2).findViewById(R.id.yesButton).performClick();
        ((EditText) row(list, 4).findViewById(R.id.textAnswer)).setText("Ventilador quebrado");
        shadowOf(screen).clickMenuItem(R.id.menu_accept);
        waitUntil(() -> "Dados gravados".equals(ShadowToast.getTextOfLatestToast()));

        // Checklist measurements are keyed by question, class id and batch name instead of by a
        // person.
        JsonNode windows = measurement(6, "idClass", 3, "Abertura da sala");
        assertEquals("Yes", windows.path("value").asText());
        assertEquals("Ventilador quebrado", measurement(8, "idClass", 3, "Abertura da sala").path("value").asText());
        // A question of another batch that was left unanswered is still saved, with an empty
        // value.
        assertEquals("", measurement(6, "idClass", 3, "Após o intervalo").path("value").asText());
        // Unlike check-in, the checklist stays open after saving.
        assertFalse(screen.isFinishing());
    }

    /**
     * Nothing is selected until the picker gives a class; "apply to all" fills every student; the saved
     * round becomes a history time that loads its answers back.
     */
    @Test
    public void studentControlAppliesToAllAndRevisitsTheRound() throws Exception {
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        menu.findViewById(R.id.side_student_control).performClick();
        Activity screen = open(DEHealthProtocolStudentControl.class, shadowOf(menu).getNextStartedActivity());
        // The class picker comes up as the screen opens; it is kept so a class can be picked after
        // the first accept.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        Menu options = optionsMenu(screen);
        // With no class picked yet, accept reports that nothing is selected.
        shadowOf(screen).clickMenuItem(R.id.menu_accept);
        assertEquals("Nenhuma pessoa ou turma selecionada", ShadowToast.getTextOfLatestToast());

        pick(picker, "Infantil A");
        // Nine rows: an apply-to-all row with its two questions at 1 and 2, then each student with
        // two questions, at 3 and 6.
        ListView list = waitForRows(screen, 9);
        // While a whole class is shown, the history time item stays hidden.
        assertFalse(options.findItem(R.id.menu_change_time).isVisible());
        assertEquals("Aplicar a todos", text(row(list, 0), R.id.studentName));
        assertEquals("Pedro Henrique Alves", text(row(list, 3), R.id.studentName));
        assertEquals("Laura Martins", text(row(list, 6), R.id.studentName));

        shadowOf(screen).clickMenuItem(R.id.menu_accept);
        assertEquals("Responda a todos os itens destacados", ShadowToast.getTextOfLatestToast());

        ((EditText) row(list, 1).findViewById(R.id.textTemperature)).setText("368");
        row(list, 2).findViewById(R.id.noButton).performClick();
        // Row 8 is the second student's own answer to question 10; answered after the
        // apply-to-all, it stays "Yes".
        row(list, 8).findViewById(R.id.yesButton).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_accept);
        waitUntil(() -> "Dados gravados".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("36.8", measurementValue(9, 201));
        assertEquals("36.8", measurementValue(9, 202));
        assertEquals("No", measurementValue(10, 201));
        assertEquals("Yes", measurementValue(10, 202));
        // A question id that no row has finds nothing, so measurementValue gives null.
        assertNull(measurementValue(9, Integer.MAX_VALUE));

        shadowOf(screen).clickMenuItem(R.id.menu_change_student);
        pick(ShadowAlertDialog.getLatestAlertDialog(), "Laura Martins");
        // A single student shows three rows and makes the time item visible; the form starts
        // empty.
        waitUntil(() -> list.getAdapter().getCount() == 3 && options.findItem(R.id.menu_change_time).isVisible());
        assertEquals("", ((EditText) row(list, 1).findViewById(R.id.textTemperature)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.menu_change_time);
        // Item 0 of the time dialog loads the saved round, so the temperature field refills with
        // "36.8".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitUntil(() -> list.getAdapter().getCount() == 3
                && "36.8".equals(((EditText) row(list, 1).findViewById(R.id.textTemperature)).getText().toString()));
    }

    /** The list from the side pane, searched; a new absence with its person, reason, dates and replication. */
    @Test
    public void absencesListSearchAndNew() throws Exception {
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        menu.findViewById(R.id.side_health_absences).performClick();
        DEHealthAbsenceList listScreen = Robolectric.buildActivity(DEHealthAbsenceList.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView list = listScreen.findViewById(R.id.absenceList);
        // The list holds the three seeded absences, each row showing the person and the start date
        // with time.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("João Carlos Pereira", text(row(list, 0), R.id.personName));
        assertEquals("15/12/2026 08:00", text(row(list, 0), R.id.start_date));
        assertEquals("Pedro Henrique Alves", text(row(list, 2), R.id.personName));

        listScreen.findViewById(R.id.comp_search_button).performClick();
        EditText search = listScreen.findViewById(R.id.comp_search_field);
        search.setText("sofia");
        // The search fires on the SEARCH editor action; "sofia" in lower case still finds the
        // capitalised name.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> list.getAdapter().getCount() == 1 && "Sofia Oliveira".equals(text(row(list, 0), R.id.personName)));

        shadowOf(listScreen).clickMenuItem(R.id.menu_new);
        Intent intent = shadowOf(listScreen).getNextStartedActivity();
        DEHealthAbsenceDetailView detail = Robolectric.buildActivity(DEHealthAbsenceDetailView.class, intent).setup().get();
        // A new absence has no remove item and offers replication, which an existing one hides.
        assertFalse(shadowOf(detail).getOptionsMenu().findItem(R.id.menu_remove).isVisible());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.replicateAbsence).getVisibility());

        detail.findViewById(R.id.personName).performClick();
        pick(ShadowAlertDialog.getLatestAlertDialog(), "Gabriel Santos");
        assertEquals("Gabriel Santos", ((TextView) detail.findViewById(R.id.personName)).getText().toString());
        detail.findViewById(R.id.selectReason).performClick();
        // Item 1 of the reasons dialog is stored as reason 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Doença contagiosa", ((TextView) detail.findViewById(R.id.selectReason)).getText().toString());
        LocalDate end = LocalDate.now().plusDays(3);
        // The end date moves three days on and its time is set to 17:30, so it falls after the
        // default start.
        setDate(detail.findViewById(R.id.end_date), end);
        detail.findViewById(R.id.end_time).performClick();
        TimePickerDialog endTime = (TimePickerDialog) ShadowDialog.getLatestDialog();
        endTime.updateTime(17, 30);
        endTime.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) detail.findViewById(R.id.description)).setText("Conjuntivite");
        // Ticking replication saves one absence more; two rows with this description are stored,
        // for references 203 and 204.
        detail.findViewById(R.id.replicateAbsence).performClick();
        shadowOf(detail).clickMenuItem(R.id.menu_confirm);

        waitUntil(detail::isFinishing);
        assertEquals("Dados gravados", ShadowToast.getTextOfLatestToast());
        List<JsonNode> saved = absencesOf("Conjuntivite");
        assertEquals(2, saved.size());
        assertEquals(203, saved.get(0).path("FK_idReference").asInt());
        assertEquals(204, saved.get(1).path("FK_idReference").asInt());
        assertEquals(2, saved.get(0).path("FK_idAbsenceReason").asInt());
        // The end is stored as the ISO date from LocalDate.toString followed by " 17:30:00".
        assertEquals(end + " 17:30:00", saved.get(0).path("end").asText());
    }

    /** The detail's validation messages, in the order the screen checks them. */
    @Test
    public void absenceValidationMessages() throws Exception {
        openMainMenu("1001", "senha1");
        // A bare intent carries the reasons JSON, which the detail screen reads from its extras.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), DEHealthAbsenceDetailView.class);
        intent.putExtra("reasonsJson", "[{\"idAbsenceReason\": 1, \"name\": \"Atestado médico\"}]");
        DEHealthAbsenceDetailView detail = Robolectric.buildActivity(DEHealthAbsenceDetailView.class, intent).setup().get();

        // Each accept below fails on the next rule in turn: the person, then the end date, then
        // the description.
        shadowOf(detail).clickMenuItem(R.id.menu_confirm);
        assertEquals("Selecione a pessoa afastada", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.personImage).performClick();
        pick(ShadowAlertDialog.getLatestAlertDialog(), "Maria Aparecida Souza");
        shadowOf(detail).clickMenuItem(R.id.menu_confirm);
        assertEquals("A data final deve ser posterior à data inicial", ShadowToast.getTextOfLatestToast());
        setDate(detail.findViewById(R.id.end_date), LocalDate.now().plusDays(1));
        shadowOf(detail).clickMenuItem(R.id.menu_confirm);
        assertEquals("Informe a descrição do afastamento", ShadowToast.getTextOfLatestToast());
        // No failed confirm adds an absence, so the store still has its three.
        assertEquals(3, backend.getStore().list("absences").size());
    }

    /** An absence opened from the list is edited, or removed after confirming. */
    @Test
    public void absenceEditAndRemove() throws Exception {
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        menu.findViewById(R.id.side_health_absences).performClick();
        DEHealthAbsenceList listScreen = Robolectric.buildActivity(DEHealthAbsenceList.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView list = listScreen.findViewById(R.id.absenceList);
        waitUntil(() -> list.getAdapter().getCount() == 3);

        shadowOf(list).performItemClick(1);
        DEHealthAbsenceDetailView detail = Robolectric.buildActivity(DEHealthAbsenceDetailView.class,
                shadowOf(listScreen).getNextStartedActivity()).setup().get();
        assertEquals("Sofia Oliveira", ((TextView) detail.findViewById(R.id.personName)).getText().toString());
        assertEquals("Atestado médico", ((TextView) detail.findViewById(R.id.selectReason)).getText().toString());
        assertEquals("Gripe forte", ((EditText) detail.findViewById(R.id.description)).getText().toString());
        // An absence opened from the list hides the replicate option.
        assertEquals(View.GONE, detail.findViewById(R.id.replicateAbsence).getVisibility());
        ((EditText) detail.findViewById(R.id.description)).setText("Gripe forte com febre");
        shadowOf(detail).clickMenuItem(R.id.menu_confirm);
        waitUntil(detail::isFinishing);
        JsonNode edited = backend.getStore().find("absences", "idAbsence", 3);
        assertEquals("Gripe forte com febre", edited.path("description").asText());
        // Editing the description leaves the stored begin as it was.
        assertEquals("2026-12-09 07:00:00", edited.path("begin").asText());

        shadowOf(list).performItemClick(2);
        DEHealthAbsenceDetailView removing = Robolectric.buildActivity(DEHealthAbsenceDetailView.class,
                shadowOf(listScreen).getNextStartedActivity()).setup().get();
        assertTrue(shadowOf(removing).getOptionsMenu().findItem(R.id.menu_remove).isVisible());
        shadowOf(removing).clickMenuItem(R.id.menu_remove);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja remover este afastamento?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(removing::isFinishing);
        // Removing does not delete the entry; it sets isActive to false on absence 1.
        assertFalse(backend.getStore().find("absences", "idAbsence", 1).path("isActive").asBoolean());
    }

    /** The nursery list; a new record from the blank template with its student; a record edited, another removed. */
    @Test
    public void nurseryRecords() throws Exception {
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        menu.findViewById(R.id.side_health_nursery).performClick();
        DEHealthNurseryListView listScreen = Robolectric.buildActivity(DEHealthNurseryListView.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView list = listScreen.findViewById(R.id.nurseryList);
        // The nursery list starts with two records, newest first by their time.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Pedro Henrique Alves", text(row(list, 0), R.id.studentName));
        assertEquals("16/12/2026 09:30", text(row(list, 0), R.id.nurseryTime));
        assertEquals("Laura Martins", text(row(list, 1), R.id.studentName));

        shadowOf(listScreen).clickMenuItem(R.id.menu_new);
        DEHealthNurseryDetailView created = Robolectric.buildActivity(DEHealthNurseryDetailView.class,
                shadowOf(listScreen).getNextStartedActivity()).setup().get();
        // A new record has no remove item, and its student picker comes up as the screen opens.
        assertFalse(optionsMenu(created).findItem(R.id.menu_remove).isVisible());
        pick(ShadowAlertDialog.getLatestAlertDialog(), "Lucas Ferreira");
        ListView questions = created.findViewById(R.id.questionsList);
        assertEquals("Lucas Ferreira", text(row(questions, 0), R.id.studentName));
        shadowOf(created).clickMenuItem(R.id.menu_confirm);
        assertEquals("Responda a todos os itens destacados", ShadowToast.getTextOfLatestToast());
        ((EditText) row(questions, 1).findViewById(R.id.textAnswer)).setText("Dor de cabeça");
        ((EditText) row(questions, 2).findViewById(R.id.textTemperature)).setText("371");
        row(questions, 3).findViewById(R.id.yesButton).performClick();
        shadowOf(created).clickMenuItem(R.id.menu_confirm);
        waitUntil(created::isFinishing);
        JsonNode saved = measurementOf(11, 205);
        assertEquals("Dor de cabeça", saved.path("value").asText());
        // A new record's batch is a timestamp starting with today's ISO date and "T".
        assertTrue(saved.path("batch").asText().startsWith(LocalDate.now().toString() + "T"));
        assertEquals("37.1", measurementOf(12, 205).path("value").asText());

        shadowOf(list).performItemClick(1);
        DEHealthNurseryDetailView edited = Robolectric.buildActivity(DEHealthNurseryDetailView.class,
                shadowOf(listScreen).getNextStartedActivity()).setup().get();
        ListView editedQuestions = edited.findViewById(R.id.questionsList);
        assertEquals("Dor de barriga depois do almoço", ((EditText) row(editedQuestions, 1).findViewById(R.id.textAnswer)).getText().toString());
        // Changing one answer updates the record's stored measurement 6 in place, keeping its
        // original batch time.
        row(editedQuestions, 3).findViewById(R.id.yesButton).performClick();
        shadowOf(edited).clickMenuItem(R.id.menu_confirm);
        waitUntil(edited::isFinishing);
        assertEquals("Yes", backend.getStore().find("measurements", "idMeasurement", 6).path("value").asText());
        assertEquals("2026-12-15T14:10:00", backend.getStore().find("measurements", "idMeasurement", 6).path("batch").asText());

        shadowOf(list).performItemClick(0);
        DEHealthNurseryDetailView removed = Robolectric.buildActivity(DEHealthNurseryDetailView.class,
                shadowOf(listScreen).getNextStartedActivity()).setup().get();
        shadowOf(removed).clickMenuItem(R.id.menu_remove);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja remover este atendimento da enfermaria?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(removed::isFinishing);
        // Removing the first record marks measurements 1 to 3 inactive instead of deleting them.
        for (int idMeasurement = 1; idMeasurement <= 3; idMeasurement++) {
            assertFalse(backend.getStore().find("measurements", "idMeasurement", idMeasurement).path("isActive").asBoolean());
        }
    }

    // ---- helpers ----

    /** The options menu as the screen builds it (these screens don't hand it on to Activity's own). */
    private static Menu optionsMenu(Activity screen) {
        // Builds a fresh RoboMenu and lets the screen fill it; the student-control test reads
        // later visibility changes from it, which relies on the screen updating the menu it was
        // handed.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Changes to this node change what the backend serves, so flags are put here before the login
     * that reads them.
     */
    private ObjectNode school() {
        return (ObjectNode) backend.getStore().root().get("school");
    }

    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        // A null intent becomes an explicit one for the screen, as when a screen is opened
        // straight after login.
        if (intent == null) {
            intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
        }
        // Fails early when the menu or list started a different screen than the test expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static ListView waitForRows(Activity screen, int count) throws Exception {
        ListView list = screen.findViewById(R.id.questionsList);
        // Waits for the exact count, so a list that grows past it keeps the test waiting.
        waitUntil(() -> list.getAdapter().getCount() == count);
        return list;
    }

    private static AlertDialog waitForDialog() throws Exception {
        // Waits for any alert dialog newer than the one that was latest when this is called.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View row(ListView list, int position) {
        // Builds a new view each time with no convertView, not the one the ListView shows; clicks
        // and edits on it go through the adapter's own listeners.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        // Throws if the id is missing from the row or is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Ticks the named item of a filter dialog once the dialog's list holds it. */
    private static void pick(AlertDialog dialog, String name) throws Exception {
        // Another screen's late answer may have shown its own dialog since: take the last filter dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.item_list) != null) {
                dialog = (AlertDialog) shown;
            }
        }
        ListView items = dialog.findViewById(R.id.item_list);
        // A one-element array carries the found index out of the lambda.
        int[] position = {-1};
        waitUntil(() -> {
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                // The match is exact, by the filter item's name.
                if (((iDEFilterItem) items.getAdapter().getItem(i)).getName().equals(name)) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Clicks a freshly built view of that item, which runs the item's own click handler;
        // idling the looper then runs what the click posted.
        items.getAdapter().getView(position[0], null, items).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the day in the date button's dialog. */
    private static void setDate(View dateButton, LocalDate date) {
        dateButton.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // LocalDate months run 1 to 12 while the picker's run 0 to 11, so March (3) is passed as
        // 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first stored measurement matching the question, the id in the given field and
     * the batch name; null when none does.
     */
    private JsonNode measurement(int idQuestion, String field, int id, String batch) {
        for (JsonNode stored : backend.getStore().list("measurements")) {
            if (stored.path("idQuestion").asInt() == idQuestion && stored.path(field).asInt() == id
                    && stored.path("batch").asText().equals(batch)) {
                return stored;
            }
        }
        return null;
    }

    /** The last stored measurement of the question for the person. */
    private JsonNode measurementOf(int idQuestion, int idReference) {
        // The last match in store order wins, so a newer entry hides older ones for the same
        // question and person.
        JsonNode found = null;
        for (JsonNode stored : backend.getStore().list("measurements")) {
            if (stored.path("idQuestion").asInt() == idQuestion && stored.path("idReference").asInt() == idReference) {
                found = stored;
            }
        }
        return found;
    }

    private String measurementValue(int idQuestion, int idReference) {
        JsonNode found = measurementOf(idQuestion, idReference);
        // Null when the question has no measurement for that person, otherwise its value as text.
        return found == null ? null : found.path("value").asText();
    }

    private List<JsonNode> absencesOf(String description) {
        // Keeps the store's order, so the replicated absences come back in the order they were
        // added.
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode stored : backend.getStore().list("absences")) {
            if (stored.path("description").asText().equals(description)) {
                found.add(stored);
            }
        }
        return found;
    }
}
