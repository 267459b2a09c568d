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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import Fragments.ChatsFragment;
import Fragments.MainFragment;
import Fragments.MessagesFragment;
import Fragments.MoreFragment;
import Fragments.NotifsFragment;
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
    private ThreadPoolExecutor requests;

    @Before
    public void startBackend() {
        backend = new StubBackend(0);
        backend.addAccount("moderator", "secret123", "Mod Erator", true);
        backend.addAccount("alice", "alicepass", "Alice Martin", false);
        backend.start();
        Network.host = backend.url();
        MapFunctions.host = backend.url();
        // The app's requests run one at a time, as on a device; each test gets its own queue, so
        // requests an earlier test left behind do not hold up this one's.
        requests = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        ShadowPausedAsyncTask.overrideExecutor(requests);
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    @After
    public void stopBackend() throws Exception {
        // Requests and frames still pending would answer into the next test: they end and answer
        // here, as they would on a device, before the test's main looper is reset.
        long end = System.currentTimeMillis() + 10000;
        while ((requests.getActiveCount() > 0 || !requests.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        requests.shutdownNow();
        backend.stop();
        requests.awaitTermination(10, TimeUnit.SECONDS);
        // The app keeps its live screens in statics, which outlive a test in the same sandbox.
        MainActivity.instance = null;
        MenuFragment.instance = null;
        MainFragment.instance = null;
        MainFragment.favs_instance = null;
        NotifsFragment.instance = null;
        MoreFragment.instance = null;
        MessagesFragment.instance = null;
        ChatsFragment.instance = null;
        ChatsFragment.all_instance = null;
        ChatsFragment.sent_instance = null;
        ChatsFragment.received_instance = null;
        AdminActivity.instance = null;
        ChatActivity.instance = null;
    }

    /**
     * Logs in through the backend's username login, as LoginUsernameActivity does, with the
     * app's cookie handler keeping the session cookie, and stores the user in the Session.
     */
    protected User signIn(String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/cats/login_with_username").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        JSONObject body = new JSONObject().put("username", username).put("password", password);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        JSONObject answer = new JSONObject(scanner.next());
        User user = new Gson().fromJson(answer.getJSONObject("user_info").toString(), User.class);
        user.checkContent();
        Session.SetUser(user);
        return user;
    }

    /** Runs the main looper until the condition holds (the app's requests run on real threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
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
