package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalrato.school.views.DEMainMenu2;
import com.zalrato.school.views.DEReportCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportCardTest extends BackendTestBase {

    // Rows of class "1º Ano A": 0 parameters, 1 group "Notas", 2 Gabriel, 3 Prova, 4 Trabalho, 5 release,
    // 6 Sofia, 7 Prova, 8 Trabalho, 9 release, 10 group "Parecer", ...
    private static final int GABRIEL_PROVA = 3;
    private static final int GABRIEL_RELEASE = 5;
    private static final int SOFIA_PROVA = 7;

    /** The options and the grid load; a typed value and a release are saved. */
    @Test
    public void editsAndSavesTheReportCard() throws Exception {
        DEReportCardView view = openReportCard();
        View params = row(view, 0);
        assertEquals("1º Bimestre", text(params, R.id.select_cycle));
        assertEquals("1º Ano A", text(params, R.id.select_class));
        assertEquals("Boletim Fundamental", text(params, R.id.select_template));
        assertEquals("Língua Portuguesa", text(params, R.id.select_subject));
        assertEquals("Notas", text(row(view, 1), R.id.groupName));
        assertEquals("Gabriel Santos", text(row(view, 2), R.id.studentName));
        assertEquals("Prova", text(row(view, GABRIEL_PROVA), R.id.itemName));
        assertEquals("8,5", text(row(view, GABRIEL_PROVA), R.id.itemValue));
        assertEquals("Sofia Oliveira", text(row(view, 6), R.id.studentName));

        ((EditText) row(view, SOFIA_PROVA).findViewById(R.id.itemValue)).setText("7,5");
        ((Switch) row(view, GABRIEL_RELEASE).findViewById(R.id.release_switch)).setChecked(true);
        shadowOf(view).clickMenuItem(R.id.menu_confirm);

        waitUntil(() -> "Boletim gravado".equals(ShadowToast.getTextOfLatestToast()));
        JsonNode sofia = find("reportCardValues", 4, 1);
        assertEquals("7,5", sofia.path("value").asText());
        assertEquals(2, sofia.path("idSubject").asInt());
        JsonNode release = backend.getStore().find("reportCardReleases", "idStudent", 3);
        assertTrue(release.path("isReleased").asBoolean());
        assertEquals(1, release.path("idGroup").asInt());
    }

    /** Up with unsaved changes asks first: "save and exit" saves then leaves, "exit without saving" leaves. */
    @Test
    public void upWithChangesAsksBeforeLeaving() throws Exception {
        DEReportCardView view = openReportCard();
        shadowOf(view).clickMenuItem(android.R.id.home);
        assertTrue("no changes: leaves at once", view.isFinishing());

        view = openReportCard();
        ((EditText) row(view, SOFIA_PROVA).findViewById(R.id.itemValue)).setText("6,0");
        ShadowAlertDialog.reset();
        shadowOf(view).clickMenuItem(android.R.id.home);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Alterações não gravadas", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isFinishing());
        assertNull(find("reportCardValues", 4, 1));

        DEReportCardView saving = openReportCard();
        ((EditText) row(saving, SOFIA_PROVA).findViewById(R.id.itemValue)).setText("6,0");
        shadowOf(saving).clickMenuItem(android.R.id.home);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(saving::isFinishing);
        assertEquals("6,0", find("reportCardValues", 4, 1).path("value").asText());
    }

    /** A save the stand-in refuses leaves the changes unsaved: no toast, and Up still asks. */
    @Test
    public void refusedSaveKeepsTheChanges() throws Exception {
        DEReportCardView view = openReportCard();
        ((EditText) row(view, SOFIA_PROVA).findViewById(R.id.itemValue)).setText("5,0");
        backend.getStore().find("professionals", "registerCode", "1002").put("password", "nova");
        ShadowToast.reset();
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        View progress = view.findViewById(R.id.progressbar);
        waitUntil(() -> progress.getVisibility() == View.GONE);

        assertNull(ShadowToast.getLatestToast());
        assertNull(find("reportCardValues", 4, 1));
        ShadowAlertDialog.reset();
        shadowOf(view).clickMenuItem(android.R.id.home);
        assertEquals("Alterações não gravadas",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }

    /** Another cycle loads its own (empty) card; going back shows the first card again from memory. */
    @Test
    public void changingTheCycleLoadsItsCard() throws Exception {
        DEReportCardView view = openReportCard();
        ((EditText) row(view, SOFIA_PROVA).findViewById(R.id.itemValue)).setText("9,0");

        pick(row(view, 0).findViewById(R.id.select_cycle), 1);
        waitUntil(() -> text(row(view, GABRIEL_PROVA), R.id.itemValue).isEmpty());
        assertEquals("2º Bimestre", text(row(view, 0), R.id.select_cycle));

        pick(row(view, 0).findViewById(R.id.select_cycle), 0);
        assertEquals("8,5", text(row(view, GABRIEL_PROVA), R.id.itemValue));
        assertEquals("kept the unsaved value", "9,0", text(row(view, SOFIA_PROVA), R.id.itemValue));
    }

    /** Logs in as a teacher and starts the screen as the host would (the menu hides its button). */
    private DEReportCardView openReportCard() throws Exception {
        DEMainMenu2 menu = openMainMenu("1002", "senha2");
        DEReportCardView view = Robolectric.buildActivity(DEReportCardView.class,
                new Intent(menu, DEReportCardView.class)).setup().get();
        ListView list = view.findViewById(R.id.report_card_list);
        waitUntil(() -> list.getAdapter().getCount() > 1);
        return view;
    }

    private static View row(DEReportCardView view, int position) {
        ListView list = view.findViewById(R.id.report_card_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens a DEPopupSelect and picks the entry. */
    private static void pick(View select, int index) {
        select.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(index);
    }

    private JsonNode find(String list, int idStudent, int idItem) {
        for (JsonNode node : backend.getStore().list(list)) {
            if (node.path("idStudent").asInt() == idStudent && node.path("idItem").asInt() == idItem) {
                return node;
            }
        }
        return null;
    }
}
