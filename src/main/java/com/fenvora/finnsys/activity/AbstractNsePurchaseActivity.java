/*
 * Base screen for buying a set of selected schemes in one transaction, leaving the request
 * contents and the success handling to subclasses. setup reads the selected products from the
 * intent, shows their combined amount, collects their ids, then wires the purchase button. A click
 * sends the subclass-built request together with the session credentials, a base URL and the
 * PURCHASE_TRXN api name, while a progress bar replaces the page. The XML reply is read with a
 * pull parser into a map holding the return code, payment link and error messages. Code "0" goes
 * to onPurchaseSuccess; any other code restores the page and lists the errors.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.nse.PurchaseTransactionRequest;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Response;

public abstract class AbstractNsePurchaseActivity extends AppCompatActivity {
    /**
     * Running sum of each selected scheme's txn_amount, filled by setup. setup adds to it rather
     * than resetting it, so a second call would count the products twice.
     */
    protected double total = 0;
    /**
     * Comma-separated ids of the selected schemes in intent order with no trailing comma, e.g.
     * "12,34" for two schemes.
     */
    protected String ids = "";
    protected Map<String, Object> bankMandateData;

    /**
     * Must run after the content view is set, because it looks up total_amount and btn_purchase by
     * id.
     */
    protected void setup() {
        try {
            // selectedProducts must be a JSON array of objects carrying txn_amount and id; a
            // missing key ends the loop at that scheme and keeps what was summed so far. For
            // example, amounts "500" and "250.50" give a total of 750.5.
            JSONArray schemes = new JSONArray(getIntent().getStringExtra("selectedProducts"));
            for (int l = 0; l < schemes.length(); l++) {
                JSONObject scheme = schemes.getJSONObject(l);
                total += Double.parseDouble(scheme.getString("txn_amount"));
                TextView totalAmounTextView = (TextView) findViewById(R.id.total_amount);
                totalAmounTextView.setText("Rs " + Utility.currencyFormat(total));
                ids += scheme.getString("id");
                // Adds a separator after every id except the last.
                if (!(l == (schemes.length() - 1)))
                    ids += ",";
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        findViewById(R.id.btn_purchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isConnectedToInternet(AbstractNsePurchaseActivity.this)) {
                    findViewById(R.id.page_container).setVisibility(View.GONE);
                    findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                    String baseURL = URLConstants.getBaseUrl(AbstractNsePurchaseActivity.this);
                    // Strips the app path from the configured base URL, then URL-encodes the rest
                    // so it travels as a single request value.
                    baseURL = baseURL.replace("/finnsys/app/", "");
                    try {
                        baseURL = URLEncoder.encode(baseURL, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                    }
                    Map<String, Object> requestData = new HashMap<String, Object>();
                    requestData.put("userName", SessionUtil.getValueForKey(AbstractNsePurchaseActivity.this, "username"));
                    requestData.put("password", SessionUtil.getValueForKey(AbstractNsePurchaseActivity.this, "password"));
                    requestData.put("baseUrl", baseURL);
                    requestData.put("apiName", "PURCHASE_TRXN");
                    try {
                        // The subclass builds the transaction body, and requestData carries the
                        // credentials and routing values sent alongside it.
                        PurchaseTransactionRequest request = preparePurchaseTransactionRequest();
                        RestClient.callPurchaseTransaction(request, requestData, new GenericCallBackWrapper<String>(AbstractNsePurchaseActivity.this, new GenericResponseInterface<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                final Map<String, Object> saveResult = parsePurchaseTransaction(response.body());
                                // Success is exactly the string "0" from service_return_code. On
                                // success the page stays hidden behind the progress bar, so
                                // restoring the screen is up to onPurchaseSuccess.
                                if ("0".equals(saveResult.get("code"))) {
                                    onPurchaseSuccess(saveResult);
                                } else {
                                    // Each message goes on its own line with a leading dash. A
                                    // failure code with no return_msg shows no dialog and only
                                    // restores the page.
                                    if (saveResult.containsKey("errors")) {
                                        StringBuffer errorMsg = new StringBuffer("");
                                        for (String message : (List<String>) saveResult.get("errors"))
                                            errorMsg.append("\n- " + message + "\n");
                                        new AlertDialog.Builder(AbstractNsePurchaseActivity.this)
                                                .setTitle("Request failed!")
                                                .setMessage(errorMsg)
                                                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                    findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                    findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onResponseError() {
                                // Brings the page back so the user can try again.
                                findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                                findViewById(R.id.page_container).setVisibility(View.VISIBLE);
                                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                                Toast.makeText(AbstractNsePurchaseActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }

                        }));

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(AbstractNsePurchaseActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    protected abstract PurchaseTransactionRequest preparePurchaseTransactionRequest() throws JSONException;

    protected abstract void onPurchaseSuccess(Map<String, Object> saveResult);

    /**
     * Returns null when the XML cannot be read or the root element is not DataSet, because parse
     * errors are only logged.
     */
    private Map<String, Object> parsePurchaseTransaction(String xml) {
        XmlPullParser parser = Xml.newPullParser();
        Map<String, Object> response = null;
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            response = readPurchaseTransactionResponse(parser);
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * Walks every remaining event to the end of the document and picks values by element name.
     * Each branch steps from the start tag to the text and then onto the end tag, so that end tag,
     * which reports the same name, is not matched again.
     */
    private Map<String, Object> readPurchaseTransactionResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> response = new HashMap<String, Object>();
        parser.require(XmlPullParser.START_TAG, null, "DataSet");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                parser.next();
                response.put("code", parser.getText());
                parser.next();
            } else if ("Paymentlink".equals(name)) {
                parser.next();
                // Keeps the text between the first two single quotes, so a value like open('abc')
                // yields abc.
                String paymentLink = parser.getText().split("'")[1];
                response.put("payment_url", paymentLink);
                parser.next();
            } else if ("return_msg".equals(name)) {
                // Collects all return_msg elements into one list, in document order.
                List<String> errors = new ArrayList<String>();
                if (response.containsKey("errors"))
                    errors = (List<String>) response.get("errors");
                parser.next();
                errors.add(parser.getText());
                parser.next();
                response.put("errors", errors);
            }
        }
        return response;
    }

    /**
     * Uses the same root check as parsePurchaseTransaction and returns null the same way on
     * failure; it is protected so subclasses can read mandate replies.
     */
    protected Map<String, Object> parseBankMandate(String xml) {
        XmlPullParser parser = Xml.newPullParser();
        Map<String, Object> response = null;
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            response = readBankMandateResponse(parser);
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return response;
    }

    private Map<String, Object> readBankMandateResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> response = new HashMap<String, Object>();
        parser.require(XmlPullParser.START_TAG, null, "DataSet");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                parser.next();
                response.put("code", parser.getText());
                parser.next();
            } else if ("service_response".equals(name)) {
                // The event-type check is needed because the end tag of service_response reports
                // the same name.
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    Map<String, String> data = new HashMap<String, String>();
                    // Reads child elements up to the closing tag of service_response, storing each
                    // child's name with its text. A child without text gets null from getText and
                    // is skipped.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        name = parser.getName();
                        parser.next();
                        String value = parser.getText();
                        if (value == null)
                            continue;
                        data.put(name, value);
                        parser.next();
                    }
                    // Each service_response becomes one map appended to the list under
                    // "serviceResponse", so several mandates come back in document order.
                    List<Map<String, String>> mandates = new ArrayList<Map<String, String>>();
                    if (response.containsKey("serviceResponse"))
                        mandates = (List<Map<String, String>>) response.get("serviceResponse");
                    mandates.add(data);
                    response.put("serviceResponse", mandates);
                }
            }
        }
        return response;
    }
}
