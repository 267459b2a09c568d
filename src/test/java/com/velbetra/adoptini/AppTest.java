package com.velbetra.adoptini;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.concurrent.Callable;

import backend.StubBackend;
import tools.MapFunctions;

/**
 * The harness the job tests share: the stub backend on a free loopback port with Network.host
 * pointed at it, the library providers that Robolectric does not create, and a wait for the
 * app's background requests.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    protected StubBackend backend;

    @Before
    public void startBackend() {
        backend = new StubBackend(0);
        backend.addAccount("moderator", "secret123", "Mod Erator", true);
        backend.addAccount("alice", "alicepass", "Alice Martin", false);
        backend.start();
        Network.host = backend.url();
        MapFunctions.host = backend.url();
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds (the app's requests run on real threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }
}
