/*
 * Exercises the school app's login screens under Robolectric against the backend that
 * BackendTestBase sets up: the simple form taking a register code and password, the launcher grid
 * of saved users, and the keep-connected start. Tests that need a saved user first log in once
 * through login, so the launcher has a tile for that user. Success is judged by the class of the
 * next started Intent, which must be the main menu. Failure is judged by the latest alert dialog
 * and by no activity being started. Results are polled with waitUntil because the reply is not
 * ready when the click returns.
 */
package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.school.views.DELoginView;
import com.zalrato.school.views.DEMainMenu2;
import com.zalrato.school.views.DESimpleLoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends BackendTestBase {

    /** The "+" tile of the launcher opens the form; a right login opens the main menu. */
    @Test
    public void logsInWithRegisterCodeAndPassword() throws Exception {
        DESimpleLoginView form = openLoginForm();
        Intent menuIntent = login(form, "1001", "senha1");

        // The started intent is checked before the menu is built from it, so the menu receives
        // whatever extras the login put there.
        assertEquals(DEMainMenu2.class.getName(), menuIntent.getComponent().getClassName());
        DEMainMenu2 menu = Robolectric.buildActivity(DEMainMenu2.class, menuIntent).setup().get();
        TextView schoolName = menu.findViewById(R.id.textSchoolName);
        assertEquals("Escola Monteiro Lobato", schoolName.getText().toString());
        // The seed holds seven messages the principal has not read.
        TextView notificationCount = menu.findViewById(R.id.notificationCount);
        // The badge's text is only meaningful once the counts have loaded and made it visible, so
        // the wait is on visibility before the text is read.
        waitUntil(() -> notificationCount.getVisibility() == View.VISIBLE);
        assertEquals("7", notificationCount.getText().toString());
    }

    /** An empty field sends nothing; a wrong password shows the stand-in's error and stays on the form. */
    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        DESimpleLoginView form = openLoginForm();
        ((EditText) form.findViewById(R.id.registerCodeEdit)).setText("1001");
        // The latest dialog is captured before the click so that a new one can be detected; with
        // the password left empty, the assert below expects no new dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(form).clickMenuItem(R.id.menu_accept);
        // Sleeping and then idling the main looper gives any asynchronous reply time to post a
        // dialog before the test asserts that none appeared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        ((EditText) form.findViewById(R.id.passwordEdit)).setText("errada");
        shadowOf(form).clickMenuItem(R.id.menu_accept);

        // ProgressDialog is a subclass of AlertDialog, so the progress indicator shown during the
        // request must be skipped for the wait to stop at the error dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Código de registro ou senha inválidos",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No next started activity means the form stayed open after the failed login.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    /** A saved user is picked on the launcher's grid, the password typed, and the menu opens. */
    @Test
    public void logsInAsASavedUser() throws Exception {
        // This login saves user 1002, which the launcher grid then shows at position 1.
        login(openLoginForm(), "1002", "senha2");
        DELoginView launcher = Robolectric.buildActivity(DELoginView.class).setup().get();
        GridView grid = selectSavedUser(launcher);
        assertEquals("João Carlos Pereira", ((TextView) grid.getChildAt(1).findViewById(R.id.loginName)).getText().toString());

        ((EditText) grid.getChildAt(1).findViewById(R.id.loginPassword)).setText("senha2");
        shadowOf(launcher).clickMenuItem(R.id.menu_accept);
        // A one-element array lets the lambda keep the intent it polled, because a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        assertEquals(DEMainMenu2.class.getName(), started[0].getComponent().getClassName());
    }

    /** The selected user's remove icon, confirmed, takes the tile off the grid. */
    @Test
    public void removesASavedUser() throws Exception {
        login(openLoginForm(), "1002", "senha2");
        DELoginView launcher = Robolectric.buildActivity(DELoginView.class).setup().get();
        GridView grid = selectSavedUser(launcher);

        grid.getChildAt(1).findViewById(R.id.removeImage).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, Robolectric.buildActivity(DELoginView.class).setup().get()
                .<GridView>findViewById(R.id.gridViewLogin).getAdapter().getCount());
    }

    /** With keepConnected set, the launcher logs in again with the stored credentials. */
    @Test
    public void staysConnected() throws Exception {
        login(openLoginForm(), "1003", "senha3");
        // The preference is written after the login has saved the user, so the launcher built next
        // reads it during setup and logs in by itself.
        DEUserPreferences.setBoolean(RuntimeEnvironment.getApplication(), "keepConnected", true);

        DELoginView launcher = Robolectric.buildActivity(DELoginView.class).setup().get();
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        assertEquals(DEMainMenu2.class.getName(), started[0].getComponent().getClassName());
    }

    /**
     * populateItems is needed because Robolectric runs no layout pass, so the grid has no child
     * views otherwise. The click at position 1 runs on the main looper, and the items are
     * populated again so that the child views show the selected state, with its password field and
     * remove icon.
     */
    private static GridView selectSavedUser(DELoginView launcher) {
        GridView grid = launcher.findViewById(R.id.gridViewLogin);
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(grid).populateItems();
        return grid;
    }
}
