/*
 * Lets the user send a support message: the form shows the saved advisor name read-only, and a
 * submit tap checks that subject and details are filled before raiseQuery posts them to the
 * "mailtoadmin" service with any stored credentials. A response with code 1 hides the form and
 * button and shows the thanks panel, the same state the screen opens in when started with
 * "is_query_submitted" set to true. QueryTextWatcher turns the submit button green or grey as both
 * fields become filled or not.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SupportActivity extends AppCompatActivity {

    /**
     * Header views filled by Utility.setHeader in onCreate.
     */
    private TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor;
    private EditText etAdvisorName, etSubject, etDetails;
    /**
     * rlProceed is the submit button and llMain the form; both are hidden together whenever
     * rlThanks is shown.
     */
    private RelativeLayout rlProceed, rlThanks;
    private LinearLayout llMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both layouts must provide every view ID looked up below, since the code after this point
        // is shared.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_support);
        } else {
            setContentView(R.layout.custom_activity_support);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("Support");
        // getSupportActionBar returns the toolbar set just above, so setSupportActionBar must stay
        // before these calls.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        tvGroupHeadName = findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = findViewById(R.id.tvAdvisor);

        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        init();
    }

    private void init() {
        etAdvisorName = findViewById(R.id.etAdvisorName);
        etSubject = findViewById(R.id.etSubject);
        etDetails = findViewById(R.id.etDetails);
        rlProceed = findViewById(R.id.rlProceed);
        rlThanks = findViewById(R.id.rlThanks);
        llMain = findViewById(R.id.llMain);

        // Together these three calls keep the advisor name on screen while blocking focus, the
        // keyboard and taps.
        etAdvisorName.setFocusableInTouchMode(false);
        etAdvisorName.setFocusable(false);
        etAdvisorName.setClickable(false);
        etAdvisorName.setText(SessionUtil.getValueForKey(this, "advisor_name"));
        // Each field gets its own watcher, but each watcher reads both fields, so typing in either
        // updates the button.
        etSubject.addTextChangedListener(new QueryTextWatcher());
        etDetails.addTextChangedListener(new QueryTextWatcher());

        // The button stays clickable while grey; these checks, subject first, are what stop an
        // incomplete submit, and only the first empty field is reported.
        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(etSubject.getText().toString())) {
                    Toast.makeText(SupportActivity.this, "Please enter Subject", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etDetails.getText().toString())) {
                    Toast.makeText(SupportActivity.this, "Please enter details", Toast.LENGTH_SHORT).show();
                } else {
                    raiseQuery();
                }
            }
        });

        // A caller can open this screen straight into the thanks state by passing this extra as
        // true.
        if (getIntent() != null && getIntent().getBooleanExtra("is_query_submitted", false)) {
            rlProceed.setVisibility(View.GONE);
            llMain.setVisibility(View.GONE);
            rlThanks.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back button.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void raiseQuery() {
        // Without a connection only a toast is shown and no request is made.
        if(NetworkUtil.isConnectedToInternet(this)) {

            Map<String, Object> urlParams = new HashMap<>();

            // Credentials are added only when stored; otherwise the request goes out without "log"
            // and "pwd".
            if (SessionUtil.hasKey(this, "username"))
                urlParams.put("log", SessionUtil.getValueForKey(this, "username"));
            if (SessionUtil.hasKey(this, "password"))
                urlParams.put("pwd", SessionUtil.getValueForKey(this, "password"));

            urlParams.put("svc", "mailtoadmin");
            urlParams.put("subject", etSubject.getText().toString());
            urlParams.put("body", etDetails.getText().toString());

            // The progress dialog is dismissed in all three callbacks below, so any new callback
            // path must dismiss it too.
            Utility.showProgressDialog(SupportActivity.this);
            RestClient.callService(this, urlParams, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    // A null body dismisses the dialog and leaves the form as it is, with no
                    // message.
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            int code = jsonObject.getInt("code");
                            if (code == 1) {
                                rlProceed.setVisibility(View.GONE);
                                llMain.setVisibility(View.GONE);
                                rlThanks.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(SupportActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(SupportActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(SupportActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResponseError() {
                    // Unlike onFailure, this path shows no toast.
                    Utility.dismissProgressDialog();
                }
            }));
        }else{
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Recomputes the button look from both fields on every edit; the before and after hooks do
     * nothing.
     */
    private class QueryTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // For example subject "Fee" with empty details stays grey; typing one character into
            // details turns the button green.
            if (!TextUtils.isEmpty(etSubject.getText().toString())
                    && !TextUtils.isEmpty(etDetails.getText().toString())) {
                rlProceed.setBackgroundDrawable(ContextCompat.getDrawable(SupportActivity.this, R.drawable.bg_btn_green_rouded_corners));
            } else {
                rlProceed.setBackgroundDrawable(ContextCompat.getDrawable(SupportActivity.this, R.drawable.bg_btn_grey_rounded_corners));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
