/*
 * Plain holder for one menu entry: texts, an icon resource with a tint defaulting to white, a
 * notification count, flags and a click handler.
 */
package classes;

import android.graphics.Color;
import android.view.View;

public class More {
    public String title;
    public String description;
    public String notifs_text;
    public int drawable = 0;
    public int drawable_tint = Color.WHITE;
    public int notifs_count;
    public boolean is_new = false;
    public boolean active = true;

    public View.OnClickListener onClickListener;
}
