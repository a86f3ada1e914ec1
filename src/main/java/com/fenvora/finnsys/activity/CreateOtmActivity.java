/*
 * Collects bank details for a one-time mandate registration, validates the form, sends it to the
 * backend and, on success, moves the user on to net banking. onCreate fills the bank fields from
 * Intent extras, and the account-type dialog sets accountType. validateData copies the holder name
 * and amount into fields, so createMandate must validate before it builds the request.
 * parseBankMandate and readBankMandateResponse turn the XML reply into a map. Its return code
 * picks between a success dialog that opens NetBankingActivity and an error dialog that restores
 * the form.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.nse.AchMandateRegistrationsRequest;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Response;

public class CreateOtmActivity extends AppCompatActivity {

    /**
     * accountType holds the short code picked in the dialog and stays null until a choice is made,
     * which validateData rejects. accHolder and achAmount are read from the form on every
     * validateData call, then used by createMandate and the success handler.
     */
    private String accountType, accHolder, achAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Config flags pick the shared layout or the custom one. Whichever is used must define
        // every view id looked up in this class.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_create_otm);
        } else {
            setContentView(R.layout.custom_activity_create_otm);;
        }

        getSupportActionBar().setTitle("Create OTM");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        ((TextView) findViewById(R.id.bank_name)).setText(getIntent().getStringExtra("BANK_NAME"));
        ((TextView) findViewById(R.id.acc_no)).setText(getIntent().getStringExtra("AC_NO"));
        ((EditText) findViewById(R.id.holder1)).setText(getIntent().getStringExtra("iinName"));
        ((TextView) findViewById(R.id.branch_name)).setText(getIntent().getStringExtra("BRANCH_CITY"));
        ((TextView) findViewById(R.id.ifsc)).setText(getIntent().getStringExtra("IFSC_CODE"));

        // holder1 is prefilled from the iinName extra and can be edited. The other bank fields are
        // display only, because createMandate reads their Intent extras again rather than these
        // views.
        findViewById(R.id.account_type_dropdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountTypeDialog();
            }
        });

        // Submitting goes through createMandate, which validates first, so a tap with bad input
        // only shows a toast.
        findViewById(R.id.create_otm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createMandate();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow acts like the back key; every other item falls through to the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                {
                    onBackPressed();
                    return true;
                }
            default:                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a list dialog of eight account types and maps the tapped position to a short code, so
     * the order of the adapter entries must match the case numbers in the click handler.
     */
    private void showAccountTypeDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1);

        alertDialog.setTitle("Select Account Type");

        arrayAdapter.add("Savings Account");
        arrayAdapter.add("Current Account");
        arrayAdapter.add("Overdraft Account");
        arrayAdapter.add("Foreign Currency Non-Resident Account");
        arrayAdapter.add("NRE Account");
        arrayAdapter.add("PSB Account");
        arrayAdapter.add("NRO Account");
        arrayAdapter.add("CC Account");

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: tapping the fourth row gives which = 3, so accountType becomes FCNR and
                // the account_type label shows that row's full text from the adapter.
                switch (which) {
                    case 0: {
                        accountType = "SB";
                        break;
                    }
                    case 1: {
                        accountType = "CA";
                        break;
                    }
                    case 2: {
                        accountType = "OD";
                        break;
                    }
                    case 3: {
                        accountType = "FCNR";
                        break;
                    }
                    case 4: {
                        accountType = "NRE";
                        break;
                    }
                    case 5: {
                        accountType = "PSB";
                        break;
                    }
                    case 6: {
                        accountType = "NRO";
                        break;
                    }
                    case 7: {
                        accountType = "CC";
                        break;
                    }
                }
                ((TextView) CreateOtmActivity.this.findViewById(R.id.account_type)).setText(arrayAdapter.getItem(which));
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Runs only when validateData passes and the device is online. It hides the form and submit
     * button behind the progress bar, builds the request from session values, Intent extras and
     * the form, then posts it with RestClient.createMandate. Every failure path shows the form
     * again, but on success it stays hidden until the activity finishes.
     */
    private void createMandate() {
        if (validateData()) {
            if (NetworkUtil.isConnectedToInternet(this)) {
                findViewById(R.id.page_container).setVisibility(View.GONE);
                findViewById(R.id.create_otm).setVisibility(View.GONE);
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

                // Broker code, application id and password come from the session and go into the
                // request body; the app login stored under username and password goes into params
                // instead.
                String clientCode = SessionUtil.getValueForKey(this, "NSE_BROK_CODE");
                String applicationId = SessionUtil.getValueForKey(this, "NSE_APPL_ID");
                String nsePassword = SessionUtil.getValueForKey(this, "NSE_PWD");
                AchMandateRegistrationsRequest request = new AchMandateRegistrationsRequest();

                request.setApplicationId(applicationId);
                request.setBrokerCode(clientCode);
                request.setPassword(nsePassword);
                request.setIin(getIntent().getStringExtra("iin"));
                request.setAccountNumber(getIntent().getStringExtra("AC_NO"));
                request.setAccountType(accountType);
                request.setIfscCode(getIntent().getStringExtra("IFSC_CODE"));
                request.setBankCode(getIntent().getStringExtra("BANK_CODE"));
                request.setBranchName(getIntent().getStringExtra("BRANCH_CITY"));

                // The mandate starts the day after today: the calendar moves forward one day and
                // is formatted as two-digit day, three-letter month and four-digit year.
                // Locale.ENGLISH keeps the month text the same whatever the device language. The
                // end date is a fixed literal.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, 1);
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                request.setFromDate(sdf.format(cal.getTime()));
                request.setToDate("31-Dec-2099");

                // achAmount and accHolder were set by the validateData call at the top of this
                // method. Holder name 1 reads the same holder1 field again, and holder name 2 is
                // never checked, so it may be empty.
                request.setAmount(achAmount);
                request.setHolderName(accHolder);
                request.setHolderName1(((EditText) findViewById(R.id.holder1)).getText().toString());
                request.setHolderName2(((EditText) findViewById(R.id.holder2)).getText().toString());

                // Every /finnsys/app/ occurrence is removed from the base URL, which is then
                // URL-encoded, so separators such as ':' and '/' become %3A and %2F in the baseUrl
                // parameter. If encoding threw, the unencoded string would be kept.
                String base_url = URLConstants.getBaseUrl(this);
                base_url = base_url.replace("/finnsys/app/", "");
                try {
                    base_url = URLEncoder.encode(base_url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Map<String, Object> params = new HashMap<>();
                params.put("userName", SessionUtil.getValueForKey(this, "username"));
                params.put("password", SessionUtil.getValueForKey(this, "password"));
                params.put("baseUrl", base_url);
                params.put("apiName", "ACH_MANDATE_REGISTRATIONS");

                RestClient.createMandate(request, params, new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // The reply counts as a success only when service_return_code is exactly
                        // 0. Any other value, or a reply without that element (which leaves no
                        // code key), takes the error branch.
                        Map<String, Object> responses = parseBankMandate(response.body());

                        if ("0".equals(responses.get("code"))) {
                            AlertDialog alertDialog = new AlertDialog.Builder(CreateOtmActivity.this)
                                    .setTitle("OTM Request successful")
                                    .setCancelable(false)
                                    .setMessage("Your new OTM request is submitted successfully. Please make the first SIP payment using net banking to complete your SIP purchase.")
                                    .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The dialog cannot be cancelled, so Proceed is the
                                            // only way on. It forwards the purchase extras plus
                                            // the mandate's account type, dates and amount to
                                            // NetBankingActivity. It then finishes this screen, so
                                            // going back does not return to the submitted form.
                                            Intent intent = new Intent(CreateOtmActivity.this, NetBankingActivity.class);
                                            intent.putExtra("iin", getIntent().getStringExtra("iin"));
                                            intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                                            intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                                            intent.putExtra("BANK_CODE", getIntent().getStringExtra("BANK_CODE"));
                                            intent.putExtra("AC_NO", getIntent().getStringExtra("AC_NO"));
                                            intent.putExtra("BRANCH_CITY", getIntent().getStringExtra("BRANCH_CITY"));

                                            intent.putExtra("ACC_TYPE", request.getAccountType());
                                            intent.putExtra("from_date", request.getFromDate());
                                            intent.putExtra("to_date", request.getToDate());
                                            intent.putExtra("amount", achAmount);
                                            startActivity(intent);

                                            finish();
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            // When the reply has a service_response block, its return_msg is
                            // shown, or else Status_Desc, or else a generic text. Without that
                            // block no dialog appears and the form is just restored.
                            if (responses.containsKey("serviceResponse")) {
                                Map<String, Object> serviceResponse = (Map<String, Object>) responses.get("serviceResponse");

                                String message = "Unable to create mandate.";
                                if (serviceResponse.containsKey("return_msg")) {
                                    message = (String) serviceResponse.get("return_msg");
                                } else if (serviceResponse.containsKey("Status_Desc")) {
                                    message = (String) serviceResponse.get("Status_Desc");
                                }

                                AlertDialog alertDialog = new AlertDialog.Builder(CreateOtmActivity.this)
                                        .setTitle("Request failed!")
                                        .setMessage(message)
                                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .show();
                            }

                            // Puts the form back so the user can correct it and submit again after
                            // any reply other than success.
                            findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                            findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        }
                    }

                    // Unsuccessful reply reported by the wrapper: only the form is restored here,
                    // and no message is shown by this handler.
                    @Override
                    public void onResponseError() {
                        {
                            findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                            findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
                            findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        }
                    }

                    // The call itself failed: restore the form and show the generic error toast.
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.create_otm).setVisibility(View.VISIBLE);
                        findViewById(R.id.progress_bar).setVisibility(View.GONE);
                        Toast.makeText(CreateOtmActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }));
            } else {
                // Nothing was hidden before this check, so the form stays usable and only the
                // no-connection toast appears.
                Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Parses the XML reply into a map. A parser or read error is printed and an empty map is
     * returned, which the caller treats as a failure with no service response.
     */
    private Map<String, Object> parseBankMandate(String data) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(data));
            // nextTag moves to the root start tag, which readBankMandateResponse requires to be
            // DataSet or it throws.
            parser.nextTag();
            return readBankMandateResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return new HashMap<>();
    }

    /**
     * Walks every remaining event to the end of the document. The key code holds the
     * service_return_code text; the key serviceResponse holds a map from each service_response
     * child name to its text.
     */
    private Map<String, Object> readBankMandateResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> response = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, "DataSet");

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // getName is null for text events, so only start and end tags can match below.
            String name = parser.getName();

            // Steps onto the text inside service_return_code, stores it, then steps onto its end
            // tag so the outer loop moves past it. Example:
            // <service_return_code>0</service_return_code> stores code = "0".
            if ("service_return_code".equals(name)) {
                parser.next();
                response.put("code", parser.getText());
                parser.next();
            } else if ("service_response".equals(name) && parser.getEventType() == XmlPullParser.START_TAG) {
                Map<String, String> serviceResponse = new HashMap<>();

                // Each child is read as start tag, then text, then end tag. The loop stops at the
                // first end tag that next() lands on, which is service_response's own end tag once
                // every child has been read.
                while (parser.next() != XmlPullParser.END_TAG) {
                    String serviceResponseKey = parser.getName();
                    parser.next();
                    String serviceResponseValue = parser.getText();
                    // An empty child yields its END_TAG instead of text, so getText is null.
                    // Skipping the extra next() keeps the reads in step, and that key is left out
                    // of the map.
                    if (serviceResponseValue == null) {
                        continue;
                    }
                    serviceResponse.put(serviceResponseKey, serviceResponseValue);
                    parser.next();
                }
                response.put("serviceResponse", serviceResponse);
            }
        }

        return response;
    }


    /**
     * Reads the holder name and amount into fields, then checks in order and stops at the first
     * failure with a toast. The holder name must be set, an account type picked, and the amount
     * present. Utility.isNumber must accept the amount, and it must not be below the totalAmount
     * extra (0 when absent).
     */
    private boolean validateData() {
        accHolder = ((EditText) findViewById(R.id.holder1)).getText().toString();
        achAmount = ((EditText) findViewById(R.id.amount)).getText().toString();

        if (TextUtils.isEmpty(accHolder)) {
            Toast.makeText(this, "Account Holder Name is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(accountType)) {
            Toast.makeText(this, "Please select an Account Type.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (TextUtils.isEmpty(achAmount)) {
            Toast.makeText(this, "ACH amount is required.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!Utility.isNumber(achAmount)) {
            Toast.makeText(this, "Please enter a valid ACH amount.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (Double.parseDouble(achAmount) < getIntent().getDoubleExtra("totalAmount", 0)) {
            Toast.makeText(this, "ACH amount must be greator than '" + getIntent().getDoubleExtra("totalAmount", 0) + "'.", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
