package com.zalrato.school;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.Backend;
import backend.Store;

import org.junit.After;
import org.junit.Before;

import java.nio.file.Path;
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

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds: service calls answer on their own threads. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
