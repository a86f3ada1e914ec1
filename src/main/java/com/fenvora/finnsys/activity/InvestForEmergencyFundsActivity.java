/*
 * Offers two ways to invest in emergency funds. The purse card opens MyPurseActivity and the next
 * card opens SearchActivity, both stacked on this screen so back returns here. The toolbar up
 * arrow is treated as a back press.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;

/**
 * Activity to show the options for investing in emergency funds
 *
 */

public class InvestForEmergencyFundsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_invest_emergency_funds);
        else
            setContentView(R.layout.custom_activity_invest_emergency_funds);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Called after setSupportActionBar so the title lands on the toolbar installed just above.
        setTitle("Invest in Emergency Funds");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        findViewById(R.id.cvPurse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InvestForEmergencyFundsActivity.this, MyPurseActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.cvNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SearchActivity starts with no extras, so no assetId reaches it from this screen,
                // unlike InvestActivity's asset cards.
                Intent intent = new Intent(InvestForEmergencyFundsActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Returning true marks the up arrow as handled so the superclass call below is
                // skipped for it.
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
}
