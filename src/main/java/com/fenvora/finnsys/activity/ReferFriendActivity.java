/*
 * Collects a referred person's name, mobile number and optional email, checks them, and posts them
 * with the session login to the "referclient" service. onCreate picks the layout from the Config
 * flags, sets up the toolbar with a back arrow and the header views, and wires the proceed button
 * to submitReference. submitReference calls isValidClientData, which fills the three fields it
 * then sends. A reply code of 1 shows a success dialog naming the person; other outcomes show a
 * toast.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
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

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ReferFriendActivity extends AppCompatActivity {

    /**
     * Read from the input fields on each submit by isValidClientData, then used for the request
     * and the success message.
     */
    private String newClientName;
    private String newClientEmail;
    private String newClientPhone;
    private TextView tvGroupHeadName;
    private TextView tvGroupHeadEmail;
    private TextView tvAdvisor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The common layout is used when either flag is set; otherwise the custom layout is used.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_refer_friend);
        } else {
            setContentView(R.layout.custom_activity_refer_friend);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Refer a Friend");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(ReferFriendActivity.this, R.drawable.ic_back_arrow_white));

        tvGroupHeadName = (TextView) findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = (TextView) findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = (TextView) findViewById(R.id.tvAdvisor);
        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReference();
            }
        });
    }

    /**
     * The toolbar's up arrow behaves like the back button; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When offline, it shows a toast and nothing is sent. When validation fails, the validation
     * toast has already been shown. Otherwise a progress dialog opens, and each of the three
     * callbacks dismisses it.
     */
    private void submitReference() {
        if (NetworkUtil.isConnectedToInternet(ReferFriendActivity.this)) {
            if (isValidClientData()) {
                Utility.showProgressDialog(ReferFriendActivity.this);
                Map<String, Object> params = new HashMap<>();
                // Credentials are added only when stored in the session.
                if (SessionUtil.hasKey(ReferFriendActivity.this, "username")) {
                    params.put("log", SessionUtil.getValueForKey(ReferFriendActivity.this, "username"));
                }
                if (SessionUtil.hasKey(ReferFriendActivity.this, "password")) {
                    params.put("pwd", SessionUtil.getValueForKey(ReferFriendActivity.this, "password"));
                }
                params.put("svc", "referclient");
                params.put("toname", newClientName);
                params.put("toemail", newClientEmail);
                params.put("tomob", newClientPhone);
                RestClient.callService(ReferFriendActivity.this, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        Utility.dismissProgressDialog();
                        // Only code 1 is treated as success. Any other code or non-JSON text shows
                        // an error message; a null body only closes the progress dialog.
                        if (response.body() != null) {
                            try {
                                JSONObject serverResponse = new JSONObject(response.body());
                                int code = serverResponse.getInt("code");
                                if (code == 1) {
                                    DialogUtil.showDialog(ReferFriendActivity.this, "Referral Success", "We have received your reference and will get in touch with " + newClientName + " soon.");
                                } else {
                                    Toast.makeText(ReferFriendActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(ReferFriendActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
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
                        Toast.makeText(ReferFriendActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }));
            }
        } else {
            Toast.makeText(ReferFriendActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in order and stop at the first failure, which shows its own toast and returns
     * false. A name and a mobile number are required, and the mobile must be exactly 10
     * characters; only the length is checked, so "9876543210" passes and "98765" fails. An empty
     * email is allowed.
     */
    private boolean isValidClientData() {
        newClientName = ((EditText) findViewById(R.id.new_client_name)).getText().toString();
        newClientPhone = ((EditText) findViewById(R.id.new_client_phone)).getText().toString();
        newClientEmail = ((EditText) findViewById(R.id.new_client_email)).getText().toString();
        if (TextUtils.isEmpty(newClientName)) {
            Toast.makeText(ReferFriendActivity.this, "Referred Name is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(newClientPhone)) {
            Toast.makeText(ReferFriendActivity.this, "Mobile Number is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (newClientPhone.length() != 10) {
            Toast.makeText(ReferFriendActivity.this, "Please enter a valid Mobile Number.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!TextUtils.isEmpty(newClientEmail) && !Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$").matcher(newClientEmail).matches()) {
            Toast.makeText(ReferFriendActivity.this, "Please enter a valid E Mail.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
