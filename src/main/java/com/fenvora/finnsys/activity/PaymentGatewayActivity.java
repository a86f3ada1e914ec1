/*
 * Shows a payment page in a WebView and watches each finished page for the gateway's return URL.
 * It reads PaymentStatus from that URL's query string. On SUCCESS it asks the server to delete the
 * purchased cart entries and then shows a success dialog; any other status shows a failure dialog.
 * Both dialogs lead back to the dashboard.
 */
package com.fenvora.finnsys.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class PaymentGatewayActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_gateway);
        getSupportActionBar().setTitle("Net Banking");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        // The page is opened from the URL passed in the payment_url extra, loaded at the end of
        // onCreate after this client is attached.
        WebView webView = findViewById(R.id.gateway_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress bar is hidden as soon as any page finishes loading, including
                // redirect pages before the return page.
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                // The return page is detected by substring. The query is taken after the first '?'
                // and split on '&', and each pair containing "PaymentStatus" is read after its
                // first '='. For example, "txn.return.html?PaymentStatus=SUCCESS&ref=7" gives
                // "SUCCESS" and triggers clearCart; "FAILED" shows the failure dialog.
                if (url.contains("txn.return.html")) {
                    String params = url.split("\\?")[1];
                    String[] individualParams = params.split("&");
                    for (String param : individualParams) {
                        if (param.contains("PaymentStatus")) {
                            if ("SUCCESS".equalsIgnoreCase(param.split("=")[1]))
                                clearCart();
                            else {
                                new AlertDialog.Builder(PaymentGatewayActivity.this)
                                        .setTitle("Purchase failed!")
                                        .setMessage("Oops! your purchase could not be completed as the payment failed.")
                                        .setPositiveButton("Back to Dashboard", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Utility.goToHome(PaymentGatewayActivity.this);
                                            }
                                        })
                                        .show();
                            }
                        }
                    }
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("payment_url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves exactly like the system back button.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * When offline, nothing happens at all: neither the cart deletion nor any dialog.
     */
    private void clearCart() {
        if (NetworkUtil.isConnectedToInternet(this)) {
            Map<String, Object> queryMap = new HashMap<>();
            if (SessionUtil.hasKey(this, "username"))
                queryMap.put("log", SessionUtil.getValueForKey(this, "username"));
            if (SessionUtil.hasKey(this, "password"))
                queryMap.put("pwd", SessionUtil.getValueForKey(this, "password"));

            queryMap.put("svc", "deletecart");
            // The investor id comes from the session, and the entries to delete come from the
            // "ids" extra given to this screen.
            queryMap.put("invid", SessionUtil.getValueForKey(this, "currentInvestorId"));
            queryMap.put("del", getIntent().getStringExtra("ids"));

            // All three callbacks show the same success dialog. The user sees the outcome of the
            // payment, not of the cart deletion.
            RestClient.callService(this, queryMap, new GenericCallBackWrapper(this, new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    new AlertDialog.Builder(PaymentGatewayActivity.this)
                            .setTitle("Purchase successful!")
                            .setMessage("Congratulations! you have successfully completed the purchase.")
                            .setPositiveButton("Back to Dashboard", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utility.goToHome(PaymentGatewayActivity.this);
                                }
                            })
                            .show();
                }

                @Override
                public void onResponseError() {
                    new AlertDialog.Builder(PaymentGatewayActivity.this)
                            .setTitle("Purchase successful!")
                            .setMessage("Congratulations! you have successfully completed the purchase.")
                            .setPositiveButton("Back to Dashboard", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utility.goToHome(PaymentGatewayActivity.this);
                                }
                            })
                            .show();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    new AlertDialog.Builder(PaymentGatewayActivity.this)
                            .setTitle("Purchase successful!")
                            .setMessage("Congratulations! you have successfully completed the purchase.")
                            .setPositiveButton("Back to Dashboard", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utility.goToHome(PaymentGatewayActivity.this);
                                }
                            })
                            .show();
                }
            }));
        }
    }
}
