package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrato.school.views.DEClassesView;
import com.zalrato.school.views.DEProfessionalsView;
import com.zalrato.school.views.DEResponsiblesView;
import com.zalrato.school.views.DESchoolDataView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MasterDataTest extends BackendTestBase {

    /** Job 44: school data loads, a save is kept, a picked principal photo and school picture go up at once. */
    @Test
    public void schoolDataLoadsSavesAndTakesPictures() throws Exception {
        DESchoolDataView view = open(DESchoolDataView.class);
        waitUntil(() -> text(view, R.id.school_name).equals("Escola Monteiro Lobato"));
        assertEquals("Maria Aparecida Souza", text(view, R.id.principal_name));
        assertEquals("Campinas", text(view, R.id.school_city));

        type(view, R.id.school_city, "Valinhos");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> "Dados gravados".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("Valinhos", school().path("city").asText());

        view.findViewById(R.id.principal_image).performClick();
        pickImage(view);
        waitUntil(() -> principal().path("idMedia").asInt() != 3);
        view.findViewById(R.id.school_picture_landscape).performClick();
        pickImage(view);
        waitUntil(() -> school().path("idMediaLandscape").asInt() != 2);
        assertEquals(1, school().path("idMedia").asInt());
    }

    /** Job 43: classes list; a new class with level, a student and a teacher; rename; delete. */
    @Test
    public void classesAreListedCreatedEditedAndDeleted() throws Exception {
        DEClassesView view = open(DEClassesView.class);
        ListView classes = view.findViewById(R.id.classes_list);
        waitUntil(() -> classes.getAdapter().getCount() == 4);
        EditText className = field(view, R.id.class_name);
        assertEquals("1º Ano A", className.getText().toString());

        shadowOf(view).clickMenuItem(R.id.menu_new);
        className.setText("3º Ano C");
        view.findViewById(R.id.class_level).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        addFromPicker(view, R.id.class_students, R.id.students_list, 1);
        addFromPicker(view, R.id.class_professionals, R.id.professionals_list, 1);
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> backend.getStore().find("classes", "name", "3º Ano C") != null);
        ObjectNode created = backend.getStore().find("classes", "name", "3º Ano C");
        assertEquals(2, created.path("idLevel").asInt());
        ObjectNode beatriz = backend.getStore().find("students", "name", "Beatriz Costa");
        assertTrue(beatriz.path("classes").toString().contains(created.path("idClass").asText()));

        className.setText("3º Ano D");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> created.path("name").asText().equals("3º Ano D"));

        shadowOf(view).clickMenuItem(R.id.menu_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> backend.getStore().find("classes", "idClass", created.path("idClass").asInt()) == null);
        // The last row went away: its neighbour is shown.
        waitUntil(() -> className.getText().toString().equals("Infantil A"));
    }

    /** Job 42: professionals list; a new one with photo, role and class; edit; delete. */
    @Test
    public void professionalsAreListedCreatedEditedAndDeleted() throws Exception {
        DEProfessionalsView view = open(DEProfessionalsView.class);
        ListView list = view.findViewById(R.id.professionals_list);
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("Ana Beatriz Lima", text(view, R.id.professional_name));

        shadowOf(view).clickMenuItem(R.id.menu_new);
        type(view, R.id.professional_name, "Carlos Eduardo Nunes");
        field(view, R.id.professional_gender).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        field(view, R.id.professional_role).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        type(view, R.id.professional_initial_password, "nova123");
        type(view, R.id.professional_confirm_password, "nova123");
        field(view, R.id.professional_classes).findViewById(R.id.common_object_list_add).performClick();
        field(view, R.id.professional_image).performClick();
        pickImage(view);
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> backend.getStore().find("professionals", "name", "Carlos Eduardo Nunes") != null);
        ObjectNode created = backend.getStore().find("professionals", "name", "Carlos Eduardo Nunes");
        assertEquals("M", created.path("gender").asText());
        assertEquals(4, created.path("idProfessionalRole").asInt());
        assertEquals("nova123", created.path("password").asText());
        assertNotEquals(0, created.path("idMedia").asInt());
        waitUntil(() -> text(view, R.id.professional_register_code).equals(created.path("registerCode").asText()));
        int idProfessional = created.path("idProfessional").asInt();
        assertEquals(1, count("classTeachers", "idProfessional", idProfessional));

        type(view, R.id.professional_name, "Carlos Nunes");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> created.path("name").asText().equals("Carlos Nunes"));

        shadowOf(view).clickMenuItem(R.id.menu_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> backend.getStore().find("professionals", "idProfessional", idProfessional) == null);
        assertEquals(0, count("classTeachers", "idProfessional", idProfessional));
    }

    /** Job 42: the principal can't be removed (ER39 has its own message). */
    @Test
    public void removingThePrincipalShowsItsOwnMessage() throws Exception {
        DEProfessionalsView view = open(DEProfessionalsView.class);
        ListView list = view.findViewById(R.id.professionals_list);
        waitUntil(() -> list.getAdapter().getCount() == 4);
        clickItem(list, 3);
        assertEquals("Maria Aparecida Souza", text(view, R.id.professional_name));

        shadowOf(view).clickMenuItem(R.id.menu_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals("O diretor da escola não pode ser removido."));
        assertTrue(backend.getStore().find("professionals", "idProfessional", 1) != null);
    }

    /** Job 41: responsibles list; a new one with CPF, telephone, e-mail, payment alert and a student; edit; delete. */
    @Test
    public void responsiblesAreListedCreatedEditedAndDeleted() throws Exception {
        DEResponsiblesView view = open(DEResponsiblesView.class);
        ListView list = view.findViewById(R.id.responsibles_list);
        waitUntil(() -> list.getAdapter().getCount() == 7);
        assertEquals("Carla Alves", text(view, R.id.responsible_name));
        assertEquals("Pedro Henrique Alves", text(field(view, R.id.responsible_students), R.id.diary_student_name));

        shadowOf(view).clickMenuItem(R.id.menu_new);
        type(view, R.id.responsible_name, "Helena Duarte");
        type(view, R.id.responsible_cpf, "52998224725");
        assertEquals("529.982.247-25", text(view, R.id.responsible_cpf));
        addInput(field(view, R.id.responsible_telephones), "(19) 97777-3001");
        addInput(field(view, R.id.responsible_emails), "helena@email.example");
        ((Switch) field(view, R.id.payment_alert)).setChecked(true);
        addFromPicker(view, R.id.responsible_students, R.id.students_list, 5);
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> backend.getStore().find("responsibles", "name", "Helena Duarte") != null);
        ObjectNode created = backend.getStore().find("responsibles", "name", "Helena Duarte");
        assertEquals("52998224725", created.path("cpf").asText());
        assertEquals("[\"(19) 97777-3001\"]", created.path("telephones").toString());
        assertTrue(created.path("isPaymentAlert").asBoolean());
        int idResponsible = created.path("idResponsible").asInt();
        assertEquals(1, count("kinships", "idResponsible", idResponsible));
        waitUntil(() -> text(view, R.id.responsible_register_code).equals(created.path("registerCode").asText()));

        type(view, R.id.responsible_name, "Helena Duarte Lima");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> created.path("name").asText().equals("Helena Duarte Lima"));

        shadowOf(view).clickMenuItem(R.id.menu_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> backend.getStore().find("responsibles", "idResponsible", idResponsible) == null);
        assertEquals(0, count("kinships", "idResponsible", idResponsible));
    }

    /** Job 41: a CPF that fails its check digits is refused on the field; an empty one is allowed. */
    @Test
    public void invalidCpfIsRefused() throws Exception {
        DEResponsiblesView view = open(DEResponsiblesView.class);
        ListView list = view.findViewById(R.id.responsibles_list);
        waitUntil(() -> list.getAdapter().getCount() == 7);

        shadowOf(view).clickMenuItem(R.id.menu_new);
        type(view, R.id.responsible_name, "Helena Duarte");
        type(view, R.id.responsible_cpf, "52998224726");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        assertEquals("CPF inválido", ((EditText) field(view, R.id.responsible_cpf)).getError().toString());

        type(view, R.id.responsible_cpf, "");
        shadowOf(view).clickMenuItem(R.id.menu_confirm);
        waitUntil(() -> backend.getStore().find("responsibles", "name", "Helena Duarte") != null);
        assertEquals(7, backend.getStore().list("responsibles").size());
    }

    // ---- helpers ----

    /** Logs in as the principal, then starts the screen by its intent, as the host does. */
    private <T extends Activity> T open(Class<T> screen) throws Exception {
        openMainMenu("1001", "senha1");
        ShadowLog.stream = System.out;
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen))
                .setup().get();
    }

    /** A view of the form: the right panel where there is one (the list rows on the left reuse ids). */
    @SuppressWarnings("unchecked")
    private static <V extends View> V field(Activity activity, int id) {
        View form = activity.findViewById(R.id.right_panel);
        return (V) (form != null ? form : activity.getWindow().getDecorView()).findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) field(activity, id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) field(activity, id)).setText(text);
    }

    /** Taps the add button of a list component, then the row of the picker panel it opens. */
    private static void addFromPicker(Activity activity, int component, int list, int position) throws Exception {
        activity.findViewById(component).findViewById(R.id.common_object_list_add).performClick();
        ListView picker = activity.findViewById(list);
        waitUntil(() -> picker.getAdapter().getCount() > position + 1);
        clickItem(picker, position);
    }

    /** Taps the add button of a list of inputs and types in the new row. */
    private static void addInput(View component, String value) {
        component.findViewById(R.id.common_list_input_add).performClick();
        ViewGroup rows = component.findViewById(R.id.common_list_input_rows);
        ((EditText) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.common_list_input_row_text))
                .setText(value);
    }

    private static void clickItem(ListView list, int position) {
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Answers the picker the screen started with a small picture from the gallery. */
    private static void pickImage(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private int count(String list, String field, int value) {
        int count = 0;
        for (com.fasterxml.jackson.databind.JsonNode node : backend.getStore().list(list)) {
            count += node.path(field).asInt() == value ? 1 : 0;
        }
        return count;
    }

    private ObjectNode school() {
        return (ObjectNode) backend.getStore().root().get("school");
    }

    private ObjectNode principal() {
        return backend.getStore().find("professionals", "idProfessional", 1);
    }
}
