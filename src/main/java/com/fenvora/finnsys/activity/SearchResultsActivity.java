/*
 * Shows a list of investment schemes fetched from the server and lets the user filter, inspect and
 * act on them. The activity sets its title from the launching intent, then getSchemes posts the
 * intent's filters to master.scheme.php and fills a RecyclerView with the result. A debounced text
 * watcher narrows the list by scheme name on a timer thread. SchemeAdapter binds each row from
 * currentSchemesArray and routes taps to a buy dialog, to a switch result, or to
 * SchemeDetailActivity. A direct row load through getSchemeDetails also leads to
 * SchemeDetailActivity.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SearchResultsActivity extends AppCompatActivity {

    /**
     * Created only once the first non-empty result arrives, so it stays null until then.
     */
    private SchemeAdapter schemeAdapter;
    /**
     * Full scheme list as returned by the server; the name filter always scans this array, never
     * the filtered one.
     */
    private JSONArray schemesArray;
    /**
     * Array the adapter reads for count and rows. It is either the same reference as schemesArray
     * or a new filtered array, and swapping this field followed by notifyDataSetChanged is how the
     * list changes.
     */
    private JSONArray currentSchemesArray;

    /**
     * Set after the first filter of two or more characters, so that a later short query knows it
     * must restore the full list. Nothing shown here sets it back to false.
     */
    private boolean isFiltered = false;
    /**
     * Set in onCreate when the intent carries invest_in_nfo; rows then show the NFO closing date
     * instead of returns.
     */
    private boolean investInNfo = false;
    /**
     * Loaded from the session in onCreate; when false, rows hide the proceed button, so buying and
     * switching are not offered.
     */
    private boolean individualPortfolioView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same two Config flags also pick the row layout in onCreateViewHolder, so screen and
        // rows always use the same layout family.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_search_results);
        else
            setContentView(R.layout.custom_activity_search_results);

        // recommendation_type is read as a String, and codes "1" to "5" each map to a fixed title.
        // Any other string, or a missing extra, gives "Available Schemes".
        if (getIntent() != null && getIntent().hasExtra("recommendation_type")) {
            switch (getIntent().getStringExtra("recommendation_type")) {
                case "1":
                    getSupportActionBar().setTitle("Better than Savings Account");
                    break;
                case "2":
                    getSupportActionBar().setTitle("Better than Bank FD's");
                    break;
                case "3":
                    getSupportActionBar().setTitle("For Tax Savings");
                    break;
                case "4":
                    getSupportActionBar().setTitle("For Long Term Wealth");
                    break;
                case "5":
                    getSupportActionBar().setTitle("For Monthly Income");
                    break;
                default:
                    getSupportActionBar().setTitle("Available Schemes");
                    break;
            }
        } else
            getSupportActionBar().setTitle("Available Schemes");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        // parseBoolean yields true only for the text "true", in any letter case, so a missing
        // session value means false.
        individualPortfolioView = Boolean.parseBoolean(SessionUtil.getValueForKey(this, "individualPortfolioView"));

        ((EditText) findViewById(R.id.name_filter)).addTextChangedListener(new TextWatcher() {
            // Replaced on every edit, because a cancelled java.util.Timer cannot schedule new
            // tasks and would throw.
            private Timer timer = new Timer();
            // Debounce interval in milliseconds: the filter runs once, 500 ms after the last
            // keystroke.
            private final long DELAY = 500;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Restart the timer so filtering runs only once typing pauses for DELAY ms
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's background thread. Queries of two or more
                                // characters filter the list; for example "eq" keeps every scheme
                                // whose SCHEME_NAME contains "eq" in any case. Shorter queries
                                // fall through to the restore branch.
                                if (s.length() > 1) {
                                    // A fresh array is built rather than the current one cleared,
                                    // so currentSchemesArray is swapped in a single assignment.
                                    final JSONArray filtered = new JSONArray();
                                    for (int i = 0; i < schemesArray.length(); i++) {
                                        try {
                                            JSONObject scheme = schemesArray.getJSONObject(i);
                                            // Both sides are lowercased, so the match ignores
                                            // case; getString throws for a row without
                                            // SCHEME_NAME, and that row is skipped by the catch.
                                            if (scheme.getString("SCHEME_NAME").toLowerCase().contains(s.toString().toLowerCase()))
                                                filtered.put(scheme);
                                        } catch (JSONException exception) {
                                            exception.printStackTrace();
                                        }
                                    }
                                    isFiltered = true;
                                    // Adapter notifications must run on the UI thread, so they are
                                    // posted there from the timer thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            currentSchemesArray = filtered;
                                            schemeAdapter.notifyDataSetChanged();
                                        }
                                    });
                                } else if (isFiltered) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            currentSchemesArray = schemesArray;
                                            schemeAdapter.notifyDataSetChanged();
                                        }
                                    });
                                    // The empty check looks at the restored full list, which holds
                                    // at least one row whenever the adapter exists.
                                    if (schemesArray.length() == 0) {
                                        findViewById(R.id.schemes_recycler).setVisibility(View.GONE);
                                        findViewById(R.id.no_schemes).setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        },
                        DELAY
                );
            }
        });

        // Only the presence of the extra matters here; its value is never read.
        if (getIntent() != null && getIntent().hasExtra("invest_in_nfo"))
            investInNfo = true;

        getSchemes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like the back button and consumes the event. The filter action closes this
        // screen and then still falls through to the superclass, whose return value is used.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_filter:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the query from intent extras and loads the scheme list. With no connection it only
     * shows a toast, so the progress bar stays visible and the list stays empty.
     */
    private void getSchemes() {
        if (!NetworkUtil.isConnectedToInternet(SearchResultsActivity.this)) {
            Toast.makeText(SearchResultsActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("gwname", SessionUtil.getValueForKey(SearchResultsActivity.this, "GWNAME"));
        // An amcId of 0, or a missing one, means no AMC filter, so the key is left out of the
        // request.
        if (getIntent().getIntExtra("amcId", 0) != 0)
            params.put("amc_id", getIntent().getIntExtra("amcId", 0));
        // These three keys are sent whenever the extra is present, and an extra of the wrong type
        // becomes 0 or null through the getters' defaults.
        if (getIntent().hasExtra("assetTypeId"))
            params.put("asset_type_id", getIntent().getIntExtra("assetTypeId", 0));
        if (getIntent().hasExtra("subAssetId"))
            params.put("sub_asset_id", getIntent().getIntExtra("subAssetId", 0));
        if (getIntent().hasExtra("productType"))
            params.put("gr_div", getIntent().getStringExtra("productType"));
        // Brackets are stripped from a list-like string, for example "[12, 45]" becomes "12, 45",
        // before it is sent as sid.
        if (getIntent().hasExtra("scheme_ids"))
            params.put("sid", getIntent().getStringExtra("scheme_ids").replace("[", "").replace("]", ""));
        if (getIntent() != null && getIntent().hasExtra("invest_in_nfo"))
            params.put("nfo", "1");

        RestClient.callFinnsysParent("master.scheme.php",
                params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // A null body returns early and leaves the progress bar showing.
                        if (response.body() == null)
                            return;
                        try {
                            JSONObject responseObject = new JSONObject(response.body());
                            // Code 0 with rows sets up the list; code 0 with no rows, or code -1,
                            // shows the no_schemes view. Other codes show neither, but every
                            // parsed response hides the progress bar.
                            if (responseObject.getInt("code") == 0) {
                                schemesArray = responseObject.getJSONArray("result");
                                if (schemesArray.length() > 0) {
                                    // Assigned before the adapter is created, because getItemCount
                                    // reads this field as soon as the adapter is attached.
                                    currentSchemesArray = schemesArray;
                                    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.schemes_recycler);
                                    recyclerView.setHasFixedSize(true);
                                    recyclerView.setLayoutManager(new LinearLayoutManager(SearchResultsActivity.this));
                                    schemeAdapter = new SchemeAdapter();
                                    recyclerView.setAdapter(schemeAdapter);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    // The name filter box is shown only once there is data for it
                                    // to search.
                                    findViewById(R.id.name_filter_container).setVisibility(View.VISIBLE);
                                } else
                                    findViewById(R.id.no_schemes).setVisibility(View.VISIBLE);
                            } else if (responseObject.getInt("code") == -1) {
                                findViewById(R.id.no_schemes).setVisibility(View.VISIBLE);
                            }
                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Both error callbacks close the screen, and the network failure also shows a
                    // generic error toast first.
                    @Override
                    public void onResponseError() {
                        finish();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Toast.makeText(SearchResultsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }));
    }

    /**
     * Inner class so it can read currentSchemesArray, the intent and the mode flags of the
     * enclosing activity directly; it keeps no data of its own.
     */
    private class SchemeAdapter extends RecyclerView.Adapter<SchemeAdapter.SchemeViewHolder> {

        @Override
        public int getItemCount() {
            return currentSchemesArray.length();
        }

        @Override
        public SchemeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView;
            if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_scheme, viewGroup, false);
            else
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_item_scheme, viewGroup, false);
            return new SchemeViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final SchemeViewHolder schemeViewHolder, int i) {
            try {
                // Holders are recycled, so every visual state set conditionally below must be
                // reset here or it carries over from the previous row.
                final JSONObject scheme = currentSchemesArray.getJSONObject(i);
                schemeViewHolder.schemeName.setText(scheme.getString("SCHEME_NAME"));

                // Each return cell shows "-" for a JSON null and otherwise appends "%", so a value
                // of 7.5 is shown as "7.5%".
                schemeViewHolder.tv3Months.setText(scheme.isNull("NINTY_DAY_RETURN") ? "-" : scheme.getString("NINTY_DAY_RETURN") + "%");
                schemeViewHolder.tv6Months.setText(scheme.isNull("SIX_MONTHS_RETURN") ? "-" : scheme.getString("SIX_MONTHS_RETURN") + "%");
                schemeViewHolder.tv1Year.setText(scheme.isNull("ONE_YEAR_RETURN") ? "-" : scheme.getString("ONE_YEAR_RETURN") + "%");
                schemeViewHolder.tv3Years.setText(scheme.isNull("THREE_YEARS_RETURN") ? "-" : scheme.getString("THREE_YEARS_RETURN") + "%");
                // Uses optString, so a missing ASSET_TYPE or SCHEME_TYPE gives an empty side of
                // the " : " label rather than an exception.
                schemeViewHolder.tv3YearReturnsLabel.setText(scheme.optString("ASSET_TYPE") + " : " + scheme.optString("SCHEME_TYPE"));
                schemeViewHolder.nav.setText(scheme.optString("NAV", "0"));
                Picasso.with(SearchResultsActivity.this).load(Utility.getImageUrl(scheme.optString("AMC_ID"))).into(schemeViewHolder.imgBank);
                // Reset to the enabled colour on every bind so that a recycled holder does not
                // keep the grey set below.
                schemeViewHolder.rlProceed.setBackgroundColor(ContextCompat.getColor(SearchResultsActivity.this, R.color.color_23BC26));
                // In NFO mode the button is greyed when the scheme has no code for the session's
                // gateway: NSE uses NSE_SCHEME_CODE and every other gateway uses BSE_SCHEME_CODE.
                // The proceed click below makes the same check.
                if (getIntent() != null && getIntent().hasExtra("invest_in_nfo")) {
                    if ("NSE".equalsIgnoreCase(SessionUtil.getValueForKey(SearchResultsActivity.this, "GWNAME"))) {
                        if (TextUtils.isEmpty(scheme.optString("NSE_SCHEME_CODE", "")))
                            schemeViewHolder.rlProceed.setBackgroundColor(ContextCompat.getColor(SearchResultsActivity.this, R.color.color_999));
                    } else {
                        if (TextUtils.isEmpty(scheme.optString("BSE_SCHEME_CODE", "")))
                            schemeViewHolder.rlProceed.setBackgroundColor(ContextCompat.getColor(SearchResultsActivity.this, R.color.color_999));
                    }
                    schemeViewHolder.rlDetails.setVisibility(View.GONE);
                }
                // getString throws when RISK_NAME is missing, which ends the bind at this point;
                // the catch at the end of the method logs it.
                String riskName = scheme.getString("RISK_NAME");
                schemeViewHolder.riskCategory.setText(scheme.getString("RISK_NAME"));
                // Each known risk name, matched ignoring case, gets its own colour resource; any
                // other name gets the row's default text colour.
                if ("low".equalsIgnoreCase(riskName))
                    schemeViewHolder.riskCategory.setTextColor(getResources().getColor(R.color.color_008C45));
                else if ("moderately low".equalsIgnoreCase(riskName))
                    schemeViewHolder.riskCategory.setTextColor(getResources().getColor(R.color.ADBD1B));
                else if ("moderate".equalsIgnoreCase(riskName))
                    schemeViewHolder.riskCategory.setTextColor(getResources().getColor(R.color.F0C600));
                else if ("moderately high".equalsIgnoreCase(riskName))
                    schemeViewHolder.riskCategory.setTextColor(getResources().getColor(R.color.FF9600));
                else if ("high".equalsIgnoreCase(riskName))
                    schemeViewHolder.riskCategory.setTextColor(getResources().getColor(R.color.FF000B));
                else
                    schemeViewHolder.riskCategory.setTextColor(schemeViewHolder.defaultRiskColors);

                // With the portfolio view on, the proceed button appears and its click depends on
                // the gateway and the launch mode. Otherwise the button is hidden and has no
                // effect.
                if (individualPortfolioView) {
                    schemeViewHolder.rlProceed.setVisibility(View.VISIBLE);
                    schemeViewHolder.rlProceed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String gwname = SessionUtil.getValueForKey(SearchResultsActivity.this, "GWNAME");
                            // Does nothing if the scheme has no code for the active gateway, which
                            // matches the grey button shown in NFO mode.
                            if ("NSE".equalsIgnoreCase(gwname)) {
                                if (TextUtils.isEmpty(scheme.optString("NSE_SCHEME_CODE", "")))
                                    return;
                            } else {
                                if (TextUtils.isEmpty(scheme.optString("BSE_SCHEME_CODE", "")))
                                    return;
                            }
                            // Switch mode: the chosen scheme's gateway code, name and REINVEST_TAG
                            // go back to the caller through setResult and the screen closes. If a
                            // key is missing, the result is still returned with whatever extras
                            // were set before the exception.
                            if (getIntent().hasExtra("from") && "switch".equalsIgnoreCase(getIntent().getStringExtra("from"))) {
                                Intent result = new Intent();
                                try {
                                    if ("NSE".equalsIgnoreCase(gwname))
                                        result.putExtra("productCode", scheme.getString("NSE_SCHEME_CODE"));
                                    else
                                        result.putExtra("productCode", scheme.getString("BSE_SCHEME_CODE"));
                                    result.putExtra("productName", scheme.getString("SCHEME_NAME"));
                                    result.putExtra("reinvFlag", scheme.getString("REINVEST_TAG"));
                                } catch (JSONException exception) {
                                    exception.printStackTrace();
                                }
                                setResult(RESULT_OK, result);
                                finish();
                            } else {
                                // Normal mode: a dialog offers two purchase types, and the chosen
                                // index sets sub_txn_type before AddToCartActivity opens.
                                AlertDialog.Builder builderSingle = new AlertDialog.Builder(SearchResultsActivity.this);
                                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(SearchResultsActivity.this, android.R.layout.simple_list_item_1);
                                arrayAdapter.add("Buy Lumpsum");
                                arrayAdapter.add("Buy SIP");

                                builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                builderSingle.setAdapter(
                                        arrayAdapter,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent addToCart = new Intent(SearchResultsActivity.this, AddToCartActivity.class);
                                                // Index 0 is "Buy Lumpsum" and maps to "N"; index 1
                                                // is "Buy SIP" and maps to "S", matching the order
                                                // of the adds above.
                                                if (which == 0)
                                                    addToCart.putExtra("sub_txn_type", "N");
                                                else if (which == 1)
                                                    addToCart.putExtra("sub_txn_type", "S");
                                                try {
                                                    // sid is sent as an int here; if SCHM_ID is missing
                                                    // or not numeric, the activity still starts, without
                                                    // sid.
                                                    addToCart.putExtra("sid", scheme.getInt("SCHM_ID"));
                                                } catch (JSONException exception) {
                                                    exception.printStackTrace();
                                                }
                                                startActivity(addToCart);
                                                dialog.dismiss();
                                            }
                                        });
                                builderSingle.show();
                            }
                        }
                    });
                } else
                    schemeViewHolder.rlProceed.setVisibility(View.GONE);

                // In switch mode the card itself is not clickable and the button reads "Select".
                // Clearing the listener matters because recycled holders may carry one from an
                // earlier bind.
                if (getIntent().hasExtra("from") && "switch".equalsIgnoreCase(getIntent().getStringExtra("from"))) {
                    schemeViewHolder.tvProceed.setText("Select");
                    schemeViewHolder.scheme_card.setOnClickListener(null);
                } else {
                    schemeViewHolder.scheme_card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens details from the row data already loaded, with no new request.
                            // CHANGE is added only when it is not JSON null, and SCHM_OBJ only
                            // when the key exists.
                            Intent schemeDetail = new Intent(SearchResultsActivity.this, SchemeDetailActivity.class);
                            try {
                                schemeDetail.putExtra("schemeName", scheme.getString("SCHEME_NAME"));
                                schemeDetail.putExtra("assetType", scheme.getString("ASSET_TYPE"));
                                schemeDetail.putExtra("schemeType", scheme.getString("SCHEME_TYPE"));
                                if (!scheme.isNull("CHANGE"))
                                    schemeDetail.putExtra("change", scheme.getString("CHANGE"));
                                schemeDetail.putExtra("nav", scheme.getString("NAV"));
                                schemeDetail.putExtra("navDate", scheme.getString("NAV_DATE"));
                                schemeDetail.putExtra("riskName", scheme.getString("RISK_NAME"));
                                // The card path puts sid as an int, while getSchemeDetails puts it
                                // as a String.
                                schemeDetail.putExtra("sid", scheme.getInt("SCHM_ID"));
                                if (scheme.has("SCHM_OBJ"))
                                    schemeDetail.putExtra("schemeObjective", scheme.getString("SCHM_OBJ"));
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }
                            startActivity(schemeDetail);
                        }
                    });
                }

                // NFO rows swap the returns block and its label for the NFO closing date, showing
                // "-" when nfo_end_dt is absent.
                if (investInNfo) {
                    schemeViewHolder.llReturns.setVisibility(View.GONE);
                    schemeViewHolder.tvRetunsLabel.setVisibility(View.GONE);
                    schemeViewHolder.tvNFOClosingDate.setText(scheme.optString("nfo_end_dt", "-"));
                    schemeViewHolder.llNFOClosingDate.setVisibility(View.VISIBLE);
                    schemeViewHolder.viewDivider.setVisibility(View.GONE);
                }
                // The details button fetches the scheme again by id instead of using the row data;
                // optString gives an empty id if SCHM_ID is missing.
                schemeViewHolder.rlDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getSchemeDetails(scheme.optString("SCHM_ID"));
                    }
                });
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        /**
         * Looks up each child view once per inflated item, so binds only set values. Both row
         * layouts must define every id used here.
         */
        public class SchemeViewHolder extends RecyclerView.ViewHolder {

            protected TextView schemeName;

            private TextView tv3Months, tv6Months, tv1Year,tv3Years,tvRetunsLabel,tvProceed;
            private TextView tv3YearReturnsLabel, tvNFOClosingDate;
            private RelativeLayout rlProceed,rlDetails;

            protected TextView nav, riskCategory;
            private ColorStateList defaultRiskColors;
            private CardView scheme_card;
            private ImageView imgBank;
            private View viewDivider;
            private LinearLayout llReturns, llNFOClosingDate;

            public SchemeViewHolder(View itemView) {
                super(itemView);
                schemeName = (TextView) itemView.findViewById(R.id.scheme_name);
                nav = (TextView) itemView.findViewById(R.id.tvLatestNav);
                riskCategory = (TextView) itemView.findViewById(R.id.tvRiskScore);
                defaultRiskColors = riskCategory.getTextColors();
                rlProceed= (RelativeLayout) itemView.findViewById(R.id.rlProceed);
                tvProceed = (TextView) itemView.findViewById(R.id.tvProceed);
                tv3Months = (TextView) itemView.findViewById(R.id.tv3Months);
                tv6Months = (TextView) itemView.findViewById(R.id.tv6Months);
                tv1Year = (TextView) itemView.findViewById(R.id.tv1Year);
                tv3Years = (TextView) itemView.findViewById(R.id.tv3Years);
                tv3YearReturnsLabel = (TextView) itemView.findViewById(R.id.tv3YearReturnsLabel);
                scheme_card = (CardView) itemView.findViewById(R.id.scheme_card);
                imgBank = (ImageView) itemView.findViewById(R.id.imgBank);
                tvRetunsLabel = (TextView) itemView.findViewById(R.id.tvRetunsLabel);
                llReturns = (LinearLayout) itemView.findViewById(R.id.llReturns);
                tvNFOClosingDate = (TextView) itemView.findViewById(R.id.tvNFOClosingDate);
                llNFOClosingDate = (LinearLayout) itemView.findViewById(R.id.llNFOClosingDate);
                rlDetails = (RelativeLayout) itemView.findViewById(R.id.rlDetails);
                viewDivider = itemView.findViewById(R.id.viewDivider);
            }
        }
    }

    /**
     * Loads a single scheme by id from the same endpoint and opens SchemeDetailActivity with the
     * first result. A modal progress dialog covers the request, and every exit path dismisses it.
     */
    private void getSchemeDetails(final String sid) {
        if (!NetworkUtil.isConnectedToInternet(SearchResultsActivity.this)) {
            // Dismissed even though it has not been shown yet on this path, so the dialog state
            // stays consistent whatever the caller did before.
            Utility.dismissProgressDialog();
            Toast.makeText(SearchResultsActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        params.put("gwname", SessionUtil.getValueForKey(SearchResultsActivity.this, "GWNAME"));
        Utility.showProgressDialog(SearchResultsActivity.this);
        RestClient.callFinnsysParent("master.scheme.php",
                params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Utility.dismissProgressDialog();
                        // The body check means an empty response just removes the dialog without
                        // any message.
                        if (response.body() == null || SearchResultsActivity.this == null)
                            return;
                        try {
                            JSONObject responseObject = new JSONObject(response.body());
                            // A non-zero code shows nothing. Code 0 with an empty result shows the
                            // generic error toast.
                            if (responseObject.getInt("code") == 0) {
                                JSONArray schemes = responseObject.getJSONArray("result");
                                if (schemes.length() > 0) {
                                    JSONObject scheme = schemes.getJSONObject(0);
                                    Intent schemeDetail = new Intent(SearchResultsActivity.this, SchemeDetailActivity.class);
                                    // optString is used throughout, so missing fields become empty
                                    // strings rather than aborting the launch. Unlike the card
                                    // path, this one also sends amcId.
                                    schemeDetail.putExtra("schemeName", scheme.optString("SCHEME_NAME"));
                                    schemeDetail.putExtra("amcId", scheme.optString("AMC_ID"));
                                    schemeDetail.putExtra("assetType", scheme.optString("ASSET_TYPE"));
                                    schemeDetail.putExtra("schemeType", scheme.optString("SCHEME_TYPE"));
                                    if (!scheme.isNull("CHANGE"))
                                        schemeDetail.putExtra("change", scheme.optString("CHANGE"));
                                    schemeDetail.putExtra("nav", scheme.optString("NAV"));
                                    schemeDetail.putExtra("navDate", scheme.optString("NAV_DATE"));
                                    schemeDetail.putExtra("riskName", scheme.optString("RISK_NAME"));
                                    schemeDetail.putExtra("schemeObjective", scheme.optString("SCHM_OBJ"));
                                    // Passes the id that was requested rather than one read back
                                    // from the response, as a String.
                                    schemeDetail.putExtra("sid", sid);
                                    startActivity(schemeDetail);
                                } else
                                    Toast.makeText(SearchResultsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponseError() {
                        Utility.dismissProgressDialog();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Utility.dismissProgressDialog();
                        Toast.makeText(SearchResultsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }));
    }
}
