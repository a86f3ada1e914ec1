/*
 * Hosts a tabbed screen for one scheme folio, with ADD, WITHDRAW and PASSBOOK pages built by an
 * inner FragmentPagerAdapter. init parses the scheme JSON and folio details from the arguments and
 * fills the header. It then attaches the adapter and jumps to the tab given as fragmentIndex when
 * present. The second newInstance sets onlyAddFolio, which cuts the pager down to the ADD page;
 * getCount reads it, so it must be set before the adapter is attached.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;

import org.json.JSONObject;

public class MyPurseTransactionFragment extends Fragment {

    /**
     * Parsed in init and read by getItem for the ADD page; it stays null if parsing fails.
     */
    private JSONObject schemeMasterResult;

    private String folio;

    private String redeemableAmount;

    private TextView tvSchemeName;

    private TextView tvAccountHolderName;

    private TextView tvFolioNumber;

    private TextView tvDetails;

    private TabLayout tabLayout;

    private ViewPager myPurseViewPager;

    /**
     * When true the pager shows only ADD; it defaults to false, so the first newInstance gives all
     * three tabs.
     */
    private boolean onlyAddFolio = false;

    /**
     * Builds the three-tab variant; fragmentIndex picks the starting tab, e.g. 2 opens on
     * PASSBOOK.
     */
    public static MyPurseTransactionFragment newInstance(int fragmentIndex, String schemeMasterResult, String investorName, String folioNumber, String currentValue, String redeemableAmount) {
        MyPurseTransactionFragment myPurseTransactionFragment = new MyPurseTransactionFragment();
        Bundle args = new Bundle();
        args.putInt("fragmentIndex", fragmentIndex);
        args.putString("schemeMasterResult", schemeMasterResult);
        args.putString("investorName", investorName);
        args.putString("folio", folioNumber);
        args.putString("currentValue", currentValue);
        args.putString("redeemableAmount", redeemableAmount);
        myPurseTransactionFragment.setArguments(args);
        return myPurseTransactionFragment;
    }

    /**
     * Stores no folio, so init shows the new-folio text, and no fragmentIndex, so the pager starts
     * on ADD.
     */
    public static MyPurseTransactionFragment newInstance(String schemeMasterResult, boolean onlyAddFolio) {
        MyPurseTransactionFragment myPurseTransactionFragment = new MyPurseTransactionFragment();
        Bundle args = new Bundle();
        args.putString("schemeMasterResult", schemeMasterResult);
        args.putBoolean("onlyAddFolio", onlyAddFolio);
        myPurseTransactionFragment.setArguments(args);
        return myPurseTransactionFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_my_purse_transaction, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_my_purse_transaction, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        tvSchemeName = (TextView) getView().findViewById(R.id.tvSchemeName);
        tvAccountHolderName = (TextView) getView().findViewById(R.id.tvAccountHolderName);
        tvFolioNumber = (TextView) getView().findViewById(R.id.tvFolioNumber);
        tvDetails = (TextView) getView().findViewById(R.id.tvDetails);

        tabLayout = (TabLayout) getView().findViewById(R.id.tabs);
        myPurseViewPager = (ViewPager) getView().findViewById(R.id.my_purse_pager);
        // The child fragment manager makes the tab fragments belong to this fragment instead of
        // the activity.
        MyPurseTransactionPagerAdapter myPurseTransactionPagerAdapter = new MyPurseTransactionPagerAdapter(getChildFragmentManager());

        if (getArguments() != null) {
            try {
                schemeMasterResult = new JSONObject(getArguments().getString("schemeMasterResult"));
                tvSchemeName.setText(schemeMasterResult.optString("SCHEME_NAME"));
                tvAccountHolderName.setText(getArguments().getString("investorName"));
                folio = getArguments().getString("folio");
                // An empty or null folio means no existing account, so no current value is shown.
                if (!TextUtils.isEmpty(folio)) {
                    tvFolioNumber.setText("Folio Number: " + folio);
                    tvDetails.setText("Current Value: \u20B9 " + getArguments().getString("currentValue"));
                } else {
                    tvFolioNumber.setText("New Folio will be created");
                }
                redeemableAmount = getArguments().getString("redeemableAmount");
                onlyAddFolio = getArguments().getBoolean("onlyAddFolio", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The adapter is attached only after the arguments are read, because getCount depends on
        // onlyAddFolio.
        myPurseViewPager.setAdapter(myPurseTransactionPagerAdapter);
        if (!onlyAddFolio) {
            // With three tabs, a limit of 3 keeps every page alive instead of recreating it when
            // the user swipes.
            myPurseViewPager.setOffscreenPageLimit(3);
        }
        tabLayout.setupWithViewPager(myPurseViewPager);

        // containsKey is needed because getInt would default to 0; only the first newInstance
        // stores this key.
        if (getArguments() != null && getArguments().containsKey("fragmentIndex")) {
            myPurseViewPager.setCurrentItem(getArguments().getInt("fragmentIndex"));
        }
    }

    private class MyPurseTransactionPagerAdapter extends FragmentPagerAdapter {

        public MyPurseTransactionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // All three pages receive folio, which is null in the onlyAddFolio variant; getCount
            // never asks for a position above 2.
            switch (position){
                case 0:
                    return MyPurseAddFragment.newInstance(schemeMasterResult.toString(), folio);
                case 1:
                    return MyPurseWithdrawFragment.newInstance(folio, redeemableAmount);
                case 2:
                    return MyPursePassbookFragment.newInstance(folio);

            }
            return null;
        }

        @Override
        public int getCount() {

            if (onlyAddFolio){
                return 1;
            }
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same positions as getItem.
            switch (position){
                case 0:
                    return "ADD";
                case 1:
                    return "WITHDRAW";
                case 2:
                    return "PASSBOOK";

            }
            return null;
        }
    }

}
