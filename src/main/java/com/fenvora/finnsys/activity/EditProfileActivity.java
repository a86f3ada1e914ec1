/*
 * Hosts a single fragment container that starts on RiskProfileFragment and adds custom back
 * handling for the fragment stack. Back presses, including the toolbar up arrow, first go to the
 * top fragment, which may consume them. Otherwise the fragment underneath is told it is about to
 * become visible before the default back behaviour pops the stack.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.fragment.RiskProfileFragment;

public class EditProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        // Only on first creation: after recreation the fragment manager restores its fragments
        // itself, and replacing again would put a fresh RiskProfileFragment over the restored
        // state.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, RiskProfileFragment.newInstance()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is routed through onBackPressed so it gets the same fragment-aware handling
        // as the hardware back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With one fragment or none there is nothing to return to, so the default behaviour runs
        // straight away.
        if (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 1) {
            Fragment currentFragment = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1);
            // A true result from backPressed means the fragment handled the press itself, so
            // nothing is popped.
            if (currentFragment instanceof IFragmentBackPressedListener && ((IFragmentBackPressedListener) currentFragment).backPressed()) {
                return;
            }
            // The second-to-last fragment is notified before super pops the top one, so it can
            // refresh before it shows again.
            Fragment previousFragment = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 2);
            if (previousFragment instanceof IFragmentVisibleListener) {
                ((IFragmentVisibleListener) previousFragment).onFragmentVisible();
            }
        }
        super.onBackPressed();
    }
}
