/*
 * Receives Firebase Cloud Messaging pushes for the logged-in user and routes each data payload by
 * its "notif_type" field. "action" payloads of type chat_blocked block a chat in the open screens,
 * and "notification" payloads are stored, listed and usually shown on their own channel.
 * "post_chat_message" payloads are rebuilt into Message and Chat objects, saved, and then either
 * shown as one updating notification per chat or just signalled with a sound, depending on which
 * screen is in front. "post_chat_message_seen" payloads update read markers. Static fields hold
 * the notification manager, sound URI and per-chat MessageNotif records, all created on the first
 * push; close_notif cancels a chat's notification and drops its record so the next message starts
 * a fresh one.
 */
package com.velbetra.adoptini;

import Extensions.CircleTransform;

import Fragments.ChatsFragment;
import Fragments.NotifsFragment;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import classes.CatPost;
import classes.Chat;
import classes.ChatsManager;
import classes.Message;
import classes.Notif_info;
import classes.NotifsManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Android vibration pattern: wait 200 ms, vibrate 100 ms, pause 100 ms; played once because
     * the repeat index passed with it is -1.
     */
    private static final long[] VIBRATE_PATTERN = {200, 100, 100};

    /**
     * Shared by every service instance; a null messageNotifs means none of these has been set up
     * yet in this process, and the block in onMessageReceived fills all three at once.
     */
    static Uri sound;
    static NotificationManager notificationManager;
    static ArrayList<MessageNotif> messageNotifs = null;

    /**
     * Channel ids must match between channel creation and the builders in messageNotification and
     * newNotification, or posts go to a channel that does not exist on Android O and later.
     */
    static String channelId = "7";
    /**
     * Group key set on every chat notification so the system can bundle them together.
     */
    static String GROUP_KEY_MESSAGES = "com.velbetra.adoptini.messages";

    static String notifs_channelId = "8";
    static String GROUP_KEY_NOTIFS = "com.velbetra.adoptini.notifications";

    public MyFirebaseMessagingService() {}

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "onMessageReceived");

        // Pushes that arrive while nobody is logged in are dropped before anything is stored or
        // shown.
        if (!Session.logged) {
            return;
        }

        // Only feeds the log line after the foreground checks; the branches below overwrite it,
        // and the last foreground case keeps the default 4.
        int cause = 4;

        // Static fields start null in each new process, so the first push after a process start
        // builds the sound URI, gets the manager and registers both channels.
        if(messageNotifs == null) {
            Log.e("notification", "messageNotifs = new ArrayList<>();");
            messageNotifs = new ArrayList<>();
            // Resolves the bundled new_message raw resource by package name and resource id, for
            // use as both channel sound and builder sound.
            sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.new_message);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // IMPORTANCE_HIGH lets these pop up as heads-up notifications; on Android O and
                // later the channel's sound and lights take the place of the builder's settings,
                // and registering an existing channel id again does not change its sound.
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Messages", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setSound(sound, null);
                notificationManager.createNotificationChannel(notificationChannel);
                NotificationChannel notificationChannel2 = new NotificationChannel(notifs_channelId, "Notifications", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel2.enableLights(true);
                notificationChannel2.setLightColor(Color.BLUE);
                notificationChannel2.setSound(sound, null);
                notificationManager.createNotificationChannel(notificationChannel2);
            }
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> params = remoteMessage.getData();
            // FCM data values are all strings; org.json's getInt still parses numeric strings such
            // as "42" into ints.
            JSONObject object = new JSONObject(params);

            try {
                // If to_pk is missing or not numeric, the exception is only printed and handling
                // goes on as if the push were for this user.
                int to_pk             = object.getInt("to_pk");

                // A push addressed to another account id ends handling here, so nothing is stored
                // or shown.
                if(to_pk == Session.currentuser.id) //check that notif is for current logged user
                {
                }
                else {
                    Log.e(TAG, "Notif not for this user");
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String notif_type = params.get("notif_type");

            // Any notif_type other than the four handled values falls through and the push is
            // ignored.
            if (notif_type.equals("action"))
            {
                Log.e(TAG, "notif_type.equals(\"action\")");

                // Action pushes without a "type" field carry nothing to act on.
                if(!object.has("type")) {
                    return;
                }

                try {
                    String type = object.getString("type");

                    if(type.equals("chat_blocked")) {

                        // Pushes are handled off the main thread, so each screen update is posted
                        // to that screen's UI thread; source_pk is final so the Runnables can
                        // capture it.
                        final int source_pk  = object.getInt("source_pk");

                        // The open chat screen and the all-chats list are each updated only if
                        // they currently exist.
                        if(ChatActivity.instance != null) {
                            ChatActivity.instance.runOnUiThread(new Runnable() {
                                @Override public void run() { ChatActivity.instance.block_chat(source_pk); }});}

                        if(ChatsFragment.all_instance != null) {
                            ChatsFragment.all_instance.getActivity().runOnUiThread(new Runnable() {
                                @Override public void run() { ChatsFragment.all_instance.block_chat(source_pk); }});}

                    } // type.equals("chat_blocked")

                } catch (JSONException e) { e.printStackTrace(); }

            } // notif_type.equals("action")
            else if (notif_type.equals("notification"))
            {
                Log.e(TAG, "notif_type.equals(\"notification\")");

                try {
                    Gson gson = new Gson();
                    // Gson maps the whole payload onto Notif_info by field name; format_notif then
                    // builds the formated_text that newNotification shows.
                    Notif_info notif = gson.fromJson(object.toString(), Notif_info.class);

                    notif.format_notif(getApplicationContext(), null, null);

                    // The mere presence of "silent" suppresses the system notification, whatever
                    // its value; the notification is still saved and listed below.
                    if(!object.has("silent")) {
                        newNotification(object, notif);
                    }

                    // Profile pushes of type suspended or reactivated flip the stored account flag
                    // and save the session; getString throws if "source" or "type" is missing, and
                    // the catch below then skips the saving and listing steps that follow.
                    if(object.getString("source").equals("profile")) {
                        if (object.getString("type").equals("suspended") && Session.currentuser != null) {
                            Session.currentuser.suspended = true;
                            Session.saveState();
                        }

                        if (object.getString("type").equals("reactivated") && Session.currentuser != null) {
                            Session.currentuser.suspended = false;
                            Session.saveState();
                        }
                    }

                    // Saved first, then pushed into the notifications list screen.
                    NotifsManager.add(getApplicationContext(), notif);

                    NotifsFragment.add_notif(notif);

                } catch (Exception e) { e.printStackTrace(); Log.e("notification", "error: " + e.getMessage()); }

            } // notif_type.equals("notification")
            else if (notif_type.equals("post_chat_message"))
            {
                Log.e(TAG, "notif_type.equals(\"post_chat_message\")");

                try
                {
                    Gson gson = new Gson();

                    // The message, both users and the post each arrive as a nested JSON string in
                    // their own field and are parsed separately.
                    Message message = gson.fromJson(object.getString("message"), Message.class);
                    User remote     = gson.fromJson(object.getString("remote"),  User.class);
                    remote.checkContent();
                    User owner      = gson.fromJson(object.getString("owner"),   User.class);
                    owner.checkContent();
                    CatPost post    = gson.fromJson(object.getString("post"),    CatPost.class);

                    boolean silent = object.has("silent");

                    // messageNotification later reads the sender's name and picture and the post's
                    // title through these references.
                    message.remote = remote;
                    message.post   = post;
                    message.format_content();

                    // A Chat summary built from this single message lets the chat lists insert or
                    // refresh the conversation with its latest message, time and post title.
                    final Chat chat = new Chat();
                    chat.id = message.chat_id;
                    chat.last_message = message;
                    chat.remote = remote;
                    chat.title = post.title;
                    chat.time = message.time;
                    chat.owner = owner;

                    message.is_local = false;
                    message.time_formated = false;

                    // Stored before any screen checks, so the conversation is kept even when no UI
                    // is open.
                    ChatsManager.add(getApplicationContext(), chat);

                    // Example: with ChatActivity visible on chat 12, a message for chat 15 gives
                    // cause 1 and a notification, while one for chat 12 gives cause -1, a
                    // half-volume sound and cancellation of any chat 12 notification.
                    if(App.forground && MainActivity.instance != null) {
                        //if chat activity foreground
                        if (ChatActivity.instance != null && ChatActivity.is_on_foreground ) {

                            if (ChatActivity.instance.chat_id != message.chat_id) {
                                cause = 1; //new message to chat on chat activity foreground
                                messageNotification(message);
                            } else {
                                cause = -1; //new message and chat activity foreground same chat
                                play_message_sound(0.5f);
                                MyFirebaseMessagingService.close_notif(getApplicationContext(), message.chat_id);
                            }
                        } //if chat activity foreground
                        else if (MainActivity.instance != null && ChatActivity.instance == null && App.forground
                                && MainActivity.is_on_foreground) {
                            // With MainActivity visible, page 1 of the pager gets only a
                            // full-volume sound plus cancellation of this chat's notification; any
                            // other page gets a notification.
                            if (MainActivity.instance.viewPager.getCurrentItem() != 1) {
                                cause = 2; //new message while on main olain activity indep of msg or chat
                                messageNotification(message);
                            } else {
                                cause = -1; //new message and chats fragment on view
                                play_message_sound(1f);
                                MyFirebaseMessagingService.close_notif(getApplicationContext(), message.chat_id);
                            }
                        } //if main activity foreground
                        else if (App.forground && ChatActivity.instance != null && !ChatActivity.is_on_foreground) {
                            //if app forground but chat activity is not
                            cause = 3; //new message while app forground but chat activity not fground
                            messageNotification(message);
                        } //if app forground but chat activity is not
                        else if (App.forground && ChatActivity.instance == null && !MainActivity.is_on_foreground) {
                            //app is forground but main activity is not, cause stays 4
                            messageNotification(message);
                        } else {
                            cause = -1;
                        }} //if foreground
                    else {
                        // Reached when the app is not flagged foreground or MainActivity has no
                        // instance.
                        cause = 0; //app is completly close (not foreground, not even started)
                        messageNotification(message);
                    }

                    //cause -1 : no notification
                    // cause 0 : app not on foreground
                    // cause 1 : message not from chat
                    // cause 2 : on main screen not in messages extras
                    // cause 3 : app foreground, chat activity not on foreground
                    // cause 4 : app foreground, main activity not on foreground

                    if(cause > -1) {
                        // Only cases that produced a notification are logged.
                        Log.e("notif_cause", "cause: " + cause);
                    }

                    // Whatever the notification outcome, each existing chat list receives the chat
                    // on its UI thread.
                    if(ChatsFragment.all_instance != null) { ChatsFragment.all_instance.getActivity().runOnUiThread(new Runnable() {
                        @Override public void run() {ChatsFragment.all_instance.add_chat(chat);} });
                    }

                    // When the remote user is the post's owner the chat goes to the sent list,
                    // otherwise to the received list.
                    if(remote.id.equals(owner.id)) {
                        if(ChatsFragment.sent_instance != null) { ChatsFragment.sent_instance.getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() { ChatsFragment.sent_instance.add_chat(chat); }}); }
                    } else {
                        if(ChatsFragment.received_instance != null) { ChatsFragment.received_instance.getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                ChatsFragment.received_instance.add_chat(chat);
                            }});
                        }
                    }

                    // The message is also handed to the open chat screen, on that screen's UI
                    // thread.
                    if(ChatActivity.instance != null) { ChatActivity.instance.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            ChatActivity.instance.add_new_message(message);
                        }}); }

                } catch (Exception e) { e.printStackTrace(); Log.e("notification", "error: " + e.getMessage()); }

            } // notif_type.equals("post_chat_message")
            else if (notif_type.equals("post_chat_message_seen"))
            {
                Log.e(TAG, "notif_type.equals(\"post_chat_message_seen\")");

                try {
                    // Both fields are required; if either is missing or not numeric, the
                    // JSONException skips every update for this push.
                    final int chat_id          = object.getInt("chat_id");
                    final int remote_last_seen = object.getInt("remote_last_seen");

                    if (ChatsFragment.all_instance != null) {
                        ChatsFragment.all_instance.getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {

                                ChatsFragment.all_instance.remote_seen(chat_id, remote_last_seen);
                            }});}

                    if(ChatActivity.instance != null) {
                        ChatActivity.instance.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // The chat id is compared when the Runnable runs, so the check
                                // uses whichever chat is open at that moment.
                                if (ChatActivity.instance.chat_id == chat_id) {
                                    ChatActivity.instance.remote_seen(chat_id, remote_last_seen);
                                }

                            }});
                    }

                } catch (JSONException e) { e.printStackTrace(); Log.e("notif", "post_chat_message_seen, " + e.getMessage()); }

            } // notif_type.equals("post_chat_message_seen")

        } // remoteMessage.getData().size() > 0
    }

    /**
     * FCM calls this when it issues a new registration token; the server needs it to address
     * future pushes to this device.
     */
    @Override
    public void onNewToken(String token) {
        Log.e(TAG, "Refreshed token");

        // Send the new token to the app server.
        sendRegistrationToServer(token);
    }

    /**
     * Created on first use and reused by later calls on this service instance; its volume is set
     * only at creation, so after a first call with 0.5f a later call with 1f still plays at 0.5.
     */
    MediaPlayer mediaPlayer_message;

    void play_message_sound(float vol)
    {
        // Silent mode does nothing, normal mode plays the bundled sound and vibrate mode vibrates
        // with VIBRATE_PATTERN.
        int  ringerMode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode();
        boolean is_c           = (ringerMode == AudioManager.RINGER_MODE_NORMAL);
        boolean is_v           = (ringerMode == AudioManager.RINGER_MODE_VIBRATE);
        boolean is_s           = (ringerMode == AudioManager.RINGER_MODE_SILENT);

        if (is_s){
            return;
        }
        else if (is_c)
        {
            if(mediaPlayer_message == null) {
                try {
                    mediaPlayer_message = MediaPlayer.create(getApplicationContext(), R.raw.new_message);
                    mediaPlayer_message.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer_message.setVolume(vol, vol);

                } catch (Exception e) { e.printStackTrace(); Log.e("mediaPlayer_message", "error: " + e.getMessage()); }}

            if(mediaPlayer_message != null) {
                // Skipped when create failed and left the player null.
                mediaPlayer_message.start();
            }
        }
        else if (is_v){
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            // Android O and later take a VibrationEffect; older versions use the raw pattern
            // overload; in both -1 means no repeat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, -1));
            } else {
                v.vibrate(VIBRATE_PATTERN, -1);
            }
        }
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Posts {"token": token} to the host's update_fcm_token endpoint; every callback is empty, so
     * the result is ignored and a failed post is not retried.
     */
    private void sendRegistrationToServer(String token) {
        Log.e("background_service", "sendRegistrationToServer");

        JSONObject object = new JSONObject();
        try { object.put("token", token);
        } catch (JSONException e) { e.printStackTrace(); }

        new Network.Post(object, Network.host + "/cats/update_fcm_token",
                new Network.onTaskEnd() {
                    @Override public void onSuccess(JSONObject response) { }
                    @Override public void onFailed(String error) { }
                    @Override public void onTaskEnd(String result) { }
                }).execute();
    }

    /**
     * False whenever MainActivity has no instance, otherwise the app-wide foreground flag.
     */
    public boolean foregrounded() {
        if(MainActivity.instance == null) { return false; }

        return App.forground; }

    /**
     * Linear search returning the first record for the chat, or null when none exists or the list
     * was never created.
     */
    static MessageNotif getMessageNotif(int chat_id) {
        if(messageNotifs == null) { return null; }

        for (int i = 0; i < messageNotifs.size(); i++) {
            if (messageNotifs.get(i).chat_id == chat_id) {
                return messageNotifs.get(i);} }
        return null; }

    /**
     * Chat notifications are posted with chat_id as their id, so cancel(chat_id) removes the right
     * one; dropping the record makes the next message build a fresh notification with the counter
     * back at 1.
     */
    public static void close_notif(Context context, int chat_id)
    {
        if(notificationManager != null)
            notificationManager.cancel(chat_id);

        if(messageNotifs != null) {
            MessageNotif msg_notif = getMessageNotif(chat_id);
            if (msg_notif != null) {
                messageNotifs.remove(msg_notif);
            }
        }
    }

    /**
     * Builds or updates the single notification for the message's chat; the first message creates
     * a MessageNotif record and later ones fold into it.
     */
    private void messageNotification(Message message) {
        String content = message.message;
        String name    = message.remote.name;
        int chat_id    = message.chat_id;

        String text = name + ": " + content;

        //SPANNABLE STRINGS
        Spannable firstsp = new SpannableString(name);

        // The sender's name is bolded and coloured across its full length, then joined with ": "
        // and the content to form styledText.
        firstsp.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        firstsp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString phoneTime = new SpannableString("00:00");
        phoneTime.setSpan(new AbsoluteSizeSpan(2), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString styledText = new SpannableString(TextUtils.concat(firstsp, ": " + content));

        // English strings are the defaults; "fr" changes the summary and untitled text but keeps
        // the "Messages" title, "ar" changes all three, and any other language stays English.
        String language          = Settings.getLanguage();
        String notif_title       = "Messages";
        String titlesup          = "new message";
        String untitledString    = "No title";

        if (!language.equals("en")) {

            if (language.equals("fr")) {
                titlesup       = "nouveau message";
                untitledString = "Sans-titre";

            } else if (language.equals("ar")) {
                notif_title    = "الرسائل";
                titlesup       = "رسالة جديدة";
                untitledString = "بلا عنوان";
            }
        }

        //change notif title

        String post_title = message.post.title;
        // Example: a post titled "Kitten" gives "Messages (Kitten)"; a null or empty title gives
        // "Messages (No title)".
        notif_title += " (" + (post_title != null && post_title.length() != 0 ? post_title : untitledString) + ")";

        MessageNotif existing_notif = MyFirebaseMessagingService.getMessageNotif(chat_id);

        // A record with a built notification is updated in place; a record without one is removed
        // and a new one is made below.
        if (existing_notif != null) {
            Log.e("notification", "notif exists");

            if (existing_notif.build != null) {
                // Example: after the first message the counter is 1; a second message makes it 2
                // and the summary reads "new message +1".
                existing_notif.counter++;

                // Newest text goes first, so the accumulated text reads newest to oldest.
                existing_notif.text = text + "\n" + existing_notif.text;

                existing_notif.notificationBuilder.setContentTitle(notif_title);
                existing_notif.notificationBuilder.setContentText(styledText);
                existing_notif.notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(existing_notif.text).setBigContentTitle(notif_title));
                existing_notif.inbox.addLine(styledText).setSummaryText(titlesup + " +" + (existing_notif.counter - 1));
                existing_notif.notificationBuilder.setStyle(existing_notif.inbox);

                existing_notif.build = existing_notif.notificationBuilder.build();

                // Reusing chat_id as the id replaces the shown notification instead of adding
                // another one.
                notificationManager.notify(existing_notif.chat_id, existing_notif.build);
                return; }

            else { MyFirebaseMessagingService.messageNotifs.remove(existing_notif); }}

        Log.e("notification", "new message chatid:" + message.chat_id);
        // A new record starts with counter 1 and is added to the shared list before the
        // notification is posted.
        existing_notif         = new MessageNotif();
        existing_notif.chat_id = message.chat_id;
        existing_notif.text    = text;
        existing_notif.time    = message.time;

        existing_notif.counter++;
        MyFirebaseMessagingService.messageNotifs.add(existing_notif);

        // Request codes are the chat id so each chat notification keeps its own intents
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front with the
        // open_chat and chat_id extras instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("open_chat", true);
        intent.putExtra("chat_id", message.chat_id);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, message.chat_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap profile_pic = null;

        // Picasso's get() loads synchronously, which works here because FCM delivers pushes off
        // the main thread; an IOException leaves the notification without a large icon.
        try { profile_pic = Picasso.get().load(message.remote.picture).transform(new CircleTransform()).get(); }
        catch (IOException e) { e.printStackTrace(); }

        existing_notif.inbox.addLine(styledText).setSummaryText(titlesup);
        // setDefaults(0) turns off the system default sound, vibration and lights so the custom
        // sound and green light set below apply.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setDefaults(0)
                .setSmallIcon(R.drawable.logo_trans)
                .setContentTitle(notif_title)
                .setContentText(styledText)
                .setStyle(existing_notif.inbox)
                .setLargeIcon(profile_pic)
                .setAutoCancel(true)
                .setSound(sound)
                .setGroup(GROUP_KEY_MESSAGES)
                .setLights(Color.GREEN, 500, 500)
                .setContentIntent(pendingIntent);

        // Swiping the notification away sends this broadcast with the chat id; the chat id as
        // request code keeps one delete intent per chat.
        Intent onCancelIntent = new Intent(this, OnCancelBroadcastReceiver.class);
        onCancelIntent.putExtra("chat_id", message.chat_id);

        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), message.chat_id, onCancelIntent, 0);
        notificationBuilder.setDeleteIntent(pi);

        // Keeping the builder and a non-null build marks the record as shown, so the next message
        // for the chat takes the update path above.
        existing_notif.notificationBuilder = notificationBuilder;
        existing_notif.build = notificationBuilder.build();

        notificationManager.notify(message.chat_id, existing_notif.build);
    }

    /**
     * Shows a general notification on the second channel, using the text format_notif prepared.
     */
    private void newNotification(JSONObject object, Notif_info notif) {

        Spanned content        = notif.formated_text;

        Log.e("notification", "new notif " + object);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 makes all general notifications share one PendingIntent, which simply
        // opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String notif_title       = "Notification";

        Bitmap profile_pic = null;

        // Only a non-empty img_url is loaded, as a path appended to the server host; a failed load
        // leaves the large icon null.
        if(notif.img_url.length() > 0) {
            try { profile_pic = Picasso.get().load(Network.host + notif.img_url).transform(new CircleTransform()).get(); }
            catch (IOException e) { e.printStackTrace(); }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notifs_channelId)
                .setDefaults(0)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.logo_trans)
                .setContentTitle(notif_title)
                .setContentText(content)
                .setLargeIcon(profile_pic)
                .setAutoCancel(true)
                .setSound(sound)
                .setLights(Color.BLUE, 500, 500)
                .setContentIntent(pendingIntent);

        // The negated source_pk is used as the id, so for positive ids it stays apart from chat
        // notifications keyed by chat_id; a later notification with the same source_pk replaces
        // the earlier one.
        notificationManager.notify(-notif.source_pk, notificationBuilder.build());
    }

    /**
     * Per-chat notification state kept in the static messageNotifs list: counter counts the
     * messages folded in, text holds them newest first, inbox keeps the posted lines, and build
     * stays null until the notification has been shown.
     */
    class MessageNotif {
        int chat_id;
        int counter = 0;

        String text;
        String time;
        Spannable firstsp;
        NotificationCompat.Builder notificationBuilder;

        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();

        Notification build;
    }
}
