/*
 * Hosts the goal screens in one fragment container and picks the first one from the launching
 * intent: a "goalType" extra opens the new-goal form, a "show_goal_list" extra opens the
 * create-goal screen, and anything else opens the goal list. The public showAddIcon flag links the
 * toolbar to the fragment stack. Tapping add clears it and stacks a create-goal fragment, and
 * onBackPressed sets it again once the goal list is back on top. A back press goes first to the
 * top fragment, then to the fragment it will uncover, and only then is the stack popped.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.AddressKYCFragment;
import com.fenvora.finnsys.fragment.CreateGoalFragment;
import com.fenvora.finnsys.fragment.CreateNewGoalFragment;
import com.fenvora.finnsys.fragment.GoalListFragment;

/**
 * Activity used to hold the GoalFragments for creating and modifying Goals
 *
 */

public class GoalsActivity extends AppCompatActivity {

    /**
     * Read by onCreateOptionsMenu each time invalidateOptionsMenu rebuilds the menu. Cleared when
     * the add action stacks a create-goal screen, and set again when back navigation returns to
     * the goal list.
     */
    public boolean showAddIcon = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_goals);
        else
            setContentView(R.layout.custom_activity_goals);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this,R.drawable.ic_back_arrow_white));
        setTitle("Goals");

        // The subtitle appears only for a stored count that is neither empty nor "0". For example
        // "3" gives "3 Goals Created", while a missing key or "0" leaves no subtitle.
        String goalCount = SessionUtil.getValueForKey(GoalsActivity.this, "goalCount");
        if (!TextUtils.isEmpty(goalCount) && !goalCount.equalsIgnoreCase("0"))
            getSupportActionBar().setSubtitle(goalCount + " Goals Created");
        //Load the initial fragment depending on the intent extras, unless the restored ones are back
        if (savedInstanceState != null)
            return;
        if (getIntent() != null && getIntent().hasExtra("goalType")) {
            CreateNewGoalFragment createNewGoalFragment = CreateNewGoalFragment.newInstance();
            Bundle bundle = new Bundle();
            // goalType falls back to 0 if the extra holds another type. The goal string is passed
            // on as is and is null when the intent has no "goal" extra.
            bundle.putInt("goalType", getIntent().getIntExtra("goalType", 0));
            bundle.putString("goal", getIntent().getStringExtra("goal"));
            createNewGoalFragment.setArguments(bundle);
            // Only this branch adds its first screen to the back stack; the other two just replace
            // the container.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, createNewGoalFragment)
                    .addToBackStack(CreateNewGoalFragment.class.getName())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commit();
        } else if (getIntent() != null && getIntent().hasExtra("show_goal_list")) {
            CreateGoalFragment createGoalFragment = CreateGoalFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, createGoalFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commit();
        } else {
            GoalListFragment goalListFragment = GoalListFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, goalListFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showAddIcon) {
            MenuInflater inflater = getMenuInflater();
            // Returning false while the flag is cleared keeps the menu from being shown, so the
            // add action is unavailable while a create-goal screen is on top.
            inflater.inflate(R.menu.menu_add, menu);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_add:
                // The flag is cleared before invalidateOptionsMenu, so the rebuilt menu sees it
                // and drops the add icon.
                showAddIcon = false;
                invalidateOptionsMenu();
                CreateGoalFragment createNewGoal = CreateGoalFragment.newInstance();
                // add rather than replace keeps the goal list beneath the new screen, and the back
                // stack entry lets one back press remove just this screen.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, createNewGoal)
                        .addToBackStack(AddressKYCFragment.class.getName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The last entry of getFragments is treated as the top fragment. If it implements
        // IFragmentBackPressedListener and returns true, the press is consumed and nothing else
        // runs.
        if (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 0) {
            Fragment topFragment = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1);
            if (topFragment instanceof IFragmentBackPressedListener) {
                IFragmentBackPressedListener backPressedListener = (IFragmentBackPressedListener) topFragment;
                if (backPressedListener.backPressed())
                    return;
            }

            // With a single fragment the activity finishes instead of popping, so back never
            // leaves an empty container here.
            if (getSupportFragmentManager().getFragments().size() == 1) {
                finish();
                return;
            }

            if (getSupportFragmentManager().getFragments().size() > 1) {
                // The fragment one below the top is the one the pop will uncover, so it is told it
                // is visible before super.onBackPressed runs.
                Fragment fragmentVisible = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 2);
                if (fragmentVisible instanceof IFragmentVisibleListener) {
                    IFragmentVisibleListener visibleListener = (IFragmentVisibleListener) fragmentVisible;
                    visibleListener.onFragmentVisible();
                }
            }
        }

        super.onBackPressed();

        // After the pop, landing on the goal list restores the add icon. For example, list, then
        // add, then back leaves GoalListFragment on top, sets showAddIcon and rebuilds the menu.
        if (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 0) {
            Fragment topFragment = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1);
            if (topFragment instanceof GoalListFragment) {
                showAddIcon = true;
                invalidateOptionsMenu();
            }
        }
    }
}
