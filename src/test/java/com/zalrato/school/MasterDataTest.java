/*
 * Robolectric tests that drive the school master-data screens (students, responsibles,
 * professionals, classes and school data) through their widgets and menu items, then check what
 * the backend store holds. Each test logs in as the principal with openMainMenu before building a
 * screen, because open does so first. After an action, a test polls with waitUntil or
 * settleServiceCalls until the asynchronous service work lands in the store or the form. Picture
 * picks only work right after a click that started an activity for result: pickImage takes that
 * request and answers it with a generated PNG, served through the Gallery provider and an input
 * stream registered on the shadow content resolver.
 */
package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;


import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.school.views.DEClassesView;
import com.zalrato.school.views.DEMainMenu2;
import com.zalrato.school.views.DEProfessionalsView;
import com.zalrato.school.views.DEResponsiblesView;
import com.zalrato.school.views.DESchoolDataView;
import com.zalrato.school.views.DEStudentsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * backend, waitUntil, settleServiceCalls, openMainMenu, login and openLoginForm are not defined
 * here or imported, so they come from BackendTestBase.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterDataTest extends BackendTestBase {

    /**
     * Students list; a new student with photo, gender, birth, health plan, class, allergy,
     * responsible, an authorised picker with photo and a custom field; edit; delete.
     */
    @Test
    public void studentsAreListedCreatedEditedAndDeleted() throws Exception {
        DEStudentsView view = open(DEStudentsView.class);
        ListView list = view.findViewById(R.id.students_list);
        // The 7 rows are a header row at position 0 plus six stored students; the
        // studentsPageSearchAndNeedAName arithmetic relies on the same count.
        waitUntil(() -> list.getAdapter().getCount() == 7);
        assertEquals("Beatriz Costa", text(view, R.id.student_name));
        // The responsibles component of the first student's form shows its own row layout, so the
        // name is read inside that component rather than through field.
        assertEquals("Renata Costa (2006)", text(field(view, R.id.student_responsibles), R.id.responsible_name));

        shadowOf(view).clickMenuItem(R.id.menu_new);
        // The image click starts a picker for result, which pickImage answers on the next line;
        // the two must stay adjacent.
        field(view, R.id.student_image).performClick();
        pickImage(view);
        type(view, R.id.student_name, "Tiago Moreira");
        field(view, R.id.student_gender).performClick();
        // Gender item 0 is stored as "M", as asserted after the save.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        field(view, R.id.student_birth).performClick();
        DatePickerDialog birth = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May and the stored birth is "20190510".
        birth.updateDate(2019, 4, 10);
        birth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(view, R.id.student_health_plan_name, "Unimed");
        type(view, R.id.student_health_plan_nb, "0009876");
        type(view, R.id.student_comments, "Chega de van");
        type(view, R.id.external_reference, "A-007");
        field(view, R.id.student_classes).findViewById(R.id.common_object_list_add).performClick();
        // Picking item 1 of the class dialog stores class id 2, which shows up as "[2]" in the
        // saved classes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Tapping the class to change it, then cancelling, keeps it.
        field(view, R.id.student_classes).findViewById(R.id.common_object_list_row_content).performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Idling the main looper lets the cancel's dismissal run before the next widget is
        // touched.
        shadowOf(Looper.getMainLooper()).idle();
        addInput(field(view, R.id.student_alergies), "Glúten");
        addFromPicker(view, R.id.student_responsibles, R.id.responsibles_list, 2);
        field(view, R.id.picker_add).performClick();
        ListView pickers = field(view, R.id.pickers_list);
        // populateItems lays out the new picker row so that getChildAt(0) returns it instead of
        // null.
        shadowOf(pickers).populateItems();
        ((EditText) pickers.getChildAt(0).findViewById(R.id.common_picker_name)).setText("Rosa Moreira");
        ((EditText) pickers.getChildAt(0).findViewById(R.id.common_picker_document)).setText("RG 22.333.444-5");
        // The picker's own photo goes through the same start-for-result path as the student photo.
        pickers.getChildAt(0).findViewById(R.id.common_picker_photo).performClick();
        pickImage(view);
        ((EditText) field(view, R.id.editValue)).setText("O+");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);

        // The save is asynchronous, so the test waits for the store to hold the new row before
        // reading it.
        waitUntil(() -> backend.getStore().find("students", "name", "Tiago Moreira") != null);
        ObjectNode created = backend.getStore().find("students", "name", "Tiago Moreira");
        int idStudent = created.path("idStudent").asInt();
        assertEquals("M", created.path("gender").asText());
        assertEquals("20190510", created.path("birth").asText());
        assertEquals("0009876", created.path("healthPlanNumber").asText());
        assertEquals("[2]", created.path("classes").toString());
        assertEquals("[\"Glúten\"]", created.path("alergies").toString());
        // pickImage supplies a 40x30 picture, so a stored width of 40 shows that the uploaded
        // bytes decode back at full width.
        assertEquals(40, storedPicture(created.path("idMedia").asInt()).getWidth());
        assertTrue(created.path("customFields").toString().contains("\"O+\""));
        // The single responsible picked from the picker produces exactly one kinship row for the
        // new student.
        assertEquals(1, count("kinships", "idStudent", idStudent));
        ObjectNode picker = backend.getStore().find("pickers", "name", "Rosa Moreira");
        assertEquals(idStudent, picker.path("idStudent").asInt());
        // A non-zero FK_idMediaContent shows that the picker's photo was uploaded and linked as
        // well.
        assertNotEquals(0, picker.path("FK_idMediaContent").asInt());

        type(view, R.id.student_name, "Tiago Moreira Lima");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        // The wait rereads the node fetched before the edit, so it passes only if the store
        // updates that node in place.
        waitUntil(() -> created.path("name").asText().equals("Tiago Moreira Lima"));

        shadowOf(view).clickMenuItem(R.id.menu_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> backend.getStore().find("students", "idStudent", idStudent) == null);
        // Removing the student also removes its kinship rows.
        assertEquals(0, count("kinships", "idStudent", idStudent));
        // It was the last row: its neighbour is shown.
        waitUntil(() -> text(view, R.id.student_name).equals("Sofia Oliveira"));
    }

    /** Pages of 40 follow on at the bottom of the list; a search narrows it; a student needs a name. */
    @Test
    public void studentsPageSearchAndNeedAName() throws Exception {
        // Student 1 is cloned 40 times as ids 101 to 140, named "Aluno 01" to "Aluno 40" by the
        // %02d format, giving 46 stored students.
        ObjectNode pedro = backend.getStore().find("students", "idStudent", 1);
        for (int i = 1; i <= 40; i++) {
            backend.getStore().list("students").add(pedro.deepCopy().put("idStudent", 100 + i)
                    .put("name", String.format("Aluno %02d", i)));
        }
        DEStudentsView view = open(DEStudentsView.class);
        ListView list = view.findViewById(R.id.students_list);
        // 41 rows is the header plus a first page of 40 students.
        waitUntil(() -> list.getAdapter().getCount() == 41);
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // firstVisible 30 plus 11 visible reaches the total of 41, which marks the end of the list
        // and triggers the next page.
        scroll.onScroll(list, 30, 11, 41);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 47 rows is the header plus all 46 students, so the second page brought the remaining 6.
        waitUntil(() -> list.getAdapter().getCount() == 47);

        shadowOf(list).populateItems();
        // The search controls live in the header row at position 0.
        list.getChildAt(0).findViewById(R.id.comp_search_button).performClick();
        EditText search = list.getChildAt(0).findViewById(R.id.comp_search_field);
        search.setText("santos");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Two rows means the header plus the single student matching "santos".
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // settleServiceCalls lets the selection of the first match finish before its name is read
        // from the form.
        settleServiceCalls();
        assertEquals("Gabriel Santos", text(view, R.id.student_name));

        shadowOf(view).clickMenuItem(R.id.menu_new);
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        // An empty name is refused on the field itself, before any call, so the store count is
        // unchanged.
        assertEquals("Informe o nome do aluno", ((EditText) field(view, R.id.student_name)).getError().toString());
        // Still 46 students: the 6 seeded ones plus the 40 clones, with nothing added by the
        // nameless save.
        assertEquals(46, backend.getStore().list("students").size());
    }

    /** Responsibles list; a new one with CPF, telephone, e-mail, payment alert and a student; edit; delete. */
    @Test
    public void responsiblesAreListedCreatedEditedAndDeleted() throws Exception {
        DEResponsiblesView view = open(DEResponsiblesView.class);
        ListView list = view.findViewById(R.id.responsibles_list);
        // As with students, the 7 rows are the header plus six stored responsibles.
        waitUntil(() -> list.getAdapter().getCount() == 7);
        assertEquals("Carla Alves", text(view, R.id.responsible_name));
        assertEquals("Pedro Henrique Alves", text(field(view, R.id.responsible_students), R.id.diary_student_name));

        shadowOf(view).clickMenuItem(R.id.menu_new);
        type(view, R.id.responsible_name, "Vera Duarte");
        // The CPF is typed as bare digits, and the field shows it masked while the store keeps the
        // digits only.
        type(view, R.id.responsible_cpf, "52998224725");
        assertEquals("529.982.247-25", text(view, R.id.responsible_cpf));
        // Telephones and e-mails are lists of inputs; each value gets a new row through addInput.
        addInput(field(view, R.id.responsible_telephones), "(19) 97777-3001");
        addInput(field(view, R.id.responsible_emails), "vera@email.example");
        ((Switch) field(view, R.id.payment_alert)).setChecked(true);
        // Row 5 of the students picker is linked to the new responsible, giving one kinship row.
        addFromPicker(view, R.id.responsible_students, R.id.students_list, 5);
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> backend.getStore().find("responsibles", "name", "Vera Duarte") != null);
        ObjectNode created = backend.getStore().find("responsibles", "name", "Vera Duarte");
        assertEquals("52998224725", created.path("cpf").asText());
        assertEquals("[\"(19) 97777-3001\"]", created.path("telephones").toString());
        assertTrue(created.path("isPaymentAlert").asBoolean());
        int idResponsible = created.path("idResponsible").asInt();
        assertEquals(1, count("kinships", "idResponsible", idResponsible));
        // The register code is assigned by the backend and is shown on the form only after the
        // save returns.
        waitUntil(() -> text(view, R.id.responsible_register_code).equals(created.path("registerCode").asText()));

        type(view, R.id.responsible_name, "Vera Duarte Lima");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> created.path("name").asText().equals("Vera Duarte Lima"));
        // Pending calls from the edit are settled before the removal, so the removal starts from a
        // quiet state.
        settleServiceCalls();

        shadowOf(view).clickMenuItem(R.id.menu_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> backend.getStore().find("responsibles", "idResponsible", idResponsible) == null);
        // Removing the responsible also removes its kinship rows.
        assertEquals(0, count("kinships", "idResponsible", idResponsible));
        // It was the last row: its neighbour is shown.
        waitUntil(() -> text(view, R.id.responsible_name).equals("Roberto Martins"));
    }

    /** A turned responsibles screen still shows a responsible's photo in the list. */
    @Test
    public void aTurnedResponsiblesScreenKeepsThePhotos() throws Exception {
        // Responsible 2 is pointed at media 3, whose picture the list then shows 64 pixels wide.
        backend.getStore().find("responsibles", "idResponsible", 2).put("idMedia", 3);
        openMainMenu("1001", "senha1");
        // The screen is built directly by its intent so the controller can later recreate it.
        ActivityController<DEResponsiblesView> controller = Robolectric.buildActivity(DEResponsiblesView.class,
                new Intent(RuntimeEnvironment.getApplication(), DEResponsiblesView.class)).setup();
        waitUntil(() -> photoWidth(controller.get(), "Roberto Martins") == 64);
        // recreate replaces the activity, and controller.get() then returns the new instance, so
        // the second wait reads the new list.
        controller.recreate();
        waitUntil(() -> photoWidth(controller.get(), "Roberto Martins") == 64);
    }

    /** A CPF that fails its check digits is refused on the field; an empty one is allowed. */
    @Test
    public void invalidCpfIsRefused() throws Exception {
        DEResponsiblesView view = open(DEResponsiblesView.class);
        ListView list = view.findViewById(R.id.responsibles_list);
        waitUntil(() -> list.getAdapter().getCount() == 7);

        shadowOf(view).clickMenuItem(R.id.menu_new);
        type(view, R.id.responsible_name, "Helena Duarte");
        // The same digits as the valid CPF above, with the last check digit changed from 5 to 6,
        // fail validation.
        type(view, R.id.responsible_cpf, "52998224726");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        assertEquals("CPF inválido", ((EditText) field(view, R.id.responsible_cpf)).getError().toString());

        // Clearing the CPF lets the same form save, since an empty CPF is accepted.
        type(view, R.id.responsible_cpf, "");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> backend.getStore().find("responsibles", "name", "Helena Duarte") != null);
        // The store held six responsibles, so 7 shows that Helena was added exactly once.
        assertEquals(7, backend.getStore().list("responsibles").size());
    }

    /**
     * Professionals list; a new one with photo, role and class; an edit that keeps the
     * password they log in with; delete.
     */
    @Test
    public void professionalsAreListedCreatedEditedAndDeleted() throws Exception {
        DEProfessionalsView view = open(DEProfessionalsView.class);
        ListView list = view.findViewById(R.id.professionals_list);
        // Four rows, matching the four stored professionals checked in professionalRules.
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("Ana Beatriz Lima", text(view, R.id.professional_name));

        shadowOf(view).clickMenuItem(R.id.menu_new);
        type(view, R.id.professional_name, "Carlos Eduardo Nunes");
        field(view, R.id.professional_gender).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        field(view, R.id.professional_role).performClick();
        // Role item 3 is stored as idProfessionalRole 4, as asserted after the save.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        type(view, R.id.professional_initial_password, "nova123");
        type(view, R.id.professional_confirm_password, "nova123");
        // Tapping add on the classes component with no dialog answer still links one class, as the
        // classTeachers count of 1 shows.
        field(view, R.id.professional_classes).findViewById(R.id.common_object_list_add).performClick();
        field(view, R.id.professional_image).performClick();
        pickImage(view);
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> backend.getStore().find("professionals", "name", "Carlos Eduardo Nunes") != null);
        // The photo upload and the save both finish before the stored fields are read.
        settleServiceCalls();
        ObjectNode created = backend.getStore().find("professionals", "name", "Carlos Eduardo Nunes");
        assertEquals("M", created.path("gender").asText());
        assertEquals(4, created.path("idProfessionalRole").asInt());
        // The initial password is stored as the professional's login password.
        assertEquals("nova123", created.path("password").asText());
        assertNotEquals(0, created.path("idMedia").asInt());
        waitUntil(() -> text(view, R.id.professional_register_code).equals(created.path("registerCode").asText()));
        int idProfessional = created.path("idProfessional").asInt();
        assertEquals(1, count("classTeachers", "idProfessional", idProfessional));

        type(view, R.id.professional_name, "Carlos Nunes");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> created.path("name").asText().equals("Carlos Nunes"));
        assertEquals("nova123", created.path("password").asText());
        // Logging in with the new register code and the unchanged password reaches DEMainMenu2,
        // which proves that the edit kept the password.
        assertEquals(DEMainMenu2.class.getName(), login(openLoginForm(), created.path("registerCode").asText(),
                "nova123").getComponent().getClassName());

        shadowOf(view).clickMenuItem(R.id.menu_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> backend.getStore().find("professionals", "idProfessional", idProfessional) == null);
        // Removing the professional also removes its classTeachers rows.
        assertEquals(0, count("classTeachers", "idProfessional", idProfessional));
    }

    /**
     * A new password for oneself is kept for the next calls; the principal can't be
     * removed (ER39 has its own message); a new professional's passwords must match.
     */
    @Test
    public void professionalRules() throws Exception {
        DEProfessionalsView view = open(DEProfessionalsView.class);
        ListView list = view.findViewById(R.id.professionals_list);
        waitUntil(() -> list.getAdapter().getCount() == 4);
        // Row 3 holds the principal, the logged-in user, whose own password is changed below.
        clickItem(list, 3);
        assertEquals("Maria Aparecida Souza", text(view, R.id.professional_name));

        // With reset_password pressed, the save succeeds with only the initial password typed.
        field(view, R.id.reset_password).performClick();
        type(view, R.id.professional_initial_password, "nova1");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> "Dados gravados".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("nova1", principal().path("password").asText());
        // The new password also lands in the user preferences, so later calls authenticate with
        // it.
        assertEquals("nova1", DEUserPreferences.getPassword(view));

        shadowOf(view).clickMenuItem(R.id.menu_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal is refused by the backend, and its error shows as a dialog with a dedicated
        // message.
        waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals("O diretor da escola não pode ser removido."));
        assertTrue(principal() != null);

        shadowOf(view).clickMenuItem(R.id.menu_new);
        type(view, R.id.professional_name, "Carlos Nunes");
        type(view, R.id.professional_initial_password, "abc123");
        type(view, R.id.professional_confirm_password, "abc124");
        // Mismatched passwords are caught on the field, and no professional is created.
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        assertEquals("As senhas não conferem",
                ((EditText) field(view, R.id.professional_initial_password)).getError().toString());
        assertEquals(4, backend.getStore().list("professionals").size());
    }

    /** Classes list; a new class with level, a student and a teacher; rename; delete. */
    @Test
    public void classesAreListedCreatedEditedAndDeleted() throws Exception {
        DEClassesView view = open(DEClassesView.class);
        ListView classes = view.findViewById(R.id.classes_list);
        waitUntil(() -> classes.getAdapter().getCount() == 4);
        // This EditText reference stays valid after menu_new, because the new class is edited in
        // the same field.
        EditText className = field(view, R.id.class_name);
        assertEquals("1º Ano A", className.getText().toString());

        shadowOf(view).clickMenuItem(R.id.menu_new);
        className.setText("3º Ano C");
        view.findViewById(R.id.class_level).performClick();
        // Level item 1 is stored as idLevel 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Row 1 of the students picker is Beatriz Costa, whose classes must then contain the new
        // class id.
        addFromPicker(view, R.id.class_students, R.id.students_list, 1);
        addFromPicker(view, R.id.class_professionals, R.id.professionals_list, 1);
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> backend.getStore().find("classes", "name", "3º Ano C") != null);
        ObjectNode created = backend.getStore().find("classes", "name", "3º Ano C");
        assertEquals(2, created.path("idLevel").asInt());
        ObjectNode beatriz = backend.getStore().find("students", "name", "Beatriz Costa");
        // The class id is checked as a substring of the student's classes array text.
        assertTrue(beatriz.path("classes").toString().contains(created.path("idClass").asText()));

        className.setText("3º Ano D");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> created.path("name").asText().equals("3º Ano D"));

        shadowOf(view).clickMenuItem(R.id.menu_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The class is looked up by its id, because the name changes during the test.
        waitUntil(() -> backend.getStore().find("classes", "idClass", created.path("idClass").asInt()) == null);
        // The last row went away: its neighbour is shown.
        waitUntil(() -> className.getText().toString().equals("Infantil A"));
    }

    /** School data loads, a save is kept, a picked principal photo and school picture go up at once. */
    @Test
    public void schoolDataLoadsSavesAndTakesPictures() throws Exception {
        DESchoolDataView view = open(DESchoolDataView.class);
        waitUntil(() -> text(view, R.id.school_name).equals("Escola Monteiro Lobato"));
        assertEquals("Maria Aparecida Souza", text(view, R.id.principal_name));
        assertEquals("Campinas", text(view, R.id.school_city));

        type(view, R.id.school_city, "Valinhos");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> "Dados gravados".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // City edits are saved only through menu_confirm, and the toast marks completion.
        assertEquals("Valinhos", school().path("city").asText());

        view.findViewById(R.id.principal_image).performClick();
        pickImage(view);
        // The principal photo is uploaded at once on pick, with no confirm: its idMedia moves off
        // its starting value 3.
        waitUntil(() -> principal().path("idMedia").asInt() != 3);
        view.findViewById(R.id.school_picture_landscape).performClick();
        pickImage(view);
        // The landscape picture starts as media 2 and the school picture as media 1; each changes
        // as soon as it is picked.
        waitUntil(() -> school().path("idMediaLandscape").asInt() != 2);
        field(view, R.id.school_picture).performClick();
        pickImage(view);
        waitUntil(() -> school().path("idMedia").asInt() != 1);
        // The school picture is stored at the picked 40-pixel width.
        assertEquals(40, storedPicture(school().path("idMedia").asInt()).getWidth());

        // The next login hands the main menu the new picture.
        Intent menu = login(openLoginForm(), "1001", "senha1");
        // The login result carries the school's current idMedia in the idSchoolImage extra.
        assertEquals(school().path("idMedia").asInt(), menu.getIntExtra("idSchoolImage", 0));
    }

    /** A turned screen keeps the loaded data; an empty school name is not saved. */
    @Test
    public void schoolDataSurvivesRecreationAndNeedsAName() throws Exception {
        openMainMenu("1001", "senha1");
        ActivityController<DESchoolDataView> controller = Robolectric.buildActivity(DESchoolDataView.class,
                new Intent(RuntimeEnvironment.getApplication(), DESchoolDataView.class)).setup();
        waitUntil(() -> text(controller.get(), R.id.school_name).equals("Escola Monteiro Lobato"));
        // The emptied name is typed before recreation to show that unsaved edits survive it.
        type(controller.get(), R.id.school_name, "");
        controller.recreate();
        DESchoolDataView view = controller.get();
        // Idling lets the recreated screen restore its state before the fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Maria Aparecida Souza", text(view, R.id.principal_name));
        assertEquals("Campinas", text(view, R.id.school_city));

        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        // After recreation the empty name is still in the field, so confirm shows the empty-name
        // dialog instead of saving.
        assertEquals(view.getString(R.string.msg_error_school_empty_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The stored school name is unchanged, because nothing was sent.
        assertEquals("Escola Monteiro Lobato", school().path("name").asText());
    }

    /** A school data screen turned before its first load loads again. */
    @Test
    public void schoolDataTurnedBeforeItLoadsLoadsAgain() throws Exception {
        openMainMenu("1001", "senha1");
        ActivityController<DESchoolDataView> controller;
        // The activity is built and recreated while this thread holds the store's monitor, so any
        // backend work locking the same store can only run after the recreate, and the new
        // instance must load by itself.
        synchronized (backend.getStore()) {
            controller = Robolectric.buildActivity(DESchoolDataView.class,
                    new Intent(RuntimeEnvironment.getApplication(), DESchoolDataView.class)).setup();
            controller.recreate();
        }
        DESchoolDataView view = controller.get();
        waitUntil(() -> text(view, R.id.school_name).equals("Escola Monteiro Lobato"));
    }

    /** A later page of classes keeps the shown class selected, with its unsaved edits. */
    @Test
    public void aLaterPageOfClassesKeepsTheEdits() throws Exception {
        DEClassesView view = open(DEClassesView.class);
        ListView list = view.findViewById(R.id.classes_list);
        waitUntil(() -> list.getAdapter().getCount() == 4);
        // Selecting row 3 makes that class the current one before its name is edited.
        clickItem(list, 3);
        String shown = view.currentClass().getName();
        type(view, R.id.class_name, "Turma editada");
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // firstVisible 1 plus 3 visible reaches the total of 4, which triggers the next page while
        // the form has unsaved changes.
        scroll.onScroll(list, 1, 3, 4);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        settleServiceCalls();
        assertEquals("Turma editada", text(view, R.id.class_name));
        // After the new page is merged, the same class object, by name, is still current.
        assertEquals(shown, view.currentClass().getName());
    }

    /** A "new" asked for while the form had changes runs once, after the save. */
    @Test
    public void aNewAfterSavingRunsOnce() throws Exception {
        DEProfessionalsView view = open(DEProfessionalsView.class);
        ListView list = view.findViewById(R.id.professionals_list);
        waitUntil(() -> list.getAdapter().getCount() == 4);
        type(view, R.id.professional_name, "Ana Beatriz Lima Souza");
        // menu_new with a changed form asks first whether to save, and the positive button saves.
        shadowOf(view).clickMenuItem(R.id.menu_new);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the save the new-item request runs: a fifth, empty row appears and the form
        // clears.
        waitUntil(() -> list.getAdapter().getCount() == 5 && text(view, R.id.professional_name).isEmpty());
        type(view, R.id.professional_name, "Carlos Nunes");
        type(view, R.id.professional_initial_password, "abc123");
        type(view, R.id.professional_confirm_password, "abc123");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> backend.getStore().find("professionals", "name", "Carlos Nunes") != null);
        settleServiceCalls();
        // Still 5 rows after saving Carlos: the blank row became Carlos and no second new row was
        // added.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Carlos Nunes", text(view, R.id.professional_name));
    }

    // ---- helpers ----

    /** Logs in as the principal, then starts the screen by its intent, as the host does. */
    private <T extends Activity> T open(Class<T> screen) throws Exception {
        // The screen reads the logged-in session, so the login must come first.
        openMainMenu("1001", "senha1");
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen))
                .setup().get();
    }

    /** A view of the form: the right panel where there is one (the list rows on the left reuse ids). */
    @SuppressWarnings("unchecked")
    private static <V extends View> V field(Activity activity, int id) {
        // The list rows reuse the form's ids, so lookups start from right_panel when the layout
        // has one, and from the whole window otherwise.
        View form = activity.findViewById(R.id.right_panel);
        return (V) (form != null ? form : activity.getWindow().getDecorView()).findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) field(activity, id)).getText().toString();
    }

    /**
     * Reads a text inside a given row or component instead of the form.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) field(activity, id)).setText(text);
    }

    /** Taps the add button of a list component, then the row of the picker panel it opens. */
    private static void addFromPicker(Activity activity, int component, int list, int position) throws Exception {
        // The picker list opened by add is looked up from the whole activity, not the form panel.
        activity.findViewById(component).findViewById(R.id.common_object_list_add).performClick();
        ListView picker = activity.findViewById(list);
        // Waits until the list is longer than position plus one, so position 2 needs at least 4
        // rows loaded.
        waitUntil(() -> picker.getAdapter().getCount() > position + 1);
        clickItem(picker, position);
    }

    /** Taps the add button of a list of inputs and types in the new row. */
    private static void addInput(View component, String value) {
        // The new input row is appended last, so the value goes into the last child.
        component.findViewById(R.id.common_list_input_add).performClick();
        ViewGroup rows = component.findViewById(R.id.common_list_input_rows);
        ((EditText) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.common_list_input_row_text))
                .setText(value);
    }

    private static void clickItem(ListView list, int position) {
        // Without populateItems the ListView has no laid-out children, and getChildAt would return
        // null.
        shadowOf(list).populateItems();
        // The row id is passed as the position, which is what the screens' item listeners receive.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Answers the picker the screen started with a small picture from the host's gallery. */
    private static void pickImage(Activity activity) {
        // Takes the pending start-for-result request, and the result must be answered with that
        // same request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Registers Gallery under the "media" authority so that the content URI below resolves for
        // type and name queries.
        Robolectric.buildContentProvider(Gallery.class).create("media");
        // nanoTime makes each URI distinct, so repeated picks within one test each get their own
        // registered stream.
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime() + ".png");
        // A 40x30 solid blue bitmap, which is why stored pictures are asserted 40 wide.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The supplier makes a fresh stream on each open, so the screen can read the picture more
        // than once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Width of the photo that the row of the named responsible shows, 0 while there is none. */
    private static int photoWidth(DEResponsiblesView view, String name) {
        ListView list = view.findViewById(R.id.responsibles_list);
        // Position 0 is the header row, so the scan starts at 1.
        for (int position = 1; position < list.getAdapter().getCount(); position++) {
            // A null convertView makes the adapter inflate and bind a fresh row for that position.
            View row = list.getAdapter().getView(position, null, list);
            // Rows without a name view are skipped.
            if (row.findViewById(R.id.responsible_name) != null && name.equals(text(row, R.id.responsible_name))) {
                ImageView image = row.findViewById(R.id.responsible_image);
                return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
            }
        }
        // Returning 0 keeps waitUntil polling until the named row is loaded.
        return 0;
    }

    private int count(String list, String field, int value) {
        int count = 0;
        for (JsonNode node : backend.getStore().list(list)) {
            // asInt gives 0 for a missing field, so rows lacking the field count only when value
            // is 0.
            count += node.path(field).asInt() == value ? 1 : 0;
        }
        return count;
    }

    /** The picture the stand-in keeps under the media id. */
    private Bitmap storedPicture(int idMedia) {
        // The media row holds the filePath under which the uploaded bytes are kept in the store.
        ObjectNode media = backend.getStore().find("media", "idMedia", idMedia);
        byte[] bytes = backend.getStore().getFile(media.path("filePath").asText());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private ObjectNode school() {
        // School data is a single object under the store root, not a list.
        return (ObjectNode) backend.getStore().root().get("school");
    }

    private ObjectNode principal() {
        // The principal is professional 1, the account logged in as "1001".
        return backend.getStore().find("professionals", "idProfessional", 1);
    }

    /** The host's gallery provider: the type and name of the pictures it hands out. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports image/png, matching the generated picture.
            return "image/png";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single-row cursor whose DISPLAY_NAME is the URI's last segment, for example
            // "123456.png".
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
