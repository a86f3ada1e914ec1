/*
 * A two-step OTP login screen. On the first tap of Proceed, a 10-character mobile number is sent
 * without an OTP. If the server answers with code 1, the OTP field is revealed. On the second tap,
 * the same number is sent with the OTP, and code 1 saves the number in the session and opens
 * ChooseUserActivity. The OTP field's visibility is the only state that tells which step the next
 * tap takes. Each request shows the shared progress dialog first, and each of the three callbacks
 * dismisses it.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class UserLoginActivity extends AppCompatActivity {
    private EditText etMobile, etOtp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        setTitle("Login");
        // The up arrow is shown unless the caller passes "hide_back_button" as true; with no extra
        // present the default false applies.
        if (!getIntent().getBooleanExtra("hide_back_button", false))
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etMobile = (EditText) findViewById(R.id.etMobile);
        etOtp = (EditText) findViewById(R.id.etOtp);

        // The checks run in order and stop at the first failure: an empty number, then a length
        // other than 10, then (only once the OTP field is visible) an empty OTP.
        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobile = etMobile.getText().toString();
                if (TextUtils.isEmpty(mobile))
                    Toast.makeText(UserLoginActivity.this, "Please enter your mobile number", Toast.LENGTH_SHORT).show();
                else if (mobile.length() != 10)
                    Toast.makeText(UserLoginActivity.this, "Please enter a valid mobile number", Toast.LENGTH_SHORT).show();
                else if (etOtp.getVisibility() != View.VISIBLE)
                    login(mobile, null);
                else if (TextUtils.isEmpty(etOtp.getText().toString()))
                    Toast.makeText(UserLoginActivity.this, "Please enter OTP", Toast.LENGTH_SHORT).show();
                else
                    login(mobile, etOtp.getText().toString());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A null otp marks the first step, and this drives both the request and how the reply is read.
     * Without a connection, nothing is sent and only a toast appears.
     */
    private void login(final String mobile, final String otp) {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Utility.showProgressDialog(this);

            Map<String, Object> params = new HashMap<>();
            params.put("mob", mobile);
            // The "otp" key is present only in the second step, which is how one endpoint serves
            // both steps.
            if (otp != null)
                params.put("otp", otp);
            // These four device fields are sent with every login call: three fixed values and the
            // current Firebase instance token.
            params.put("dtyp", "A");
            params.put("dver", "6.1.8");
            params.put("dbn", 5);
            params.put("did", FirebaseInstanceId.getInstance().getToken());

            RestClient.callLogin(this, params,
                    new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            Utility.dismissProgressDialog();
                            // When the body is null, the dialog is dismissed and nothing else
                            // happens.
                            if (response.body() != null) {
                                try {
                                    JSONObject object = new JSONObject(response.body());
                                    // The failure message depends on the step: in the first step a
                                    // failure is read as an unregistered number, and in the second
                                    // as a wrong OTP.
                                    if (object.getInt("code") != 1) {
                                        Toast.makeText(UserLoginActivity.this, otp == null ? "Mobile number is not registered" : "Invalid OTP", Toast.LENGTH_LONG).show();
                                    } else if (otp == null) {
                                        // Revealing the field switches the next Proceed tap to the
                                        // second step.
                                        etOtp.setVisibility(View.VISIBLE);
                                        Toast.makeText(UserLoginActivity.this, "OTP has been sent to your mobile number", Toast.LENGTH_LONG).show();
                                    } else {
                                        // The raw JSON body is forwarded unparsed, so
                                        // ChooseUserActivity reads the user data itself. The
                                        // number and OTP go along as separate extras.
                                        SessionUtil.saveValueForKey(UserLoginActivity.this, "mobile", mobile);
                                        Intent intent = new Intent(UserLoginActivity.this, ChooseUserActivity.class);
                                        intent.putExtra("userData", response.body());
                                        intent.putExtra("phoneNumber", mobile);
                                        intent.putExtra("otp", otp);
                                        startActivity(intent);
                                        // Finishing removes the login screen from the back stack,
                                        // so Back from the next screen does not return here.
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    // This is reached when the body is not JSON or has no integer
                                    // "code".
                                    e.printStackTrace();
                                    Toast.makeText(UserLoginActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onResponseError() {
                            Utility.dismissProgressDialog();
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            // A transport failure shows a generic error, and the dialog is
                            // dismissed.
                            Toast.makeText(UserLoginActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            Utility.dismissProgressDialog();
                        }
                    }));
        } else
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
    }
}
