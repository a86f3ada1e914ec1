/*
 * Lets the user choose a bank account for a one-time mandate and hands that choice on to
 * CreateOtmActivity. onCreate adds up the txn_amount of every selected product into the inherited
 * total, then fetches the investor's bank mandates through RestClient on an Rx chain. The parsed
 * result is stored in the inherited bankMandateData. A success code lists the banks, and tapping
 * one starts CreateOtmActivity with that bank's fields, the original purchase extras and the
 * total. Any other result shows a toast and closes the screen.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.nse.AdditionalBankMandateRequest;
import com.fenvora.finnsys.model.nse.PurchaseTransactionRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class OtmActivity extends AbstractNsePurchaseActivity {

    /**
     * Kept so onDestroy can cancel a request still in flight, which stops its callbacks from
     * touching the views of a destroyed activity.
     */
    private Disposable bankListDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otm);
        getSupportActionBar().setTitle("Select Bank for OTM");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        // For example, products with txn_amount "500" and "1500.5" add 2000.5 to total. If a
        // JSONException occurs partway, the amounts already added stay in total.
        try {
            JSONArray products = new JSONArray(getIntent().getStringExtra("selectedProducts"));
            for (int i = 0; i < products.length(); i++)
                total += Double.parseDouble(products.getJSONObject(i).getString("txn_amount"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called after the loop so total is complete before any bank can be tapped.
        fetchBankList();
    }

    @Override
    protected void onDestroy() {
        // Null when no request was made because the device was offline.
        if (bankListDisposable != null) {
            bankListDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected PurchaseTransactionRequest preparePurchaseTransactionRequest() {
        return null;
    }

    @Override
    protected void onPurchaseSuccess(Map<String, Object> saveResult) {
    }

    private void fetchBankList() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            // The NSE credentials are the session values SelectInvestorActivity saves under the
            // NSE_ prefix when the gateway is NSE.
            AdditionalBankMandateRequest request = new AdditionalBankMandateRequest();
            request.setApplicationId(SessionUtil.getValueForKey(this, "NSE_APPL_ID"));
            request.setBrokerCode(SessionUtil.getValueForKey(this, "NSE_BROK_CODE"));
            request.setPassword(SessionUtil.getValueForKey(this, "NSE_PWD"));
            request.setIin(getIntent().getStringExtra("iin"));

            // The base URL loses its "/finnsys/app/" part and is then percent-encoded, so its
            // colon and slashes can travel inside a single parameter value.
            String url = URLConstants.getBaseUrl(this).replace("/finnsys/app/", "");
            try {
                // UTF-8 is always available on Java, so this catch should not run. If it did, the
                // unencoded URL would be sent.
                url = URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            Map<String, Object> params = new HashMap<>();
            params.put("userName", SessionUtil.getValueForKey(this, "username"));
            params.put("password", SessionUtil.getValueForKey(this, "password"));
            params.put("baseUrl", url);
            params.put("apiName", "ADDL_BANK_MANDATE");

            Utility.showProgressDialog(this);
            // subscribeOn moves the network work to the io scheduler, and observeOn returns both
            // callbacks to the main thread so they can update the UI.
            bankListDisposable = RestClient.fetchAddlBankMandate(request, params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String response) throws Exception {
                            Utility.dismissProgressDialog();
                            bankMandateData = parseBankMandate(response);
                            // Success here means the string code "0" together with a
                            // serviceResponse entry. Anything else, including a null parse result,
                            // shows the message and finishes the activity.
                            if (bankMandateData != null && "0".equals(bankMandateData.get("code")) && bankMandateData.containsKey("serviceResponse")) {
                                // The serviceResponse value is cast to a list of string maps, one
                                // map per bank.
                                showBanks((List<Map<String, String>>) bankMandateData.get("serviceResponse"));
                            } else {
                                Toast.makeText(OtmActivity.this, "You do not have any bank associated with your account.", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // On error the screen stays open with an empty list, and only a toast
                            // is shown.
                            Utility.dismissProgressDialog();
                            Toast.makeText(OtmActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    });
        } else
            Toast.makeText(this, getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Rows are added in the same order as banks, so a clicked position indexes banks directly.
     * Each label reads as "BANK_NAME - AC_NO".
     */
    private void showBanks(final List<Map<String, String>> banks) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (Map<String, String> bank : banks)
            adapter.add(bank.get("BANK_NAME") + " - " + bank.get("AC_NO"));

        ListView lvBanks = (ListView) findViewById(R.id.lvBanks);
        lvBanks.setAdapter(adapter);
        lvBanks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> bank = banks.get(position);
                // Forwards the chosen bank's fields and this screen's incoming extras unchanged.
                // The summed total is passed as a double under totalAmount.
                Intent intent = new Intent(OtmActivity.this, CreateOtmActivity.class);
                intent.putExtra("BANK_NAME", bank.get("BANK_NAME"));
                intent.putExtra("AC_NO", bank.get("AC_NO"));
                intent.putExtra("IFSC_CODE", bank.get("IFSC_CODE"));
                intent.putExtra("BANK_CODE", bank.get("BANK_CODE"));
                intent.putExtra("BRANCH_CITY", bank.get("BRANCH_CITY"));
                intent.putExtra("iin", getIntent().getStringExtra("iin"));
                intent.putExtra("iinName", getIntent().getStringExtra("iinName"));
                intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                intent.putExtra("totalAmount", total);
                startActivity(intent);
            }
        });
    }
}
