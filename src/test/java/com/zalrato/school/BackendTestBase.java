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
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend stand-in in-process on a free port, with a fresh store for each test, and points
 * the app's setting at it.
 */
public abstract class BackendTestBase {

    protected Backend backend;
    private static Store store;

    @Before
    public void startBackend() throws Exception {
        store = Store.load(Path.of("stubs/backend/data.json"));
        backend = new Backend(store);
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
            idleBetweenCalls();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper while no service call's hook runs: the hooks change the lists the screens show off
     * the UI thread, so the looper (and the layout it runs) takes its turn between them, and the stand-in holds
     * its answers meanwhile.
     */
    protected static void idleBetweenCalls() throws InterruptedException {
        runBetweenCalls(() -> shadowOf(Looper.getMainLooper()).idle());
    }

    /** Runs the action (e.g. an activity's start) while no service call's hook runs; see idleBetweenCalls. */
    protected static void runBetweenCalls(Runnable action) throws InterruptedException {
        while (true) {
            awaitServiceWorkers();
            synchronized (store) {
                Thread.sleep(5);
                if (!hookRunning()) {
                    action.run();
                    return;
                }
            }
        }
    }

    private static void awaitServiceWorkers() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && hookRunning()) {
            Thread.sleep(5);
        }
    }

    /** True while a service call's worker runs the app's code, not while it waits for the stand-in. */
    private static boolean hookRunning() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(
                entry -> entry.getKey().getName().equals("DEServiceCaller")
                        && entry.getKey().getState() == Thread.State.RUNNABLE
                        && Arrays.stream(entry.getValue()).noneMatch(
                                frame -> frame.getClassName().endsWith("DEConnectionManager")));
    }

    /** Lets every service call in flight answer, and the main looper run what they post. */
    protected static void settleServiceCalls() throws InterruptedException {
        for (int turn = 0; turn < 3; turn++) {
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream().anyMatch(
                    thread -> thread.getName().equals("DEServiceCaller") && thread.getState() == Thread.State.RUNNABLE)) {
                Thread.sleep(5);
            }
            idleBetweenCalls();
        }
    }
}
