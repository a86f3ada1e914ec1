/*
 * Shows an explanatory screen whose proceed button opens WebViewActivity on a fixed page titled
 * "Find Advisor". The title and address go through the "activity_title" and "web_view_url" extras.
 */
package com.fenvora.finnsys.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.fenvora.finnsys.R;

/**
 * Activity explaining the importance of an advisor, with a link to find one
 *
 */

public class ImportanceOfAdvisorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_importance_of_advisor);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished after starting the web view, so backing out of it
                // returns here.
                Intent intent = new Intent(ImportanceOfAdvisorActivity.this, WebViewActivity.class);
                intent.putExtra("activity_title", "Find Advisor");
                intent.putExtra("web_view_url", " https://www.amfiindia.com/locate-your-nearest-mutual-fund-distributor-details");
                startActivity(intent);
            }
        });
    }
}
