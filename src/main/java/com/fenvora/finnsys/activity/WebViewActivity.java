/*
 * Shows either a remote page or an HTML string passed in the intent, with the title taken from
 * "activity_title". When "web_view_url" is present it wins; otherwise "web_view_html" is rendered.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvora.finnsys.R;

public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setTitle(getIntent().getStringExtra("activity_title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a plain WebViewClient keeps links opening inside this WebView rather than
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        if (getIntent().hasExtra("web_view_url")) {
            webView.loadUrl(getIntent().getStringExtra("web_view_url"));
        } else {
            // The HTML is rendered as UTF-8 text/html with an empty base URL.
            webView.loadDataWithBaseURL("", getIntent().getStringExtra("web_view_html"), "text/html", "UTF-8", "");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
