/*
 * Holds one user's profile as parsed from server JSON, plus three flags (loading, faild_load,
 * nothing_found) that turn an instance into a placeholder row for list adapters such as the one in
 * TrustedActivity. The no-argument constructor sets empty-string and false defaults, which Gson
 * keeps for fields absent from the JSON, and the contact helpers treat those empty strings as "not
 * set". checkContent chooses the picture from the linked social account, and update_fcm_token
 * fetches the Firebase messaging token and posts it to the server.
 */
package com.velbetra.adoptini;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Cloneable {
    public boolean loading;
    public boolean faild_load;
    public boolean nothing_found;

    public Integer id;
    public String email,name;
    public String picture,month_joined,year_joined;
    public Boolean kyc_status;
    public boolean mod,trusted,suspended,have_set_password,accepted_terms_messaging;
    public String username;
    public String account_type,account_type_change_to;
    public boolean account_type_change_pending;
    public String profile_pic_facebook,profile_pic_google;
    public boolean is_facebook_user,is_google_user;
    public boolean show_online_status;
    public String title,description,last_seen, status,address;
    public String wilaya, city;
    public Integer zip_code;
    public String gender, dob,langs,skills;
    public boolean show_age,show_gender;
    public Boolean verified;
    public String profile_picture;
    public boolean pro, premium;
    public int followers,following,posts;

    public int rating_count;
    public String joined_date;
    public Boolean have_pets,owned_pets_past;
    public boolean online;
    public int owned_pets_number;
    public double total_earned,total_spent;

    public boolean rated;

    public int rating;

    //contact methods
    public String phone;
    public boolean public_contact_methods;
    public String social_fb_url, social_whatsapp_number, social_telegram_username,social_instagram_username;


    /**
     * Fields left out here, such as picture, title and kyc_status, start as null rather than
     * empty.
     */
    public User(){
        loading = false;
        faild_load = false;
        nothing_found = false;

        id = null;
        email = "";
        name = "";

        mod = false;
        trusted = false;
        have_set_password = false;
        suspended = false;
        accepted_terms_messaging = false;
        username = "";
        account_type = "";
        account_type_change_to = "";
        account_type_change_pending = false;
        show_online_status = true;

        wilaya = "";
        city = "";
        // A missing zip code reads as -1, not null.
        zip_code = -1;
        verified = false;

        profile_picture = "";
        address = "";
        have_pets = false;
        owned_pets_past = false;
        followers = 0;
        following=0;
        posts = 0;
        phone = "";
        social_fb_url = "";
        social_whatsapp_number = "";
        social_telegram_username = "";
        social_instagram_username = "";
    }

    /**
     * Counts the non-empty contact fields and reports whether the count is above zero. Example:
     * only a Telegram username gives a count of 1 and true.
     */
    public boolean has_contact_methods() {
        int i = 0;
        if(!phone.equals("")){i++;}
        if(!social_fb_url.equals("")){i++;}
        if(!social_whatsapp_number.equals("")){i++;}
        if(!social_telegram_username.equals("")){i++;}
        if(!social_instagram_username.equals("")){i++;}
        if(i>0){return true;}
        return false;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
     * user; an empty number does nothing.
     */
    public void call_phone(Context context){
        if(phone.equals("")){return;}
        Intent phone_intent = new Intent(Intent.ACTION_DIAL);
        phone_intent.setData(Uri.parse("tel:"+phone));
        context.startActivity(phone_intent);
    }

    public void open_whatsup(Context context){
        if(social_whatsapp_number.equals("")){return;}
        // The number is appended as stored, with no formatting.
        Intent whatsapp_intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://wa.me/"+social_whatsapp_number));
        context.startActivity(whatsapp_intent);
    }

    public void open_telegram(Context context){
        if(social_telegram_username.equals("")){return;}
        Intent telegram_intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://t.me/"+ social_telegram_username));
        context.startActivity(telegram_intent);
    }

    public void open_fb(Context context){
        if(social_fb_url.equals("")){return;}
        // Unlike the other helpers, the Facebook field holds a full URL and is opened as is.
        Intent fb_intent = new Intent(Intent.ACTION_VIEW,Uri.parse(social_fb_url));
        context.startActivity(fb_intent);
    }

    public void open_insta(Context context){
        if(social_instagram_username.equals("")){return;}
        Intent insta_intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.instagram.com/"+ social_instagram_username));
        context.startActivity(insta_intent);
    }


    /**
     * The token arrives asynchronously; on failure it is only logged and nothing is sent.
     */
    public void update_fcm_token(Context context) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.e("UserClass", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        String token = task.getResult();
                        send_to_server(token);
                    }
                });
    }

    /**
     * Posts the token and ignores the outcome, as every callback is empty.
     */
    void send_to_server(String token){
        JSONObject post_data = new JSONObject();
        try {
            post_data.put("token",token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Network.Post post = new Network.Post(post_data, Network.host + "/cats/update_fcm_token", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String string) {

            }

            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onFailed(String errorMsg) {

            }
        });
        post.execute();
    }

    /**
     * Google is checked last, so if both flags are set its picture wins; with neither flag,
     * picture keeps its parsed value.
     */
    public void checkContent(){
        if(is_facebook_user){
            picture = profile_pic_facebook;
        }
        if(is_google_user){
            picture = profile_pic_google;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
