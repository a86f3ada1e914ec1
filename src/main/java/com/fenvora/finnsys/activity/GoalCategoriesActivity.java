/*
 * Shows the goal-type picker: onCreate picks one of two layouts from the Config flags, sets up the
 * toolbar and title, fills the goal and cart badges from saved session values, and wires every
 * tile and navigation control. Each goal tile opens CreateGoalActivity with an int goalType extra.
 * The tab and bottom-bar controls either finish this screen, or start another screen and then
 * finish. The goalCount value shown here is written by GoalResultActivity after a successful
 * server reply, so the badge reflects the last total received on this device.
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

public class GoalCategoriesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The common layout is used when either flag is set, and the custom layout only when both
        // are false. Both layouts must define every id looked up below, or findViewById returns
        // null and the calls made on it throw.
        boolean isLookAlike = Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI;

        if (isLookAlike) {
            setContentView(R.layout.activity_goal_categories);
        } else {
            setContentView(R.layout.custom_activity_goal_categories);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView tvTitle = (TextView)findViewById(R.id.title);
        tvTitle.setText("Create a Goal");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        // A badge keeps its layout-defined visibility unless a value was saved; the stored string
        // is shown as is, with no check that it is a number.
        if(SessionUtil.hasKey(this, "goalCount")) {
            TextView tvGoalCount = (TextView) findViewById(R.id.goal_count);
            tvGoalCount.setText(SessionUtil.getValueForKey(this, "goalCount"));
            tvGoalCount.setVisibility(View.VISIBLE);
        }

        if(SessionUtil.hasKey(this, "cartCount")) {
            TextView tvCartCount = (TextView) findViewById(R.id.cart_count);
            tvCartCount.setText(SessionUtil.getValueForKey(this, "cartCount"));
            tvCartCount.setVisibility(View.VISIBLE);
        }
        // The wealth tile and the custom tile both send goalType 4, so the extra goal string is
        // the only thing that tells CreateGoalActivity which of the two was tapped.
        findViewById(R.id.wealth_goal_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GoalCategoriesActivity.this, CreateGoalActivity.class);
                intent.putExtra("goalType", 4);
                intent.putExtra("goal", "crorepati");
                startActivity(intent);
            }
        });

        findViewById(R.id.retirement_goal_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GoalCategoriesActivity.this,CreateGoalActivity.class);
                // goalType 3 is the code GoalResultActivity treats as a retirement goal, which
                // turns on its life-expectancy slider and its post-retirement return setting.
                intent.putExtra("goalType", 3);
                startActivity(intent);
            }
        });

        findViewById(R.id.education_goal_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GoalCategoriesActivity.this,CreateGoalActivity.class);
                intent.putExtra("goalType", 1);
                startActivity(intent);
            }
        });

        findViewById(R.id.marriage_goal_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GoalCategoriesActivity.this,CreateGoalActivity.class);
                intent.putExtra("goalType", 2);
                startActivity(intent);
            }
        });

        findViewById(R.id.custom_goal_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GoalCategoriesActivity.this,CreateGoalActivity.class);
                intent.putExtra("goalType", 4);
                startActivity(intent);
            }
        });

        // Tab click listeners
        View.OnClickListener learnListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.showFeatureNotEnabledDialog(GoalCategoriesActivity.this);
            }
        };

        // Finishing returns to whichever screen started this one, rather than opening a new
        // portfolio screen.
        findViewById(R.id.tab_portfolio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.tab_quick_invest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new screen is started before finish so this picker is dropped from the back
                // stack, and pressing back from InvestActivity skips it. The cart and goals
                // buttons below follow the same pattern.
                Intent intent = new Intent(GoalCategoriesActivity.this, InvestActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // The learn tab only shows a notice dialog and keeps this screen open.
        findViewById(R.id.tab_learn).setOnClickListener(learnListener);

        // Bottom navigation Listeners
        findViewById(R.id.home_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.cart_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GoalCategoriesActivity.this, CartActivity.class);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.goal_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(GoalCategoriesActivity.this, MyGoalsActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar up arrow is treated as a plain back press, so it pops this screen
            // instead of building a parent task.
            case android.R.id.home:
               onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
