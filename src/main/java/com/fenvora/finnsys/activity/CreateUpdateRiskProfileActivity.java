/*
 * Lets the user pick one of four risk profiles and sends the choice to the backend, going back to
 * the home screen when the server accepts it. init preselects a radio button from the risk_id
 * stored in the session. It also wires click handlers that keep riskProfileType in step with the
 * checked button, and the proceed button posts that value through changeRiskProfile.
 * getRecommendedFunds and showAvailableSchemes form a second path. It saves recommended funds for
 * the chosen profile in the session and opens the scheme list whose category matches
 * recommendationType.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class CreateUpdateRiskProfileActivity extends AppCompatActivity {

    private TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor;
    private RadioButton rbConservative, rbModerate, rbAggressive, rbVeryAggressive;

    /**
     * Numeric profile id sent to the server: 1 conservative, 2 moderate, 3 aggressive, 4 very
     * aggressive. It starts at 2, so moderate is sent even when no button was preselected.
     */
    private int riskProfileType = 2;
    /**
     * Category id compared with each catg_id in showAvailableSchemes; it stays "1" unless the
     * launching Intent carries a recommendation_type extra.
     */
    private String recommendationType = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Config flags pick the shared layout or the custom one; both must contain the
        // toolbar, header and radio button ids used here.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_create_update_risk_profile);
        } else {
            setContentView(R.layout.custom_activity_create_update_risk_profile);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Create / Update Risk Profile");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        tvGroupHeadName = (TextView) findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = (TextView) findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = (TextView) findViewById(R.id.tvAdvisor);
        // Fills the three header text views through the shared Utility helper.
        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        init();
    }

    private void init() {
        if (getIntent() != null && getIntent().hasExtra("recommendation_type")) {
            recommendationType = getIntent().getStringExtra("recommendation_type");
        }

        rbConservative = (RadioButton) findViewById(R.id.rbConservative);
        rbModerate = (RadioButton) findViewById(R.id.rbModerate);
        rbAggressive= (RadioButton) findViewById(R.id.rbAggressive);
        rbVeryAggressive = (RadioButton) findViewById(R.id.rbVeryAggressive);

        // Preselects the stored profile. Case "2" and unknown values only check Moderate and rely
        // on the starting value 2. An empty or missing risk_id leaves every button unchecked,
        // while riskProfileType still stays 2.
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(this, "risk_id"))) {
            switch (SessionUtil.getValueForKey(this, "risk_id")) {
                case "1": {
                    rbConservative.setChecked(true);
                    riskProfileType = 1;
                    break;
                }
                case "2": {
                    rbModerate.setChecked(true);
                    break;
                }
                case "3": {
                    rbAggressive.setChecked(true);
                    riskProfileType = 3;
                    break;
                }
                case "4": {
                    rbVeryAggressive.setChecked(true);
                    riskProfileType = 4;
                    break;
                }
                default: {
                    rbModerate.setChecked(true);
                    break;
                }
            }
        }

        // Each handler clears all four buttons before checking its own, so exactly one stays
        // checked after a tap and riskProfileType always matches it.
        rbConservative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unSelectAll();
                rbConservative.setChecked(true);
                riskProfileType = 1;
            }
        });

        rbModerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unSelectAll();
                rbModerate.setChecked(true);
                riskProfileType = 2;
            }
        });

        rbAggressive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unSelectAll();
                rbAggressive.setChecked(true);
                riskProfileType = 3;
            }
        });

        rbVeryAggressive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unSelectAll();
                rbVeryAggressive.setChecked(true);
                riskProfileType = 4;
            }
        });

        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeRiskProfile();
            }
        });
    }

    private void unSelectAll() {
        rbConservative.setChecked(false);
        rbModerate.setChecked(false);
        rbAggressive.setChecked(false);
        rbVeryAggressive.setChecked(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default:                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Utility.dispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Posts riskprofiling.change with the chg_profile and tojson flags and the chosen pr_id; login
     * and password are added only when the session holds them. A JSON reply with code 1 goes to
     * the home screen with home_account. Any other code or an unparsable body shows the generic
     * error, and a null body only closes the progress dialog.
     */
    private void changeRiskProfile() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(this, "username")) {
                params.put("log", SessionUtil.getValueForKey(this, "username"));
            }
            if (SessionUtil.hasKey(this, "password")) {
                params.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }
            params.put("svc", "riskprofiling.change");
            params.put("chg_profile", "1");
            params.put("tojson", "1");
            params.put("pr_id", riskProfileType);
            // The progress dialog opens before the call, and each of the three callbacks closes
            // it.
            Utility.showProgressDialog(this);
            RestClient.callService(this, params, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject  = new JSONObject(response.body().toString());
                            // getInt throws JSONException when code is missing or not numeric,
                            // which reaches the catch and shows the same generic error.
                            if (jsonObject.getInt("code") == 1) {
                                Utility.goToHome(CreateUpdateRiskProfileActivity.this, "home_account");
                            } else {
                                Toast.makeText(CreateUpdateRiskProfileActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(CreateUpdateRiskProfileActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(CreateUpdateRiskProfileActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    Utility.dismissProgressDialog();
                }
            }));
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for fund recommendations for the current riskProfileType. On code 1 the recom array is
     * saved as text under recommended_funds and showAvailableSchemes reads it back. A missing
     * recom makes getJSONArray throw, which is only printed. Other codes and failures just close
     * the progress dialog.
     */
    private void getRecommendedFunds() {
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(this, "username")) {
            params.put("log", SessionUtil.getValueForKey(this, "username"));
        }
        if (SessionUtil.hasKey(this, "password")) {
            params.put("pwd", SessionUtil.getValueForKey(this, "password"));
        }
        params.put("svc", "fundrecom");
        params.put("risk_id", riskProfileType);
        Utility.showProgressDialog(this);
        RestClient.callService(this, params, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().toString());
                        if (jsonObject.getInt("code") == 1) {
                            JSONArray recommendedFunds = jsonObject.getJSONArray("recom");
                            if (recommendedFunds != null) {
                                SessionUtil.saveValueForKey(CreateUpdateRiskProfileActivity.this, "recommended_funds", recommendedFunds.toString());
                            }

                            showAvailableSchemes();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponseError() {
                Utility.dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
            }
        }));
    }

    /**
     * Scans the stored array for entries whose catg_id equals recommendationType, ignoring case;
     * optString gives an empty string for a missing catg_id, so those entries never match. A match
     * that has a schemelist array opens SearchResultsActivity with the list text and the category,
     * then finishes this screen. Example: with recommendationType "1", an entry with catg_id "1"
     * and a schemelist opens the results. Any JSON error is printed and nothing opens.
     */
    private void showAvailableSchemes() {
        if (SessionUtil.hasKey(this, "recommended_funds")) {
            try {
                JSONArray recommendedFunds = new JSONArray(SessionUtil.getValueForKey(this, "recommended_funds"));
                for (int i = 0; i < recommendedFunds.length(); i++) {
                    JSONObject jsonObject = recommendedFunds.getJSONObject(i);
                    if (jsonObject.optString("catg_id").equalsIgnoreCase(recommendationType)) {
                        JSONArray schemeList = jsonObject.optJSONArray("schemelist");
                        if (schemeList != null) {
                            Intent intent = new Intent(CreateUpdateRiskProfileActivity.this, SearchResultsActivity.class);
                            intent.putExtra("scheme_ids", schemeList.toString());
                            intent.putExtra("recommendation_type", recommendationType);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
