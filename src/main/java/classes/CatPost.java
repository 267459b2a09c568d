/*
 * Holds one animal post: its animal, breed and color, its adoption, sale, lost and found details,
 * photos, counters and UI flags such as loading and ad slots. generate_content renders the color
 * icon at 50 pixels. check_content replaces an empty title with a localized placeholder.
 * getHairLength maps an index from 0 to 3 to a hair length label.
 */
package classes;

import android.content.Context;

import com.velbetra.adoptini.R;
import com.google.android.gms.ads.nativead.NativeAd;

public class CatPost {

    public Animal animal;
    public Breed breed;
    public int id;
    public CatColor color;
    public String sex;
    public String title;
    public String description;
    public String health;
    public String birth_date;
    public String date_posted;
    public String last_seen;
    public String lost_date;
    public String lost_location;
    public int lost_radius;
    public String found_date;
    public String found_location;
    public int found_radius;
    public float price;
    public boolean liked;
    public boolean vaccinated,sterilized,house_trained,special_needs;
    public boolean closed = false;

    public boolean approved = false;

    public boolean declined = false;

    public boolean show_admin_tools = false;

    public boolean has_set_loading;
    public boolean is_ad;
    public NativeAd ad;

    /**
     * Defaults describe an adoption post: for_adoption is true and the sale, lost and found flags
     * are false.
     */
    public boolean for_adoption = true, for_sale = false, lost = false, found = false, open_for_negotiation = false;
    public int lost_prize = 0;

    public int visits = 0;
    public String liked_by_last = "";
    public int likes = 0;
    public boolean liked_by_owner = false;

    public String adopted_date;
    public boolean adopted;

    /**
     * Shared static array. The Context overload overwrites it with localized labels, so the plain
     * overload returns these built-in words until that overload has run once. Indexes outside 0 to
     * 3 are out of range.
     */
    public static String[] hair_lenghts = {"short","medium","long","hairless"};

    public String closed_date;
    public boolean is_loading;

    public String photo_1 = "";
    public String photo_2 = "";
    public String photo_3 = "";
    public String photo_4 = "";
    public static void like_post() {

    }
    public static void unlike() {

    }


    public boolean is_reload;

    public int hair_length;

    public boolean seen = false;

    public String location;

    public String city;
    public String wilaya;
    public String address;

    public void generate_content(){
        if(color != null)
           color.generate_icon(50);


    }

    public void check_content(Context c){
        // title must be non-null, and only an empty title is replaced.
        if(this.title.length() == 0) {
            this.title = c.getString(R.string.no_title);
        }
    }

    public static String getHairLength(Context c, int index){

          hair_lenghts[0] = c.getString(R.string.short_hair);
          hair_lenghts[1] = c.getString(R.string.medium);
          hair_lenghts[2] = c.getString(R.string.long_hair);
          hair_lenghts[3] = c.getString(R.string.hairless);

          return hair_lenghts[index];
    }

    public static String getHairLength(int index){

        return hair_lenghts[index];
    }

}
