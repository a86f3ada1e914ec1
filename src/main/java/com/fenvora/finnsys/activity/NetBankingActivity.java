/*
 * Loads the mandate banks for the iin passed in the intent and the list of active net-banking bank
 * codes in parallel, keeps only mandate banks whose BANK_CODE appears in that list, and lets the
 * user pick one to pay online. fetchBankList zips the two requests and parses the mandate response
 * with parseBankMandate and the XML master with parseBillDeskBank. setupBankDropDown then fills
 * two parallel lists on the main thread. displayBank records selectedBankIndex, which
 * preparePurchaseTransactionRequest later reads to fill the bank fields of the purchase request.
 * On success the returned payment_url is handed to PaymentGatewayActivity.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.model.nse.AdditionalBankMandateRequest;
import com.fenvora.finnsys.model.nse.PurchaseTransactionRequest;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NetBankingActivity extends AbstractNsePurchaseActivity{

    /**
     * Banks kept after filtering, in the same order as bankList, so an index chosen in the dialog
     * picks the matching row here; null until setupBankDropDown runs.
     */
    private List<Map<String, String>> bankDataList;
    /**
     * Display names shown in the selection dialog, one per row of bankDataList.
     */
    private List<String> bankList;
    /**
     * Index into bankDataList of the bank shown on screen; starts at the first kept bank.
     */
    private int selectedBankIndex = 0;
    /**
     * Parsed master response: "code" holds the service return code and "BILLDESK_MASTER" the set
     * of qualifying bank codes; null if the XML could not be parsed.
     */
    private Map<String, Object> billDeskBankData;
    /**
     * Handle to the zipped bank-list request, disposed in onDestroy.
     */
    private Disposable bankListDisposable;

    @Override
    protected void onDestroy() {
        // Disposing stops the success or error consumer from running after the screen is
        // destroyed, where they would show toasts, call finish or look up views.
        if(bankListDisposable != null) {
            bankListDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either layout must provide the view ids looked up later: page_container, progress_bar,
        // bank_dropdown and the bank detail TextViews.
        if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_net_banking);
        } else{
            setContentView(R.layout.custom_activity_net_banking);
        }
        getSupportActionBar().setTitle("Select Bank");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        // The bank list arrives asynchronously; bankDataList stays null until setupBankDropDown
        // runs, and preparePurchaseTransactionRequest depends on it.
        setup();
        fetchBankList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the purchase request from three sources: NSE_* credentials and EUIN from the session;
     * iin, sub-transaction type, products and SIP mandate details from the launching intent; and
     * account details from the selected bank. A missing product key makes getString throw
     * JSONException out of this method.
     */
    @Override
    protected PurchaseTransactionRequest preparePurchaseTransactionRequest() throws JSONException {
        Map<String, String> selectedBank = bankDataList.get(selectedBankIndex);
        JSONArray products = new JSONArray(getIntent().getStringExtra("selectedProducts"));
        PurchaseTransactionRequest request = new PurchaseTransactionRequest();
        PurchaseTransactionRequest.ServiceRequest serviceRequest = new PurchaseTransactionRequest.ServiceRequest();

        serviceRequest.applicationId = SessionUtil.getValueForKey(this, "NSE_APPL_ID");
        serviceRequest.password = SessionUtil.getValueForKey(this, "NSE_PWD");
        serviceRequest.brokerCode = SessionUtil.getValueForKey(this, "NSE_BROK_CODE");
        serviceRequest.iin = getIntent().getStringExtra("iin");
        serviceRequest.subTransactionType = getIntent().getStringExtra("subTxnType");

        serviceRequest.bankCode = selectedBank.get("BANK_CODE");
        serviceRequest.accountNumber = selectedBank.get("AC_NO");
        serviceRequest.ifscCode = selectedBank.get("IFSC_CODE");

        serviceRequest.euin = SessionUtil.getValueForKey(this, "NSE_EUIN");
        serviceRequest.paymentMode = "OL";
        // The payment bank code reuses the mandate BANK_CODE; setupBankDropDown only keeps banks
        // whose BANK_CODE is in the BILLDESK_MASTER set, so this code is one the master marked
        // active for net banking.
        serviceRequest.billDeskBankCode = selectedBank.get("BANK_CODE");
        serviceRequest.returnPaymentLink = "Y";
        // The return URL is the app base URL with txn.return.html appended.
        serviceRequest.clientUrl = URLConstants.getBaseUrl(this) + "txn.return.html";

        // One child transaction is added per product below, so this count equals the size of the
        // transaction list.
        serviceRequest.transactionCount = Integer.toString(products.length());

        // For SIP (sub-type "S", any case) the mandate bank, branch, account, type, amount and
        // date range come from intent extras rather than from the bank picked on this screen.
        if("S".equalsIgnoreCase(serviceRequest.subTransactionType)){
            serviceRequest.sipBank = getIntent().getStringExtra("BANK_CODE");
            serviceRequest.sipBranch = getIntent().getStringExtra("BRANCH_CITY");
            serviceRequest.sipAccountNumber = getIntent().getStringExtra("AC_NO");
            serviceRequest.sipAccountType = getIntent().getStringExtra("ACC_TYPE");
            serviceRequest.sipPaymech = "M";
            serviceRequest.achAmount = getIntent().getStringExtra("amount");
            serviceRequest.achFromDate = getIntent().getStringExtra("from_date");
            serviceRequest.achEndDate = getIntent().getStringExtra("to_date");
        }

        List<PurchaseTransactionRequest.ChildTransaction> transactionList = new ArrayList<>();
        for(int i=0; i<products.length(); i++){
            JSONObject product = products.getJSONObject(i);
            PurchaseTransactionRequest.ChildTransaction transaction = new PurchaseTransactionRequest.ChildTransaction();
            transaction.amc = product.getString("amc_code");
            String folioStr = product.getString("folio");
            // Only the part before the first slash is sent as the folio, e.g. "1234/56" becomes
            // "1234"; a folio without a slash is used whole.
            if(folioStr.contains("/")){
                transaction.folio = folioStr.split("/")[0];
            } else {
                transaction.folio = folioStr;
            }

            transaction.productCode = product.getString("prod_code");
            transaction.reinvestFlag = product.getString("reinv_flag");
            transaction.amount = product.getString("txn_amount");

            if("S".equalsIgnoreCase(serviceRequest.subTransactionType)) {
                String sipEndDate = product.getString("sip_en_date");
                transaction.sipAmount = product.getString("txn_amount");
                transaction.sipPeriodDay = product.getString("sip_day");
                transaction.sipFrequency = product.getString("sip_freq");
                transaction.sipFromDate = product.getString("sip_st_date");
                transaction.sipEndDate = sipEndDate;
                // The fixed end date compared here, ignoring case, flags the SIP as perpetual (Y);
                // any other end date gives N.
                if ("31-Dec-2099".equalsIgnoreCase(sipEndDate)) {
                    transaction.perpetualFlag = "Y";
                } else {
                    transaction.perpetualFlag = "N";
                }
            }

            transactionList.add(transaction);
        }

        // instrumentAmount comes from the activity's total, not from a sum of txn_amount in the
        // loop above.
        serviceRequest.instrumentAmount = Double.toString(total);

        request.setRequest(serviceRequest);
        request.setTransactions(transactionList);

        return request;
    }

    /**
     * Opens the payment page at payment_url, passing ids along, and restores the form with the
     * progress bar hidden so returning to this screen shows the page again.
     */
    @Override
    protected void onPurchaseSuccess(Map<String, Object> result) {
        Intent gatewayIntent = new Intent(this, PaymentGatewayActivity.class);
        gatewayIntent.putExtra("payment_url", (String)result.get("payment_url"));
        gatewayIntent.putExtra("ids", ids);
        startActivity(gatewayIntent);
        findViewById(R.id.page_container).setVisibility(View.VISIBLE);
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    private void fetchBankList(){
        if(NetworkUtil.isConnectedToInternet(this)){
            String nseBrokerCode = SessionUtil.getValueForKey(this, "NSE_BROK_CODE");
            String nseApplicationId = SessionUtil.getValueForKey(this, "NSE_APPL_ID");
            String nsePwd = SessionUtil.getValueForKey(this, "NSE_PWD");

            AdditionalBankMandateRequest request = new AdditionalBankMandateRequest();
            request.setApplicationId(nseApplicationId);
            request.setBrokerCode(nseBrokerCode);
            request.setPassword(nsePwd);
            request.setIin(getIntent().getStringExtra("iin"));

            // The base URL minus the "/finnsys/app/" segment is URL-encoded as UTF-8 and sent as
            // the baseUrl parameter of both requests.
            String url = URLConstants.getBaseUrl(this);
            url = url.replace("/finnsys/app/", "");

            try {
                url = URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Order matters: index 0 is the mandate request and index 1 the master request,
            // matching response[0] and response[1] in the zip function.
            List<ObservableSource<String>> requestObs = new ArrayList<>();

            Map<String, Object> bankMandateRequestData = new HashMap<>();
            bankMandateRequestData.put("userName", SessionUtil.getValueForKey(this, "username"));
            bankMandateRequestData.put("password", SessionUtil.getValueForKey(this, "password"));
            bankMandateRequestData.put("baseUrl", url);
            bankMandateRequestData.put("apiName", "ADDL_BANK_MANDATE");
            requestObs.add(RestClient.fetchAddlBankMandate(request, bankMandateRequestData));

            Map<String, Object> billDeskRequestData = new HashMap<>();
            billDeskRequestData.put("userName", SessionUtil.getValueForKey(this, "username"));
            billDeskRequestData.put("password", SessionUtil.getValueForKey(this, "password"));
            billDeskRequestData.put("baseUrl", url);
            billDeskRequestData.put("apiName", "BILL_DESK_BANK");
            requestObs.add(RestClient.fetchNseMaster(billDeskRequestData));

            // zip pairs the first body from each request and calls the function with both; if
            // either request fails, the error consumer runs instead. Parsing happens in this
            // function, before observeOn moves delivery to the main thread.
            bankListDisposable = Observable.zip(requestObs, new Function<Object[], Object>() {
                @Override
                public Object apply(Object[] response) throws Exception {
                    // The parsed data is kept in fields; the emitted Object carries nothing the
                    // consumer reads.
                    bankMandateData = parseBankMandate((String)response[0]);
                    billDeskBankData = parseBillDeskBank((String)response[1]);
                    return new Object();
                }
            }).subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Consumer<Object>() {
                  @Override
                  public void accept(Object response) throws Exception {
                      // Any failure shows the message and closes the screen. A stream error is
                      // handled by the error consumer below.
                      if(bankMandateData != null && billDeskBankData != null
                              && "0".equals(bankMandateData.get("code")) && "0".equals(billDeskBankData.get("code"))) {
                          setupBankDropDown();
                      }
                      else {
                          Toast.makeText(NetBankingActivity.this, "You do not have any supported bank associated with your account.", Toast.LENGTH_LONG).show();
                          finish();
                      }
                  }
              }, new Consumer<Throwable>() {
                  @Override
                  public void accept(Throwable throwable) throws Exception {
                      Toast.makeText(NetBankingActivity.this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                      finish();
                  }
              });
        } else {
            // Offline, no request is sent and the screen stays open with only a toast.
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Filters mandate banks to those whose BANK_CODE is in the BILLDESK_MASTER set, adding name
     * and row at the same position in both lists. Example: mandate banks A, B, C with only A and C
     * in the set give bankList [A, C] names and bankDataList rows A, C, so index 1 means C. Runs
     * only after both codes were "0".
     */
    private void setupBankDropDown(){
        bankList = new ArrayList<>();
        bankDataList = new ArrayList<>();
        // The cast expects parseBankMandate to have stored a list of string maps under
        // serviceResponse.
        List<Map<String, String>> banks = (List<Map<String, String>>)bankMandateData.get("serviceResponse");
        // absent when no active net banking bank was returned
        Set<String> billDeskBanks = (Set<String>)billDeskBankData.get("BILLDESK_MASTER");
        for(Map<String, String> bank : banks){
            if(bank.containsKey("BANK_CODE") && billDeskBanks != null && billDeskBanks.contains(bank.get("BANK_CODE"))) {
                bankList.add(bank.get("BANK_NAME"));
                bankDataList.add(bank);
            }
        }

        if(bankList.isEmpty()){
            Toast.makeText(this, "You do not have any supported bank associated with your account.", Toast.LENGTH_LONG).show();
        }
        else {
            // The first kept bank is preselected, so a purchase can proceed without opening the
            // dialog.
            displayBank(0);
            findViewById(R.id.bank_dropdown).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBankSelectionDialog();
                }
            });

            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            findViewById(R.id.page_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dialog rows come from bankList in order, so the clicked position is also the bankDataList
     * index passed to displayBank.
     */
    private void showBankSelectionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Bank");

        final ArrayAdapter<String> bankArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        bankArrayAdapter.addAll(bankList);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(bankArrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                displayBank(which);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Stores the index that preparePurchaseTransactionRequest reads and shows that bank's name,
     * account type, number, IFSC and branch city; the index must lie within bankDataList.
     */
    private void displayBank(int index){
        selectedBankIndex = index;
        Map<String, String> selectedBank = bankDataList.get(selectedBankIndex);
        ((TextView)findViewById(R.id.bankName)).setText(selectedBank.get("BANK_NAME"));
        ((TextView)findViewById(R.id.ac_type)).setText(selectedBank.get("AC_TYPE"));
        ((TextView)findViewById(R.id.ac_num)).setText(selectedBank.get("AC_NO"));
        ((TextView)findViewById(R.id.ifsc_code)).setText(selectedBank.get("IFSC_CODE"));
        ((TextView)findViewById(R.id.branch_city)).setText(selectedBank.get("BRANCH_CITY"));
    }

    /**
     * nextTag moves to the root element, which readBillDeskBankResponse requires to be DataSet. A
     * parse or read error is printed and null returned, which the success consumer treats as
     * failure.
     */
    private Map<String, Object> parseBillDeskBank(String responseStr){
        XmlPullParser parser = Xml.newPullParser();
        try
        {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(responseStr));
            parser.nextTag();
            return readBillDeskBankResponse(parser);
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Map<String, Object> readBillDeskBankResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, Object> billDeskBankData = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, "DataSet");
        // Events are scanned flat to the end of the document; getName is null for text events, so
        // only tag events match the names below.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            // At service_return_code, next moves to its text, which becomes "code", and the second
            // next steps onto the end tag so the loop moves past it.
            if("service_return_code".equals(name)){
                parser.next();
                billDeskBankData.put("code", parser.getText());
                parser.next();
            }
            else if("BILLDESK_MASTER".equals(name)) {
                // End tags carry the same name, so only a start tag opens a row; the inner loop
                // reads child values until the matching BILLDESK_MASTER end tag.
                if(parser.getEventType() == XmlPullParser.START_TAG){
                    String bankCode = "";
                    String activeFlag = "";
                    String bankCategory = "";
                    // getText leaves the parser on the child's end tag, so the next call here
                    // moves to the following sibling or to the row's end.
                    while(parser.next() != XmlPullParser.END_TAG || !"BILLDESK_MASTER".equals(parser.getName())){
                        String bdTag = parser.getName();
                        if("BD_BANK_CODE".equals(bdTag)){
                            bankCode = getText(parser);
                        }
                        else if("ACTIVEFLAG".equals(bdTag)){
                            activeFlag = getText(parser);
                        }
                        else if("BANK_CATEGORY".equals(bdTag)){
                            bankCategory = getText(parser);
                        }
                    }

                    // A row counts only when ACTIVEFLAG is exactly "Y" and BANK_CATEGORY is "Net
                    // Banking" ignoring case; an active row in another category is skipped. The
                    // set is created on the first match and reused after that, so duplicate codes
                    // collapse.
                    if(bankCode != null && "Y".equals(activeFlag) && "Net Banking".equalsIgnoreCase(bankCategory)){
                        Set<String> billDeskBankSet = new HashSet<>();
                        if(billDeskBankData.containsKey("BILLDESK_MASTER"))
                            billDeskBankSet = (Set<String>)billDeskBankData.get("BILLDESK_MASTER");
                        billDeskBankSet.add(bankCode);
                        billDeskBankData.put("BILLDESK_MASTER", billDeskBankSet);
                    }
                }
            }
        }

        return billDeskBankData;
    }

    /**
     * This expects the element to contain text only. An empty element returns null, and its end
     * tag is left as the current event.
     */
    private String getText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String value = null;
        if(parser.next() == XmlPullParser.TEXT) {
            value = parser.getText();
            parser.next();
        }
        return value;
    }
}
