/*
 * Holds the fields of a request tied to a User profile: a name display choice, clinic details,
 * several document strings and matching bitmaps, with empty-string and false defaults.
 */
package classes;

import android.graphics.Bitmap;

import com.velbetra.adoptini.User;

public class ACTrequest {

    public int id;
    public String date;

    public User profile;

    public String changing_to="";

    public int display_name_as = 0;
    public String full_name_first="";
    public String full_name_last="";
    public boolean have_clinic=false;
    public String clinic_name="";
    public String letter="";
    public String avn="";
    public String identity="";
    public String diplome="";

    public Bitmap bitmap_identity,bitmap_avn,bitmap_diplome;

}
