/*
 * Edits the investor's name, email and date of birth, which are pre-filled from the session and
 * sent to the updateinvestor service. Proceed requires all three fields to be non-empty. A code-1
 * reply writes the values back to the session. When opened with FROM set to LOGIN_FLOW, the screen
 * hides the up button, fetches the family group in the background, and on success saves the
 * current user label and goes home. Both calls build their common parameters through getParams.
 */
package com.fenvora.finnsys.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {
    private EditText etName, etEmail, etDob;
    /**
     * Decides three things: whether the up button is shown, whether the family is fetched, and
     * whether a save navigates home.
     */
    private boolean isLoginFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setTitle("Profile");
        // The constant is on the left of equals, so a missing FROM extra simply means the normal
        // edit flow.
        isLoginFlow = "LOGIN_FLOW".equals(getIntent().getStringExtra("FROM"));
        if (!isLoginFlow)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etName = (EditText) findViewById(R.id.etName);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etDob = (EditText) findViewById(R.id.etDob);
        etName.setText(SessionUtil.getValueForKey(this, "investorName"));
        etEmail.setText(SessionUtil.getValueForKey(this, "investorEmail"));
        etDob.setText(SessionUtil.getValueForKey(this, "investorDob"));

        etDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker always opens on today's date, not on the date already in the field.
                Calendar calendar = Calendar.getInstance();
                new DatePickerDialog(ProfileActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        Calendar date = Calendar.getInstance();
                        // The picker's month is zero-based like Calendar's, so it is passed
                        // unchanged. For example 1990, 4, 7 formats as "07-May-1990".
                        date.set(year, month, day);
                        // Locale.ENGLISH keeps the month abbreviation in English whatever the
                        // device language is.
                        etDob.setText(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(date.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fields are checked in on-screen order, and only the first empty one is reported.
                if (TextUtils.isEmpty(etName.getText().toString()))
                    Toast.makeText(ProfileActivity.this, "Please enter your name", Toast.LENGTH_SHORT).show();
                else if (TextUtils.isEmpty(etEmail.getText().toString()))
                    Toast.makeText(ProfileActivity.this, "Please enter your email", Toast.LENGTH_SHORT).show();
                else if (TextUtils.isEmpty(etDob.getText().toString()))
                    Toast.makeText(ProfileActivity.this, "Please enter your date of birth", Toast.LENGTH_SHORT).show();
                else
                    updateProfile();
            }
        });

        if (isLoginFlow)
            getFamily();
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
     * Shared by both calls. Login credentials are added only if present in the session, and the
     * investor id always comes from the session's investorId.
     */
    private Map<String, Object> getParams(String svc) {
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(this, "username"))
            params.put("log", SessionUtil.getValueForKey(this, "username"));
        if (SessionUtil.hasKey(this, "password"))
            params.put("pwd", SessionUtil.getValueForKey(this, "password"));
        params.put("svc", svc);
        params.put("invid", SessionUtil.getValueForKey(this, "investorId"));
        return params;
    }

    /**
     * Runs silently: there is no connectivity check and no progress dialog, and errors and
     * failures are ignored.
     */
    private void getFamily() {
        Map<String, Object> params = getParams("family");
        params.put("tojson", 1);
        RestClient.callService(this, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    JSONObject object = new JSONObject(response.body());
                    if (object.getInt("code") == 1) {
                        // An empty or missing groupid leaves any earlier stored groupId unchanged.
                        if (!TextUtils.isEmpty(object.optString("groupid")))
                            SessionUtil.saveValueForKey(ProfileActivity.this, "groupId", object.getString("groupid"));
                        JSONArray members = object.optJSONArray("results");
                        // Members are stored as the raw JSON array text. An empty or missing list
                        // leaves any earlier value in place.
                        if (members != null && members.length() > 0)
                            SessionUtil.saveValueForKey(ProfileActivity.this, "secondaryInvestors", members.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponseError() {
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }
        }));
    }

    private void updateProfile() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Utility.showProgressDialog(this);
            // The name is captured now for use in the callback. Email and date of birth are read
            // from the fields again when the reply arrives.
            final String name = etName.getText().toString();
            Map<String, Object> params = getParams("updateinvestor");
            params.put("invname", name);
            params.put("invemail", etEmail.getText().toString());
            params.put("invdob", etDob.getText().toString());
            params.put("forceupdate", 1);
            RestClient.callService(this, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    try {
                        if (new JSONObject(response.body()).getInt("code") == 1) {
                            SessionUtil.saveValueForKey(ProfileActivity.this, "investorName", name);
                            SessionUtil.saveValueForKey(ProfileActivity.this, "investorEmail", etEmail.getText().toString());
                            SessionUtil.saveValueForKey(ProfileActivity.this, "investorDob", etDob.getText().toString());
                            SessionUtil.saveValueForKey(ProfileActivity.this, "profile_updated", "true");
                            if (isLoginFlow) {
                                // The label is the saved name followed by " (Group Head)".
                                SessionUtil.saveValueForKey(ProfileActivity.this, "current_selected_user", name + " (Group Head)");
                                Utility.goToHome(ProfileActivity.this);
                            }
                            // Runs in both flows: after goToHome it removes this screen from the
                            // stack, and in the edit flow it returns to the previous screen.
                            finish();
                        } else
                            Toast.makeText(ProfileActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        // The dialog is already dismissed at this point, so a malformed reply ends
                        // with no message.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponseError() {
                    // Only the dialog is dismissed here, so the form stays as it was with no
                    // message.
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Toast.makeText(ProfileActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    Utility.dismissProgressDialog();
                }
            }));
        } else
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
    }
}
