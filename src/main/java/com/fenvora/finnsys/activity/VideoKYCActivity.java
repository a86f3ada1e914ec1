/*
 * Hosts the video KYC fragments in fragment_container, starting with KYCHomeFragment, and holds
 * the state they share. Static fields hold the KYC status, a date pattern and the PAN card image
 * URL, and a per-instance KycData holds the investor's details. Fragments drive the step indicator
 * through setStateProgressBar and showHideState; the indicator is hidden at start. Back presses go
 * to the top fragment first. If it does not consume the press, the fragment below it is told it is
 * visible again before the default back handling runs.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.fragment.KYCHomeFragment;
import com.kofigyan.stateprogressbar.StateProgressBar;

public class VideoKYCActivity extends AppCompatActivity {

    /**
     * These statics belong to the class, not the screen. They keep their values after this
     * activity finishes and are visible to all code in the process; the status and URL start as
     * null.
     */
    public static String KYC_STATUS;
    public static String dateFormat = "dd/MM/yyyy";
    public static String panCardImageURL;

    /**
     * kycData is created anew with each activity instance, so anything stored in it is lost when
     * the activity is recreated.
     */
    public KycData kycData = new KycData();
    private StateProgressBar stateProgressBar;

    /**
     * Every field is a public String that starts as null until a fragment fills it.
     */
    public static class KycData {
        public String invName, invDob, invPan, invFathersName, invGender, invAddress, invCity, invState,
                invPincode, invLast4DigitsOfAadhaar, invBirthPlace, invIncome;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_kyc);
        setTitle("Video KYC");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));

        stateProgressBar = (StateProgressBar) findViewById(R.id.state_progress);
        showHideState(false);

        // The first fragment replaces the container without being added to the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, KYCHomeFragment.newInstance()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The keyboard is hidden when a touch lands outside the focused text field; the event is
        // still passed on as usual.
        Utility.dispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // The null and size checks keep the lookups below from failing when no fragment is
        // attached.
        if (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 0) {
            // The last fragment in the manager's list is treated as the one on screen.
            Fragment currentFragment = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1);
            if (currentFragment instanceof IFragmentBackPressedListener && ((IFragmentBackPressedListener) currentFragment).backPressed()) {
                return;
            }
            // The fragment below is notified before super pops the back stack, so its
            // onFragmentVisible runs while the top fragment is still attached.
            if (getSupportFragmentManager().getFragments().size() > 1) {
                Fragment previousFragment = getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 2);
                if (previousFragment instanceof IFragmentVisibleListener) {
                    ((IFragmentVisibleListener) previousFragment).onFragmentVisible();
                }
            }
        }
        // This pops the fragment back stack, or finishes the activity when the stack is empty.
        super.onBackPressed();
    }

    public void setStateProgressBar(StateProgressBar.StateNumber stateNumber) {
        stateProgressBar.setCurrentStateNumber(stateNumber);
    }

    public void showHideState(boolean isShow) {
        stateProgressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }
}
