/*
 * Places a redemption or a switch order for the products passed in the intent's "selectedProducts"
 * JSON, then clears them from the cart. A redemption first fetches the investor's bank mandates,
 * keeps the entry flagged as default bank, and copies its bank fields into this activity. Only
 * then does it build the redemption request, so the bank fields must be set before
 * executeRedemption runs. A switch is built straight away and needs no bank. Both replies come
 * back as XML that is read into a map of "code" and "errors"; a code of "0" calls clearCart with
 * the product ids gathered in the shared ids string, and clearCart ends on a success dialog.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Xml;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.nse.AdditionalBankMandateRequest;
import com.fenvora.finnsys.model.nse.RedemptionTransactionRequest;
import com.fenvora.finnsys.model.nse.SwitchTransactionRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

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

public class RedeemSwitchActivity extends AppCompatActivity {

    /**
     * Result of parseBankMandate: "code" holds the service return code and "serviceResponse" holds
     * a list with one map per bank entry, keyed by the child tag names.
     */
    private Map<String, Object> bankMandateData;
    /**
     * The bank fields are copied from the entry whose DEFAULT_BANK is "Y" before executeRedemption
     * reads them. The switch path never sets them.
     */
    private String bankCode;
    private String accountNumber;
    private String ifscCode;
    /**
     * Comma-separated product ids appended while a request is built and later sent as "del" to
     * clearCart. For example, products with ids 4, 7 and 9 give "4,7,9". It starts empty and is
     * only ever appended to.
     */
    private String ids = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_switch);

        // "R" in any letter case selects redemption. Any other value, including a missing extra
        // (null), selects switch.
        String subTxnType = getIntent().getStringExtra("subTxnType");
        if ("R".equalsIgnoreCase(subTxnType)) {
            getSupportActionBar().setTitle("Redemption in progress");
            fetchBankList();
        } else {
            getSupportActionBar().setTitle("Switch in progress");
            // If selectedProducts is not valid JSON, the stack trace is printed and no request is
            // sent, so the screen stays open on its title.
            try {
                executeSwitch();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Requests the bank mandates for the intent's "iin", using the NSE credentials stored in the
     * session, and starts the redemption with the default bank. When offline, it only shows a
     * toast and the activity stays open.
     */
    private void fetchBankList() {
        if (NetworkUtil.isConnectedToInternet(RedeemSwitchActivity.this)) {
            String brokerCode = SessionUtil.getValueForKey(RedeemSwitchActivity.this, "NSE_BROK_CODE");
            String appId = SessionUtil.getValueForKey(RedeemSwitchActivity.this, "NSE_APPL_ID");
            String pwd = SessionUtil.getValueForKey(RedeemSwitchActivity.this, "NSE_PWD");
            AdditionalBankMandateRequest request = new AdditionalBankMandateRequest();
            request.setApplicationId(appId);
            request.setBrokerCode(brokerCode);
            request.setPassword(pwd);
            request.setIin(getIntent().getStringExtra("iin"));
            // The base URL loses its "/finnsys/app/" part and is URL-encoded for the baseUrl
            // parameter. If encoding throws, the unencoded value is sent.
            String baseURL = URLConstants.getBaseUrl(this).replace("/finnsys/app/", "");
            try {
                baseURL = URLEncoder.encode(baseURL, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Map<String, Object> params = new HashMap<>();
            params.put("userName", SessionUtil.getValueForKey(RedeemSwitchActivity.this, "username"));
            params.put("password", SessionUtil.getValueForKey(RedeemSwitchActivity.this, "password"));
            params.put("baseUrl", baseURL);
            params.put("apiName", "ADDL_BANK_MANDATE");
            // The call runs on the io scheduler, and both consumers run on the main thread, so
            // they can show toasts and dialogs and start the next request.
            RestClient.fetchAddlBankMandate(request, params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String responseString) throws Exception {
                            // If parsing fails (null) or the code is not "0", nothing more
                            // happens: no message is shown and the screen stays open.
                            bankMandateData = parseBankMandate(responseString);
                            if (bankMandateData != null) {
                                String errorCode = (String) bankMandateData.get("code");
                                if ("0".equals(errorCode)) {
                                    // Each entry flagged DEFAULT_BANK "Y" copies its bank code,
                                    // account and IFSC into the fields and calls
                                    // executeRedemption. If no entry is flagged, no redemption is
                                    // sent.
                                    List<Map> transactions = (List<Map>) bankMandateData.get("serviceResponse");
                                    for (Map<String, Object> transaction : transactions) {
                                        if ("Y".equalsIgnoreCase((String) transaction.get("DEFAULT_BANK"))) {
                                            bankCode = (String) transaction.get("BANK_CODE");
                                            accountNumber = (String) transaction.get("AC_NO");
                                            ifscCode = (String) transaction.get("IFSC_CODE");
                                            executeRedemption();
                                        }
                                    }
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        // In RxJava 2, an exception thrown by the success consumer, such as a
                        // JSONException from executeRedemption, is also delivered to this error
                        // consumer.
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Toast.makeText(RedeemSwitchActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
        } else {
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the redemption request from the session credentials, the intent's iin, the default
     * bank fields and one child transaction per product, then posts it as REDEEM_TRXN.
     */
    private void executeRedemption() throws JSONException {
        String brokerCode = SessionUtil.getValueForKey(RedeemSwitchActivity.this, "NSE_BROK_CODE");
        String appId = SessionUtil.getValueForKey(RedeemSwitchActivity.this, "NSE_APPL_ID");
        String pwd = SessionUtil.getValueForKey(RedeemSwitchActivity.this, "NSE_PWD");
        RedemptionTransactionRequest redemptionTransactionRequest = new RedemptionTransactionRequest();
        RedemptionTransactionRequest.ServiceRequest serviceRequest = new RedemptionTransactionRequest.ServiceRequest();
        serviceRequest.applicationId = appId;
        serviceRequest.brokerCode = brokerCode;
        serviceRequest.password = pwd;
        serviceRequest.iin = getIntent().getStringExtra("iin");
        serviceRequest.bankCode = bankCode;
        serviceRequest.accountNumber = accountNumber;
        serviceRequest.ifscCode = ifscCode;

        JSONArray products = new JSONArray(getIntent().getStringExtra("selectedProducts"));
        // The count is the array length as text, so three selected products give "3".
        serviceRequest.transactionCount = Integer.toString(products.length());
        List<RedemptionTransactionRequest.ChildTransaction> transactions = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject jsonObject = products.getJSONObject(i);
            RedemptionTransactionRequest.ChildTransaction childTransaction = new RedemptionTransactionRequest.ChildTransaction();
            childTransaction.amc = jsonObject.getString("amc_code");
            String folioNo = jsonObject.getString("folio");
            // Only the part before the first "/" is sent as the folio. For example, "12345/67"
            // becomes "12345".
            if (folioNo.contains("/")) {
                folioNo = folioNo.split("/")[0];
            }
            childTransaction.folio = folioNo;
            childTransaction.productCode = jsonObject.getString("prod_code");
            childTransaction.allUnits = jsonObject.getString("all_units");
            // When all_units is "N", an empty txn_amount sends txn_units as a "Unit" value, and
            // any other txn_amount is sent as an "Amount". For example, all_units "N", txn_amount
            // "" and txn_units "10.5" give Unit "10.5". When all_units is any other value, the
            // type is "Unit" with an empty amount.
            if ("N".equalsIgnoreCase(jsonObject.getString("all_units"))) {
                if ("".equalsIgnoreCase(jsonObject.getString("txn_amount"))) {
                    childTransaction.amountUnitType = "Unit";
                    childTransaction.amountUnit = jsonObject.getString("txn_units");
                } else {
                    childTransaction.amountUnitType = "Amount";
                    childTransaction.amountUnit = jsonObject.getString("txn_amount");
                }
            } else {
                childTransaction.amountUnitType = "Unit";
                childTransaction.amountUnit = "";
            }
            transactions.add(childTransaction);
            ids += jsonObject.getString("id");
            // A comma follows every id except the last.
            if (i != products.length() - 1)
                ids += ",";
        }
        redemptionTransactionRequest.setRequest(serviceRequest);
        redemptionTransactionRequest.setTransactions(transactions);
        String baseURL = URLConstants.getBaseUrl(this).replace("/finnsys/app/", "");
        try {
            baseURL = URLEncoder.encode(baseURL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("userName", SessionUtil.getValueForKey(RedeemSwitchActivity.this, "username"));
        params.put("password", SessionUtil.getValueForKey(RedeemSwitchActivity.this, "password"));
        params.put("baseUrl", baseURL);
        params.put("apiName", "REDEEM_TRXN");
        RestClient.callRedemptionTransaction(redemptionTransactionRequest, params,
                new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                    // The reply body is XML read by parse into "code" and "errors".
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // This is null if the body fails to parse, which is handled before data.get.
                        Map<String, Object> data = parse(response.body());
                        if (data == null) {
                            Toast.makeText(RedeemSwitchActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                        // Code "0" means the order was accepted. Any other code shows the
                        // collected return messages in a dialog whose button closes the activity.
                        // A non-zero code with no return_msg shows nothing and leaves the screen
                        // open.
                        if ("0".equals(data.get("code"))) {
                            clearCart();
                        } else {
                            if (data.containsKey("errors")) {
                                StringBuffer message = new StringBuffer("");
                                List<String> errors = (List<String>) data.get("errors");
                                for (String error : errors) {
                                    // Each message becomes "\n- text\n", so two messages show as
                                    // two bullet lines separated by a blank line.
                                    message.append("\n- " + error + "\n");
                                }
                                new AlertDialog.Builder(RedeemSwitchActivity.this)
                                        .setTitle("Request failed!")
                                        .setMessage(message)
                                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                RedeemSwitchActivity.this.finish();
                                            }
                                        }).show();
                            }
                        }
                    }

                    // Closes the screen without a message.
                    @Override
                    public void onResponseError() {
                        finish();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Toast.makeText(RedeemSwitchActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        finish();
                    }
                })
        );
    }

    /**
     * Same flow as executeRedemption but without bank details. Each child transaction also carries
     * the target product code and reinvest flag, the request carries the session's EUIN, and it is
     * posted as SWITCH_TRXN.
     */
    private void executeSwitch() throws JSONException {
        String brokerCode = SessionUtil.getValueForKey(RedeemSwitchActivity.this, "NSE_BROK_CODE");
        String appId = SessionUtil.getValueForKey(RedeemSwitchActivity.this, "NSE_APPL_ID");
        String pwd = SessionUtil.getValueForKey(RedeemSwitchActivity.this, "NSE_PWD");

        SwitchTransactionRequest switchTransactionRequest = new SwitchTransactionRequest();
        SwitchTransactionRequest.ServiceRequest serviceRequest = new SwitchTransactionRequest.ServiceRequest();
        serviceRequest.applicationId = appId;
        serviceRequest.brokerCode = brokerCode;
        serviceRequest.password = pwd;
        serviceRequest.iin = getIntent().getStringExtra("iin");
        serviceRequest.euin = SessionUtil.getValueForKey(RedeemSwitchActivity.this, "NSE_EUIN");


        JSONArray products = new JSONArray(getIntent().getStringExtra("selectedProducts"));
        serviceRequest.transactionCount = Integer.toString(products.length());
        List<SwitchTransactionRequest.ChildTransaction> transactions = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject jsonObject = products.getJSONObject(i);
            SwitchTransactionRequest.ChildTransaction childTransaction = new SwitchTransactionRequest.ChildTransaction();
            childTransaction.amc = jsonObject.getString("amc_code");
            String folioNo = jsonObject.getString("folio");
            if (folioNo.contains("/")) {
                folioNo = folioNo.split("/")[0];
            }
            childTransaction.folio = folioNo;
            childTransaction.sourceProductCode = jsonObject.getString("prod_code");
            childTransaction.targetProductCode = jsonObject.getString("tgt_prod_code");
            childTransaction.targetReinvest = jsonObject.getString("tgt_reinv_flag");
            childTransaction.allUnits = jsonObject.getString("all_units");
            // Unlike redemption, when all_units is not "N" the amount type and amount are not
            // assigned, so they keep whatever defaults ChildTransaction gives them.
            if ("N".equalsIgnoreCase(jsonObject.getString("all_units"))) {
                if ("".equalsIgnoreCase(jsonObject.getString("txn_amount"))) {
                    childTransaction.amountUnitType = "Unit";
                    childTransaction.amountUnit = jsonObject.getString("txn_units");
                } else {
                    childTransaction.amountUnitType = "Amount";
                    childTransaction.amountUnit = jsonObject.getString("txn_amount");
                }
            }
            transactions.add(childTransaction);
            ids += jsonObject.getString("id");
            if (i != products.length() - 1)
                ids += ",";
        }
        switchTransactionRequest.setRequest(serviceRequest);
        switchTransactionRequest.setTransactions(transactions);
        String baseURL = URLConstants.getBaseUrl(this).replace("/finnsys/app/", "");
        try {
            baseURL = URLEncoder.encode(baseURL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("userName", SessionUtil.getValueForKey(RedeemSwitchActivity.this, "username"));
        params.put("password", SessionUtil.getValueForKey(RedeemSwitchActivity.this, "password"));
        params.put("baseUrl", baseURL);
        params.put("apiName", "SWITCH_TRXN");
        RestClient.callSwitchTransaction(switchTransactionRequest, params,
                new GenericCallBackWrapper<>(this, new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // Replies are handled exactly as in executeRedemption: a null map closes
                        // with a toast, code "0" clears the cart, and return messages go to a
                        // dialog.
                        Map<String, Object> data = parse(response.body());
                        if (data == null) {
                            Toast.makeText(RedeemSwitchActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                        if ("0".equals(data.get("code"))) {
                            clearCart();
                        } else {
                            if (data.containsKey("errors")) {
                                StringBuffer message = new StringBuffer("");
                                List<String> errors = (List<String>) data.get("errors");
                                for (String error : errors) {
                                    message.append("\n- " + error + "\n");
                                }
                                new AlertDialog.Builder(RedeemSwitchActivity.this)
                                        .setTitle("Request failed!")
                                        .setMessage(message)
                                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                RedeemSwitchActivity.this.finish();
                                            }
                                        }).show();
                            }
                        }
                    }

                    @Override
                    public void onResponseError() {
                        finish();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Toast.makeText(RedeemSwitchActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        finish();
                    }
                })
        );
    }
    /**
     * Reads a transaction reply. It returns null when the parser or the reader throws, including
     * when the root tag is not DataSet.
     */
    private Map<String, Object> parse(String responseString) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            // With namespaces off, tag names are compared as written, e.g. "service_return_code".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(responseString));
            // nextTag moves to the root start tag, which readResponse then requires to be DataSet.
            parser.nextTag();
            return readResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Walks every event to the end of the document. The text of service_return_code becomes
     * "code", and each return_msg text is appended to "errors" in document order. Text events have
     * no name, so they match neither branch; all other tags are ignored.
     */
    private Map<String, Object> readResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> response = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, "DataSet");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                // The first next() moves onto the element's text and the second moves past it. For
                // an empty element, getText is read on the end tag, which stores null.
                parser.next();
                response.put("code", parser.getText());
                parser.next();
            } else if ("return_msg".equals(name)) {
                List<String> errors = new ArrayList<>();
                // Messages accumulate in one list, so three return_msg elements give a three-item
                // list.
                if (response.containsKey("errors")) {
                    errors = (List<String>) response.get("errors");
                }
                parser.next();
                errors.add(parser.getText());
                parser.next();
                response.put("errors", errors);
            }
        }
        return response;
    }

    /**
     * Same setup as parse, but reads the bank mandate layout. It returns null on any parser or IO
     * error.
     */
    private Map<String, Object> parseBankMandate(String responseString) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(responseString));
            parser.nextTag();
            return readBankMandateResponse(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns each service_response element into a map from child tag name to text and appends it to
     * the "serviceResponse" list, keeping "code" as in readResponse.
     */
    private Map<String, Object> readBankMandateResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> response = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, "DataSet");
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            if ("service_return_code".equals(name)) {
                parser.next();
                response.put("code", parser.getText());
                parser.next();
            } else if ("service_response".equals(name)) {
                // The name also matches the closing tag, so only the start tag begins a new entry.
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    Map<String, Object> transaction = new HashMap<>();
                    // Each child is read as start tag, text, end tag, e.g.
                    // <BANK_CODE>X</BANK_CODE> gives BANK_CODE → X. The next() in the loop
                    // condition then reaches the next child, or the closing service_response tag
                    // that ends the loop. An empty child has no text, so it is skipped and not put
                    // in the map.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        String key = parser.getName();
                        parser.next();
                        String value = parser.getText();
                        if (value == null) {
                            continue;
                        }
                        transaction.put(key, value);
                        parser.next();
                    }
                    // Entries from all service_response elements collect in one list, in document
                    // order.
                    List<Map> transactions = new ArrayList<>();
                    if (response.containsKey("serviceResponse")) {
                        transactions = (List<Map>) response.get("serviceResponse");
                    }
                    transactions.add(transaction);
                    response.put("serviceResponse", transactions);
                }
            }
        }
        return response;
    }

    /**
     * Sends "deletecart" for the current investor with the ids of the products just submitted.
     * When offline, no request is made and no success dialog appears.
     */
    private void clearCart() {
        if (NetworkUtil.isConnectedToInternet(RedeemSwitchActivity.this)) {
            Map<String, Object> params = new HashMap<>();
            // log and pwd are sent only when the session holds them.
            if (SessionUtil.hasKey(RedeemSwitchActivity.this, "username")) {
                params.put("log", SessionUtil.getValueForKey(RedeemSwitchActivity.this, "username"));
            }
            if (SessionUtil.hasKey(RedeemSwitchActivity.this, "password")) {
                params.put("pwd", SessionUtil.getValueForKey(RedeemSwitchActivity.this, "password"));
            }
            params.put("svc", "deletecart");
            params.put("invid", SessionUtil.getValueForKey(RedeemSwitchActivity.this, "currentInvestorId"));
            params.put("del", ids);
            // The order was already accepted with code "0", so all three outcomes of the cart
            // delete show the same success dialog.
            RestClient.callService(RedeemSwitchActivity.this, params, new GenericCallBackWrapper<String>(RedeemSwitchActivity.this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    showRedemptionInitiationSuccess();
                }

                @Override
                public void onResponseError() {
                    showRedemptionInitiationSuccess();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    showRedemptionInitiationSuccess();
                }
            }));
        }
    }

    /**
     * Shown after both redemption and switch. Its only button returns to the home screen through
     * Utility.goToHome.
     */
    private void showRedemptionInitiationSuccess() {
        new AlertDialog.Builder(this)
                .setTitle("Great!")
                .setMessage("Your transaction is successfully posted and is awaiting your final approval!\nSubmit the OTP sent on your mobile phone or approve the link sent on your E mail.")
                .setPositiveButton("Back to Dashboard", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utility.goToHome(RedeemSwitchActivity.this);
                    }
                }).show();
    }

}
