/*
 * Hosts MyPurseFragment only when the session shows that a single investor's portfolio is
 * selected. In group view it shows an error dialog and leaves the fragment container empty. The
 * toolbar's up arrow acts as back, and every touch goes to Utility.dispatchTouchEvent before
 * normal dispatch.
 */
package com.fenvora.finnsys.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.fragment.MyPurseFragment;

public class MyPurseActivity extends AppCompatActivity {
    
    public static final String SCHEME_ID = "15587";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either config flag picks the common layout; both layouts must have the toolbar and
        // fragment_container ids.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            setContentView(R.layout.activity_my_purse);
        } else {
            setContentView(R.layout.custom_activity_my_purse);
        }
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.my_purse));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this,
                R.drawable.ic_back_arrow_white));
        
        // An absent or non-"true" session value counts as group view and leads to the error
        // branch.
        if (Boolean.parseBoolean(SessionUtil
                .getValueForKey
                        (this,
                                "individualPortfolioView"))) {
            // After recreation the FragmentManager restores the fragment itself, so adding it
            // again would stack a second copy.
            if (savedInstanceState == null) {
                MyPurseFragment fragment = MyPurseFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
            }
            
        } else {
            // The activity stays open behind the dialog with an empty container.
            DialogUtil.showErrorDialog(this, "Action not allowed", "You are trying to view the " +
                    "Mypurse for complete group. Please select individual investor to view.");
        }
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The helper sees each event first; the value returned still comes from the normal
        // dispatch.
        Utility.dispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }
}
