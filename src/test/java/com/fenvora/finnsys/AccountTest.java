/*
 * Drives the account tab of the home screen as a user would, after a full login with the family's
 * mobile number as the group head. Each test opens the tab, taps its entries through tap, and
 * checks the screen that follows with next from AppRun. tap searches only the account fragment's
 * own view and then lets the app settle. One test walks every entry in turn and points the host
 * back at home after each, so the next tap starts from the tab again. Others change the risk
 * profile and read it back, and check that asking for the whole group's profile is refused with a
 * dialog.
 */
package com.fenvora.finnsys;

import android.app.Activity;
import android.view.View;

import com.fenvora.finnsys.activity.AssetAllocationActivity;
import com.fenvora.finnsys.activity.CartActivity;
import com.fenvora.finnsys.activity.CreateUpdateRiskProfileActivity;
import com.fenvora.finnsys.activity.EditProfileActivity;
import com.fenvora.finnsys.activity.GoalsActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.LatestTransactionsActivity;
import com.fenvora.finnsys.activity.MyInvestmentsActivity;
import com.fenvora.finnsys.activity.MySipActivity;
import com.fenvora.finnsys.activity.NotificationActivity;
import com.fenvora.finnsys.activity.ReferFriendActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.activity.SupportActivity;
import com.fenvora.finnsys.activity.UserLoginActivity;
import com.fenvora.finnsys.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The account tab: its entries, and the profile (the risk profile) edited, saved and shown again. */
public class AccountTest extends AppRun {
    /** The account tab's own view: the other tabs' views hold some of the same ids. */
    private View account() {
        // Looks the fragment up by its tag on every call, so a call before the account tab was
        // opened gets a null fragment and throws a NullPointerException.
        return screen().getFragmentManager().findFragmentByTag("fragment_account").getView();
    }

    /**
     * Clicks only within the account fragment, then waits for the app to settle, so any screen or
     * dialog the click opens is in place before the test reads it.
     */
    private void tap(int id) {
        account().findViewById(id).performClick();
        settle();
    }

    private String dialogText() {
        // Reads the text of the most recently shown dialog as AppHost.screenText lays it out, one
        // line per text, which the exact-match assertion below relies on.
        return AppHost.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        Activity home = screen();
        click(R.id.llAccount);
        // The two arrays are paired by index: each entry id must sit at the same position as the
        // screen class it opens, so both must change together.
        int[] entries = {R.id.rlInvestments, R.id.rlFolio, R.id.rlSip, R.id.rlLatestTransactions,
                R.id.rlTransactionAccounts, R.id.rlInbox, R.id.rlSupport, R.id.rlRefer, R.id.cvGoals, R.id.cvCart,
                R.id.llEditProfile, R.id.tvLogout};
        Class<?>[] screens = {AssetAllocationActivity.class, MyInvestmentsActivity.class, MySipActivity.class,
                LatestTransactionsActivity.class, SelectInvestorActivity.class, NotificationActivity.class,
                SupportActivity.class, ReferFriendActivity.class, GoalsActivity.class, CartActivity.class,
                EditProfileActivity.class, UserLoginActivity.class};
        for (int i = 0; i < entries.length; i++) {
            tap(entries[i]);
            // asSubclass narrows the Class<?> so that next can check the exact class of the screen
            // that opened.
            next(screens[i].asSubclass(Activity.class));
            // Pointing the host back at home makes the next tap search the account tab again
            // instead of the screen just opened, which is left open.
            host.current = home;
        }
    }

    @Test
    public void profileEditSavesTheRiskProfileAndTheAccountShowsItAgain() throws Exception {
        login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        click(R.id.llAccount);
        // The profile read at login is Aggressive; the later steps expect Conservative once the
        // new choice has been saved.
        assertEquals("Aggressive", ((android.widget.TextView) account().findViewById(R.id.tvRiskProfile)).getText().toString());
        tap(R.id.llEditProfile);
        next(EditProfileActivity.class);
        assertEquals("Risk Profile", screen().getTitle().toString());
        // The pattern needs an Equity line showing 0% followed by a non-zero percentage starting
        // with 1 to 9; (?s) lets .* run across the line breaks of the screen text.
        assertTrue(shown(), shown().matches("(?s).*\nEquity\n0%\n[1-9][0-9.]*%\n.*"));

        click(R.id.rlChangeProfile);
        next(CreateUpdateRiskProfileActivity.class);
        click(R.id.rbConservative);
        click(R.id.rlProceed);
        // Proceeding after the new choice returns to home, where the account tab must already show
        // the saved profile without being reopened.
        next(HomeActivity.class);
        assertEquals("Conservative", ((android.widget.TextView) account().findViewById(R.id.tvRiskProfile)).getText().toString());
        tap(R.id.llEditProfile);
        next(EditProfileActivity.class);
        click(R.id.rlChangeProfile);
        next(CreateUpdateRiskProfileActivity.class);
        // Reopening the profile editor must preselect the saved choice, which shows the value was
        // stored and not only displayed.
        assertTrue(((android.widget.RadioButton) screen().findViewById(R.id.rbConservative)).isChecked());
    }

    @Test
    public void profileOfTheWholeGroupIsRefused() throws Exception {
        login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        click(R.id.llAccount);
        tap(R.id.llChangeUser);
        // Choosing All Members switches to the whole group; editing the profile then only shows a
        // refusal dialog, and no next screen is awaited.
        clickText("All Members");
        tap(R.id.llEditProfile);
        assertEquals("Action not allowed\nYou are trying to view the profile for complete group. Please select individual"
                + " investor to view.\nClose", dialogText());
    }
}
