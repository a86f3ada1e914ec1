/*
 * Shows one scheme's details taken entirely from intent extras, with no network call except
 * loading the AMC logo. The Lumpsum and SIP buttons share a single click handler. That handler
 * opens AddToCartActivity with the transaction type and the scheme's sid.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Utility;
import com.squareup.picasso.Picasso;

public class SchemeDetailActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme_detail);
        setTitle("Scheme Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tvSchemeName)).setText(intent.getStringExtra("schemeName"));
        ((TextView) findViewById(R.id.tvAssetType)).setText(intent.getStringExtra("assetType") + " - " + intent.getStringExtra("schemeType"));
        ((TextView) findViewById(R.id.tvNav)).setText("NAV: Rs " + intent.getStringExtra("nav") + " (" + intent.getStringExtra("navDate") + ")");
        ((TextView) findViewById(R.id.tvChange)).setText(intent.getStringExtra("change"));
        ((TextView) findViewById(R.id.tvRiskName)).setText(intent.getStringExtra("riskName"));
        ((TextView) findViewById(R.id.tvSchemeObjective)).setText(intent.getStringExtra("schemeObjective"));
        // The logo is requested only when an amcId was passed; otherwise the image view keeps
        // whatever the layout gives it.
        if (intent.hasExtra("amcId"))
            Picasso.with(this).load(Utility.getImageUrl(intent.getStringExtra("amcId"))).into((ImageView) findViewById(R.id.imgAmc));

        findViewById(R.id.tvLumpsum).setOnClickListener(this);
        findViewById(R.id.tvSip).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this, AddToCartActivity.class);
        // The SIP button sends "S". Any other view registered here, which means Lumpsum, sends
        // "N".
        intent.putExtra("sub_txn_type", view.getId() == R.id.tvSip ? "S" : "N");
        // Going through String.valueOf accepts sid whether it was passed as an int or as a string.
        // For example, 42 and "42" both become 42.
        intent.putExtra("sid", Integer.parseInt(String.valueOf(getIntent().getExtras().get("sid"))));
        startActivity(intent);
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
