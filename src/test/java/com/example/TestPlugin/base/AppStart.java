/*
 * Test helpers that wait for the app's asynchronous start under Robolectric by draining its
 * executor and then the paused main looper.
 */
package com.example.TestPlugin.base;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Waits for the app's own start, and for what its threads hand back to the main looper. */
public class AppStart {

    /** The app as Robolectric created it, once its main-process start has run. */
    public static SandboxApplication await() throws Exception {
        SandboxApplication app = (SandboxApplication) RuntimeEnvironment.getApplication();
        // An empty task that is submitted and awaited returns only after earlier tasks on
        // mExecutorService have run, if that executor runs tasks in submission order; the wait is
        // ten seconds at most.
        app.mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(10, TimeUnit.SECONDS);
        // Then the main looper runs whatever those tasks posted to it.
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** Idles the main looper until done holds, for ten seconds at most. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
