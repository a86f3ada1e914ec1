/*
 * Shows the advisor record passed in as JSON so the user can confirm it, then asks the home
 * service whether to continue to login. onCreate parses the "json" extra; with code 1 it fills the
 * advisor fields, loads a logo and wires the proceed button, and otherwise it switches the screen
 * to a not-found message. Proceed saves company details to the session and calls callHomeService.
 * That call either shows a dialog pointing to the advisor's own app, or copies the displayed
 * advisor fields into the session and opens UserLoginActivity. The advisor TextViews thus carry
 * data from onCreate to that later response.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ConfirmARNActivity extends AppCompatActivity {
    private TextView tvAdvisorName, tvAdvisorAddress, tvAdvisorEmail, tvAdvisorWebsite, tvAdvisorMobile, tvName, tvNotYourAdvisor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_arn);

        tvAdvisorName = (TextView) findViewById(R.id.company_name);
        tvAdvisorAddress = (TextView) findViewById(R.id.company_address);
        tvAdvisorEmail = (TextView) findViewById(R.id.email_id);
        tvAdvisorWebsite = (TextView) findViewById(R.id.website);
        tvAdvisorMobile = (TextView) findViewById(R.id.mobile_num);
        tvName = (TextView) findViewById(R.id.name);
        tvNotYourAdvisor = (TextView) findViewById(R.id.tvNotYourAdvisor);

        try {
            JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("json"));
            // Any code other than 1 means no advisor matched; on a match only the first element of
            // the "result" array is used.
            if (jsonObject.getInt("code") == 1) {

                JSONObject result = jsonObject.getJSONArray("result").getJSONObject(0);

                // Held in finals because the proceed listener saves them later, only once the user
                // confirms.
                final String companyWebsite = result.getString("url");
                final String logoURL = result.getString("logo_url");
                final String companyName = result.getString("Company");
                final String arn = result.getString("ARN_no");
                tvAdvisorName.setText(companyName);
                tvAdvisorAddress.setText(Utility.formatAdvisorAddress(result));
                tvAdvisorMobile.setText(result.getString("mob"));
                tvAdvisorEmail.setText(result.getString("email"));

                final ImageView imgAdvisorLogo = (ImageView) findViewById(R.id.imgAdvisorLogo);
                // On success the logo view is shown; on error the placeholder image and tick,
                // hidden before loading starts, are shown again.
                Callback callback = new Callback() {
                    @Override
                    public void onSuccess() {
                        findViewById(R.id.imgAdvisorLogo).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {
                        findViewById(R.id.imgUser).setVisibility(View.VISIBLE);
                        findViewById(R.id.imgTick).setVisibility(View.VISIBLE);
                    }
                };

                // imageUrl takes priority over logo_url; with neither set no load starts and the
                // placeholder stays. Example: an empty imageUrl and a filled logo_url loads
                // logo_url.
                if (!TextUtils.isEmpty(result.optString("imageUrl"))) {
                    findViewById(R.id.imgUser).setVisibility(View.GONE);
                    Picasso.with(ConfirmARNActivity.this).load(result.optString("imageUrl")).into(imgAdvisorLogo, callback);
                    findViewById(R.id.imgTick).setVisibility(View.GONE);
                } else if (!TextUtils.isEmpty(result.optString("logo_url"))) {
                    findViewById(R.id.imgUser).setVisibility(View.GONE);
                    Picasso.with(ConfirmARNActivity.this).load(result.optString("logo_url")).into(imgAdvisorLogo, callback);
                    findViewById(R.id.imgTick).setVisibility(View.GONE);
                }

                // An empty "contact" hides the whole name row rather than showing a blank name.
                if (TextUtils.isEmpty(result.getString("contact")))
                    findViewById(R.id.llName).setVisibility(View.GONE);
                else
                    tvName.setText(result.getString("contact"));

                tvAdvisorWebsite.setText(companyWebsite);

                findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saved before the network call, so these keys are in the session whatever
                        // the home service answers.
                        SessionUtil.saveValueForKey(ConfirmARNActivity.this, "COMPANY_WEBSITE", companyWebsite);
                        SessionUtil.saveValueForKey(ConfirmARNActivity.this, "LOGO_URL", logoURL);
                        SessionUtil.saveValueForKey(ConfirmARNActivity.this, "COMPANY_NAME", companyName);
                        SessionUtil.saveValueForKey(ConfirmARNActivity.this, "arn", arn);
                        callHomeService();
                    }
                });
            } else {
                // The not-found state hides the details, the placeholder icons and the proceed
                // button, so proceed cannot be tapped.
                findViewById(R.id.cvNotFound).setVisibility(View.VISIBLE);
                findViewById(R.id.clDetails).setVisibility(View.GONE);
                findViewById(R.id.imgUser).setVisibility(View.GONE);
                findViewById(R.id.imgTick).setVisibility(View.GONE);
                findViewById(R.id.rlProceed).setVisibility(View.GONE);

                ((TextView) findViewById(R.id.tvNotYourAdvisor)).setText("Try again with different details");
                ((TextView) findViewById(R.id.tvFound)).setText("No Advisor Found");
                ((TextView) findViewById(R.id.tvInfo)).setText("OOPS! We did not find any Financial Advisor with the given details in our system. Please change the Advisor details & try again.");
            }

            // Runs after either branch, so the underline covers whatever text the link holds by
            // then, including the not-found replacement text.
            SpannableString content = new SpannableString(tvNotYourAdvisor.getText().toString());
            content.setSpan(new UnderlineSpan(), 0, tvNotYourAdvisor.getText().toString().length(), 0);
            tvNotYourAdvisor.setText(content);

            // Finishing closes this screen and returns to the activity that started it.
            tvNotYourAdvisor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } catch (JSONException e) {
            // A parse failure leaves the layout as inflated, with no proceed handler attached.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the "home" service whether the advisor's own app should be offered before going on to
     * login.
     */
    private void callHomeService() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Utility.showProgressDialog(this);

            Map<String, Object> params = new HashMap<>();
            params.put("svc", "home");

            params.put("dtyp", "A");
            params.put("dver", "6.1.8");
            params.put("dbn", 5);
            params.put("did", FirebaseInstanceId.getInstance().getToken());

            RestClient.callService(this, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Dismissed first, so the dialog closes for every body, including a null body
                    // or a parse error.
                    Utility.dismissProgressDialog();

                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body());

                            // A forced move to the advisor's own app shows the dialog; anything else continues to login
                            if (jsonObject.getInt("code") == 1 && jsonObject.has("hasapp") && jsonObject.getBoolean("hasapp") && jsonObject.has("custapp") && jsonObject.getBoolean("custapp") && jsonObject.has("forcemove") && jsonObject.getBoolean("forcemove") && jsonObject.has("urland") && !TextUtils.isEmpty(jsonObject.getString("urland")) && !"Coming Soon".equalsIgnoreCase(jsonObject.getString("urland"))) {
                                // Reached only when code is 1, hasapp, custapp and forcemove are
                                // all true, and urland is non-empty and not "Coming Soon"; e.g.
                                // urland "Coming Soon" goes on to login. A "mob" text of "null" is
                                // passed to the dialog as a real null.
                                String phone = jsonObject.getString("mob");
                                if ("null".equalsIgnoreCase(phone))
                                    phone = null;
                                DialogUtil.showCustomAppAvailableDialog(ConfirmARNActivity.this, jsonObject.getString("appname"), jsonObject.getString("urland"), phone);
                            } else {
                                // These are the keys ChooseUserActivity reads for its header; the
                                // values come from the TextViews filled in onCreate.
                                SessionUtil.saveValueForKey(ConfirmARNActivity.this, "advisor_name", tvAdvisorName.getText().toString());
                                SessionUtil.saveValueForKey(ConfirmARNActivity.this, "advisor_address", tvAdvisorAddress.getText().toString());
                                SessionUtil.saveValueForKey(ConfirmARNActivity.this, "advisor_email", tvAdvisorEmail.getText().toString());
                                SessionUtil.saveValueForKey(ConfirmARNActivity.this, "advisor_website", tvAdvisorWebsite.getText().toString());
                                SessionUtil.saveValueForKey(ConfirmARNActivity.this, "advisor_mobile", tvAdvisorMobile.getText().toString());

                                Intent intent = new Intent(ConfirmARNActivity.this, UserLoginActivity.class);
                                startActivity(intent);
                                // Finishes this activity and those below it in the task, so back
                                // from login does not return to the advisor screens.
                                ActivityCompat.finishAffinity(ConfirmARNActivity.this);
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
                    // Failures only dismiss the dialog, leaving the user on this screen where
                    // proceed can be tapped again.
                    Utility.dismissProgressDialog();
                }
            }));
        }
    }
}
