// Stand-in for the Toasty library (es.dmoral.toasty): styled toasts. Here each call returns a plain
// android.widget.Toast made by Toast.makeText, ready for show(); the style is not drawn.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public final class Toasty {

    private Toasty() {}

    public static Toast normal(Context context, CharSequence message) {
        return make(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast normal(Context context, CharSequence message, int duration) {
        return make(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message) {
        return make(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast warning(Context context, CharSequence message) {
        return make(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return make(context, message, duration);
    }

    public static Toast error(Context context, CharSequence message) {
        return make(context, message, Toast.LENGTH_SHORT);
    }

    private static Toast make(Context context, CharSequence message, int duration) {
        // The real library accepts any duration; Toast only knows short and long.
        int length = duration == Toast.LENGTH_SHORT || duration == Toast.LENGTH_LONG
                ? duration : (duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        return Toast.makeText(context, message, length);
    }
}
