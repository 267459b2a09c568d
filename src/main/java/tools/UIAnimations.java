/*
 * Builds a short horizontal shake animation for callers to start on a view.
 */
package tools;

import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public class UIAnimations {
    private final static float MAGNITUDE = 10;
    private final static float CYCLE = 7;
    private final static int DURATION = 500;

    public static TranslateAnimation shakeError() {
        TranslateAnimation shake = new TranslateAnimation(0, MAGNITUDE, 0,0);
        shake.setDuration(DURATION);
        // The sine-based interpolator swings the 10-unit offset both ways seven times over 500 ms,
        // ending back at zero.
        shake.setInterpolator(new CycleInterpolator(CYCLE));
        return shake;
    }
}
