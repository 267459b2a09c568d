/*
 * A ViewPager whose height is set to that of its tallest child instead of the height it is given.
 */
package CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ViewPager_wrap extends ViewPager{
    public ViewPager_wrap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass lets ViewPager set up and measure its pages before their heights are
        // read.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);

        int wrapHeight = 0;

        // Children get the pager's width minus padding, clamped at zero, in the parent's width
        // mode.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, width - getPaddingLeft()
                        - getPaddingRight()), MeasureSpec.getMode(widthMeasureSpec));

        for (int i = 0, count = getChildCount(); i < count; ++i) {
            final View child = getChildAt(i);
            // UNSPECIFIED height lets each child report its natural height.
            child.measure(childWidthSpec, MeasureSpec.UNSPECIFIED);

            final int h = child.getMeasuredHeight();

            if (h > wrapHeight) {
                wrapHeight = h;
            }
        }

        int heightSpec = heightMeasureSpec;

        // If every child measures zero the original spec is kept; otherwise height is exactly the
        // tallest, e.g. children of 120 and 300 px give 300.
        if (wrapHeight != 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(wrapHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightSpec);

    }
}
