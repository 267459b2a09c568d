/*
 * Pickerview_item is one option of a picker, with an icon from a drawable, a bitmap or a URL, plus
 * display flags.
 */
package classes;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class Pickerview_item {
    public Drawable icon;
    public Bitmap icon_bitmap;
    public String value = "";
    public String image_url = "";
    public boolean use_big_icon = false;
    public boolean icon_no_tint = false;
}
