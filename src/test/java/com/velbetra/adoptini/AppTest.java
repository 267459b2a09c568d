package com.velbetra.adoptini;

import static org.junit.Assert.assertEquals;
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

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
 * pointed at it, the library providers that Robolectric does not create, a wait for the app's
 * background requests, and HTTP clients for acting as users of the backend.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    protected StubBackend backend;
    private ThreadPoolExecutor requests;
    private Other app, moderator, alice;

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
        JSONObject answer = appSession().call("login_with_username", new JSONObject().put("username", username).put("password", password));
        User user = new Gson().fromJson(answer.getJSONObject("user_info").toString(), User.class);
        user.checkContent();
        Session.SetUser(user);
        return user;
    }

    /** The app's own session (its cookie handler): requests as the user signed in last. */
    protected Other appSession() {
        if (app == null) {
            app = new Other(backend, CookieHandler.getDefault());
        }
        return app;
    }

    /** The seeded moderator and alice, each on a session of its own (logged in on first use). */
    protected Other moderator() throws Exception {
        return moderator != null ? moderator : (moderator = new Other(backend, "moderator", "secret123"));
    }

    protected Other alice() throws Exception {
        return alice != null ? alice : (alice = new Other(backend, "alice", "alicepass"));
    }

    /**
     * A user of the backend over HTTP: on a session of its own (a cookie store apart from the
     * app's), or on the app's (appSession()). A request not answered 200 fails the test.
     */
    protected static final class Other {
        final StubBackend backend;
        final HttpClient http;
        int id;

        Other(StubBackend backend, CookieHandler cookies) {
            this.backend = backend;
            http = HttpClient.newBuilder().cookieHandler(cookies).build();
        }

        /** A session of its own, not logged in. */
        Other(StubBackend backend) {
            this(backend, new CookieManager());
        }

        /** Logs in with username and password on a session of its own. */
        Other(StubBackend backend, String username, String password) throws Exception {
            this(backend);
            JSONObject login = call("login_with_username", new JSONObject().put("username", username).put("password", password));
            id = login.getJSONObject("user_info").getInt("id");
        }

        /** Registers an account (its password: the username + "pass") and logs it in. */
        static Other add(StubBackend backend, String username, String name) throws Exception {
            backend.addAccount(username, username + "pass", name, false);
            return new Other(backend, username, username + "pass");
        }

        /** A JSON POST to /cats/path. */
        JSONObject call(String path, JSONObject body) throws Exception {
            return request(path, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        JSONObject call(String path) throws Exception {
            return call(path, new JSONObject());
        }

        /** A multipart POST as Network.PostWithFiles sends it: boundary "*****", the fields as json_bytes, `file` under each name. */
        JSONObject multipart(String path, JSONObject fields, byte[] file, String... names) throws Exception {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int i = -1; i < names.length; i++) {
                String name = i < 0 ? "json_bytes" : names[i];
                body.write(("--*****\r\nContent-Disposition: form-data; name=\"" + name + "\";filename=\"" + name
                        + "\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                body.write(i < 0 ? fields.toString().getBytes(StandardCharsets.UTF_8) : file);
                body.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            body.write("--*****--\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return request(path, "multipart/form-data;boundary=*****", body.toByteArray());
        }

        /** A new post with `photo` as photo_1..n; the moderator approves it unless null. Answers its id. */
        int newPost(JSONObject fields, Other moderator, byte[] photo, int photos) throws Exception {
            String[] names = new String[photos];
            for (int i = 0; i < photos; i++) {
                names[i] = "photo_" + (i + 1);
            }
            int post = multipart("new_post", fields, photo, names).getInt("post_id");
            if (moderator != null) {
                assertEquals("success", moderator.call("approve_post", new JSONObject().put("post_id", post)).getString("status"));
            }
            return post;
        }

        int newPost(JSONObject fields, Other moderator) throws Exception {
            return newPost(fields, moderator, "jpeg".getBytes(StandardCharsets.ISO_8859_1), 1);
        }

        /** A cat up for adoption in Alger. */
        int newPost(String title, Other moderator) throws Exception {
            return newPost(new JSONObject().put("title", title).put("description", title + " needs a home")
                    .put("breed_id", 1).put("color_id", 1).put("hair_length", 0).put("sex", "female")
                    .put("wilaya", "alger").put("city", "alger"), moderator);
        }

        /** Starts a chat on a post with a first message; answers the chat id. */
        int startChat(int post, String text) throws Exception {
            return call("init_post_chat", new JSONObject().put("post_id", post).put("first_message", text)).getInt("chat_id");
        }

        int send(int chat, String text) throws Exception {
            return call("send_message", new JSONObject().put("chat_id", chat).put("message", text)).getInt("message_id");
        }

        JSONArray chats() throws Exception {
            return call("get_chats", new JSONObject().put("get_all", true).put("start_id", 0).put("skip", 0)).getJSONArray("data");
        }

        private JSONObject request(String path, String type, byte[] body) throws Exception {
            HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create(backend.url() + "/cats/" + path))
                    .header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(path + ": " + answer.body(), 200, answer.statusCode());
            return new JSONObject(answer.body());
        }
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
