/*
 * Hosts one calculator screen: it picks one of two layouts from the Config flags, sets up the
 * toolbar with a back arrow, and adds a CalculatorFragment built from the calculator type in the
 * intent. Back navigation, from the hardware key or the toolbar home button, first goes to the
 * topmost fragment, and the activity finishes when only one fragment remains.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.fragment.CalculatorFragment;

public class CalculatorActivity extends AppCompatActivity {

    /**
     * Calculator type handed to CalculatorFragment.newInstance; stays 1 unless the intent carries
     * a "calculator_type" extra.
     */
    private int calculatorType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // build layout
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_calculator);
        } else {
            setContentView(R.layout.custom_activity_calculator);
        }

        // create toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        if (getIntent() != null) {
            calculatorType = getIntent().getIntExtra("calculator_type", 1);
        }
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, so adding again would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            CalculatorFragment calculatorFragment = CalculatorFragment.newInstance(calculatorType);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, calculatorFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The newest fragment in the manager's list gets the first chance to consume the back
        // press; a true return from backPressed stops all further handling.
        if (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 0) {
            Fragment currentFragment = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1);
            if (currentFragment instanceof IFragmentBackPressedListener) {
                if (((IFragmentBackPressedListener) currentFragment).backPressed()) {
                    return;
                }
            }

            // With a single fragment left there is nothing to pop, so the activity finishes
            // instead of falling through to the default back behaviour.
            if (getSupportFragmentManager().getFragments().size() == 1) {
                finish();
                return;
            }

            if (getSupportFragmentManager().getFragments().size() > 1) {
                // The fragment beneath the current one is told it is becoming visible before
                // super.onBackPressed pops the top entry.
                Fragment preFragment = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 2);
                if (preFragment instanceof IFragmentVisibleListener) {
                    ((IFragmentVisibleListener) preFragment).onFragmentVisible();
                }
            }
        }
        super.onBackPressed();
    }
}
