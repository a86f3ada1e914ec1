/*
 * Shows a three-slide onboarding pager, then hands off to ARNActivity. The pager adapter builds
 * each slide from three parallel arrays, and the indicator follows the pager. A page-change
 * listener hides the skip text on the final slide. The next button on the last slide and the skip
 * text both complete onboarding the same way: they store the "on_boarding_completed" flag through
 * SessionUtil, start ARNActivity and finish, so the intro is left off the back stack.
 */
package com.fenvora.finnsys.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.SessionUtil;
import com.rd.PageIndicatorView;

public class AppIntroActivity extends AppCompatActivity {

    private AppIntroPagerAdapter appIntroPagerAdapter;
    private ViewPager slidePager;

    private PageIndicatorView circlePageIndicator;
    ImageView btNext;
    TextView tvSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_intro);

        btNext = (ImageView) findViewById(R.id.btNext);
        tvSkip = (TextView) findViewById(R.id.tvSkip);
        circlePageIndicator = (PageIndicatorView) findViewById(R.id.indicator);

        // The adapter uses the activity context only to get its LayoutInflater; its page count of
        // 3 comes from the length of the drawable array.
        appIntroPagerAdapter = new AppIntroPagerAdapter(this);

        slidePager = (ViewPager) findViewById(R.id.pager);
        slidePager.setAdapter(appIntroPagerAdapter);
        slidePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                // Visibility is reset first so that swiping back from the last slide brings the
                // skip text back. The check reads the pager's current item rather than the
                // callback argument, and index 2 is the last of the three slides.
                tvSkip.setVisibility(View.VISIBLE);
                // Skip is pointless on the last page
                if (slidePager.getCurrentItem() == 2) {
                    tvSkip.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Index 2 is the last slide, so this branch completes onboarding; on slides 0 and
                // 1 the pager advances by one, for example from 1 to 2. If slides are added or
                // removed, this constant and the one in onPageSelected must follow getCount.
                if (slidePager.getCurrentItem() == 2) {
                    SessionUtil.saveValueForKey(AppIntroActivity.this, "on_boarding_completed", "1");
                    Intent intent = new Intent(AppIntroActivity.this, ARNActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    slidePager.setCurrentItem(slidePager.getCurrentItem() + 1);
                }
            }
        });

        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The stored value is the string "1", written through the same SessionUtil key as
                // the last-slide next button.
                SessionUtil.saveValueForKey(AppIntroActivity.this, "on_boarding_completed", "1");
                Intent intent = new Intent(AppIntroActivity.this, ARNActivity.class);
                startActivity(intent);
                finish();
            }
        });

        circlePageIndicator.setViewPager(slidePager);
    }

    /**
     * Supplies one inflated view per page. mHeaders, mDescriptions and mResources are all read at
     * the same position, so all three must be as long as getCount, which is taken from mResources.
     */
    public class AppIntroPagerAdapter extends PagerAdapter {

        private Context context;
        private LayoutInflater mLayoutInflater;
        private String[] mHeaders = {"Learn & Plan", "Online Onboarding", "Invest & Track"};
        private String[] mDescriptions = {
                "Goal planning tools, Knowledge based Articles, Map goal to Investments, Financial calculators & more",
                "Video KYC, FATCA Declarations, Transaction account activations, NSE & BSE support and more",
                "Risk grading,Recommendations, Transactions, Portfolio tracking, Smart Reports & more"};

        private int[] mResources = {R.drawable.ic_intro1, R.drawable.ic_intro2, R.drawable.ic_intro3};

        public AppIntroPagerAdapter(Context context) {
            this.context = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mResources.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the inflated view itself, which instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // attachToRoot is false because the adapter adds the view to the container itself a
            // few lines below, as the pager expects.
            View itemView = mLayoutInflater.inflate(R.layout.item_app_intro, container, false);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.imgIntro);

            TextView txtHeader = (TextView) itemView.findViewById(R.id.tvTitle);
            TextView txtDescription = (TextView) itemView.findViewById(R.id.tvDescription);
            txtHeader.setText(mHeaders[position]);
            txtDescription.setText(mDescriptions[position]);
            imageView.setImageResource(mResources[position]);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key object is the view returned by instantiateItem and is cast to
            // RelativeLayout, so the root of item_app_intro is expected to be of that type.
            container.removeView((RelativeLayout) object);
        }

        public int dp2px(Context context, int dp) {
            // Multiplies by the display density and rounds, for example 16 dp at density 2.0 gives
            // 32 px.
            return Math.round(dp * context.getResources().getDisplayMetrics().density);
        }
    }
}
