/*
 * Shows an investor's or a group's holdings on tabbed pages (mutual funds, stocks, FD and others,
 * precious metals) that all read one shared list downloaded from the REST service. onCreate reads
 * the portfolio mode and the investor or group id from the session, sets up the pager and starts
 * fetchMyInvestments. The reply replaces investmentList, and reloadAllFragments pushes it to every
 * fragment the pager adapter has registered as a reload listener. Fragments call back into
 * onInvestorChange to refetch for another investor or for the group, and into updateData to merge
 * per-holding details into the list before the same reload runs.
 */
package com.fenvora.finnsys.activity;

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
import com.fenvora.finnsys.common.ConversionHelper;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.AbstractInvestmentFragment;
import com.fenvora.finnsys.fragment.FixedInterestFragment;
import com.fenvora.finnsys.fragment.MutualFundFragment;
import com.fenvora.finnsys.fragment.PreciousMetalFragment;
import com.fenvora.finnsys.fragment.StocksFragment;
import com.fenvora.finnsys.listener.OnInvestmentDataUpdateListener;
import com.fenvora.finnsys.listener.OnInvestmentFragmentInteractionListener;
import com.fenvora.finnsys.listener.OnInvestmentFragmentReloadListener;
import com.fenvora.finnsys.model.InvestmentBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MyInvestmentsActivity extends AppCompatActivity implements
        OnInvestmentFragmentInteractionListener, OnInvestmentDataUpdateListener {
    
    /**
     * Maps tab positions to live fragments so the sort menu can reach the fragment on the selected
     * tab.
     */
    private InvestmentPagerAdapter mInvestmentPagerAdapter;
    /**
     * Set only when the intent carries "goal_id"; otherwise it stays null.
     */
    public String goalId;
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    /**
     * True for a single investor's portfolio and false for a group; it decides whether requests
     * send "invid" or "group_id".
     */
    private boolean individualPortfolioView = true;
    /**
     * Assigned only in individual mode; in group mode it keeps its last value (0 at first) and is
     * still passed to fragments on reload.
     */
    private long currentInvestorId;
    /**
     * Replaced as a whole on each successful fetch and changed in place by updateData.
     */
    private List<InvestmentBean> investmentList;
    /**
     * Filled by the adapter as fragments are built or restored; each entry receives the list on
     * every reload.
     */
    private List<OnInvestmentFragmentReloadListener> reloadListeners;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either config flag selects the common layout; otherwise the custom layout is used. Both
        // must supply the toolbar, pager, tabs and progress bar ids used below.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_my_investments);
        } else {
            setContentView(R.layout.custom_activity_my_investments);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this,
                R.drawable.ic_back_arrow_white));
        // Boolean.parseBoolean gives false for anything but "true" (ignoring case), including a
        // missing value, so an unset key means group view.
        individualPortfolioView = Boolean.parseBoolean(SessionUtil
                .getValueForKey(this, "individualPortfolioView"));
        setTitle("My Investments");
        
        // To show Redeemed Transactions Heading
        if (getIntent() != null) {
            // The same extra also switches the request to the "myinvestments" service and makes
            // the conversion treat the results as redeemed.
            if (getIntent().getBooleanExtra("view_redeemed", false)) {
                setTitle("Redeemed Transactions");
            }
        }
        
        investmentList = new ArrayList<>();
        reloadListeners = new ArrayList<>();
        // The adapter is created before the fetch starts, so its listeners are in place when the
        // reply arrives.
        mInvestmentPagerAdapter = new InvestmentPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.investments_pager);
        mViewPager.setAdapter(mInvestmentPagerAdapter);
        // With a limit of 4, every tab getItem can build stays alive, so each one is registered
        // and is reloaded with new data, not just the visible page.
        mViewPager.setOffscreenPageLimit(4);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        
        long investorIdOrGroupId;
        if (individualPortfolioView) {
            // Long.parseLong throws NumberFormatException if the session value is missing or not
            // numeric; nothing here catches it.
            investorIdOrGroupId = Long.parseLong(SessionUtil
                    .getValueForKey(this, "currentInvestorId"));
            currentInvestorId = investorIdOrGroupId;
        } else {
            investorIdOrGroupId = Long.parseLong(SessionUtil
                    .getValueForKey(this, "groupId"));
        }
        
        if (getIntent() != null && getIntent().hasExtra("goal_id")) {
            goalId = getIntent().getStringExtra("goal_id");
        }
        
        // The pager and progress bar are switched back only once the request ends or is found to
        // be offline.
        fetchMyInvestments(investorIdOrGroupId);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sort, menu);
        // Returning true makes the sort menu visible.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // This case has no return, so after the sort dialog opens the call still reaches
            // super.onOptionsItemSelected and returns its result.
            case R.id.action_sort:
                // The fragment for the selected tab may not exist yet. Because instanceof is false
                // for null, this check also guards that case.
                if (mInvestmentPagerAdapter !=
                        null && mInvestmentPagerAdapter.getRegisteredFragment(tabLayout
                        .getSelectedTabPosition()) instanceof
                        AbstractInvestmentFragment) {
                    ((AbstractInvestmentFragment) mInvestmentPagerAdapter.getRegisteredFragment
                            (tabLayout.getSelectedTabPosition()))
                            .showSortByDialog();
                }
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds the form parameters for one request. Credentials are sent only if the session holds
     * them, "svc" is "myinvestments" for redeemed views and "pandl" otherwise, and the id goes
     * under "invid" or "group_id" by mode. When offline it only shows a toast and reveals the
     * pager with the current list.
     */
    private void fetchMyInvestments(final long investorIdOrGroupId) {
        if (NetworkUtil.isConnectedToInternet(MyInvestmentsActivity.this)) {
            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(this, "username")) {
                params.put("log", SessionUtil.getValueForKey(this, "username"));
            }
            if (SessionUtil.hasKey(this, "password")) {
                params.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }
            if (getIntent() != null) {
                if (getIntent().getBooleanExtra("view_redeemed", false)) {
                    params.put("svc", "myinvestments");
                } else {
                    params.put("svc", "pandl");
                }
            } else {
                params.put("svc", "pandl");
            }
            params.put("tojson", 1);
            if (individualPortfolioView) {
                params.put("invid", investorIdOrGroupId);
            } else {
                params.put("group_id", investorIdOrGroupId);
            }
            
            // Reply handling: code 1 converts "results" into a new list, code 0 clears it, and any
            // other code leaves the list and fragments unchanged. A null body skips parsing. Every
            // path ends by showing the pager and hiding the progress bar.
            RestClient.callService(this, params, new GenericCallBackWrapper
                    (
                            MyInvestmentsActivity.this, new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            if (response.body() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body());
                                    // getInt throws JSONException when "code" is absent; the catch
                                    // below turns that into a generic error toast.
                                    if (jsonObject.getInt("code") == 1) {
                                        if (getIntent() != null) {
                                            if (getIntent().getBooleanExtra("view_redeemed",
                                                    false)) {
                                                investmentList = ConversionHelper
                                                
                                                        .convertToInvestmentList(jsonObject
                                                                        .getJSONArray
                                                                                ("results"),
                                                                true);
                                            } else {
                                                investmentList = ConversionHelper
                                                
                                                        .convertToInvestmentList(jsonObject
                                                                        .getJSONArray
                                                                                ("results"),
                                                                false);
                                            }
                                        } else {
                                            investmentList = ConversionHelper
                                            
                                                    .convertToInvestmentList(jsonObject
                                                                    .getJSONArray
                                                                            ("results"),
                                                            false);
                                        }
                                        
                                        // The fragments keep the old list until this call hands
                                        // them the new one.
                                        reloadAllFragments();
                                    } else if (jsonObject.getInt("code") == 0) {
                                        // No data available in result
                                        investmentList = new ArrayList<>();
                                        reloadAllFragments();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(MyInvestmentsActivity.this, getString(R.string
                                            .generic_error), Toast.LENGTH_LONG).show();
                                }
                            }
                            // Also runs for a null body or an unhandled code, so the spinner never
                            // stays up after a reply.
                            findViewById(R.id.investments_pager).setVisibility(View.VISIBLE);
                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        }
                        
                        // Unlike onFailure, no toast is shown here; only the views are restored.
                        @Override
                        public void onResponseError() {
                            findViewById(R.id.investments_pager).setVisibility(View.VISIBLE);
                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        }
                        
                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Toast.makeText(MyInvestmentsActivity.this, getString(R.string
                                    .generic_error), Toast.LENGTH_LONG).show();
                            findViewById(R.id.investments_pager).setVisibility(View.VISIBLE);
                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        }
                    }));
        } else {
            // No request is made, so the pager shows whatever list it already has.
            Toast.makeText(MyInvestmentsActivity.this, getString(R.string
                    .internet_connection_error), Toast.LENGTH_SHORT).show();
            findViewById(R.id.investments_pager).setVisibility(View.VISIBLE);
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
    }
    
    /**
     * Passes the current mode, investor id and the same list reference to each listener, in
     * registration order.
     */
    private void reloadAllFragments() {
        for (OnInvestmentFragmentReloadListener listener : reloadListeners) {
            listener.reloadFragment(individualPortfolioView, currentInvestorId, investmentList);
        }
    }
    
    @Override
    public void onInvestorChange(boolean individualPortfolioView, Long currentInvestorId) {
        long investorIdOrGroupId;
        if (individualPortfolioView) {
            investorIdOrGroupId = currentInvestorId;
            this.currentInvestorId = investorIdOrGroupId;
        } else {
            investorIdOrGroupId = Long.parseLong(SessionUtil
                    .getValueForKey(this, "groupId"));
        }
        this.individualPortfolioView = individualPortfolioView;
        // Hides the pager behind the progress bar until one of the fetch callbacks restores it.
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.investments_pager).setVisibility(View.GONE);
        fetchMyInvestments(investorIdOrGroupId);
    }
    
    @Override
    public void updateData(String type, JSONObject jsonObject) {
        if ("high_low".equals(type)) {
            for (int i = 0; i < investmentList.size(); i++) {
                InvestmentBean bean = investmentList.get(i);
                try {
                    if (bean.getSchemeId().equals(jsonObject.getInt("sid")) && bean
                            .getFolioNumber().equals(jsonObject
                                    .getString("folio"))) {
                        bean.setHighValue(jsonObject.getDouble("Max_Nav"));
                        bean.setLowValue(jsonObject.getDouble("Min_Nav"));
                        // A missing "Risk_Name" becomes "-" instead of throwing.
                        bean.setRiskCategory(jsonObject.optString("Risk_Name", "-"));
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if ("cost".equals(type)) {
            for (int i = 0; i < investmentList.size(); i++) {
                InvestmentBean bean = investmentList.get(i);
                try {
                    if (bean.getSchemeId().equals(jsonObject.getJSONArray("results")
                            .getJSONObject(0)
                            .getInt("sid")) &&
                            bean.getFolioNumber().equals(jsonObject
                                    .getString("folio"))) {
                        bean.setCostValue(jsonObject.getJSONArray("results").getJSONObject(0)
                                .getDouble("costval"));
                        bean.setCurrentNavDate(jsonObject.getJSONArray("results").getJSONObject(0)
                                .getString("latestnavdate"));
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs for every call, including unknown types and cases where no bean matched.
        reloadAllFragments();
    }
    
    public class InvestmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Holds each fragment from instantiateItem until destroyItem, keyed by position.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
        
        public InvestmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super.instantiateItem returns a fragment the FragmentManager already holds or else
            // calls getItem. Registering here also covers fragments restored after recreation that
            // never pass through getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            // getItem has already added newly built fragments, so the contains check stops them
            // from being registered twice.
            if (fragment instanceof OnInvestmentFragmentReloadListener
                    && !reloadListeners.contains(fragment)) {
                reloadListeners.add((OnInvestmentFragmentReloadListener) fragment);
            }
            return fragment;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the position map is cleared here; reloadListeners is left as it is.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }
        
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
        
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = MutualFundFragment.newInstance(investmentList);
                    reloadListeners.add((OnInvestmentFragmentReloadListener) fragment);
                    return fragment;
                case 1:
                    fragment = StocksFragment.newInstance(investmentList);
                    reloadListeners.add((OnInvestmentFragmentReloadListener) fragment);
                    return fragment;
                
                case 2:
                    fragment = FixedInterestFragment.newInstance(investmentList);
                    reloadListeners.add((OnInvestmentFragmentReloadListener) fragment);
                    return fragment;
                case 3:
                    fragment = PreciousMetalFragment.newInstance(investmentList);
                    reloadListeners.add((OnInvestmentFragmentReloadListener) fragment);
                    return fragment;
                
            }
            return null;
        }
        
        @Override
        public int getCount() {
            // The page count comes from Config, while getItem and getPageTitle cover only
            // positions 0 to 3.
            return Config.MY_INVESTMENT_SECTION_COUNT;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Mutual Funds";
                case 1:
                    return "Stocks";
                case 2:
                    return "FD & Others";
                case 3:
                    return "Precious Metals";
            }
            return null;
        }
    }
}
