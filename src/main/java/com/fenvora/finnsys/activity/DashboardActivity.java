/*
 * Drives the investor dashboard screen. onCreate picks one of two layouts by Config flags, wires
 * the drawer and the tiles to other activities, then starts three independent requests through
 * RestClient. The profit-and-loss response fills the summary figures through displayDashboard and
 * is cached, per investor id in individualDataMap or for the whole group in groupData, so
 * switching back to an investor already seen redraws without a new request. The investor picker
 * changes individualPortfolioView and currentInvestorId, mirrors both into SessionUtil, and then
 * redraws from the cache or fetches. The other two responses store gateway and home flags in the
 * session and fill badge counts.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.ColorConfig;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.ConversionHelper;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.InvestorIinBean;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as its own drawer item listener; every tile and header listener is set up once in onCreate
 * and lives as long as the activity.
 */
public class DashboardActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * True while one investor's figures are shown, false while the "All Members" group total is
     * shown; it decides whether a request sends invid or group_id and which cache the response
     * goes into.
     */
    private boolean individualPortfolioView = true;
    /**
     * Set just before a profit-and-loss request is sent and cleared in each of its three
     * callbacks; while it is true the investor picker only shows a wait toast, so the selection
     * can't change under a pending response.
     */
    private boolean isLoadingDashboard = false;
    /**
     * Id of the investor whose figures are shown or requested; it is set from the session in
     * onCreate before the first request, and later only by the picker.
     */
    private Long currentInvestorId;
    /**
     * Last successful group-wide response; null until the group view has been loaded once, which
     * makes the picker fetch instead of redraw.
     */
    private JSONObject groupData;
    /**
     * Cache of successful per-investor responses keyed by the investor id as a string, such as
     * "1234" mapped to the whole response object; it is created in onCreate before the first
     * request, since the response callback writes into it.
     */
    private JSONObject individualDataMap;
    private NavigationView navigationView;
    /**
     * Starts at -1 and is reset to 0 then counted up only when the gateway response has code 1, so
     * -1 means that count was never made.
     */
    private int activeAccountCount = -1;
    /**
     * Captured from the profit/loss view the first time figures are shown, so a later gain after a
     * red loss can restore the original colors rather than a guessed one.
     */
    private ColorStateList profitLossDefaultColors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The common and custom-with-common-UI builds share one layout; any other build uses the
        // custom layout, so both layouts must contain every view id looked up below.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_dashboard);
        } else {
            setContentView(R.layout.custom_activity_dashboard);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's home button to the drawer; syncState sets the icon to
        // match whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list makes the menu icons draw with their own colors instead of one shared
        // tint.
        navigationView.setItemIconTintList(null);

        // The drawer header shows the logged-in investor's name and email straight from the
        // session, not the investor picked in the dialog.
        View header = navigationView.getHeaderView(0);
        TextView userName = header.findViewById(R.id.user_name);
        userName.setText(SessionUtil.getValueForKey(this, "investorName"));
        TextView userEmail = header.findViewById(R.id.user_email);
        userEmail.setText(SessionUtil.getValueForKey(this, "investorEmail"));

        // This tile starts hidden, so the listener set on it further down only takes effect if
        // something shows it.
        findViewById(R.id.invest_existing_container).setVisibility(View.GONE);

        // Logout clears the whole session and then finishes this activity, so Back can't return to
        // a dashboard with no session; common builds go to ARNActivity and others to
        // UserLoginActivity.
        findViewById(R.id.nav_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionUtil.clearSession(DashboardActivity.this);

                if (Config.IS_COMMON) {
                    Intent intent = new Intent(DashboardActivity.this, ARNActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(DashboardActivity.this, UserLoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // The shown version text is a fixed string, and the same value is sent as dver in
        // callHomeService, so both must be changed together.
        TextView version = (TextView) findViewById(R.id.version);
        version.setText("Version - 6.1.8");

        // Common builds take the title from the session's COMPANY_NAME, while custom builds use
        // the fixed Config value.
        String companyName = "";
        if (Config.IS_COMMON) {
            companyName = SessionUtil.getValueForKey(this, "COMPANY_NAME");
        } else {
            companyName = Config.CUSTOM_COMPANY_NAME;
        }

        TextView titleText = findViewById(R.id.title);
        titleText.setText(companyName);

        // A session holding groupId marks the user as a group head; the same suffix is added to
        // the first picker row so the two labels match.
        String investorName = SessionUtil.getValueForKey(this, "investorName");
        if (SessionUtil.hasKey(this, "groupId")) {
            investorName += " (Group Head)";
        }
        TextView userName2 = findViewById(R.id.userName);
        userName2.setText(investorName);

        // Tapping the investor name opens the picker; it refuses while a profit-and-loss request
        // is pending.
        findViewById(R.id.investor_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInvestorSelectionDialog();
            }
        });

        // These two listeners are kept in variables only to attach them to the tabs below.
        View.OnClickListener startGoalActivity = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, GoalCategoriesActivity.class);
                startActivity(intent);
            }
        };

        View.OnClickListener startInvestActivity = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, InvestActivity.class);
                startActivity(intent);
            }
        };

        findViewById(R.id.tab_plan).setOnClickListener(startGoalActivity);
        findViewById(R.id.tab_quick_invest).setOnClickListener(startInvestActivity);
        findViewById(R.id.tab_my_purse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, MyPurseActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.home_container).setVisibility(View.GONE);

        findViewById(R.id.cart_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, CartActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.goal_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, MyGoalsActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.invest_existing_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, MyInvestmentsActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.choose_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });

        // The liquid, FD and ELSS tiles all open SearchActivity and differ only in the assetId
        // extra, plus a subCategoryId for ELSS, which SearchActivity reads to narrow its search.
        findViewById(R.id.invest_liquid_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, SearchActivity.class);
                intent.putExtra("assetId", 7);
                startActivity(intent);
            }
        });

        findViewById(R.id.invest_fd_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, SearchActivity.class);
                intent.putExtra("assetId", 2);
                startActivity(intent);
            }
        });

        findViewById(R.id.invest_elss_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, SearchActivity.class);
                intent.putExtra("assetId", 1);
                intent.putExtra("subCategoryId", 28);
                startActivity(intent);
            }
        });

        findViewById(R.id.my_investments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMyInvestments();
            }
        });

        // Passes the name currently shown, which is "All Members" while the group view is active,
        // not necessarily the logged-in investor's name.
        findViewById(R.id.view_assets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashboardActivity.this, AssetAllocationActivity.class);
                String investorName = ((TextView) findViewById(R.id.userName)).getText().toString();
                intent.putExtra("investorName", investorName);
                startActivity(intent);
            }
        });

        // The home and gateway requests run concurrently and don't depend on each other's results
        // here, so their order is free.
        callHomeService();

        fetchPlatformInvestorInfo();

        // Expects the session to hold a numeric investorId; Long.parseLong throws if it is missing
        // or not a number. Both values are saved so that other screens can read which portfolio
        // view is active.
        currentInvestorId = Long.parseLong(SessionUtil.getValueForKey(this, "investorId"));
        SessionUtil.saveValueForKey(
                this, "individualPortfolioView", Boolean.toString(individualPortfolioView));
        SessionUtil.saveValueForKey(this, "currentInvestorId", currentInvestorId.toString());

        // Must exist before getProfitAndLossDetails below, because that request's callback puts
        // the response into this map.
        individualDataMap = new JSONObject();

        // Has to come after currentInvestorId and individualDataMap are set, since the request
        // sends invid and the callback caches into the map.
        getProfitAndLossDetails();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each drawer entry starts its own activity; the transaction account entry reuses
        // SelectInvestorActivity with viewOnly set so it only lists accounts.
        if (id == R.id.nav_transaction_account) {
            Intent intent = new Intent(this, SelectInvestorActivity.class);
            intent.putExtra("viewOnly", true);
            startActivity(intent);
        } else if (id == R.id.nav_purse) {
            startActivity(new Intent(this, MyPurseActivity.class));
        } else if (id == R.id.nav_video_kyc) {
            startActivity(new Intent(this, PanDetailsActivity.class));
        } else if (id == R.id.nav_my_sip) {
            startActivity(new Intent(this, MySipActivity.class));
        } else if (id == R.id.nav_my_investments) {
            openMyInvestments();
        } else if (id == R.id.nav_profile) {
            startActivity(new Intent(this, ProfileActivity.class));
        } else if (id == R.id.nav_notifications) {
            startActivity(new Intent(this, NotificationActivity.class));
        } else if (id == R.id.nav_refer_friend) {
            startActivity(new Intent(this, ReferFriendActivity.class));
        } else if (id == R.id.nav_support) {
            startActivity(new Intent(this, SupportActivity.class));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning false keeps the tapped entry from being shown as selected, and the drawer is
        // closed in every case, even for ids not handled above.
        return false;
    }

    /**
     * Requests profit-and-loss rows for the current view: invid for one investor, group_id for the
     * group. The callback caches successful responses and draws them, or switches to the new-user
     * layout when the server reports no data. Without a connection it only shows a toast and
     * leaves isLoadingDashboard false.
     */
    private void getProfitAndLossDetails() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            // Set only once a request is really going to be sent, so the picker stays usable when
            // offline.
            isLoadingDashboard = true;

            Map<String, Object> params = new HashMap<>();
            // Credentials are added only when the session has them, so the request can go out
            // without log or pwd.
            if (SessionUtil.hasKey(this, "username")) {
                params.put("log", SessionUtil.getValueForKey(this, "username"));
            }

            if (SessionUtil.hasKey(this, "password")) {
                params.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }

            params.put("svc", "pandl");
            params.put("tojson", 1);
            params.put("retperc", 0);

            // Only one of invid and group_id is sent, chosen by the view mode at the moment of the
            // call.
            if (individualPortfolioView) {
                params.put("invid", currentInvestorId);
            } else {
                params.put("group_id", SessionUtil.getValueForKey(this, "groupId"));
            }

            RestClient.callService(this, params,
                    new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            if (response.body() != null) {
                                try {
                                    JSONObject res = new JSONObject(response.body().toString());
                                    // Code 0 means no rows, which the code treats as a new user:
                                    // it hides the dashboard and shows the new-user container.
                                    // Nothing is cached, so a later switch back to this investor
                                    // requests again.
                                    if (res.getInt("code") == 0) {
                                        // no data found. probably a new user!
                                        findViewById(R.id.dashboard_root).setVisibility(View.GONE);
                                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                        findViewById(R.id.new_user_home_container).setVisibility(View.VISIBLE);

                                        findViewById(R.id.toolbar).setBackgroundColor(
                                                getResources().getColor(ColorConfig.HOME_APP_BAR_BG_COLOR));

                                    } else if (res.getInt("code") == 1) {
                                        // The view mode is read when the response arrives, not
                                        // when the request was sent; the picker can't change it in
                                        // between because it is blocked while isLoadingDashboard
                                        // is true.
                                        if (individualPortfolioView) {
                                            individualDataMap.put(currentInvestorId.toString(), res);
                                        } else {
                                            groupData = res;
                                        }
                                        displayDashboard(res);
                                    }
                                } catch (JSONException e) {
                                    // A malformed body only leaves a stack trace; the screen keeps
                                    // whatever was shown before, and the flag below is still
                                    // cleared.
                                    e.printStackTrace();
                                }
                            }

                            // Cleared for any body, null or not, so the picker is unlocked after
                            // every completed response.
                            isLoadingDashboard = false;
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            // A transport failure shows the generic error and unlocks the picker;
                            // nothing is cached for the failed request.
                            Toast.makeText(DashboardActivity.this,
                                    getString(R.string.generic_error), Toast.LENGTH_LONG).show();

                            isLoadingDashboard = false;
                        }

                        @Override
                        public void onResponseError() {
                            // A server-side error also only unlocks the picker, with no message to
                            // the user.
                            isLoadingDashboard = false;
                        }
                    }));
        } else {
            // Offline: only a toast, so the progress views shown by hideDashboard stay visible
            // until a later successful load.
            Toast.makeText(
                    this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sums five amounts over every folio in results and writes them into the summary views, then
     * switches from the progress views to the figures. Amounts come as strings with thousands
     * separators, so commas are stripped before parsing: "1,23,456.78" becomes 123456.78. Any
     * missing key or unparsable amount stops the method before any view changes, which leaves the
     * loading state visible.
     */
    private void displayDashboard(JSONObject response) {
        try {
            JSONArray results = response.getJSONArray("results");
            double currentValue = 0;
            double purchaseCost = 0;
            double divReinv = 0;
            double divPaid = 0;
            double profitLoss = 0;

            // An empty results array yields zero for every total, which is shown as a gain since
            // zero passes the profit check below.
            for (int i = 0; i < results.length(); i++) {
                JSONObject folio = results.getJSONObject(i);
                currentValue += Double.parseDouble(folio.getString("currval").replaceAll(",",""));
                purchaseCost += Double.parseDouble(folio.getString("purcost").replaceAll(",",""));
                divReinv += Double.parseDouble(folio.getString("divreinv").replaceAll(",",""));
                divPaid += Double.parseDouble(folio.getString("divpaid").replaceAll(",",""));
                profitLoss += Double.parseDouble(folio.getString("pl").replaceAll(",",""));
            }

            TextView currentValueText = findViewById(R.id.current_value);
            currentValueText.setText(Utility.currencyFormat(currentValue));

            TextView purchaseCostText = findViewById(R.id.purchase_cost);
            purchaseCostText.setText("Rs. " + Utility.currencyFormat(purchaseCost));

            TextView divReinvText = findViewById(R.id.div_reinv);
            divReinvText.setText("Rs. " + Utility.currencyFormat(divReinv));

            TextView divPaidText = findViewById(R.id.div_paid);
            divPaidText.setText("Rs. " + Utility.currencyFormat(divPaid));

            TextView profitLossView = findViewById(R.id.profit_loss);
            // Read only on the first call, while the view still has its layout color; reading it
            // after a loss would capture the red instead.
            if (profitLossDefaultColors == null) {
                profitLossDefaultColors = profitLossView.getTextColors();
            }

            // Example: folio pl values "1,000.00" and "-1,500.00" sum to -500.0, so the loss icon
            // and red text are used; a total of exactly 0 counts as a gain.
            if (profitLoss >= 0) {
                ((ImageView) findViewById(R.id.profit_loss_icon)).setImageResource(R.drawable.ic_gain);
                profitLossView.setTextColor(profitLossDefaultColors);
            } else {
                ((ImageView) findViewById(R.id.profit_loss_icon)).setImageResource(R.drawable.ic_loss);
                ((TextView) findViewById(R.id.profit_loss)).setTextColor(getResources().getColor(R.color.F03233));
            }

            // The current value is shown without the "Rs. " prefix that the other four figures
            // get.
            TextView profitLossText = findViewById(R.id.profit_loss);
            profitLossText.setText("Rs. " + Utility.currencyFormat(profitLoss));

            // Undoes hideDashboard view for view, and also hides the new-user container in case an
            // earlier code-0 response had shown it.
            divReinvText.setVisibility(View.VISIBLE);
            purchaseCostText.setVisibility(View.VISIBLE);
            divPaidText.setVisibility(View.VISIBLE);
            findViewById(R.id.profit_loss_container).setVisibility(View.VISIBLE);
            findViewById(R.id.purchase_cost_progress).setVisibility(View.GONE);
            findViewById(R.id.div_reinv_progress).setVisibility(View.GONE);
            findViewById(R.id.div_paid_progress).setVisibility(View.GONE);
            findViewById(R.id.profit_loss_progress).setVisibility(View.GONE);
            findViewById(R.id.dashboard_root).setVisibility(View.VISIBLE);
            findViewById(R.id.footer_container).setVisibility(View.VISIBLE);
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            findViewById(R.id.new_user_home_container).setVisibility(View.GONE);

            // The toolbar color changes with the mode: the dashboard color here and the home color
            // in the new-user case.
            findViewById(R.id.toolbar).setBackgroundColor(
                    getResources().getColor(ColorConfig.DASHBOARD_APP_BAR_BG_COLOR));

        } catch (JSONException | NumberFormatException e) {
            // Both exception kinds are caught together, so a bad number behaves like bad JSON:
            // nothing on screen is updated.
            e.printStackTrace();
        }
    }

    /**
     * Shared by the My Investments button and the drawer entry so both open the same screen.
     */
    private void openMyInvestments() {
        Intent intent = new Intent(this, MyInvestmentsActivity.class);
        startActivity(intent);
    }

    /**
     * Fetches the user's transaction gateway, saves its name as GWNAME in the session and counts
     * the active investor accounts, then shows either the active or the inactive label. Failures
     * and offline state are silent; neither label is shown then.
     */
    private void fetchPlatformInvestorInfo() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(this, "username")) {
                params.put("log", SessionUtil.getValueForKey(this, "username"));
            }

            if (SessionUtil.hasKey(this, "password")) {
                params.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }

            params.put("svc", "gettxngw");

            RestClient.callService(this, params,
                    new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            if (response.body() != null) {
                                try {
                                    JSONObject res = new JSONObject(response.body().toString());
                                    // Only code 1 is handled; the first row of results is assumed
                                    // to hold the gateway fields.
                                    if (res.getInt("code") == 1) {
                                        JSONObject obj = res.getJSONArray("results").getJSONObject(0);
                                        String gwName = obj.getString("GWNAME");

                                        SessionUtil.saveValueForKey(
                                                DashboardActivity.this, "GWNAME", gwName);

                                        // Stays null when the relevant list is empty, in which
                                        // case the count stays 0 and the inactive label is shown.
                                        List<InvestorIinBean> investorIinList = null;

                                        // Reset before counting so a repeated response would not
                                        // add to an earlier count.
                                        activeAccountCount = 0;

                                        // The gateway name decides which list is read: an NSE
                                        // gateway, compared without case, uses INV_IIN_LIST and
                                        // any other uses INV_CODE_LIST.
                                        if ("NSE".equalsIgnoreCase(gwName)) {
                                            // getString returns the array's text form, so the
                                            // isEmpty test only passes over an empty string value;
                                            // a missing key throws JSONException, which is caught
                                            // below and skips the labels.
                                            if (!TextUtils.isEmpty(obj.getString("INV_IIN_LIST"))) {
                                                investorIinList =
                                                        ConversionHelper.convertToInvestorIinList(
                                                                gwName, obj.getJSONArray("INV_IIN_LIST"));
                                            }
                                        } else {
                                            if (!TextUtils.isEmpty(obj.getString("INV_CODE_LIST"))) {
                                                investorIinList =
                                                        ConversionHelper.convertToInvestorIinList(
                                                                gwName, obj.getJSONArray("INV_CODE_LIST"));
                                            }
                                        }

                                        // Example: a list of three beans of which two report
                                        // isIinActive gives a count of 2, so text_active is shown.
                                        if (investorIinList != null) {
                                            for (InvestorIinBean bean : investorIinList) {
                                                if (bean.isIinActive()) {
                                                    activeAccountCount++;
                                                }
                                            }
                                        }

                                        // Only one label is made visible; neither is hidden again,
                                        // so both start hidden in the layout.
                                        if (activeAccountCount > 0) {
                                            findViewById(R.id.text_active).setVisibility(View.VISIBLE);
                                        } else {
                                            findViewById(R.id.text_inactive).setVisibility(View.VISIBLE);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Gateway failures leave no message and keep both labels hidden.
                        @Override
                        public void onFailure(Call<String> call, Throwable t) {}

                        @Override
                        public void onResponseError() {}
                    }));
        }
    }

    /**
     * Builds the picker from the session: row 0 is the logged-in investor, rows 1..n are the
     * secondaryInvestors array in order, and "All Members" is last when groupId is present. A
     * choice that differs from what is shown updates the view mode and investor id, saves both to
     * the session, and redraws from cache or fetches.
     */
    private void showInvestorSelectionDialog() {
        if (!isLoadingDashboard) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Investor");

            // The adapter holds only display names; picked rows are mapped back to investors by
            // position, so the order of adds below must match the index logic in the click
            // handler.
            final ArrayAdapter<String> arrayAdapter =
                    new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

            String primaryInvestorName = SessionUtil.getValueForKey(this, "investorName");
            if (SessionUtil.hasKey(this, "groupId")) {
                primaryInvestorName += " (Group Head)";
            }

            // The primary row carries the same group head suffix as the screen title, so it can't
            // be matched by name and is matched by position 0 instead.
            arrayAdapter.add(primaryInvestorName);

            // The secondaryInvestors value is a JSON array string; a parse error leaves only the
            // rows added before the error, which would shift nothing since rows are appended in
            // order.
            if (SessionUtil.hasKey(DashboardActivity.this, "secondaryInvestors")) {
                try {
                    JSONArray investors =
                            new JSONArray(SessionUtil.getValueForKey(DashboardActivity.this, "secondaryInvestors"));
                    for (int i = 0; i < investors.length(); i++) {
                        arrayAdapter.add(investors.getJSONObject(i).getString("invname"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Added last so its index is one past the secondary investors and never collides with
            // the which - 1 lookup below.
            if (SessionUtil.hasKey(DashboardActivity.this, "groupId")) {
                arrayAdapter.add("All Members");
            }

            // Cancel only closes the dialog; the view stays unchanged.
            builder.setNegativeButton(
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.setAdapter(
                    arrayAdapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The group row is matched by its label; choosing it while the group
                            // view is already shown does nothing.
                            if (arrayAdapter.getItem(which).equals("All Members")) {
                                // hideDashboard runs before the mode flips so the old figures are
                                // hidden while the group data is drawn from groupData or fetched.
                                if (individualPortfolioView) {
                                    hideDashboard();

                                    individualPortfolioView = false;

                                    SessionUtil.saveValueForKey(
                                            DashboardActivity.this,
                                            "individualPortfolioView",
                                            Boolean.toString(individualPortfolioView));

                                    TextView userName = findViewById(R.id.userName);
                                    userName.setText("All Members");

                                    if (groupData != null) {
                                        displayDashboard(groupData);
                                    } else {
                                        getProfitAndLossDetails();
                                    }
                                }
                            } else if (which == 0) {
                                // Reloads only when leaving group view or when another investor
                                // was shown; picking the investor already on screen just closes
                                // the dialog. currentInvestorId is unboxed because parseLong
                                // returns a primitive long, so the comparison is by value.
                                if (!individualPortfolioView
                                        || currentInvestorId
                                        != Long.parseLong(
                                        SessionUtil.getValueForKey(DashboardActivity.this, "investorId"))) {
                                    individualPortfolioView = true;
                                    currentInvestorId =
                                            Long.parseLong(
                                                    SessionUtil.getValueForKey(DashboardActivity.this, "investorId"));

                                    SessionUtil.saveValueForKey(
                                            DashboardActivity.this,
                                            "individualPortfolioView",
                                            Boolean.toString(individualPortfolioView));

                                    SessionUtil.saveValueForKey(
                                            DashboardActivity.this, "currentInvestorId", currentInvestorId.toString());

                                    String nameToLoad = arrayAdapter.getItem(which);
                                    reloadIndividualDashboard(nameToLoad);
                                }
                            } else {
                                // The secondaryInvestors array is parsed again here rather than
                                // reused from the dialog builder; row which maps to array index
                                // which - 1, since row 0 is the primary investor.
                                try {
                                    JSONArray investors =
                                            new JSONArray(
                                                    SessionUtil.getValueForKey(DashboardActivity.this, "secondaryInvestors"));
                                    JSONObject investor = investors.getJSONObject(which - 1);

                                    // Same rule as the primary row: reload only if the view mode
                                    // or the investor id changes; getLong returns a primitive, so
                                    // the test compares values.
                                    if (!individualPortfolioView
                                            || currentInvestorId != investor.getLong("invid")) {
                                        individualPortfolioView = true;
                                        currentInvestorId = investor.getLong("invid");

                                        SessionUtil.saveValueForKey(
                                                DashboardActivity.this,
                                                "individualPortfolioView",
                                                Boolean.toString(individualPortfolioView));

                                        SessionUtil.saveValueForKey(
                                                DashboardActivity.this, "currentInvestorId", currentInvestorId.toString());

                                        String nameToLoad = arrayAdapter.getItem(which);
                                        reloadIndividualDashboard(nameToLoad);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Dismissed after every choice, whether or not anything was reloaded.
                            dialog.dismiss();
                        }
                    });

            builder.show();
        } else {
            // Shown instead of the dialog while a profit-and-loss request is in flight.
            Toast.makeText(DashboardActivity.this,
                    "Please wait while we are loading the dashboard.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Puts the summary into its loading state: the four figures are hidden, their progress views
     * are shown, and the current value reads "-". displayDashboard reverses each of these.
     */
    private void hideDashboard() {
        findViewById(R.id.div_reinv).setVisibility(View.GONE);
        findViewById(R.id.purchase_cost).setVisibility(View.GONE);
        findViewById(R.id.div_paid).setVisibility(View.GONE);
        findViewById(R.id.profit_loss_container).setVisibility(View.GONE);
        findViewById(R.id.purchase_cost_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.div_reinv_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.div_paid_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.profit_loss_progress).setVisibility(View.VISIBLE);

        TextView currentValueText = findViewById(R.id.current_value);
        currentValueText.setText("-");
    }

    /**
     * Shows the chosen name and redraws from individualDataMap when this investor's response is
     * cached; otherwise it requests it, and the callback caches it for the next switch.
     */
    private void reloadIndividualDashboard(String nameToLoad) {
        hideDashboard();

        TextView userName = findViewById(R.id.userName);
        userName.setText(nameToLoad);

        // The map key is the id as a string, matching the key the request callback uses when it
        // stores the response.
        if (individualDataMap.has(currentInvestorId.toString())) {
            try {
                JSONObject investorDashboard =
                        individualDataMap.getJSONObject(currentInvestorId.toString());

                displayDashboard(investorDashboard);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            getProfitAndLossDetails();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 100 with RESULT_OK, and opens VideoKYCActivity only when the
        // session by then holds a non-empty pan.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                if (!TextUtils.isEmpty(SessionUtil.getValueForKey(this, "pan"))) {
                    startActivity(new Intent(this, VideoKYCActivity.class));
                }
            }
        }
    }

    /**
     * Sends the home request with the device details and the Firebase token, then on code 1 saves
     * the video KYC flag, the account-added flag and the goal and cart counts to the session and
     * fills the goal, cart and notification badges. In common builds it can also show the
     * custom-app dialog. Offline, failures and errors are all silent.
     */
    private void callHomeService() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(this, "username")) {
                params.put("log", SessionUtil.getValueForKey(this, "username"));
            }

            if (SessionUtil.hasKey(this, "password")) {
                params.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }

            params.put("svc", "home");
            params.put("dtyp", "A");
            params.put("dver", "6.1.8");
            params.put("dbn", 5);
            // getToken may return null before Firebase has issued a token; the value is put into
            // params as is.
            params.put("did", FirebaseInstanceId.getInstance().getToken());

            RestClient.callService(
                    this,
                    params,
                    new GenericCallBackWrapper(
                            this,
                            new GenericResponseInterface<String>() {
                                @Override
                                public void onResponse(Call<String> call, Response<String> response) {
                                    if (response.body() != null) {
                                        try {
                                            JSONObject res = new JSONObject(response.body().toString());
                                            if (res.getInt("code") == 1) {
                                                // The flag is stored as the text "true" only when
                                                // the field is present and reads true without case;
                                                // any other value or a missing field stores "false".
                                                if (res.has("hasvideokyc_android")
                                                        && res.getString("hasvideokyc_android").equalsIgnoreCase("true")) {
                                                    SessionUtil.saveValueForKey(
                                                            DashboardActivity.this, "is_video_kyc_applicable", "true");
                                                } else {
                                                    SessionUtil.saveValueForKey(
                                                            DashboardActivity.this, "is_video_kyc_applicable", "false");
                                                }

                                                // GWNAME is whatever fetchPlatformInvestorInfo last
                                                // saved, possibly in an earlier session, since both
                                                // requests start together in onCreate and their
                                                // responses can arrive in either order.
                                                if ("NSE".equalsIgnoreCase(
                                                        SessionUtil.getValueForKey(DashboardActivity.this, "GWNAME"))) {
                                                    // The account-added flag is only ever set to "true"
                                                    // here, never cleared, so an earlier "true" stays
                                                    // when the list comes back empty.
                                                    if (res.has("inv_iin_list")
                                                            && res.getJSONArray("inv_iin_list").length() > 0) {
                                                        SessionUtil.saveValueForKey(
                                                                DashboardActivity.this, "is_account_added", "true");
                                                    }
                                                } else {
                                                    if (res.has("inv_code_list")
                                                            && res.getJSONArray("inv_code_list").length() > 0) {
                                                        SessionUtil.saveValueForKey(
                                                                DashboardActivity.this, "is_account_added", "true");
                                                    }
                                                }

                                                // Counts are stored and shown as the server's
                                                // strings, with no parsing, so a non-numeric value
                                                // is displayed as is.
                                                SessionUtil.saveValueForKey(
                                                        DashboardActivity.this, "goalCount", res.getString("goal"));
                                                SessionUtil.saveValueForKey(
                                                        DashboardActivity.this, "cartCount", res.getString("cart"));

                                                TextView goalCount = (TextView) findViewById(R.id.goal_count);
                                                goalCount.setText(res.getString("goal"));
                                                goalCount.setVisibility(View.VISIBLE);

                                                TextView cartCount = (TextView) findViewById(R.id.cart_count);
                                                cartCount.setText(res.getString("cart"));
                                                cartCount.setVisibility(View.VISIBLE);

                                                // The notification badge lives in the action view of
                                                // the drawer menu item, so that menu item must have
                                                // an action view containing notification_counter.
                                                MenuItem notifMenuItem = navigationView.getMenu().findItem(R.id.nav_notifications);
                                                TextView notifCount = (TextView) notifMenuItem
                                                        .getActionView()
                                                        .findViewById(R.id.notification_counter);
                                                notifCount.setText(res.getString("notif"));
                                                notifCount.setVisibility(View.VISIBLE);

                                                // Common builds only: the code has already been
                                                // checked as 1 above, so the inner code test always
                                                // passes here.
                                                if (Config.IS_COMMON) {
                                                    if (res.getInt("code") == 1) {
                                                        if (res.has("hasapp")
                                                                && res.getBoolean("hasapp")
                                                                && res.has("custapp")
                                                                && res.getBoolean("custapp")) {
                                                            // The dialog needs every flag: hasapp, custapp and
                                                            // forcemove true, and urland non-empty and not the
                                                            // "Coming Soon" placeholder.
                                                            if (res.has("forcemove") && res.getBoolean("forcemove")) {
                                                                if (res.has("urland")
                                                                        && !TextUtils.isEmpty(res.getString("urland"))
                                                                        && !"Coming Soon".equalsIgnoreCase(res.getString("urland"))) {
                                                                    String mobileNumber = res.getString("mob");
                                                                    // The server can send the text "null" for the mobile
                                                                    // number; it becomes a real null before being passed
                                                                    // to the dialog.
                                                                    if ("null".equalsIgnoreCase(mobileNumber)) {
                                                                        mobileNumber = null;
                                                                    }

                                                                    // Any missing key in this chain, such as appname or
                                                                    // mob, throws JSONException and skips the dialog,
                                                                    // but the session values and badges set above are
                                                                    // kept.
                                                                    DialogUtil.showCustomAppAvailableDialog(
                                                                            DashboardActivity.this,
                                                                            res.getString("appname"),
                                                                            res.getString("urland"),
                                                                            mobileNumber);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<String> call, Throwable t) {}

                                // Home request errors are ignored, so the badges stay hidden and
                                // the session flags keep their earlier values.
                                @Override
                                public void onResponseError() {}
                            }));
        }
    }
}
