// Stand-in for the Broccoli placeholder library (me.samlss.broccoli): keeps the placeholders added
// for views; show() puts each placeholder drawable as the view's background and makes text
// transparent, clearAllPlaceholders() gives every view back its own background and text colours.
package me.samlss.broccoli;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

public class Broccoli {

    /** Placeholders by view; adding one for a view that already has one replaces it. */
    private final Map<View, PlaceholderParameter> placeholders = new LinkedHashMap<>();
    /** What each view looked like before show() covered it. */
    private final Map<View, Original> originals = new LinkedHashMap<>();

    public Broccoli() {}

    public void addPlaceholder(PlaceholderParameter parameter) {
        if (parameter == null || parameter.getView() == null) {
            return;
        }
        placeholders.put(parameter.getView(), parameter);
    }

    public void show() {
        for (Map.Entry<View, PlaceholderParameter> entry : placeholders.entrySet()) {
            View view = entry.getKey();
            if (!originals.containsKey(view)) {
                originals.put(view, new Original(view));
            }
            Drawable drawable = entry.getValue().getDrawable();
            if (view.getBackground() != drawable) {
                stop(view.getBackground());
                view.setBackground(drawable);
            }
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(Color.TRANSPARENT);
                ((TextView) view).setHintTextColor(Color.TRANSPARENT);
            }
        }
    }

    public void clearAllPlaceholders() {
        for (Map.Entry<View, Original> entry : originals.entrySet()) {
            View view = entry.getKey();
            stop(view.getBackground());
            entry.getValue().restore(view);
        }
        originals.clear();
        placeholders.clear();
    }

    private static void stop(Drawable drawable) {
        if (drawable instanceof BroccoliGradientDrawable) {
            ((BroccoliGradientDrawable) drawable).stop();
        }
    }

    private static final class Original {

        private final Drawable background;
        private final ColorStateList textColors;
        private final ColorStateList hintColors;

        Original(View view) {
            background = view.getBackground();
            if (view instanceof TextView) {
                textColors = ((TextView) view).getTextColors();
                hintColors = ((TextView) view).getHintTextColors();
            } else {
                textColors = null;
                hintColors = null;
            }
        }

        void restore(View view) {
            view.setBackground(background);
            if (view instanceof TextView) {
                if (textColors != null) {
                    ((TextView) view).setTextColor(textColors);
                }
                if (hintColors != null) {
                    ((TextView) view).setHintTextColor(hintColors);
                }
            }
        }
    }
}
