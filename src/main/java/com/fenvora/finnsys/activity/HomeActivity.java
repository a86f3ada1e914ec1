/*
 * Runs the main tabbed screen. init picks a starting tab from the "home_selected_screen" extra and
 * passes it to BottomMenuUtils to build the bottom menu, and setFragment changes which fragment is
 * shown in the shared container. A fragment is created and added the first time its tag is chosen;
 * afterwards fragments are shown or hidden. currentTag remembers the last tag so the next switch
 * can hide that fragment. After each switch, a delayed task tells the new fragment through
 * IFragmentVisibleListener that it became visible.
 */
package com.fenvora.finnsys.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.BottomMenuUtils;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.fragment.AccountFragment;
import com.fenvora.finnsys.fragment.GoalsFragment;
import com.fenvora.finnsys.fragment.InvestFragment;
import com.fenvora.finnsys.fragment.LearnFragment;

/**
 * Activity used to hold the Fragments for the main Tab view
 * Shows the menu icons for the same
 * Also updates the fragments as per selection
 */

public class HomeActivity extends AppCompatActivity {

    /**
     * Current Fragment that is being shown on any of the Tab frgaments
     */
    private Fragment fragment;

    /**
     * Tag used to find the current fragment state.
     */
    private String currentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_home);
        } else {
            setContentView(R.layout.custom_activity_home);
        }
        init();
    }

    private void init() {
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.bottomMenu);

        final BottomMenuUtils bottomMenuUtils = new BottomMenuUtils(this);

        //Load dashboard as default
        String selectedScreen = "home_dashboard";

        //If started from outside for perticular tab open it
        if (getIntent() != null && getIntent().hasExtra("home_selected_screen")) {
            // When the extra is present its value must not be null, because the switch below
            // throws a NullPointerException on a null String.
            selectedScreen = getIntent().getStringExtra("home_selected_screen");
        }

        // Screen names map to an index and then to a tab type. A name not listed leaves -1, which
        // lands in the default case, so "home_dashboard" and unknown names both open DASHBOARD.
        // For example "home_goals" gives 1 and then GOALS.
        int menuOption = -1;
        //Assisgn the menu option as per fragment selected
        switch (selectedScreen) {
            case "home_learn":
                menuOption = 0;
                break;
            case "home_goals":
                menuOption = 1;
                break;
            case "home_invest":
                menuOption = 2;
                break;
            case "home_account":
                menuOption = 3;
                break;
            case "home_dashboard":
                menuOption = 4;
                break;
        }

        switch (menuOption) {
            case 0:
                bottomMenuUtils.setUpMenu(linearLayout, BottomMenuUtils.BottomTabType.LEARN);
                break;
            case 1:
                bottomMenuUtils.setUpMenu(linearLayout, BottomMenuUtils.BottomTabType.GOALS);
                break;
            case 2:
                bottomMenuUtils.setUpMenu(linearLayout, BottomMenuUtils.BottomTabType.INVEST);
                break;
            case 3:
                bottomMenuUtils.setUpMenu(linearLayout, BottomMenuUtils.BottomTabType.ACCOUNT);
                break;
            default:
                bottomMenuUtils.setUpMenu(linearLayout, BottomMenuUtils.BottomTabType.DASHBOARD);
                break;
        }
    }

    /**
     * When a option is selected from menu, this function will update the fragment to show under HomeActivity
     * @param tag fragment tag. Eg: fragment_learn
     */

    public void setFragment(String tag) {

        // A null result means this tab has no fragment yet and a new instance must be created and
        // added.
        fragment = getFragment(tag);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        if (fragment == null) {

            //Set current fragment based on the tag option sent
            int fragmentSelect = -1;
            // Maps tag to index to new instance; for example "fragment_invest" gives 1 and then
            // InvestFragment. These indices only link the two switches and follow a different
            // order from init's.
            switch (tag) {
                case "fragment_learn":
                    fragmentSelect = 3;
                    break;
                case "fragment_goals":
                    fragmentSelect = 2;
                    break;
                case "fragment_invest":
                    fragmentSelect = 1;
                    break;
                case "fragment_account":
                    fragmentSelect = 0;
                    break;
                case "fragment_dashboard":
                    fragmentSelect = 4;
            }

            switch (fragmentSelect) {
                case 0:
                    fragment = AccountFragment.newInstance();
                    break;
                case 1:
                    fragment = InvestFragment.newInstance();
                    break;
                case 2:
                    fragment = GoalsFragment.newInstance();
                    break;
                case 3:
                    fragment = LearnFragment.newInstance();
                    break;
                case 4:
                    fragment = DashboardFragment.newInstance();
                    break;
            }

            //If the fragment is null add it to the view and set tag else just show the fragment
            if (currentTag != null) {
                fragmentTransaction.hide(getFragment(currentTag));
            }
            fragmentTransaction.add(R.id.fragment_container, fragment, tag);
        } else {
            // Hides the fragment recorded by the previous call, then shows the reused one. Both
            // changes go into the single transaction committed below.
            if (currentTag != null) {
                fragmentTransaction.hide(getFragmentManager().findFragmentByTag(currentTag));
            }
            fragmentTransaction.show(fragment);
        }
        // Committed before currentTag changes, so the hide above used the previous tab's tag.
        // currentTag moves to the new tag only after the delayed task is posted.
        fragmentTransaction.commit();

        //Wait for some delay so that the fragment layout and views are set properly and
        // then trigger to setup
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        // The task reads the fragment field when it runs, 300 ms later, not when
                        // it is posted. If another tab is chosen in between, the callback goes to
                        // the newer fragment, and isVisible skips a fragment that has been hidden
                        // by then.
                        if (fragment instanceof IFragmentVisibleListener && fragment.isVisible()) {
                            ((IFragmentVisibleListener) fragment).onFragmentVisible();
                        }
                    }
                },
                300);
        //Set the current active fragment
        currentTag = tag;
    }

    /**
     * To find which fragment to display based on Tag
     *
     * @param tag fragment tag. Eg: fragment_learn
     * @return the fragment found for the tag, or null
     */
    private Fragment getFragment(String tag) {
        return getFragmentManager().findFragmentByTag(tag);
    }
}
