/*
 * Serves pages that already exist as children of the ViewPager: instantiateItem returns the child
 * at the position and destroyItem removes nothing. The page count comes from the constructor or
 * setCount.
 */
package CustomViews;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class ViewPageAdapter extends PagerAdapter {

    int count = 1;
    public ViewPageAdapter(int count)
    {
        this.count=count;
    }
    public void setCount(int count)
    {
        this.count=count;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Position must be below the container's child count; the child is both page object and
        // view, which isViewFromObject compares by identity.
        return container.getChildAt(position);

    }

    @Override
    public int getCount()
    {
        return count;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    @Override
    public boolean isViewFromObject( View view, Object object) {
        return view == object;
    }





}
