/*
 * Lets the user pick net banking or OTM as the payment method. Both choices forward the same three
 * extras from this screen's intent (iin, selectedProducts, subTxnType) to the chosen screen. The
 * Config flags pick the layout, and both layouts must define the two container ids used here.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;

public class PaymentOptionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_payment_option);
        else
            setContentView(R.layout.custom_activity_payment_option);
        getSupportActionBar().setTitle("Select Payment Option");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        // The extras are copied as strings; if one is absent here, the next screen receives null
        // for it.
        findViewById(R.id.net_banking_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PaymentOptionActivity.this, NetBankingActivity.class);
                intent.putExtra("iin", getIntent().getStringExtra("iin"));
                intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                // This screen is not finished, so back from net banking returns to this choice.
                startActivity(intent);
            }
        });
        // Forwards the same three extras as the net banking choice, but opens OtmActivity.
        findViewById(R.id.otm_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PaymentOptionActivity.this, OtmActivity.class);
                intent.putExtra("iin", getIntent().getStringExtra("iin"));
                intent.putExtra("selectedProducts", getIntent().getStringExtra("selectedProducts"));
                intent.putExtra("subTxnType", getIntent().getStringExtra("subTxnType"));
                startActivity(intent);
            }
        });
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
}
