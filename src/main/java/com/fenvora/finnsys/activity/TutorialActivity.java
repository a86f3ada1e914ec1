/*
 * Runs a full-screen, swipeable tutorial whose pages are TutorialFragment instances numbered from
 * 1, with the page count taken from Config.NO_OF_TUTORIAL_PAGES. On each page change the listener
 * fills the matching one of four dot indicators, using the common or custom drawables depending on
 * the build flags, and on positions 2 and 3 swaps the skip and start-now buttons. Both buttons
 * open UserLoginActivity and close the tutorial.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.fragment.TutorialFragment;

public class TutorialActivity extends AppCompatActivity {
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private TutorialPagerAdapter mTutorialPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this runs ahead of
        // the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Both layouts must contain the pager, the four indicators and both buttons, since the
        // view IDs used below are shared.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_tutorial);
        } else {
            setContentView(R.layout.custom_activity_tutorial);
        }

        // Create the adapter that will return a fragment for each of the
        // tutorial pages.
        mTutorialPagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        // ViewPager does not call onPageSelected for the first page shown, so the starting
        // indicator and button visibility come from the layout itself.
        mViewPager.setAdapter(mTutorialPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ImageView indicator1 = findViewById(R.id.indicator1);
                ImageView indicator2 = findViewById(R.id.indicator2);
                ImageView indicator3 = findViewById(R.id.indicator3);
                ImageView indicator4 = findViewById(R.id.indicator4);

                TextView skipButton = findViewById(R.id.skip_button);
                Button startNowButton = findViewById(R.id.start_now);

                // Only positions 0 to 3 are handled; with more pages, later positions leave the
                // indicators and buttons as they were.
                switch (position) {
                    // Positions 0 and 1 set only the dots and leave the buttons unchanged.
                    case 0:
                        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                            indicator1.setImageResource(R.drawable.circle_indicator_filled);
                            indicator2.setImageResource(R.drawable.circle_indicator_hollow);
                            indicator3.setImageResource(R.drawable.circle_indicator_hollow);
                            indicator4.setImageResource(R.drawable.circle_indicator_hollow);
                        } else {
                            indicator1.setImageResource(R.drawable.custom_circle_indicator_filled);
                            indicator2.setImageResource(R.drawable.custom_circle_indicator_hollow);
                            indicator3.setImageResource(R.drawable.custom_circle_indicator_hollow);
                            indicator4.setImageResource(R.drawable.custom_circle_indicator_hollow);
                        }
                        break;
                    case 1:
                        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                            indicator1.setImageResource(R.drawable.circle_indicator_hollow);
                            indicator2.setImageResource(R.drawable.circle_indicator_filled);
                            indicator3.setImageResource(R.drawable.circle_indicator_hollow);
                            indicator4.setImageResource(R.drawable.circle_indicator_hollow);
                        } else {
                            indicator1.setImageResource(R.drawable.custom_circle_indicator_hollow);
                            indicator2.setImageResource(R.drawable.custom_circle_indicator_filled);
                            indicator3.setImageResource(R.drawable.custom_circle_indicator_hollow);
                            indicator4.setImageResource(R.drawable.custom_circle_indicator_hollow);
                        }
                        break;
                    case 2:
                        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                            indicator1.setImageResource(R.drawable.circle_indicator_hollow);
                            indicator2.setImageResource(R.drawable.circle_indicator_hollow);
                            indicator3.setImageResource(R.drawable.circle_indicator_filled);
                            indicator4.setImageResource(R.drawable.circle_indicator_hollow);
                        } else {
                            indicator1.setImageResource(R.drawable.custom_circle_indicator_hollow);
                            indicator2.setImageResource(R.drawable.custom_circle_indicator_hollow);
                            indicator3.setImageResource(R.drawable.custom_circle_indicator_filled);
                            indicator4.setImageResource(R.drawable.custom_circle_indicator_hollow);
                        }
                        // Reaching position 2, for example when swiping back from the last page,
                        // shows skip again and hides start now.
                        skipButton.setVisibility(View.VISIBLE);
                        startNowButton.setVisibility(View.GONE);
                        break;
                    case 3:
                        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                            indicator1.setImageResource(R.drawable.circle_indicator_hollow);
                            indicator2.setImageResource(R.drawable.circle_indicator_hollow);
                            indicator3.setImageResource(R.drawable.circle_indicator_hollow);
                            indicator4.setImageResource(R.drawable.circle_indicator_filled);
                        } else {
                            indicator1.setImageResource(R.drawable.custom_circle_indicator_hollow);
                            indicator2.setImageResource(R.drawable.custom_circle_indicator_hollow);
                            indicator3.setImageResource(R.drawable.custom_circle_indicator_hollow);
                            indicator4.setImageResource(R.drawable.custom_circle_indicator_filled);
                        }
                        // The last handled page replaces skip with start now.
                        skipButton.setVisibility(View.GONE);
                        startNowButton.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Skip and start now share one listener; finish removes the tutorial, so going back from
        // the login screen does not return here.
        View.OnClickListener goToLoginClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TutorialActivity.this, UserLoginActivity.class);
                startActivity(intent);
                finish();
            }
        };

        findViewById(R.id.skip_button).setOnClickListener(goToLoginClickListener);
        findViewById(R.id.start_now).setOnClickListener(goToLoginClickListener);
    }

    /**
     * FragmentPagerAdapter calls getItem only when a position has no fragment yet; after that the
     * existing fragment is reused.
     */
    public class TutorialPagerAdapter extends FragmentPagerAdapter {

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are numbered from 1, so position 0 gives TutorialFragment.newInstance(1).
            return TutorialFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Four indicators and four handled positions exist, so a count above four leaves the
            // later pages without a dot.
            return Config.NO_OF_TUTORIAL_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only the first three positions get a title; position 3 and any later one get null.
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            return null;
        }
    }
}
