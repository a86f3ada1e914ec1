/*
 * Hosts the step-by-step create-account flow. It sets up the toolbar and the header, starts with
 * CreateClientInvestorDetailsFragment, and exposes a step indicator that other code can move or
 * hide through setStateProgressBar and showHideState. Back presses go first to the topmost
 * fragment, which can consume them, before the normal fragment pop.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.fragment.CreateClientInvestorDetailsFragment;
import com.kofigyan.stateprogressbar.StateProgressBar;

public class CreateClientActivity extends AppCompatActivity{

    private StateProgressBar stateProgressBar;
    private TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_create_client);
        else
            setContentView(R.layout.custom_activity_create_client);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Create Account");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        // Added only on first creation; after recreation the fragment manager restores its own
        // fragments, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            CreateClientInvestorDetailsFragment createClientInvestorDetailsFragment = CreateClientInvestorDetailsFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, createClientInvestorDetailsFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        }

        tvGroupHeadName = (TextView) findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = (TextView) findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = (TextView) findViewById(R.id.tvAdvisor);
        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        // Assigned last in onCreate, so setStateProgressBar and showHideState work only once
        // onCreate has reached this point.
        stateProgressBar = (StateProgressBar) findViewById(R.id.state_progress);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Utility sees every touch first, and the event then continues to normal dispatch.
        Utility.dispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // The last entry of getFragments is taken as the visible fragment. If its backPressed
        // returns true the event stops here; otherwise the fragment below it, if it implements
        // IFragmentVisibleListener, is told it is becoming visible before super pops the stack.
        if (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 0) {
            Fragment currentFragment = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1);
            if (currentFragment instanceof IFragmentBackPressedListener) {
                if (((IFragmentBackPressedListener) currentFragment).backPressed()) {
                    return;
                }
                else {
                    if (getSupportFragmentManager().getFragments().size() > 1) {
                        Fragment previousFragment = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 2);
                        if (previousFragment instanceof IFragmentVisibleListener) {
                            ((IFragmentVisibleListener) previousFragment).onFragmentVisible();
                        }
                    }
                }
            }
        }
        // Reached when there are no fragments, when the top fragment is not an
        // IFragmentBackPressedListener, or when it declined the event.
        super.onBackPressed();
    }

    public void setStateProgressBar(StateProgressBar.StateNumber stateNumber){
        stateProgressBar.setCurrentStateNumber(stateNumber);
    }

    public void showHideState(boolean isShow){
        if(isShow)
            stateProgressBar.setVisibility(View.VISIBLE);
        else
            stateProgressBar.setVisibility(View.GONE);
    }
}
