package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.zalrato.school.views.DELoginView;
import com.zalrato.school.views.DEMainMenu2;
import com.zalrato.school.views.DESimpleLoginView;

import backend.Backend;
import backend.Store;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend stand-in in-process on a free port, with a fresh store for each test, and points
 * the app's setting at it.
 */
public abstract class BackendTestBase {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(Store.load(Path.of("stubs/backend/data.json")));
        System.setProperty("zalrato.backend", backend.start(0));
    }

    /**
     * FileProvider keeps the folders of the first test's app in a static cache; each test has its
     * own, so the camera file of a picture pick would fall outside them.
     */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The launcher, its "+" tile and the form it opens: the way a new user logs in. */
    protected static DESimpleLoginView openLoginForm() {
        DELoginView launcher = Robolectric.buildActivity(DELoginView.class).setup().get();
        GridView grid = launcher.findViewById(R.id.gridViewLogin);
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DESimpleLoginView.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DESimpleLoginView.class, intent).setup().get();
    }

    /** Types the credentials on the form, accepts, and returns the intent the login starts. */
    protected static Intent login(DESimpleLoginView form, String registerCode, String password) throws Exception {
        ((EditText) form.findViewById(R.id.registerCodeEdit)).setText(registerCode);
        ((EditText) form.findViewById(R.id.passwordEdit)).setText(password);
        // Started activities are queued for the whole application: forget those of earlier steps.
        while (shadowOf(form).getNextStartedActivity() != null) {
        }
        shadowOf(form).clickMenuItem(R.id.menu_accept);
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(form).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Logs in from the launcher and opens the main menu with the intent the login built. */
    protected static DEMainMenu2 openMainMenu(String registerCode, String password) throws Exception {
        Intent intent = login(openLoginForm(), registerCode, password);
        return Robolectric.buildActivity(DEMainMenu2.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds: service calls answer on their own threads. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            awaitServiceWorkers();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Waits while a service call's worker is running: its hook changes the lists the screens show, so the
     * main looper (and the layout it runs) takes its turn after it, as the app's threads would on a device.
     */
    private static void awaitServiceWorkers() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream().anyMatch(
                thread -> thread.getName().equals("DEServiceCaller") && thread.getState() == Thread.State.RUNNABLE)) {
            Thread.sleep(5);
        }
    }
}
