package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrato.school.views.DELoginView;
import com.zalrato.school.views.DEMainMenu2;
import com.zalrato.school.views.DESimpleLoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends BackendTestBase {

    /** Job 1: the "+" tile of the launcher opens the form; a right login opens the main menu. */
    @Test
    public void logsInWithRegisterCodeAndPassword() throws Exception {
        DESimpleLoginView form = openLoginForm();
        Intent menuIntent = login(form, "1001", "senha1");

        assertEquals(DEMainMenu2.class.getName(), menuIntent.getComponent().getClassName());
        DEMainMenu2 menu = Robolectric.buildActivity(DEMainMenu2.class, menuIntent).setup().get();
        TextView schoolName = menu.findViewById(R.id.textSchoolName);
        assertEquals("Escola Monteiro Lobato", schoolName.getText().toString());
    }

    /** Job 1: a wrong password shows the stand-in's error and stays on the form. */
    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        DESimpleLoginView form = openLoginForm();
        ((EditText) form.findViewById(R.id.registerCodeEdit)).setText("1001");
        ((EditText) form.findViewById(R.id.passwordEdit)).setText("errada");
        shadowOf(form).clickMenuItem(R.id.menu_accept);

        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Código de registro ou senha inválidos",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
