/*
 * Runs a three-page intro in a ViewPager with a dots indicator and two buttons. The guest button
 * marks the first launch as done and closes the screen. The login button steps forward a page at a
 * time, is relabelled "login" on the last page, and from there marks the first launch done,
 * finishes, and calls login() on MainActivity.instance if one exists. Back steps to the previous
 * page, and on the first page sends the whole task to the background instead of closing.
 */
package com.velbetra.adoptini;

import CustomViews.ViewPageAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

public class WelcomeActivity extends BaseActivity {

    DotsIndicator dotsIndicator;
    Button btn_continue_as_guest, btn_login;

    /**
     * Sizes the page, title and description arrays, the adapter and the offscreen limit; the page
     * views and strings are filled at fixed indices 0 to 2, so a different count also needs
     * matching page views and strings.
     */
    int pages_count = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        LottieCompositionFactory.fromRawRes(this, R.raw.lottie_cats_lover)
                .addListener(new LottieListener<LottieComposition>() {
                    @Override
                    public void onResult(LottieComposition result) {
                    }
                });

        dotsIndicator = findViewById(R.id.dotsIndicator);
        btn_login = findViewById(R.id.btn_login);
        btn_continue_as_guest = findViewById(R.id.btn_continue_as_guest);

        btn_continue_as_guest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.mark_not_first_launch();
                finish();
            }
        });
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        // Each page is a view already in the activity layout, and looking up title and description
        // inside that page view finds that page's own copies of the shared ids.
        View[] pagesOfIntro = new View[pages_count];
        pagesOfIntro[0] = findViewById(R.id.page_1);
        pagesOfIntro[1] = findViewById(R.id.page_2);
        pagesOfIntro[2] = findViewById(R.id.page_3);
        String[] titles = new String[pages_count];
        titles[0] = getString(R.string.find_your_future_pet);
        titles[1] = getString(R.string.offer_a_pet_for_adoption);
        titles[2] = getString(R.string.welcome_to_adoptini);
        String[] descs = new String[pages_count];
        descs[0] = getString(R.string.welcome_desc1);
        descs[1] = getString(R.string.welcome_desc2);
        descs[2] = getString(R.string.welcome_desc3);

        for (int i=0; i < pages_count; i++){
            TextView title = pagesOfIntro[i].findViewById(R.id.title);
            TextView description = pagesOfIntro[i].findViewById(R.id.description);
            title.setText(titles[i]);
            description.setText(descs[i]);
        }

        ViewPageAdapter adapter = new ViewPageAdapter(pages_count);

        viewpager = findViewById(R.id.viewpager);
        // With a limit equal to the page count, the pager keeps every page alive, so texts set
        // once above remain in place.
        viewpager.setOffscreenPageLimit(pages_count);
        viewpager.setAdapter(adapter);
        dotsIndicator.setViewPager(viewpager);
        // The button text changes only when a page is selected. For example, selecting position 2
        // (pages_count - 1) shows "login", and moving back to 1 shows "continue" again.
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // the last page turns the button into the login action
                if (position == pages_count - 1)
                    btn_login.setText(WelcomeActivity.this.getString(R.string.login));
                else
                    btn_login.setText(WelcomeActivity.this.getString(R.string.text_continue));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * On pages 0 and 1 this animates to the next page. On the last page it finishes first and then
     * asks the existing main screen to start its login.
     */
    void next(){
        if (viewpager.getCurrentItem() < pages_count - 1)
            viewpager.setCurrentItem(viewpager.getCurrentItem()+1, true);
        else {
            Settings.mark_not_first_launch();
            finish();
            if(MainActivity.instance != null)
                MainActivity.instance.login();
        }
    }
    void back(){

    }

    /**
     * Assigned in onCreate, so next() and onBackPressed() rely on onCreate having run first.
     */
    ViewPager viewpager;

    @Override
    public void onBackPressed() {
        // On page 0 this does not finish the activity, so the intro stays until guest or login is
        // chosen.
        if (viewpager.getCurrentItem() > 0)
            viewpager.setCurrentItem(viewpager.getCurrentItem()-1, true);
        else
            moveTaskToBack(true);
    }

}
