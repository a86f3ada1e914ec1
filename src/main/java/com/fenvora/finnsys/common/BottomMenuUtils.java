/*
 * Drives a five-tab bottom menu inside an activity. setUpMenu finds the five tab containers in a
 * root view, registers this object as their click listener, resolves the two colors and then
 * simulates a click on the starting tab. A click on a different tab greys out every tab, asks
 * HomeActivity to show the matching fragment and records the tab; every click then highlights the
 * tapped tab by recoloring its label and swapping its icon. setUpMenu must run before any click,
 * since the views and colors are only assigned there.
 */
package com.fenvora.finnsys.common;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.HomeActivity;

public class BottomMenuUtils implements View.OnClickListener {

    private View llAccount;
    private View llDashboard;
    private View llInvest;
    private View llGoals;
    private View llLearn;
    /**
     * The tab currently shown. It is null until setUpMenu assigns the starting tab.
     */
    private BottomTabType tabType;
    /**
     * Stays false until setTab's simulated click has finished, so that first click calls
     * setFragment even though tabType already equals the requested tab.
     */
    private boolean initialTabSet = false;
    /**
     * Holds resolved color ints, not resource ids. Both stay zero, which is fully transparent,
     * until setUpMenu runs.
     */
    private int selectedColor;
    private int unSelectedColor;
    Activity activity;

    public BottomMenuUtils(Activity activity) {
        this.activity = activity;
    }

    //Call this to add tab menu
    public void setUpMenu(View rootView, BottomTabType tabType) {
        this.tabType = tabType;
        // Views and listeners must exist before setTab, because setTab triggers the listeners
        // through callOnClick.
        initViews(rootView);

        // Colors are resolved before setTab so the first highlight uses real colors instead of
        // zero.
        selectedColor = ContextCompat.getColor(activity, R.color.black);
        unSelectedColor = ContextCompat.getColor(activity, R.color.color_999);

        setTab();
    }

    private void initViews(View rootView) {

        // findViewById returns null for an id that is missing from the layout, and the
        // setOnClickListener calls below then throw, so the layout must contain all five ids.
        llAccount = rootView.findViewById(R.id.llAccount);
        llDashboard = rootView.findViewById(R.id.llDashboard);
        llInvest = rootView.findViewById(R.id.llInvest);
        llGoals = rootView.findViewById(R.id.llGoals);
        llLearn = rootView.findViewById(R.id.llLearn);

        llAccount.setOnClickListener(this);
        llDashboard.setOnClickListener(this);
        llInvest.setOnClickListener(this);
        llGoals.setOnClickListener(this);
        llLearn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llAccount:
                // Runs for a switch to another tab, or for the first call during setup. A later
                // tap on the tab that is already active skips this block and only reapplies the
                // highlight. Example: with tabType DASHBOARD and initialTabSet true, tapping
                // Dashboard makes no setFragment call.
                if (tabType != BottomTabType.ACCOUNT || !initialTabSet) {
                    unSelectAll();
                    // In any other activity the tabs still recolor, but no fragment is changed.
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_ACCOUNT);
                    }
                    tabType = BottomTabType.ACCOUNT;
                }
                // Runs in both cases, so the tapped tab ends up highlighted even when nothing else
                // changed.
                setSelection(llAccount, true);
                break;

            case R.id.llDashboard:
                if (tabType != BottomTabType.DASHBOARD || !initialTabSet) {
                    unSelectAll();
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_DASHBOARD);
                    }
                    tabType = BottomTabType.DASHBOARD;
                }
                setSelection(llDashboard, true);
                break;

            case R.id.llInvest:
                if (tabType != BottomTabType.INVEST || !initialTabSet) {
                    unSelectAll();
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_INVEST);
                    }
                    tabType = BottomTabType.INVEST;
                }
                setSelection(llInvest, true);
                break;

            case R.id.llGoals:
                if (tabType != BottomTabType.GOALS || !initialTabSet) {
                    unSelectAll();
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_GOALS);
                    }
                    tabType = BottomTabType.GOALS;
                }
                setSelection(llGoals, true);
                break;

            case R.id.llLearn:
                if (tabType != BottomTabType.LEARN || !initialTabSet) {
                    unSelectAll();
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_LEARN);
                    }
                    tabType = BottomTabType.LEARN;
                }
                setSelection(llLearn, true);
                break;
        }
    }

    private void unSelectAll() {
        setSelection(llAccount, false);
        setSelection(llDashboard, false);
        setSelection(llInvest, false);
        setSelection(llGoals, false);
        setSelection(llLearn, false);
    }

    /**
     * Expects the container to be a LinearLayout whose first child is the icon and whose second
     * child is the label. A missing child, or one of another type, is left untouched, and a
     * container that is not a LinearLayout is not changed at all.
     */
    private void setSelection(View containerView, boolean isSelected) {

        View imageView = null;
        View textView = null;

        if (containerView instanceof LinearLayout) {
            LinearLayout menuContainer = (LinearLayout) containerView;
            if (menuContainer.getChildCount() > 0) {
                imageView = menuContainer.getChildAt(0);
                if (menuContainer.getChildCount() > 1) {
                    textView = menuContainer.getChildAt(1);
                }
            }
        }

        if (textView instanceof TextView) {
            if (isSelected) {
                ((TextView) textView).setTextColor(selectedColor);
            } else {
                ((TextView) textView).setTextColor(unSelectedColor);
            }
        }

        if (imageView instanceof ImageView) {
            // Icons are chosen by container id, so a new tab needs its own case here as well as in
            // onClick and setTab.
            switch (containerView.getId()) {

                case R.id.llAccount:
                    if(isSelected) {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_menu_selected));
                    } else {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_menu));
                    }
                    break;

                case R.id.llDashboard:
                    if(isSelected) {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_dashboard_selected));
                    }  else {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_dashboard));
                    }
                    break;

                case R.id.llGoals:
                    if(isSelected) {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_goal_selected));
                    } else {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_goal_grey));
                    }
                    break;

                case R.id.llInvest:
                    if(isSelected) {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_invest_selected));
                    } else {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_invest_new));
                    }
                    break;

                case R.id.llLearn:
                    if(isSelected) {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_learn_selected));
                    } else {
                        ((ImageView) imageView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_learn_new));
                    }
                    break;
            }
        }
    }

    private void setTab() {
        // tabType must be non-null here, because a switch on a null enum throws
        // NullPointerException.
        switch (tabType) {
            case ACCOUNT:
                // callOnClick runs onClick directly while initialTabSet is still false, so the
                // branch that calls setFragment runs even though tabType already matches.
                llAccount.callOnClick();
                break;
            case DASHBOARD:
                llDashboard.callOnClick();
                break;
            case GOALS:
                llGoals.callOnClick();
                break;
            case INVEST:
                llInvest.callOnClick();
                break;
            case LEARN:
                llLearn.callOnClick();
                break;
            default:
                break;
        }

        // Set only after the simulated click, so later taps on the same tab skip the setFragment
        // call.
        initialTabSet = true;
    }

    public enum BottomTabType {
        ACCOUNT,
        DASHBOARD,
        INVEST,
        GOALS,
        LEARN
    }
}
