/*
 * Collects the investor's PAN, asks the server for their KYC status, and then sends the user home,
 * to video KYC, or to an activation request sent by mail. The proceed button's label acts as the
 * screen's state. Its click handler switches on the current text, checkKYCStatus rewrites that
 * text after the server replies, and init may fire the click itself at start-up. The session store
 * carries the shared values: pan, kyc_stat, is_account_added and is_video_kyc_applicable. The
 * extra is_login_flow sets isLoginFlow, and most successful outcomes then jump straight to home
 * instead of staying on this screen.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.KycStatusEnum;
import com.fenvora.finnsys.model.response.CheckKycResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PanDetailsActivity extends AppCompatActivity {

    private TextView tvProceed;
    private TextView tvNote, tvKycStatus;
    private RelativeLayout rlProceed;
    private EditText etPan;
    /**
     * Only one of these two cards is meant to be visible. cvPanDetails is hidden and
     * cvKYCNotApplicable is shown when video KYC is not available and this is not the login flow.
     */
    private CardView cvPanDetails, cvKYCNotApplicable;

    /**
     * True only when the launching intent carries is_login_flow=true. While set, successful KYC
     * outcomes go to home instead of updating the labels and waiting for a tap.
     */
    private boolean isLoginFlow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Config flags pick the common layout or the custom one. Both must define every view
        // id looked up in init, because those views are used without null checks.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_pan_details);
        else
            setContentView(R.layout.custom_activity_pan_details);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("PAN Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        // Runs after the toolbar is installed, because init may call Utility.goToHome or fire the
        // proceed click right away.
        init();
    }

    private void init() {
        rlProceed = findViewById(R.id.rlProceed);
        tvProceed = findViewById(R.id.tvProceed);
        tvNote = findViewById(R.id.tvNote);
        tvKycStatus = findViewById(R.id.tvKycStatus);
        etPan = findViewById(R.id.etPan);
        cvPanDetails = findViewById(R.id.cvPanDetails);
        cvKYCNotApplicable = findViewById(R.id.cvKYCNotApplicable);

        // Prefills the PAN from the session. If a PAN is already stored, the field is locked, so
        // VERIFY reuses the saved value rather than an edited one.
        etPan.setText(SessionUtil.getValueForKey(this, "pan"));
        if (!TextUtils.isEmpty(etPan.getText().toString())) {
            etPan.setFocusable(false);
            etPan.setFocusableInTouchMode(false);
            etPan.setClickable(false);
            etPan.setLongClickable(false);
        }

        //To go back to dashboard
        TextView tvSkip = findViewById(R.id.tvSkip);
        // The skip link is made visible only in the login flow; otherwise it keeps the visibility
        // set by the layout. The same check sets isLoginFlow, which the start-up routing below
        // reads.
        if (getIntent() != null && getIntent().getBooleanExtra("is_login_flow", false)) {
            tvSkip.setVisibility(View.VISIBLE);
            isLoginFlow = true;
        }

        SpannableString content = new SpannableString(tvSkip.getText().toString());
        // Underlines the link's whole text, from index 0 to its length, with no span flags.
        content.setSpan(new UnderlineSpan(), 0, tvSkip.getText().toString().length(), 0);
        tvSkip.setText(content);
        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.goToHome(PanDetailsActivity.this);
            }
        });

        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Matches the exact label strings set elsewhere in this class, case included. Any
                // label not listed here makes a tap do nothing, so a new label needs a matching
                // case.
                switch (tvProceed.getText().toString()) {
                    case "INVEST NOW":
                        Utility.goToHome(PanDetailsActivity.this);
                        break;

                    case "COMPLETE KYC":
                        startActivity(new Intent(PanDetailsActivity.this, VideoKYCActivity.class));
                        break;

                    case "VERIFY":
                        if (!TextUtils.isEmpty(etPan.getText().toString())) {
                            // Requires five uppercase letters, four digits and one uppercase
                            // letter, anchored at both ends. For example, "ABCDE1234F" passes,
                            // while "abcde1234f" and "ABCD1234F" fail because there is no case
                            // folding and the letter count is fixed.
                            Pattern pattern = Pattern.compile("^[A-Z]{5}[0-9]{4}[A-Z]{1}$");
                            if (!pattern.matcher(etPan.getText().toString()).matches()) {
                                Toast.makeText(PanDetailsActivity.this, "Please enter a valid PAN Number.", Toast.LENGTH_SHORT).show();
                            } else {
                                // The order matters. updateProfile writes the PAN to the session
                                // at once, and checkKYCStatus reads "pan" back from the session.
                                // Swapping the two calls would check the previously saved PAN.
                                updateProfile();
                                checkKYCStatus();
                            }
                        } else
                            Toast.makeText(PanDetailsActivity.this, "PAN Number is required", Toast.LENGTH_LONG).show();
                        break;

                    case "SEND ACTIVATION REQUEST":
                        raiseQuery();
                        break;
                }
            }
        });

        // This is the start-up routing. If video KYC is applicable (anything but "false", ignoring
        // case) and a gateway name exists, an already OK or ACCEPTED status, or an added account,
        // sends login-flow users home and otherwise fires the proceed button. If not applicable,
        // non-login users get the activation-request card, and login users have the button fired.
        if (!SessionUtil.getValueForKey(this, "is_video_kyc_applicable").equalsIgnoreCase("false") && !TextUtils.isEmpty(Utility.getGwName(this))) {
            if (SessionUtil.getValueForKey(this, "kyc_stat").equalsIgnoreCase(KycStatusEnum.OK.name()) || SessionUtil.getValueForKey(this, "kyc_stat").equalsIgnoreCase(KycStatusEnum.ACCEPTED.name()) || SessionUtil.getValueForKey(this, "is_account_added").equalsIgnoreCase("true")) {
                if (isLoginFlow)
                    Utility.goToHome(this);
                else
                    rlProceed.callOnClick();
            } else
                rlProceed.callOnClick();
        } else {
            if (!isLoginFlow) {
                cvPanDetails.setVisibility(View.GONE);
                cvKYCNotApplicable.setVisibility(View.VISIBLE);
                // Changing the label is what makes the next tap call raiseQuery instead of
                // verifying a PAN.
                tvProceed.setText("SEND ACTIVATION REQUEST");
                setTitle("");
            } else {
                rlProceed.callOnClick();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves exactly like the system back button.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is passed to Utility first, and the event is still dispatched normally; the
        // framework's result is returned unchanged.
        Utility.dispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    private void updateProfile() {
        // Login credentials are added only if the session holds them. forceupdate is sent here as
        // the string "0", while updateInvestor sends the integer 1.
        Map<String, Object> queryMap = new HashMap<>();
        if (SessionUtil.hasKey(this, "username"))
            queryMap.put("log", SessionUtil.getValueForKey(this, "username"));
        if (SessionUtil.hasKey(this, "password"))
            queryMap.put("pwd", SessionUtil.getValueForKey(this, "password"));
        queryMap.put("svc", "updateinvestor");
        queryMap.put("invpan", etPan.getText().toString());
        queryMap.put("forceupdate", "0");

        // The PAN is saved locally before the request is made and regardless of its result, which
        // lets checkKYCStatus read it straight away.
        SessionUtil.saveValueForKey(PanDetailsActivity.this, "pan", etPan.getText().toString());

        // The screen does not wait for this call. checkKYCStatus starts immediately afterwards, so
        // the two requests run independently and this reply changes nothing on screen.
        RestClient.callService(this, queryMap, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

            }

            @Override
            public void onResponseError() {

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        }));
    }

    private void checkKYCStatus() {
        // When offline, only a toast is shown. No progress dialog is opened, so there is nothing
        // to dismiss.
        if (NetworkUtil.isConnectedToInternet(this)) {
            // The progress dialog opened here is dismissed in both onResponse and onFailure.
            Utility.showProgressDialog(PanDetailsActivity.this);
            // The request sends the ARN from Config plus the investorId and pan from the session.
            // The pan is the one updateProfile has just saved.
            RestClient.checkKYCStatus(Config.getArn(this),
                    SessionUtil.getValueForKey(this, "investorId"), SessionUtil.getValueForKey(this, "pan"),
                    new Callback<CheckKycResponse>() {
                        @Override
                        public void onResponse(Call<CheckKycResponse> call, Response<CheckKycResponse> response) {
                            Utility.dismissProgressDialog();
                            // Retrofit gives a null body when the response is not successful or
                            // cannot be converted. That case falls through to the generic "not
                            // able to fetch" dialog below.
                            CheckKycResponse responseData = response.body();
                            if (responseData != null) {
                                if (responseData.isSuccess()) {
                                    // The status is kept in VideoKYCActivity's static field so
                                    // that screen and updateInvestor can read it. It must
                                    // therefore be assigned before updateInvestor is called.
                                    VideoKYCActivity.KYC_STATUS = responseData.getData().getKycStatus();
                                    updateInvestor();

                                    // There are four outcomes: SUBMITTED; OK or ACCEPTED; UNKNOWN
                                    // with an account already added; and everything else, which is
                                    // treated as not compliant. Comparisons ignore case, so "ok"
                                    // matches OK.
                                    if (VideoKYCActivity.KYC_STATUS.equalsIgnoreCase(KycStatusEnum.SUBMITTED.name())) {
                                        tvKycStatus.setText("You have already submitted your KYC");
                                        tvProceed.setText("INVEST NOW");
                                        // Saves the server's status as kyc_stat. The start-up
                                        // routing in init reads this key, but only reacts to OK or
                                        // ACCEPTED.
                                        SessionUtil.saveValueForKey(PanDetailsActivity.this, "kyc_stat", VideoKYCActivity.KYC_STATUS);

                                        if (isLoginFlow)
                                            Utility.goToHome(PanDetailsActivity.this);
                                    } else if (VideoKYCActivity.KYC_STATUS.equalsIgnoreCase(KycStatusEnum.OK.name())
                                            || VideoKYCActivity.KYC_STATUS.equalsIgnoreCase(KycStatusEnum.ACCEPTED.name())) {
                                        tvKycStatus.setText("You are already KYC compliant");
                                        tvNote.setText("As per regulatory norms, you may need to provide few more details before start investing.");
                                        tvProceed.setText("INVEST NOW");
                                        SessionUtil.saveValueForKey(PanDetailsActivity.this, "kyc_stat", VideoKYCActivity.KYC_STATUS);
                                        
                                        if (isLoginFlow)
                                            Utility.goToHome(PanDetailsActivity.this);
                                    } else if (VideoKYCActivity.KYC_STATUS.equalsIgnoreCase(KycStatusEnum.UNKNOWN.name()) && SessionUtil.getValueForKey(PanDetailsActivity.this, "is_account_added").equalsIgnoreCase("true")) {
                                        // This branch does not write kyc_stat itself. The check
                                        // after the branches stores UNKNOWN unless the session
                                        // already holds SUBMITTED or OK.
                                        tvKycStatus.setText("You already submitted your KYC");
                                        tvProceed.setText("INVEST NOW");
                                        if (isLoginFlow)
                                            Utility.goToHome(PanDetailsActivity.this);
                                    } else {
                                        tvKycStatus.setText("You are not KYC compliant");
                                        // Only this branch colours the status red. A later tap
                                        // that lands in a different branch does not reset the
                                        // colour.
                                        tvKycStatus.setTextColor(ContextCompat.getColor(PanDetailsActivity.this, R.color.app_red));
                                        tvNote.setText("As per Govt. Norms, you need to do one time registration process to complete KYC.");
                                        tvProceed.setText("COMPLETE KYC");
                                        // When video KYC is not applicable, the COMPLETE KYC label
                                        // set above is not kept. Login users go home; others get
                                        // the not-applicable card and the activation-request
                                        // label.
                                        if (SessionUtil.getValueForKey(PanDetailsActivity.this, "is_video_kyc_applicable").equalsIgnoreCase("false")) {
                                            if (isLoginFlow)
                                                Utility.goToHome(PanDetailsActivity.this);
                                            else {
                                                cvPanDetails.setVisibility(View.GONE);
                                                cvKYCNotApplicable.setVisibility(View.VISIBLE);
                                                tvProceed.setText("SEND ACTIVATION REQUEST");
                                                setTitle("Video KYC");
                                            }
                                        }
                                    }
                                } else {
                                    // The button is made visible again so the user can retry. The
                                    // dialog shows the server's own message.
                                    rlProceed.setVisibility(View.VISIBLE);
                                    DialogUtil.showDialog(PanDetailsActivity.this, "", responseData.getMessage());
                                }

                                // Stores the server's status unless the session already holds
                                // SUBMITTED or OK, so those two are never downgraded here. For
                                // example, a stored OK with a reply of UNKNOWN stays OK. This also
                                // runs when isSuccess is false but data is present.
                                if (responseData.getData() != null && !SessionUtil.getValueForKey(PanDetailsActivity.this, "kyc_stat").equalsIgnoreCase(KycStatusEnum.SUBMITTED.name()) && !SessionUtil.getValueForKey(PanDetailsActivity.this, "kyc_stat").equalsIgnoreCase(KycStatusEnum.OK.name())) {
                                    SessionUtil.saveValueForKey(PanDetailsActivity.this, "kyc_stat", responseData.getData().getKycStatus());
                                }
                            } else {
                                // A null body is handled like a failed status check: the button
                                // reappears and a fixed message is shown.
                                rlProceed.setVisibility(View.VISIBLE);
                                DialogUtil.showDialog(PanDetailsActivity.this, "", "Sorry, we are not able to fetch your current kyc status.");
                            }
                        }

                        @Override
                        public void onFailure(Call<CheckKycResponse> call, Throwable t) {
                            // A network failure only dismisses the progress dialog and shows a
                            // toast. Labels and card visibility are left as they were.
                            Utility.dismissProgressDialog();
                            Toast.makeText(PanDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    });
        } else
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the KYC status just received to the server with forceupdate set to 1. Credentials are
     * included only when stored. The reply is not used.
     */
    private void updateInvestor() {
        Map<String, Object> queryMap = new HashMap<>();
        if (SessionUtil.hasKey(this, "username"))
            queryMap.put("log", SessionUtil.getValueForKey(this, "username"));
        if (SessionUtil.hasKey(this, "password"))
            queryMap.put("pwd", SessionUtil.getValueForKey(this, "password"));
        queryMap.put("svc", "updateinvestor");
        queryMap.put("kycstat", VideoKYCActivity.KYC_STATUS);
        queryMap.put("forceupdate", 1);

        RestClient.callService(this, queryMap, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

            }

            @Override
            public void onResponseError() {

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        }));
    }

    /**
     * Mails the admin a request to enable video KYC for this client. A reply with code 1 opens
     * SupportActivity flagged as submitted and closes this screen.
     */
    private void raiseQuery() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> queryMap = new HashMap<>();
            if (SessionUtil.hasKey(this, "username"))
                queryMap.put("log", SessionUtil.getValueForKey(this, "username"));
            if (SessionUtil.hasKey(this, "password"))
                queryMap.put("pwd", SessionUtil.getValueForKey(this, "password"));
            queryMap.put("svc", "mailtoadmin");
            queryMap.put("subject", "Client enquiry at your App Store");
            // The body is assembled from session values: the selected user's name, PAN, mobile and
            // investor email.
            String body = "Dear examplesoft user\n" +
                    "One of your client with following details , have been trying to complete their KYC.\n" +
                    "Client name : " + SessionUtil.getValueForKey(this, "current_selected_user")
                    + "\n" +
                    "PAN : "
                    + SessionUtil.getValueForKey(this, "pan") +
                    "\nPhone : " + SessionUtil.getValueForKey(this, "mobile")
                    + "\nApp type : ANDROID \n" +
                    "E mail : " + SessionUtil.getValueForKey(this, "investorEmail") +
                    "\n\nTo activate Video KYC feature in your app, contact us at admin@vendor.example or call us at 00-0000-0000" +
                    "\n\nThanks\nExamplesoft - Exampleconnect";

            queryMap.put("body", body);

            // This dialog is dismissed in all three callbacks below.
            Utility.showProgressDialog(this);

            RestClient.callService(this, queryMap, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();

                    // A null body only dismisses the dialog; no message is shown to the user.
                    if (response.body() != null) {
                        try {
                            // The reply is parsed as JSON and its integer "code" is read. A value
                            // of 1 means success; any other value, a missing key or malformed JSON
                            // shows the generic error toast.
                            JSONObject jo = new JSONObject(response.body().toString());
                            int codeVal = jo.getInt("code");

                            if (codeVal == 1) {
                                Intent intent = new Intent(PanDetailsActivity.this, SupportActivity.class);
                                intent.putExtra("is_query_submitted", true);
                                startActivity(intent);
                                // Finishing here removes this screen, so going back from the
                                // support screen does not return to it.
                                finish();
                            } else
                                Toast.makeText(PanDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(PanDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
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
                    Toast.makeText(PanDetailsActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
    }
}
