/*
 * Places a batch of mutual-fund orders on the BSE StarMF SOAP services, then clears the placed
 * items from the app cart and optionally opens the payment page. onCreate fetches an order-service
 * password token, startTransaction builds one request per selected product into the shared
 * requests list, and Observable.zip waits for all responses before tallying them. Tallies live in
 * successCount, failCount, errors and ids, which both the first batch and any retry batch add to
 * before showResult decides between clearCart and a failure dialog. The payment path asks for a
 * second token from the upload service, then gets a gateway URL that is loaded into a WebView.
 */
package com.fenvora.finnsys.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.bse.LumpSumOrderRequest;
import com.fenvora.finnsys.model.bse.MFOrderGetPasswordRequest;
import com.fenvora.finnsys.model.bse.MFUploadServiceGetPasswordRequest;
import com.fenvora.finnsys.model.bse.MFUploadServiceRequest;
import com.fenvora.finnsys.model.bse.SipOrderRequest;
import com.fenvora.finnsys.model.bse.SwitchOrderRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Driven by intent extras: "subTxnType" picks the order kind, "selectedProducts" is a JSON array
 * string of cart rows, and "iin", "mandateType" and "mandate_id" fill client and mandate fields.
 */
public class BSEActivity extends AbstractBSEActivity {

    /**
     * Order kind from the intent. "S" places SIP orders and "W" places switch orders; anything
     * else goes through placeOrder, where "N" buys and every other value redeems.
     */
    private String subTxnType ;
    /**
     * Counts orders whose response field 7 is "0", across the first batch and any retry batch.
     */
    private int successCount=0;
    /**
     * Counts rejected orders that were not sent for a retry; showResult reads it when no order
     * succeeded.
     */
    private int failCount=0;
    /**
     * One line per failed order, "prod_name - server message", appended to the end of each result
     * dialog.
     */
    private String errors ="";
    /**
     * Comma-separated "id" values of the orders that succeeded, sent to clearCart so only those
     * rows leave the cart.
     */
    private String ids="";
    /**
     * Pending order calls. The place* methods append to it, and the list must be complete before
     * Observable.zip is built from it; it is replaced with a new list before the retry batch.
     */
    private List<Observable<String>> requests = new ArrayList<>();
    /**
     * Holds the Rx subscriptions so onDestroy can cancel any calls still in flight when the
     * activity goes away.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Reads subTxnType before any request is built, since every place* call and the response
     * parsing branch on it. Without a connection it only shows the no-internet dialog and places
     * nothing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bse);
        getSupportActionBar().setTitle("BSE Gateway");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        subTxnType = getIntent().getStringExtra("subTxnType");
        if (NetworkUtil.isConnectedToInternet(this)) {
            initiateTransaction();
        }else {
            DialogUtil.showNoInternetConnectionDialog(this);
        }
    }

    /**
     * The toolbar back arrow behaves like the system back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops the Rx callbacks from touching the activity after it is destroyed.
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Gets a session password from the order service using the stored BSE user id and password;
     * every order request needs the returned token.
     */
    private void initiateTransaction(){
        MFOrderGetPasswordRequest request = new MFOrderGetPasswordRequest();
        request.aHeader.action = "http://bsestarmf.in/MFOrderEntry/getPassword";
        request.aHeader.to = "https://bsestarmf.in/MFOrderEntry/MFOrder.svc/Secure";
        request.body.object.aUserId = SessionUtil.getValueForKey(this,"BSE_USER_ID");
        request.body.object.bPassword = SessionUtil.getValueForKey(this,"BSE_PWD");
        disposables.add(RestClient.callMFOrder(request).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The SOAP body is reduced to the getPasswordResult text, which is
                        // pipe-separated, such as "100|token". A leading "100" passes field 1 on
                        // as the token. Any other code shows field 1 as the error text, and an
                        // empty result does nothing.
                        String resStr = parseResponse((String) o,"getPasswordResult");
                        if(!TextUtils.isEmpty(resStr)){
                            String[] resArray = resStr.split("\\|");
                            if ("100".equalsIgnoreCase(resArray[0])){
                                startTransaction(resArray[1]);
                            }else{
                                DialogUtil.showErrorDialog(BSEActivity.this,"Error",resArray[1]);
                            }
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Toast.makeText(BSEActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }));
    }

    /**
     * The password argument is the token from initiateTransaction and is copied into every order.
     * The retry branch also uses it, which is why it is final.
     */
    private void startTransaction(final String password){
        try {
            // Each product row is handed to one place* method in array order. zip returns results
            // in the order of the requests list, so objects[m] lines up with
            // selectedProducts.getJSONObject(m).
            final JSONArray selectedProducts = new JSONArray(this.getIntent().getStringExtra("selectedProducts"));
            for (int k = 0; k < selectedProducts.length(); k++) {
                if("S".equalsIgnoreCase(subTxnType)){
                    placeSipOrder(password,selectedProducts.getJSONObject(k));
                }else if("W".equalsIgnoreCase(subTxnType)){
                    placeSwitchOrder(password,selectedProducts.getJSONObject(k));
                }else {
                    placeOrder(password,selectedProducts.getJSONObject(k));
                }

            }
            // zip fires once, after every order call has emitted. If any call errors, the error
            // consumer shows a toast and closes the activity. With no selected products the list
            // is empty, so zip completes at once and the combiner never runs.
            disposables.add(Observable.zip(requests, new Function<Object[], Object>() {
                @Override
                public Object apply(Object[] objects) throws Exception {
                    // Collects rows rejected only for exceeding the scheme's maximum amount, so
                    // they can be sent again as a second batch.
                    JSONArray retryepr = new JSONArray();
                    for (int m = 0; m < objects.length;m++) {
                        String resStr ="";
                        // The result element name depends on the SOAP operation used, so it
                        // follows the same subTxnType branch as the one that built the request.
                        if("S".equalsIgnoreCase(subTxnType)){
                            resStr = parseResponse((String) objects[m], "xsipOrderEntryParamResult");
                        }
                        else if("W".equalsIgnoreCase(subTxnType)){
                            resStr = parseResponse((String) objects[m], "switchOrderEntryParamResult");
                        }else {
                            resStr = parseResponse((String) objects[m], "orderEntryParamResult");
                        }


                        if(!TextUtils.isEmpty(resStr)){
                            // The order result is pipe-separated. Field 7 "0" counts as success,
                            // and field 6 holds the server message used in errors and in the retry
                            // check.
                            String[] orderResponse = resStr.split("\\|");
                            if("0".equalsIgnoreCase(orderResponse[7])){
                                successCount +=1;
                                if(!TextUtils.isEmpty(ids)){
                                    ids+=",";
                                }
                                ids+=selectedProducts.getJSONObject(m).getString("id");
                            }else {
                                // The retry applies only to purchases ("N"). For any other kind
                                // the same message counts as an ordinary failure.
                                if(orderResponse[6].contains("ORDER AMT IS MORE THAN MAX VALUE") && "N".equalsIgnoreCase(subTxnType)) {
                                    // Amount over the scheme limit: retry with the "-L1" scheme code
                                    JSONObject obj = selectedProducts.getJSONObject(m);
                                    // The row is changed in place, so the retry's placeOrder reads
                                    // the suffixed code from "prod_code". For example, "ABC"
                                    // becomes "ABC-L1".
                                    obj.put("prod_code",obj.getString("prod_code") + "-L1");
                                    retryepr.put(obj);
                                }else {
                                    failCount +=1;
                                    errors+= selectedProducts.getJSONObject(m).getString("prod_name") + " - " + orderResponse[6] + "\n";
                                }
                            }
                        }
                    }
                    if(retryepr.length()> 0){
                        // A fresh list keeps the first batch's calls out of the retry zip, and
                        // placeOrder appends the retry calls to it.
                        requests = new ArrayList<>();
                        for (int i =0; i< retryepr.length();i++){
                            placeOrder(password,retryepr.getJSONObject(i));
                        }
                        disposables.add(Observable.zip(requests, new Function<Object[], Object>() {
                            @Override
                            public Object apply(Object[] objects) throws Exception {
                                // Only lump-sum results are parsed here, because retries exist
                                // only for "N" orders. Index m lines up with retryepr in the same
                                // way as the first batch.
                                for (int m = 0; m < objects.length;m++) {
                                    String resStr = parseResponse((String) objects[m], "orderEntryParamResult");
                                    if(!TextUtils.isEmpty(resStr)){
                                        String[] orderResponse = resStr.split("\\|");
                                        if("0".equalsIgnoreCase(orderResponse[7])){
                                            successCount +=1;
                                            if(!TextUtils.isEmpty(ids)){
                                                ids+=",";
                                            }
                                            ids+=retryepr.getJSONObject(m).getString("id");
                                        }else {
                                            failCount +=1;
                                            errors+= retryepr.getJSONObject(m).getString("prod_name") + " - " + orderResponse[6] + "\n";
                                        }
                                    }
                                }
                                // Runs after the retry batch, so its tallies are added to the
                                // first batch's before the dialogs read them.
                                showResult();
                                return new Object();
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<Object>() {
                                    @Override
                                    public void accept(Object o) throws Exception {

                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        Toast.makeText(BSEActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                }));
                    }
                    else{
                        // Without retries, the result is shown directly from the first batch's
                        // counts.
                        showResult();
                    }
                    return new Object();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // A failure anywhere in the batch, including a parse exception thrown
                            // in the combiner, ends here with a toast and finish.
                            Toast.makeText(BSEActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * It can be called from the zip combiner, which runs off the main thread, so the failure
     * dialog is posted with runOnUiThread.
     */
    private void showResult(){
        // One success is enough to clear the placed ids from the cart. The summary dialog then
        // comes from clearCart's callbacks.
        if(successCount > 0){
            clearCart(ids);
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(BSEActivity.this)
                            .setTitle("Request Failed!")
                            .setCancelable(false)
                            .setMessage( (failCount)+ " orders requested.\n"+
                                    ( failCount) +" orders failed.\n" +
                                    errors)
                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    BSEActivity.this.finish();
                                }
                            }).show();
                }
            });

        }
    }

    /**
     * Builds a lump-sum purchase or redemption and queues the call in requests without
     * subscribing. zip subscribes later, so nothing is sent until the whole batch is built.
     */
    private void placeOrder(String password,JSONObject orderObj) throws JSONException {
        LumpSumOrderRequest request = new LumpSumOrderRequest();
        request.aHeader.action = "http://bsestarmf.in/MFOrderEntry/orderEntryParam";
        request.aHeader.to = "https://bsestarmf.in/MFOrderEntry/MFOrder.svc/Secure";

        String iin = this.getIntent().getStringExtra("iin");

        // Each order gets its own reference from getOrderNumber.
        request.body.object.bTransNo = getOrderNumber();
        request.body.object.dUserId = SessionUtil.getValueForKey(this, "BSE_USER_ID");
        request.body.object.eMemberId = SessionUtil.getValueForKey(this, "BSE_MEMBER_ID");
        request.body.object.fClientCode = iin;
        request.body.object.gSchemeCode = orderObj.getString("prod_code");

        // "N" marks a purchase with "P"; every other kind that reaches here is sent as a
        // redemption "R".
        if("N".equalsIgnoreCase(subTxnType)){
            request.body.object.hBuySell = "P";
        }else {
            request.body.object.hBuySell = "R";
        }

        request.body.object.nFolioNo = orderObj.getString("folio");
        request.body.object.sEUIN = SessionUtil.getValueForKey(this, "BSE_EUIN");
        request.body.object.xPassword = password;

        // For a redemption with all_units "N", an empty txn_amount means redeem by units in lQty,
        // otherwise by amount. When all_units is not "N", neither quantity nor amount is set.
        if("R".equalsIgnoreCase(subTxnType)){
            request.body.object.mAllRedeem = orderObj.getString("all_units");
            if("N".equalsIgnoreCase(orderObj.getString("all_units")))
            {
                if("".equalsIgnoreCase(orderObj.getString("txn_amount"))){
                    request.body.object.lQty =  orderObj.getString("txn_units");
                }else{
                    request.body.object.kOrderVal = orderObj.getString("txn_amount");
                }
            }
        }else{
            // Purchases always send txn_amount as the order value.
            request.body.object.kOrderVal = orderObj.getString("txn_amount");
        }

        // A missing "pur_type" defaults to "F" and leaves iBuySellType unset. Only "A" marks the
        // order as ADDITIONAL.
        if("A".equalsIgnoreCase(orderObj.optString("pur_type","F"))){
            request.body.object.iBuySellType = "ADDITIONAL";
        }

        requests.add(RestClient.callMFOrder(request));

    }

    /**
     * Builds a switch from "prod_code" to "tgt_prod_code" within the same folio and queues the
     * call in requests.
     */
    private void placeSwitchOrder(String password,JSONObject orderObj) throws JSONException {
        SwitchOrderRequest request = new SwitchOrderRequest();
        request.aHeader.action = "http://bsestarmf.in/MFOrderEntry/switchOrderEntryParam";
        request.aHeader.to = "https://bsestarmf.in/MFOrderEntry/MFOrder.svc/Secure";

        String iin = this.getIntent().getStringExtra("iin");
        request.body.object.bTransNo = getOrderNumber();
        request.body.object.dUserId = SessionUtil.getValueForKey(this, "BSE_USER_ID");
        request.body.object.eMemberId = SessionUtil.getValueForKey(this, "BSE_MEMBER_ID");
        request.body.object.fClientCode = iin;
        request.body.object.gFromSchemeCd = orderObj.getString("prod_code");
        request.body.object.gToSchemeCd = orderObj.getString("tgt_prod_code");
        request.body.object.nFolioNo = orderObj.getString("folio");
        request.body.object.sEUIN = SessionUtil.getValueForKey(this, "BSE_EUIN");
        request.body.object.xPassword = password;
        // Switch size follows the redemption rule. With all_units "N", an empty txn_amount
        // switches "txn_units" units, otherwise the amount; any other flag sets neither.
        request.body.object.mAllUnitsFlag = orderObj.getString("all_units");
        if("N".equalsIgnoreCase(orderObj.getString("all_units"))) {
            if("".equalsIgnoreCase(orderObj.getString("txn_amount"))){
                request.body.object.lSwitchUnits = orderObj.getString("txn_units");
            }else {
                request.body.object.kOrderVal = orderObj.getString("txn_amount");
            }
        }

        requests.add(RestClient.callMFOrder(request));

    }

    /**
     * Builds an SIP registration. The installment count comes from the start and end dates in the
     * row, and the mandate comes from the intent.
     */
    private void placeSipOrder(String password,JSONObject orderObj) throws JSONException {
        SipOrderRequest request = new SipOrderRequest();
        request.aHeader.action = "http://bsestarmf.in/MFOrderEntry/xsipOrderEntryParam";
        request.aHeader.to = "https://bsestarmf.in/MFOrderEntry/MFOrder.svc/Secure";

        // Row dates arrive as "dd-MMM-yyyy" with English month names and are re-sent as
        // "dd/MM/yyyy".
        SimpleDateFormat serverFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        SimpleDateFormat bseFormat = new SimpleDateFormat("dd/MM/yyyy");

        String iin = this.getIntent().getStringExtra("iin");
        String freq = orderObj.getString("sip_freq");

        request.body.object.bUniqueRefNo = getOrderNumber();
        request.body.object.cSchemeCode = orderObj.getString("prod_code");
        request.body.object.dMemberCode = SessionUtil.getValueForKey(this, "BSE_MEMBER_ID");
        request.body.object.eClientCode = iin;
        request.body.object.fUserId = SessionUtil.getValueForKey(this, "BSE_USER_ID");
        try {
            // If "sip_st_date" does not parse, jStartDate stays unset and the start calendar below
            // stays at the current time.
            request.body.object.jStartDate = bseFormat.format(serverFormat.parse(orderObj.getString("sip_st_date")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar calendarStart = Calendar.getInstance();

        try {
            calendarStart.setTime(serverFormat.parse(orderObj.getString("sip_st_date")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendarEnd = Calendar.getInstance();
        try {
            calendarEnd.setTime(serverFormat.parse(orderObj.getString("sip_en_date")));
        } catch (ParseException e) {
            e.printStackTrace();
        }


        String freqType = "";

        // Weekly counts whole days between the dates and divides by 7, so a 30-day span gives 4
        // installments.
        if ("WD".equalsIgnoreCase(freq)){
            freqType = "WEEKLY";
            long diff = calendarEnd.getTimeInMillis() - calendarStart.getTimeInMillis();
            long days = diff / (1000 * 60 * 60 * 24);
            request.body.object.nNoOfInstallment = days / 7;
        }
        else if ("OM".equalsIgnoreCase(freq)){
            freqType = "MONTHLY";
            // Counts calendar months and ignores the day of month. A start in month index 10 and
            // an end in month index 1 of the next year give 12 + (1 - 10) = 3.
            int diff = (calendarEnd.get(Calendar.YEAR) - calendarStart.get(Calendar.YEAR)) * 12;
            diff += calendarEnd.get(Calendar.MONTH) - calendarStart.get(Calendar.MONTH);
            request.body.object.nNoOfInstallment = diff;
        }
        else if ("Q".equalsIgnoreCase(freq))
        {
            freqType = "QUARTERLY";
            int diff = (calendarEnd.get(Calendar.YEAR) - calendarStart.get(Calendar.YEAR)) * 12;
            diff += calendarEnd.get(Calendar.MONTH) - calendarStart.get(Calendar.MONTH);
            // The same month count divided by 3, so 3 months give 1 quarterly installment. H and Y
            // below divide by 6 and 12 in the same way.
            request.body.object.nNoOfInstallment = diff / 3;
        }
        else if ("H".equalsIgnoreCase(freq)){

            freqType = "SEMI-ANNUALLY";
            int diff = (calendarEnd.get(Calendar.YEAR) - calendarStart.get(Calendar.YEAR)) * 12;
            diff += calendarEnd.get(Calendar.MONTH) - calendarStart.get(Calendar.MONTH);
            request.body.object.nNoOfInstallment = diff / 6;
        }
        else if ("Y".equalsIgnoreCase(freq))
        {
            freqType = "ANNUALLY";
            int diff = (calendarEnd.get(Calendar.YEAR) - calendarStart.get(Calendar.YEAR)) * 12;
            diff += calendarEnd.get(Calendar.MONTH) - calendarStart.get(Calendar.MONTH);
            request.body.object.nNoOfInstallment = diff / 12;
        }else {
            // An unknown frequency sends an empty frequency type and leaves the installment count
            // unset.
            freqType = "";
        }
        request.body.object.kFrequencyType = freqType;
        request.body.object.mInstallmentAmount =  orderObj.getString("txn_amount");
        request.body.object.pFolioNo =  orderObj.getString("folio");

        // The mandate id goes into sMandateID for mandate types "X" and "E", and into zzzParam2
        // for any other type.
        String mandateType = this.getIntent().getStringExtra("mandateType");
        if ("X".equalsIgnoreCase(mandateType) || "E".equalsIgnoreCase(mandateType))
            request.body.object.sMandateID = this.getIntent().getStringExtra("mandate_id");
        else request.body.object.zzzParam2 = this.getIntent().getStringExtra("mandate_id");

        request.body.object.uEuin = SessionUtil.getValueForKey(this, "BSE_EUIN");
        request.body.object.zPassword = password;

        requests.add(RestClient.callMFOrder(request));

    }

    /**
     * Two calls in sequence: get a password from the upload service, then call MFAPI with it to
     * get the payment-gateway URL.
     */
    private void proccedToPayment(){
        MFUploadServiceGetPasswordRequest request = new MFUploadServiceGetPasswordRequest();
        request.aHeader.action = "http://www.bsestarmf.in/2016/01/IStarMFWebService/getPassword";
        request.aHeader.to = "https://www.bsestarmf.in/StarMFWebService/StarMFWebService.svc/Secure";
        request.body.object.aUserId = SessionUtil.getValueForKey(this,"BSE_USER_ID");
        request.body.object.bMemberId = SessionUtil.getValueForKey(this,"BSE_MEMBER_ID");
        request.body.object.cPassword = SessionUtil.getValueForKey(this,"BSE_PWD");

        RestClient.callMFUploadService(request, new GenericCallBackWrapper<String>(this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Same "code|value" format as the order password. "100" gives the token in field
                // 1, and any other code shows field 1 as an error.
                String resStr = parseResponse(response.body(),"getPasswordResult");
                if(!TextUtils.isEmpty(resStr)){
                    String[] resArray = resStr.split("\\|");
                    if ("100".equalsIgnoreCase(resArray[0])){

                        MFUploadServiceRequest request = new MFUploadServiceRequest();
                        request.aHeader.action = "http://www.bsestarmf.in/2016/01/IStarMFWebService/MFAPI";
                        request.aHeader.to = "https://www.bsestarmf.in/StarMFWebService/StarMFWebService.svc/Secure";
                        request.body.object.bUserId = SessionUtil.getValueForKey(BSEActivity.this,"BSE_USER_ID");
                        request.body.object.cPassword = resArray[1];
                        // Flag "03" with param "memberId|iin|returnUrl" asks MFAPI for the payment
                        // link. The return page is the one loadPaymentGateway watches for.
                        request.body.object.aFlag = "03";
                        request.body.object.param = SessionUtil.getValueForKey(BSEActivity.this,"BSE_MEMBER_ID") + "|"
                                + BSEActivity.this.getIntent().getStringExtra("iin") + "|"
                                + URLConstants.getBaseUrl(BSEActivity.this) + "txn.return.html";

                        RestClient.callMFUploadService(request, new GenericCallBackWrapper<String>(
                                BSEActivity.this, new GenericResponseInterface<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                String resStr = parseResponse(response.body(),"MFAPIResult");
                                if(!TextUtils.isEmpty(resStr)) {
                                    String[] resArray = resStr.split("\\|");
                                    if ("100".equalsIgnoreCase(resArray[0])) {
                                        // Only a "100" result loads the gateway. Other codes or an
                                        // empty result leave the screen as it is.
                                        loadPaymentGateway(resArray[1]);
                                    }
                                }
                            }

                            @Override
                            public void onResponseError() {
                                finish();
                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                                Toast.makeText(BSEActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }));
                    }else{
                        DialogUtil.showErrorDialog(BSEActivity.this,"Error",resArray[1]);
                    }
                }
            }

            @Override
            public void onResponseError() {
                finish();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(BSEActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                finish();
            }
        }));
    }

    /**
     * JavaScript is enabled for the gateway page. Each finished page hides the progress bar, and
     * reaching the return page set in proccedToPayment shows the success dialog.
     */
    private void loadPaymentGateway(String url){
       WebView webView = findViewById(R.id.gateway_webview);
       webView.getSettings().setJavaScriptEnabled(true);
       webView.setWebViewClient(new WebViewClient() {
           @Override
           public void onPageFinished(WebView view, String url) {
               findViewById(R.id.progress_bar).setVisibility(View.GONE);
               // Checked on every finished page, so any URL containing the return page name counts
               // as a completed purchase.
               if(url.contains("txn.return.html")){
                   new AlertDialog.Builder(BSEActivity.this)
                           .setTitle("Purchase successful!")
                           .setMessage("Congratulations! you have successfully completed the purchase.")
                           .setPositiveButton("Back to Dashboard", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   Utility.goToHome(BSEActivity.this);
                               }
                           }).show();
               }
           }
       });
       webView.loadUrl(url);
    }

    /**
     * Removes the successfully ordered rows from the server cart. It is skipped without any dialog
     * when there is no connection.
     */
    private void clearCart(String ids){
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> params = new HashMap<>();
            // Login credentials are sent only when the session holds them; "svc", "invid" and
            // "del" are always sent.
            if (SessionUtil.hasKey(this, "username")) {
                params.put("log", SessionUtil.getValueForKey(this, "username"));
            }
            if (SessionUtil.hasKey(this, "password")) {
                params.put("pwd", SessionUtil.getValueForKey(this, "password"));
            }
            params.put("svc", "deletecart");
            params.put("invid", SessionUtil.getValueForKey(this, "currentInvestorId"));
            params.put("del", ids);

            // All three outcomes show the same summary, so a cart-clear failure does not change
            // what the user sees.
            RestClient.callService(this, params, new GenericCallBackWrapper<String>(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    showCompletionDialog();
                }

                @Override
                public void onResponseError() {
                    showCompletionDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    showCompletionDialog();
                }
            }));
        }
    }

    /**
     * Shows the batch summary from the shared counters. Purchases and SIPs offer payment, and
     * other kinds only return home.
     */
    private void showCompletionDialog(){
        // Only "N" and "S" lead to payment through proccedToPayment; Close just finishes the
        // activity.
        if("N".equalsIgnoreCase(subTxnType) || "S".equalsIgnoreCase(subTxnType)){
            new AlertDialog.Builder(this)
                    .setTitle("Orders Created!")
                    .setCancelable(false)
                    .setMessage( (successCount + failCount) + " orders requested.\n" +
                            (successCount) +" orders successful.\n" +
                            (failCount) +" orders failed.\n" +
                            errors)
                    .setPositiveButton("Proceed to Payment", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                          proccedToPayment();
                        }
                    }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    BSEActivity.this.finish();
                }
            }).show();
        }else{
            // Redemption wording is the default for the remaining kinds, and "W" replaces it with
            // switch wording.
            String title = "Orders Created!";
            String msg = (successCount + failCount) + "  redemptions requested.\n" +
                    (successCount) +"  redemption requests successful.\n" +
                    (failCount) +"  redemption requests failed.\n" +
                    errors;

            if("W".equalsIgnoreCase(subTxnType))
            {
                title = "Switch Successful!";
                msg = (successCount + failCount) + "  switch requested.\n" +
                        (successCount) +"  switch requests successful.\n" +
                        (failCount) +"  switch requests failed.\n" +
                        errors;
            }

            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setCancelable(false)
                    .setMessage( msg)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Utility.goToHome(BSEActivity.this);
                        }
                    }).show();
        }
    }

    /**
     * Builds a reference from the current epoch milliseconds followed by a random five-digit
     * number from 10000 to 99999. For example, millis 1234567890123 and 45678 give
     * "123456789012345678".
     */
    private String getOrderNumber(){
        int num =  new Random().nextInt(90000) + 10000;
        String ret = Long.toString(Calendar.getInstance().getTimeInMillis());
        return ret + Integer.toString(num) ;
    }
}
