/*
 * Robolectric tests that drive the class diary screens against the test backend and then check
 * what landed in its store. Each test logs in as a teacher through openList. It opens one class
 * through openDetail, which takes the intent the list tried to start and builds the detail
 * activity from it. Rows of the detail list are addressed by adapter position and rebuilt on each
 * lookup. Saves are asynchronous, so the tests poll with waitUntil before reading the backend
 * store. Some tests also edit that store beforehand to shape what the screens load.
 */
package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrato.school.views.DEClassDiaryDetailView;
import com.zalrato.school.views.DEClassDiaryListView;
import com.zalrato.school.views.DEMainMenu2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClassDiaryTest extends BackendTestBase {

    // Tabs of the detail screen, in the tab row (separators between them).
    private static final int TAB_PROGRAM = 2;
    /**
     * Like TAB_PROGRAM, this is a child index inside the options_layout of row 0; the separators
     * take the odd indices.
     */
    private static final int TAB_EVENTS = 4;
    private static final int TAB_EVALUATION = 6;
    // Presence options in a row: Presente, Falta, Falta justificada.
    private static final int PRESENT = 0;
    /**
     * PRESENT and ABSENT index children of a row's options_layout. After saving, ABSENT is stored
     * as idPresenceStatus 2 and PRESENT as 1.
     */
    private static final int ABSENT = 2;

    /** The teacher's classes; a class's presences and program are marked and saved. */
    @Test
    public void marksPresencesAndProgramAndSaves() throws Exception {
        DEClassDiaryListView list = openList();
        GridView grid = list.findViewById(R.id.gridViewClassDiary);
        // Teacher 1002 teaches four class and subject pairs in the seeded data.
        assertEquals(4, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("1º Ano A (Ensino Fundamental I)", text(first, R.id.class_name_text));
        assertEquals("Língua Portuguesa", text(first, R.id.subject_name_text));
        assertEquals("2", text(first, R.id.student_count_text));

        // Position 0 is the Portuguese class of 1º Ano A, the same item checked just above.
        DEClassDiaryDetailView view = openDetail(list, 0);
        // Rows: 0 tabs, 1 "Aplicar a todos", 2-3 its lessons, 4 Gabriel, 5-6, 7 Sofia, 8-9.
        assertEquals("Aplicar a todos", text(row(view, 1), R.id.student_name));
        assertEquals("Gabriel Santos", text(row(view, 4), R.id.student_name));
        assertEquals("1ª aula", text(row(view, 5), R.id.period_name));
        assertEquals("Sofia Oliveira", text(row(view, 7), R.id.student_name));
        // Row 8 is Sofia's first lesson, so she is marked absent for time box 1.
        touchOption(row(view, 8), ABSENT);
        touchOption(row(view, 3), PRESENT);

        tab(view, TAB_PROGRAM);
        assertEquals("Leitura: O Sítio do Picapau Amarelo", text(row(view, 1), R.id.program_planned));
        ((EditText) row(view, 1).findViewById(R.id.program_actual)).setText("Lemos o primeiro capítulo");
        // One OK press saves the presences and the program text together.
        shadowOf(view).clickMenuItem(R.id.menu_ok);

        waitUntil(() -> "Dados gravados".equals(ShadowToast.getTextOfLatestToast()));
        // Sofia is student 4, because Gabriel is checked as student 3 in the events test. Her
        // absence in the first lesson reads back as status 2.
        assertEquals(2, presence(4, 1).path("idPresenceStatus").asInt());
        // The "apply to all" choice reached each student's second lesson, so Sofia and Gabriel
        // both read status 1 here.
        assertEquals(1, presence(4, 2).path("idPresenceStatus").asInt());
        assertEquals(1, presence(3, 2).path("idPresenceStatus").asInt());
        // The actual program text is stored on the diary row with idClassDiary 1.
        assertEquals("Lemos o primeiro capítulo",
                backend.getStore().find("classDiaries", "idClassDiary", 1).path("actual").asText());
    }

    /** The list search narrows the classes; the presence search narrows the students; the view switches to lessons. */
    @Test
    public void searchesAndSwitchesTheView() throws Exception {
        DEClassDiaryListView list = openList();
        GridView grid = list.findViewById(R.id.gridViewClassDiary);
        shadowOf(list).clickMenuItem(R.id.menu_search);
        // The query "matem" keeps two of the four classes, and 2º Ano B is the second of them.
        search(list, "matem");
        assertEquals(2, grid.getAdapter().getCount());
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("2º Ano B (Ensino Fundamental I)", text(second, R.id.class_name_text));

        DEClassDiaryDetailView view = openDetail(list, 0);
        // The detail screen's action bar shows the class name without the level in parentheses
        // that the list shows.
        assertEquals("1º Ano A", text(view.getActionBar().getCustomView(), R.id.class_name_text));
        assertEquals("Matemática", text(view.getActionBar().getCustomView(), R.id.subject_name_text));
        shadowOf(view).clickMenuItem(R.id.menu_search);
        search(view, "sofia");
        // The student search leaves three rows, with Sofia's name right after the tab row.
        assertEquals(3, adapter(view).getCount());
        assertEquals("Sofia Oliveira", text(row(view, 1), R.id.student_name));
        // Cancelling the search is assumed to bring back the full list before the view is
        // switched.
        view.findViewById(R.id.comp_search_cancel).performClick();

        shadowOf(view).clickMenuItem(R.id.menu_change_view);
        // Item 0 of the change-view dialog switches the list to grouping by lesson.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // By lesson: 0 tabs, 1 "3ª aula", 2 "Aplicar a todos", 3 Gabriel, 4 Sofia.
        assertEquals(5, adapter(view).getCount());
        assertEquals("3ª aula", text(row(view, 1), R.id.period_name));
        assertEquals("Sofia Oliveira", text(row(view, 4), R.id.student_name));
    }

    /** Another date loads that day's diary: Wednesday has one Portuguese lesson. */
    @Test
    public void changesTheDate() throws Exception {
        DEClassDiaryDetailView view = openDetail(openList(), 0);
        shadowOf(view).clickMenuItem(R.id.menu_change_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 11 is December; the day is stored as "20261216".
        picker.updateDate(2026, 11, 16);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the callbacks the dialog posted, which starts loading the
        // new day.
        shadowOf(Looper.getMainLooper()).idle();

        // Seven rows means the tab row plus apply-to-all and the two students, each followed by
        // the one lesson row.
        waitUntil(() -> adapter(view).getCount() == 7);
        assertEquals("1ª aula", text(row(view, 2), R.id.period_name));
        // Diaries are looked up by their date string in year, month, day form.
        JsonNode diary = backend.getStore().find("classDiaries", "date", "20261216");
        assertEquals(2, diary.path("idClass").asInt());
        assertEquals(2, diary.path("idSubject").asInt());
    }

    /** Events: a new one with a picked student is saved; an existing one is removed. */
    @Test
    public void addsAndRemovesEvents() throws Exception {
        DEClassDiaryDetailView view = openDetail(openList(), 0);
        tab(view, TAB_EVENTS);
        // Rows: 0 tabs, 1 the new event, 2 "Esqueceu o livro de leitura".
        assertEquals("Esqueceu o livro de leitura", text(row(view, 2), R.id.event_description));

        // Row 1 of the events tab is always the form for a new event, above the existing ones.
        View create = row(view, 1);
        ((EditText) create.findViewById(R.id.event_description)).setText("Apresentou o trabalho de leitura");
        create.findViewById(R.id.add_student).performClick();
        pickStudents("Gabriel Santos", DialogInterface.BUTTON_POSITIVE);
        // The row is fetched again because each lookup builds a fresh view, and only a new one
        // shows the picked student as a token.
        ViewGroup tokens = row(view, 1).findViewById(R.id.destination_tokens);
        assertEquals("Gabriel Santos", text(tokens.getChildAt(0), R.id.token_name));
        shadowOf(view).clickMenuItem(R.id.menu_ok);
        // The new event gets idEvent 2, after the seeded event 1.
        waitUntil(() -> backend.getStore().find("classDiaryEvents", "idEvent", 2) != null);
        JsonNode event = backend.getStore().find("classDiaryEvents", "idEvent", 2);
        assertEquals("Apresentou o trabalho de leitura", event.path("description").asText());
        assertEquals(3, event.path("students").path(0).path("idStudent").asInt());
        // After the save the list holds the tab row, the new-event form and both events.
        waitUntil(() -> adapter(view).getCount() == 4);

        // Remove is pressed right after edit on the same event row, which is fetched again between
        // the two clicks.
        row(view, 2).findViewById(R.id.edit_event).performClick();
        row(view, 2).findViewById(R.id.remove_event).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Remover", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> "Atividade removida".equals(ShadowToast.getTextOfLatestToast()));
        // Confirming removes event 1 from the store itself, not only from the screen.
        assertNull(backend.getStore().find("classDiaryEvents", "idEvent", 1));
        waitUntil(() -> adapter(view).getCount() == 3);
    }

    /** A save that failed can be sent again with its new event. */
    @Test
    public void aFailedSaveIsSentAgain() throws Exception {
        DEClassDiaryDetailView view = openDetail(openList(), 0);
        tab(view, TAB_EVENTS);
        View create = row(view, 1);
        ((EditText) create.findViewById(R.id.event_description)).setText("Apresentou o trabalho de leitura");
        create.findViewById(R.id.add_student).performClick();
        pickStudents("Gabriel Santos", DialogInterface.BUTTON_POSITIVE);
        String backendUrl = System.getProperty("zalrato.backend");
        // Port 1 on the loopback address refuses connections, so the first save fails while the
        // new event is still pending.
        System.setProperty("zalrato.backend", "http://127.0.0.1:1");
        shadowOf(view).clickMenuItem(R.id.menu_ok);
        // The failed call must finish before the address is restored, or it could still reach the
        // real backend.
        settleServiceCalls();
        System.setProperty("zalrato.backend", backendUrl);
        // The second OK press must still send the event from the failed save, which is what the
        // poll below confirms.
        shadowOf(view).clickMenuItem(R.id.menu_ok);
        waitUntil(() -> backend.getStore().find("classDiaryEvents", "idEvent", 2) != null);
    }

    /** Evaluations: a new activity for all students is saved; grades typed and by level; an activity is removed. */
    @Test
    public void addsGradesAndRemovesEvaluations() throws Exception {
        DEClassDiaryDetailView view = openDetail(openList(), 0);
        tab(view, TAB_EVALUATION);
        assertEquals("Prova: Ditado", text(row(view, 1), R.id.headerText));

        shadowOf(view).clickMenuItem(R.id.menu_add);
        View form = row(view, 1);
        ((EditText) form.findViewById(R.id.activity_name)).setText("Redação");
        form.findViewById(R.id.evaluationCategorySelect).performClick();
        // Category item 1 is the one whose label appears below as "Participação".
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        form.findViewById(R.id.add_student).performClick();
        // A null name ticks no student, and the neutral button adds every student of the class,
        // which gives two tokens.
        pickStudents(null, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, ((ViewGroup) row(view, 1).findViewById(R.id.destination_tokens)).getChildCount());
        row(view, 1).findViewById(R.id.saveActivity).performClick();
        // The list now has the tab row, "Ditado" and the new "Redação" activity.
        assertEquals(3, adapter(view).getCount());
        assertEquals("Participação: Redação", text(row(view, 2), R.id.headerText));

        // The grades of "Ditado": 0 tabs, 1 header, 2-3 "Aplicar a todos", 4 Gabriel, 5 his grade, 6 Sofia, 7.
        row(view, 1).performClick();
        // Stored grades are shown with two decimals.
        assertEquals("8.50", text(row(view, 5), R.id.editValue));
        ((EditText) row(view, 7).findViewById(R.id.editValue)).setText("9,5");
        shadowOf(view).clickMenuItem(R.id.menu_ok);
        waitUntil(() -> backend.getStore().find("evaluationItems", "name", "Redação") != null);
        JsonNode created = backend.getStore().find("evaluationItems", "name", "Redação");
        assertEquals(2, created.path("students").size());
        // The node kept here is polled again further down without a fresh lookup.
        JsonNode ditado = backend.getStore().find("evaluationItems", "idClassDiaryEvaluationItem", 1);
        assertEquals(9.5, ditado.path("students").path(1).path("value").asDouble(), 0.001);

        View progress = view.findViewById(R.id.loading_progress);
        // The back press waits until both the toast and the hidden progress bar show the save has
        // finished.
        waitUntil(() -> "Dados gravados".equals(ShadowToast.getTextOfLatestToast())
                && progress.getVisibility() == View.GONE);
        // Back leaves the grade rows and returns to the activity list with its three rows.
        view.onBackPressed();
        assertEquals(3, adapter(view).getCount());
        // Row 1 is "Ditado", and its removal is confirmed with the positive button.
        row(view, 1).findViewById(R.id.remove_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter(view).getCount());

        // "Redação" is graded by level: a bar over Insuficiente, Regular and Ótimo.
        row(view, 1).performClick();
        assertEquals("Insuficiente", text(row(view, 7), R.id.itemText));
        ((SeekBar) row(view, 7).findViewById(R.id.itemProgress)).setProgress(2);
        assertEquals("Ótimo", text(row(view, 7), R.id.itemText));
        shadowOf(view).clickMenuItem(R.id.menu_ok);
        // The removed activity stays in the store with isActive set to 0 once this save completes.
        waitUntil(() -> ditado.path("isActive").asInt() == 0);
        // The level "Ótimo" chosen for Sofia is stored as the value 10.
        assertEquals(10, created.path("students").path(1).path("value").asInt());
    }

    /** Without evaluation categories a new activity can't be made: the screen says the diary isn't configured. */
    @Test
    public void addWithoutCategoriesWarns() throws Exception {
        // With no categories and no items, the evaluation tab has nothing to list and no category
        // to offer.
        backend.getStore().list("evaluationCategories").removeAll();
        backend.getStore().list("evaluationItems").removeAll();
        DEClassDiaryDetailView view = openDetail(openList(), 0);
        tab(view, TAB_EVALUATION);
        shadowOf(view).clickMenuItem(R.id.menu_add);
        assertEquals("O diário de classe desta turma não está configurado.", ShadowToast.getTextOfLatestToast());
        // Only the tab row remains, so no new-activity form was added.
        assertEquals("still the evaluation list", 1, adapter(view).getCount());
    }

    /** Logs in as a teacher and starts the list as the host would (the menu opens the web module instead). */
    private DEClassDiaryListView openList() throws Exception {
        // Login uses teacher 1002's credentials and passes through the main menu first.
        DEMainMenu2 menu = openMainMenu("1002", "senha2");
        DEClassDiaryListView list = Robolectric.buildActivity(DEClassDiaryListView.class,
                new Intent(menu, DEClassDiaryListView.class)).setup().get();
        GridView grid = list.findViewById(R.id.gridViewClassDiary);
        // The grid loads asynchronously, so the test waits for at least one class.
        waitUntil(() -> grid.getAdapter().getCount() > 0);
        return list;
    }

    /** Taps the class in the list and opens the detail screen with the intent the list built. */
    private static DEClassDiaryDetailView openDetail(DEClassDiaryListView list, int position) throws Exception {
        GridView grid = list.findViewById(R.id.gridViewClassDiary);
        // The position also serves as the row id for the click.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // Robolectric records the intent instead of starting the activity, so the detail screen is
        // built from it by hand.
        Intent intent = shadowOf(list).getNextStartedActivity();
        DEClassDiaryDetailView view = Robolectric.buildActivity(DEClassDiaryDetailView.class, intent).setup().get();
        // Row 0, the tab row, is there before loading, so more than one row means the diary data
        // has arrived.
        waitUntil(() -> adapter(view).getCount() > 1);
        return view;
    }

    /**
     * Returns the adapter of the detail screen's single list, which holds the tabs and every tab's
     * content.
     */
    private static ListAdapter adapter(DEClassDiaryDetailView view) {
        return ((ListView) view.findViewById(R.id.details_list)).getAdapter();
    }

    /**
     * Builds a new view for the position each call, with no view to reuse. A view held from before
     * does not show later changes, so tests fetch rows again after acting on them.
     */
    private static View row(DEClassDiaryDetailView view, int position) {
        ListView list = view.findViewById(R.id.details_list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Reads the text of a TextView child of a row; it assumes the id exists in that row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a tab in row 0 by its child index, using the TAB_ constants.
     */
    private static void tab(DEClassDiaryDetailView view, int index) {
        ((ViewGroup) row(view, 0).findViewById(R.id.options_layout)).getChildAt(index).performClick();
    }

    /** The presence options react to the finger going down. */
    private static void touchOption(View row, int index) {
        // Only ACTION_DOWN is sent, at coordinates 0,0 and with zero times; no ACTION_UP follows.
        View option = ((ViewGroup) row.findViewById(R.id.options_layout)).getChildAt(index);
        option.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static void search(android.app.Activity activity, String text) {
        EditText field = activity.findViewById(R.id.comp_search_field);
        field.setText(text);
        // Sends the keyboard's search action, which is what applies the query.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** In the open student picker: waits for the class's students, ticks the named one, and presses the button. */
    private static void pickStudents(String name, int button) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.findViewById(R.id.item_list);
        // The picker loads the students itself, so the test waits until both are listed.
        waitUntil(() -> items.getAdapter().getCount() == 2);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View item = items.getAdapter().getView(i, null, items);
            // String equals with a null argument is false, so passing null ticks nobody.
            if (((TextView) item.findViewById(R.id.filter_item_name)).getText().toString().equals(name)) {
                item.performClick();
            }
        }
        dialog.getButton(button).performClick();
        // Idling lets the dialog's result reach the form before the caller fetches the row again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first stored presence for the student and time box, or null if there is none.
     */
    private JsonNode presence(int idStudent, int idTimeBox) {
        for (JsonNode presence : backend.getStore().list("classDiaryPresences")) {
            if (presence.path("idStudent").asInt() == idStudent && presence.path("idTimeBox").asInt() == idTimeBox) {
                return presence;
            }
        }
        return null;
    }

    /** An event being edited shows its stored post flag. */
    @Test
    public void editedEventShowsItsPostFlag() throws Exception {
        // The flag is stored before the screen opens, so the event is loaded with isPost already
        // set.
        backend.getStore().find("classDiaryEvents", "idEvent", 1).put("isPost", true);
        DEClassDiaryDetailView view = openDetail(openList(), 0);
        tab(view, TAB_EVENTS);
        row(view, 2).findViewById(R.id.edit_event).performClick();
        // In edit mode the post switch shows the stored flag.
        assertTrue(((Switch) row(view, 2).findViewById(R.id.switch_post)).isChecked());
    }
}
