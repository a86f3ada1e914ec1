/*
 * Shows a full-screen splash and then picks the next screen from the build flags in Config and the
 * values kept by SessionUtil. A logged-out user who arrives through a Firebase dynamic link
 * carrying an "arn" query parameter, or a build that still lacks arn or advisor data, first goes
 * through getARNInfo, which on success hands the first result to callHomeService. That method
 * saves company and advisor values and, unless the server points the user to another app, sets
 * sleepTimeout to 0 and calls startApp again, so the second routing pass reads the values just
 * saved. Each call to startApp waits and routes on a new background thread.
 */
package com.fenvora.finnsys.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.service.VersionUpdateService;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.iid.FirebaseInstanceId;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds that startApp sleeps before routing; it starts at 3000, and
     * callHomeService sets it to 0 so the second routing pass does not wait again.
     */
    int sleepTimeout = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, which is why this runs
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Config.IS_COMMON) {
            setContentView(R.layout.activity_splash);
        } else {
            setContentView(R.layout.custom_activity_splash);

            // The scheme is saved only once; a base URL starting "https:" splits into "https" as
            // element 0, and a URL with no colon would be saved whole.
            if (!SessionUtil.hasKey(this, "protocol")) {
                String url = Config.CUSTOM_BASE_URL;
                String[] protocol = url.split(":");
                //https or http
                SessionUtil.saveValueForKey(this, "protocol", protocol[0]);
            }
        }

        // Only logged-out users with a launch intent are checked for a dynamic link; every other
        // case goes straight to startApp.
        if (!SessionUtil.isUserLoggedIn(this) && getIntent() != null) {
            // Skipped when the activity is reopened from the recent-apps list, because that
            // relaunch carries the same intent and would process the old link again.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                // Both listeners are registered with this activity, so they are removed if the
                // activity stops before the link task finishes.
                FirebaseDynamicLinks.getInstance()
                        .getDynamicLink(getIntent())
                        .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                            @Override
                            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                // Only a link whose "arn" parameter is present and non-empty
                                // starts a lookup; a link ending in "?arn=X" passes "X" to
                                // getARNInfo, while no link, no parameter or an empty one falls
                                // back to normal startup.
                                if (pendingDynamicLinkData != null && pendingDynamicLinkData.getLink() != null
                                        && !TextUtils.isEmpty(pendingDynamicLinkData.getLink().getQueryParameter("arn"))) {
                                    getARNInfo(pendingDynamicLinkData.getLink().getQueryParameter("arn"));
                                } else {
                                    startApp();
                                }
                            }
                        })
                        .addOnFailureListener(this, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                startApp();
                            }
                        });
            } else {
                startApp();
            }
        } else {
            startApp();
        }
    }

    /**
     * Each call sleeps sleepTimeout milliseconds, starts the version update service and then
     * checks, in order, onboarding (common build only), login state, and for logged-out users the
     * build type.
     */
    private void startApp() {
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(sleepTimeout);
                    VersionUpdateService.startService(SplashActivity.this);
                    if (Config.IS_COMMON) {
                        // A missing or empty "on_boarding_completed" value sends the common build
                        // to the intro screens and ends this pass.
                        String onBoardingCompletion = SessionUtil.getValueForKey(SplashActivity.this, "on_boarding_completed");
                        if (TextUtils.isEmpty(onBoardingCompletion)) {
                            startActivity(new Intent(SplashActivity.this, AppIntroActivity.class));
                            finish();
                            return;
                        }
                    }
                    if (SessionUtil.isUserLoggedIn(SplashActivity.this)) {
                        // A logged-in common build with no arn has one looked up from its own
                        // server address instead of being routed.
                        if (Config.IS_COMMON && TextUtils.isEmpty(Config.getArn(SplashActivity.this))) {
                            // The "/finnsys/app/" path is removed first and then the scheme,
                            // leaving only the host part, which is URL-encoded for the lookup.
                            String baseUrl = URLConstants.getBaseUrl(SplashActivity.this).replace("/finnsys/app/", "").replace("https://", "").replace("http://", "");
                            getARNInfo(URLEncoder.encode(baseUrl, "UTF-8"));
                        } else {
                            Intent intent;
                            // A user whose profile is not marked updated goes to ProfileActivity
                            // instead of HomeActivity, tagged with the "FROM" extra.
                            if (SessionUtil.isProfileUpdated(SplashActivity.this)) {
                                intent = new Intent(SplashActivity.this, HomeActivity.class);
                            } else {
                                intent = new Intent(SplashActivity.this, ProfileActivity.class);
                                intent.putExtra("FROM", "LOGIN_FLOW");
                            }
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        if (Config.IS_COMMON) {
                            startActivity(new Intent(SplashActivity.this, ARNActivity.class));
                            finish();
                        } else {
                            // The custom build looks up Config.CUSTOM_ARN until callHomeService
                            // has saved a non-empty "advisor_name"; after that this path opens the
                            // login screen.
                            if (TextUtils.isEmpty(SessionUtil.getValueForKey(SplashActivity.this, "advisor_name"))) {
                                getARNInfo(Config.CUSTOM_ARN);
                            } else {
                                startActivity(new Intent(SplashActivity.this, UserLoginActivity.class));
                                finish();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the sleep or routing steps is only printed, and this pass
                    // opens no screen.
                    e.printStackTrace();
                }
            }
        };

        splashThread.start();
    }

    /**
     * The lookup reply is JSON with an integer "code"; code 1 passes the first element of the
     * "result" array to callHomeService. Any other code, a null body, a missing "code" key or an
     * empty "result" array (both throw JSONException) falls back to startApp with the current
     * sleepTimeout, while the two error callbacks close the splash instead.
     */
    private void getARNInfo(String arn) {
        RestClient.callWrapper(arn, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body());
                        int code = jsonObject.getInt("code");

                        if (code == 1) {
                            JSONObject jsonArnDetails = jsonObject.getJSONArray("result").getJSONObject(0);

                            callHomeService(jsonArnDetails);
                        } else {
                            startApp();
                        }
                    } catch (JSONException e) {
                        startApp();
                        e.printStackTrace();
                    }
                } else {
                    startApp();
                }
            }

            @Override
            public void onResponseError() {
                finish();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Only a connection failure shows a message; onResponseError above closes the
                // splash silently.
                Toast.makeText(SplashActivity.this, "Unable to connect. Please try again later.", Toast.LENGTH_LONG).show();
                finish();
            }
        }));
    }

    /**
     * Saves company fields from the lookup object, where optString turns a missing key into an
     * empty string, then calls the "home" service with device parameters and the Firebase instance
     * token.
     */
    private void callHomeService(final JSONObject jsonArnDetails) {
        SessionUtil.saveValueForKey(this, "COMPANY_WEBSITE", jsonArnDetails.optString("url"));
        SessionUtil.saveValueForKey(this, "LOGO_URL", jsonArnDetails.optString("logo_url"));
        SessionUtil.saveValueForKey(this, "COMPANY_NAME", jsonArnDetails.optString("Company"));
        SessionUtil.saveValueForKey(this, "arn", jsonArnDetails.optString("ARN_no"));

        Map<String, Object> urlParams = new HashMap<>();
        urlParams.put("svc", "home");
        urlParams.put("dtyp", "A");
        urlParams.put("dver", "6.1.8");
        urlParams.put("dbn", 5);
        urlParams.put("did", FirebaseInstanceId.getInstance().getToken());

        RestClient.callService(this, urlParams, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().toString());
                        int code = jsonObject.getInt("code");
                        // Each has() check runs before its getter, so a missing key makes the
                        // condition false instead of throwing. The dialog appears only in the
                        // common build with code 1, "hasapp", "custapp" and "forcemove" all true,
                        // and a non-empty "urland" other than "Coming Soon" in any letter case.
                        if (Config.IS_COMMON && code == 1
                                && jsonObject.has("hasapp") && jsonObject.getBoolean("hasapp")
                                && jsonObject.has("custapp") && jsonObject.getBoolean("custapp")
                                && jsonObject.has("forcemove") && jsonObject.getBoolean("forcemove") &&
                                jsonObject.has("urland") && !TextUtils.isEmpty(jsonObject.getString("urland"))
                                && !"Coming Soon".equalsIgnoreCase(jsonObject.getString("urland"))) {
                            String mobile = jsonObject.getString("mob");
                            // A literal "null" string from the server reaches the dialog as a real
                            // null.
                            mobile = "null".equalsIgnoreCase(mobile) ? null : mobile;
                            // Routing stops here; startApp is not called on this path.
                            DialogUtil.showCustomAppAvailableDialog(SplashActivity.this, jsonObject.getString("appname"),
                                    jsonObject.getString("urland"), mobile);
                        } else {
                            // The advisor values come from the lookup object, not from this
                            // response.
                            SessionUtil.saveValueForKey(SplashActivity.this, "advisor_name", jsonArnDetails.optString("Company"));

                            SessionUtil.saveValueForKey(SplashActivity.this, "advisor_address", Utility.formatAdvisorAddress(jsonArnDetails));
                            SessionUtil.saveValueForKey(SplashActivity.this, "advisor_email", jsonArnDetails.optString("email"));
                            SessionUtil.saveValueForKey(SplashActivity.this, "advisor_website", jsonArnDetails.optString("url"));
                            SessionUtil.saveValueForKey(SplashActivity.this, "advisor_mobile", jsonArnDetails.optString("mob"));

                            sleepTimeout = 0;
                            startApp();
                        }
                    } catch (JSONException e) {
                        // Unlike getARNInfo, each error path here, including the two error
                        // callbacks below, continues with startApp instead of closing the splash.
                        startApp();
                        e.printStackTrace();
                    }
                } else {
                    startApp();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                startApp();
            }

            @Override
            public void onResponseError() {
                startApp();
            }
        }));
    }
}
