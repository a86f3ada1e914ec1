/*
 * Lets a user identify their mutual fund distributor by mobile number, ARN or website, then looks
 * up the advisor's details on the server. If an advisor name is already in the session, the screen
 * hands over to UserLoginActivity and clears the task. Otherwise the Proceed button picks a
 * lookup: a valid ten-character mobile goes to getAdvisorInfo, and anything else falls back to
 * getARN, which prefers the ARN field over the website field. Both lookups share one callback,
 * which dismisses the progress dialog and passes the returned JSON on to ConfirmARNActivity.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ARNActivity extends AppCompatActivity {
    private boolean isValidWebsite;
    private ConstraintLayout clMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arn);
        clMain = findViewById(R.id.clMain);
        // A non-empty advisor_name means a distributor was already confirmed, so the user is sent
        // straight to login with the back button hidden, and finishAffinity closes this activity
        // and any below it in the task.
        String advisor_name = SessionUtil.getValueForKey(this, "advisor_name");
        if (!TextUtils.isEmpty(advisor_name)) {
            Intent intent = new Intent(this, UserLoginActivity.class);
            intent.putExtra("hide_back_button", true);
            startActivity(intent);
            ActivityCompat.finishAffinity(this);
        }

        // The main layout is made visible only when a connection exists; otherwise a no-internet
        // dialog is shown and the layout is not made visible here.
        if (NetworkUtil.isConnectedToInternet(ARNActivity.this)) {
            clMain.setVisibility(View.VISIBLE);
        } else {
            DialogUtil.showNoInternetConnectionDialog(this);
        }

        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile_num = ((EditText) findViewById(R.id.mob_num)).getText().toString();
                // The mobile field wins when it holds a valid ten-character number; otherwise the
                // ARN and website fields are checked, and getARN shows its own message when
                // neither is usable.
                if (isValidMobile(mobile_num)) {

                        getARNInfoByMobile(mobile_num);
                } else {
                    //get Advisor Info By ARN
                    getARNInfo();
                }

            }
        });

        TextView tvNoAdvisorDetails = (TextView) findViewById(R.id.tvNoAdvisorDetails);
        // Underlines the label's whole text by spanning from index 0 to its full length.
        SpannableString content = new SpannableString(tvNoAdvisorDetails.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, tvNoAdvisorDetails.getText().toString().length(), 0);
        tvNoAdvisorDetails.setText(content);
        tvNoAdvisorDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ARNActivity.this, ImportanceOfAdvisorActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Stops here when getARN returns null, because getARN has already told the user what to enter.
     */
    private void getARNInfo() {
        String arn_num = getARN();
        if (arn_num != null) {
            if (NetworkUtil.isConnectedToInternet(ARNActivity.this)) {
                Utility.showProgressDialog(ARNActivity.this);
                // Sends either the numeric ARN or the website with its scheme removed, and the
                // shared callback handles the reply.
                RestClient.callWrapper(arn_num, callback);
            } else {
                Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void getARNInfoByMobile(String mobileNumber) {
        if (NetworkUtil.isConnectedToInternet(ARNActivity.this)) {
            Utility.showProgressDialog(ARNActivity.this);
            RestClient.getAdvisorInfo(mobileNumber, callback);
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ARN takes priority, so when both fields are valid the ARN is returned and the website is
     * ignored. Each call also stores the website check in the isValidWebsite field.
     */
    private String getARN() {
        String arn_website = ((EditText) findViewById(R.id.arn_website)).getText().toString();
        isValidWebsite = isValidWebsite(arn_website);
        String arn_num = ((EditText) findViewById(R.id.arn_num)).getText().toString();
        if (isValidARN(arn_num)) {
            return arn_num;
        } else if (isValidWebsite) {
            // Removes every http or https prefix, so the lookup receives only the host and path.
            return arn_website.replace("https://", "").replace("http://", "");
        } else {
            Toast.makeText(this, "Please enter MF Distributor's valid mobile number or ARN or website to proceed further.", Toast.LENGTH_LONG).show();
            return null;
        }
    }

    private boolean isValidWebsite(String arn_website) {
        return arn_website != null && !TextUtils.isEmpty(arn_website.trim()) && Patterns.WEB_URL.matcher(arn_website).matches();
    }

    private boolean isValidARN(String arn) {
        // Accepts digits with at most one decimal part: "12345" and "123.45" pass, while
        // "ARN-12345" and blank input fail.
        return arn != null && !TextUtils.isEmpty(arn.trim()) && arn.matches("\\d+(?:\\.\\d+)?");
    }

    private boolean isValidMobile(String mobile) {
        // Uses the same numeric pattern as isValidARN plus an exact length of ten, so "9876543210"
        // passes and so does "98765.4321", because the dot counts toward the length.
        return mobile != null && !TextUtils.isEmpty(mobile.trim()) && mobile.matches("\\d+(?:\\.\\d+)?") && mobile.length() == 10;
    }

    /**
     * Created when the activity is constructed, so it already exists before any click can start a
     * request. Both lookups use it.
     */
    private retrofit2.Callback<String> callback = new retrofit2.Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            Utility.dismissProgressDialog();
            // A null body, which Retrofit gives for a non-2xx response, only dismisses the dialog
            // and shows nothing further.
            if(response.body() != null) {
                try {
                    // Parsing the body and serialising it again checks that it is a JSON object
                    // before ConfirmARNActivity receives it; a body that is not an object lands in
                    // the catch and shows the generic error.
                    JSONObject json = new JSONObject(response.body());
                    Intent i = new Intent(ARNActivity.this, ConfirmARNActivity.class);
                i.putExtra("json", json.toString());
                startActivity(i);

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(ARNActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        Utility.dismissProgressDialog();
        Toast.makeText(ARNActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();

    }
};
}
