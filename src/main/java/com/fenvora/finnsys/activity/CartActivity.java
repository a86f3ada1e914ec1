/*
 * Shows the current investor's cart in four tabs, Lumpsum, SIP, Sell and Switch, with one
 * CartFragment each. onCreate builds the pager only when the session is in individual-portfolio
 * view. It then titles the screen from session data and calls fetchMyCart, which posts a getcart
 * request; on a response with code 1 it stores the returned array in results and pushes it to
 * every fragment in reloadListeners. The adapter registers fragments as it creates or restores
 * them, and tab titles count results by sub_txn_type. The toolbar delete action asks for
 * confirmation and forwards to the selected tab's fragment.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.CartFragment;
import com.fenvora.finnsys.listener.OnCartFragmentReloadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class CartActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    private CartPagerAdapter mCartPagerAdapter;
    /**
     * Latest cart items from the server, shared by every tab; starts empty and is replaced whole
     * by each successful fetch.
     */
    private JSONArray results;

    /**
     * Fragments that receive results on each reload; filled by the pager adapter as pages are
     * created or restored.
     */
    private List<OnCartFragmentReloadListener> reloadListeners;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_cart);
        } else {
            setContentView(R.layout.custom_activity_cart);
        }

        // create toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        // The pager and the fetch exist only in individual view. In group view the screen just
        // shows an error dialog, and results, reloadListeners and the adapter stay null.
        if (Boolean.parseBoolean(SessionUtil.getValueForKey(this, "individualPortfolioView"))) {
            // set title
            try {
                // The title is "My Cart" when the logged-in investorId matches currentInvestorId;
                // otherwise the name comes from the entry with a matching invid in the stored
                // secondaryInvestors JSON. Any parse failure leaves the default title.
                if (Long.parseLong(SessionUtil.getValueForKey(this, "investorId")) == Long.parseLong(SessionUtil.getValueForKey(this, "currentInvestorId"))) {
                    setTitle("My Cart");
                } else {
                    JSONArray secondaryInvestors = new JSONArray(SessionUtil.getValueForKey(this, "secondaryInvestors"));
                    for (int i = 0; i < secondaryInvestors.length(); i++) {
                        JSONObject secInvestor = secondaryInvestors.getJSONObject(i);
                        if (secInvestor.getLong("invid") == Long.parseLong(SessionUtil.getValueForKey(this, "currentInvestorId"))) {
                            setTitle(secInvestor.getString("invname") + "'s Cart");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            results = new JSONArray();
            reloadListeners = new ArrayList<>();

            // Create an adapter that knows which fragment should be shown on each page
            mCartPagerAdapter = new CartPagerAdapter(getSupportFragmentManager());

            // Set up the ViewPager with the sections adapter.
            mViewPager = (ViewPager) findViewById(R.id.cart_pager);
            mViewPager.setAdapter(mCartPagerAdapter);
            // With exactly four pages, a limit of 4 keeps every page alive, so all four fragments
            // stay registered and receive each reload.
            mViewPager.setOffscreenPageLimit(4);

            tabLayout = (TabLayout) findViewById(R.id.cart_tabs);
            // Tabs stay hidden until a fetch callback reveals them, so their titles are first
            // built after results is known and show the fetched counts.
            tabLayout.setVisibility(View.GONE);

            fetchMyCart();
        } else {
            DialogUtil.showErrorDialog(this, "Action not allowed",
                    "You are trying to view the cart for complete group. Please select individual investor to view their cart.");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_delete) {
            deleteSeletedItems();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * FETCH CART
     * Method to fetch user cart based on its group details and parameters using HTTP service
     */
    private void fetchMyCart() {
        if (NetworkUtil.isConnectedToInternet(this)) {

            // Set service request parameters
            Map<String, Object> data = new HashMap<>();
            if (SessionUtil.hasKey(this, "username")) {
                data.put("log", SessionUtil.getValueForKey(this, "username"));
            }
            if (SessionUtil.hasKey(this, "password")) {
                data.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }
            data.put("svc", "getcart");
            data.put("invid", SessionUtil.getValueForKey(this, "currentInvestorId"));

            // Execute request
            RestClient.callService(this, data, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Actions to perform on response

                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            // Only code 1 replaces results; any other code or a JSON error keeps
                            // the previous array and skips the reload.
                            if (jsonObject.getInt("code") == 1) {
                                results = jsonObject.getJSONArray("results");

                                reloadAllFragments();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // All three callbacks end the same way: show the pager, hide the progress bar,
                    // and attach the tabs, which reads getPageTitle for each label. The optional
                    // selectedTab extra then jumps to that page.
                    findViewById(R.id.cart_pager).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    tabLayout.setVisibility(View.VISIBLE);
                    tabLayout.setupWithViewPager(mViewPager);
                    if (getIntent().hasExtra("selectedTab")) {
                        mViewPager.setCurrentItem(getIntent().getIntExtra("selectedTab", 0));
                    }
                }

                @Override
                public void onResponseError() {
                    // Actions to perform on response error
                    findViewById(R.id.cart_pager).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    tabLayout.setVisibility(View.VISIBLE);
                    tabLayout.setupWithViewPager(mViewPager);
                    if (getIntent().hasExtra("selectedTab")) {
                        mViewPager.setCurrentItem(getIntent().getIntExtra("selectedTab", 0));
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // Actions to perform on failure
                    Toast.makeText(CartActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    findViewById(R.id.cart_pager).setVisibility(View.VISIBLE);
                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                    tabLayout.setVisibility(View.VISIBLE);
                    tabLayout.setupWithViewPager(mViewPager);
                    if (getIntent().hasExtra("selectedTab")) {
                        mViewPager.setCurrentItem(getIntent().getIntExtra("selectedTab", 0));
                    }
                }
            }));
        } else {
            // When offline, only a toast is shown and no request is made.
            Toast.makeText(CartActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Method to Reload cart data to each of the fragments
     */
    private void reloadAllFragments() {
        // Each listener receives the full results array, not a per-tab slice.
        for (OnCartFragmentReloadListener listener : reloadListeners) {
            listener.reloadFragment(results);
        }
    }

    /**
     * Fragment found for the tab that was open when the delete was confirmed.
     */
    private CartFragment cartFragment;

    /**
     * Method to Delete selected item from the cart
     */
    private void deleteSeletedItems() {
        new AlertDialog.Builder(CartActivity.this)
                .setTitle("Delete Selected Items")
                .setMessage("Are you sure you wish to delete selected items from your cart?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Without an adapter, as in group view, there is nothing to delete from.
                        if (mCartPagerAdapter == null) {
                            return;
                        }
                        // Looks up the fragment by the selected tab index. A page the adapter has
                        // destroyed is missing from registeredFragments, and then nothing is
                        // deleted.
                        cartFragment = (CartFragment) mCartPagerAdapter.getRegisteredFragment(tabLayout.getSelectedTabPosition());
                        if (cartFragment != null) {
                            cartFragment.deleteSelectedItems();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel action and dismiss dialog
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Method to get item count in cart based on its transaction type
     *
     * @param txnType Transaction Type
     * @return Number of cart items
     */
    private int getItemCount(String txnType) {
        // Counts results entries whose sub_txn_type equals txnType and skips entries that fail to
        // parse. For example, two entries of type "S" and one of type "N" give 2 for "S".
        JSONArray filteredResult = new JSONArray();
        JSONObject temp;
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                try {
                    temp = results.getJSONObject(i);
                    if (txnType.equals(temp.getString("sub_txn_type"))) {
                        filteredResult.put(temp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return filteredResult.length();
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class CartPagerAdapter extends FragmentPagerAdapter {
        /**
         * Maps each page position to its live fragment; instantiateItem and destroyItem keep it in
         * step.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public CartPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass reuses the fragment the manager already holds or calls getItem. The
            // contains check stops a fragment that getItem already listed from being added twice,
            // while a restored fragment is added here.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            if (!reloadListeners.contains(fragment)) {
                reloadListeners.add((CartFragment) fragment);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes only the position lookup; the fragment stays in reloadListeners.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 map to transaction types N, S, R and W, in the same order
            // getPageTitle uses.
            String currentType = "N";
            switch (position) {
                case 0:
                    currentType = "N";
                    break;
                case 1:
                    currentType = "S";
                    break;
                case 2:
                    currentType = "R";
                    break;
                case 3:
                    currentType = "W";
                default:

            }
            // New fragments are built with the current results array.
            CartFragment cartFragment = CartFragment.newInstance(currentType, results);
            reloadListeners.add(cartFragment);
            return cartFragment;
        }

        @Override
        public int getCount() {
            // Fixed at four tabs; this must match the cases in getItem and getPageTitle.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // A tab label gets a count only when the count is non-zero: with three Sell
                    // entries, position 2 reads "Sell (3)", and with none it reads just "Sell".
                    if (getItemCount("N") > 0) {
                        return "Lumpsum (" + getItemCount("N") + ")";
                    }
                    return "Lumpsum";
                case 1:
                    if (getItemCount("S") > 0) {
                        return "SIP (" + getItemCount("S") + ")";
                    }
                    return "SIP";
                case 2:
                    if (getItemCount("R") > 0) {
                        return "Sell (" + getItemCount("R") + ")";
                    }
                    return "Sell";
                case 3:
                    if (getItemCount("W") > 0) {
                        return "Switch (" + getItemCount("W") + ")";
                    }
                    return "Switch";
            }
            return null;
        }
    }
}
