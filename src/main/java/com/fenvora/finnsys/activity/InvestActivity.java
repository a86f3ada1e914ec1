/*
 * Shows the invest hub: a header with goal and cart badges taken from session values, cards that
 * open search, existing-investment and emergency-fund screens with optional asset extras, and a
 * row of bottom tabs. Some navigation stacks the next screen and some replaces this one. Cart,
 * goals and the plan tab finish this activity after starting theirs, while the investment cards
 * keep it underneath. The home container, portfolio tab and toolbar up arrow all simply leave the
 * screen.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.SessionUtil;

/**
 * Activity to show the invest options
 *
 */

public class InvestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            setContentView(R.layout.activity_invest);
        else
            setContentView(R.layout.custom_activity_invest);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The title is written into a TextView from the layout rather than set through setTitle.
        TextView textView = (TextView)findViewById(R.id.title);
        textView.setText("Invest");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        // The new-user home container is always made visible here, whatever its visibility in the
        // layout.
        findViewById(R.id.new_user_home_container).setVisibility(View.VISIBLE);

        // Each badge appears only when its session key exists. The stored string is shown
        // unchanged, so a stored "0" still shows a badge.
        if (SessionUtil.hasKey(InvestActivity.this, "goalCount")) {
            TextView goalCount = (TextView) findViewById(R.id.goal_count);
            goalCount.setText(SessionUtil.getValueForKey(InvestActivity.this, "goalCount"));
            goalCount.setVisibility(View.VISIBLE);
        }

        if (SessionUtil.hasKey(InvestActivity.this, "cartCount")) {
            TextView cartCount = (TextView) findViewById(R.id.cart_count);
            cartCount.setText(SessionUtil.getValueForKey(InvestActivity.this, "cartCount"));
            cartCount.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.home_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.cart_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cart and goal screens take this screen's place: it finishes right after starting
                // them, so backing out of them does not return here.
                Intent intent = new Intent(InvestActivity.this, CartActivity.class);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.goal_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InvestActivity.this, MyGoalsActivity.class);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.invest_existing_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InvestActivity.this, MyInvestmentsActivity.class);
                // Opened on top of this screen, so back returns to the hub; the search and asset
                // cards below work the same way.
                startActivity(intent);
            }
        });

        findViewById(R.id.choose_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choose card opens SearchActivity with no extras, unlike the asset cards
                // further down.
                Intent intent = new Intent(InvestActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.invest_liquid_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InvestActivity.this, InvestForEmergencyFundsActivity.class);
                // The liquid card goes to the emergency-funds screen with assetId 7. The fd and
                // elss cards go straight to search, with assetId 2 and with assetId 1 plus
                // subCategoryId 28.
                intent.putExtra("assetId", 7);
                startActivity(intent);
            }
        });

        findViewById(R.id.invest_fd_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InvestActivity.this, SearchActivity.class);
                intent.putExtra("assetId", 2);
                startActivity(intent);
            }
        });

        findViewById(R.id.invest_elss_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InvestActivity.this, SearchActivity.class);
                intent.putExtra("assetId", 1);
                intent.putExtra("subCategoryId", 28);
                startActivity(intent);
            }
        });

        // One shared listener that shows the feature-not-enabled dialog; only the learn tab uses
        // it.
        View.OnClickListener onClickListener = (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showFeatureNotEnabledDialog(InvestActivity.this);
            }
        });

        findViewById(R.id.tab_portfolio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The portfolio tab just finishes, the same as the home container.
                finish();
            }
        });

        findViewById(R.id.tab_plan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plan tab replaces this screen with the goal categories screen.
                Intent intent = new Intent(InvestActivity.this, GoalCategoriesActivity.class);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.tab_learn).setOnClickListener(onClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The toolbar up arrow is handled as a back press rather than as navigation to a
                // parent screen.
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
}
