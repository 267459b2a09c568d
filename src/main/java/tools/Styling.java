package tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velbetra.adoptini.R;

public class Styling {

    /**
     * The spinner takes the theme's primary colour on the theme's light background.
     */
    public static void styleSwipeRefrech(Context context, SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeColors(Tools.getColorFromAttr(context, R.attr.colorPrimary));
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Tools.getColorFromAttr(context, R.attr.colorB_Light));
    }

    /**
     * Draws the view, at its current size, into a new bitmap. The view must have been laid out.
     */
    public static Bitmap loadBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
