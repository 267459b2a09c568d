/*
 * Plain holder of one user's contact details: boolean flags mark which channels apply, and the
 * strings carry the matching number, link or username.
 */
package classes;

import com.velbetra.adoptini.User;

public class Contact {
    public boolean isPhone = false;
    public boolean isFb = false;
    public boolean isInsta = false;
    public boolean none = false;
    public boolean isTelegram = false;
    public boolean isWhatsapp = false;

    public User user;
    public String whatsapp_number;
    public String phone_number;
    public String fb_url;
    public String instagram_username;
    public String telegram_username;
}
