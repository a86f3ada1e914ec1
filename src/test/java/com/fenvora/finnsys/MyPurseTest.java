/*
 * Drives the purse wallet, opened from the dashboard card, through its fragments after logging in
 * as different investors. The screens inside the purse are fragments of one activity, so the
 * helpers act on the last fragment the support manager lists, taken as the one on top. proceed
 * taps that fragment's PROCEED to move from the summary to the folio list or folio details.
 * Amounts are read off the screen by stripping everything but digits and dots, then compared with
 * each other and with the server's answers. Add money hands off to investor choice and checkout,
 * while withdraw results and errors come back as dialogs and toasts.
 */
package com.fenvora.finnsys;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenvora.finnsys.activity.CheckoutActivity;
import com.fenvora.finnsys.activity.MyPurseActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.fragment.MyPurseAccountDetailsFragment;
import com.fenvora.finnsys.fragment.MyPurseFragment;
import com.fenvora.finnsys.fragment.MyPursePassbookFragment;
import com.fenvora.finnsys.host.AppHost;
import com.fenvora.finnsys.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** My Purse: the liquid-fund wallet opened from the dashboard, its folios, add money, withdraw and passbook. */
public class MyPurseTest extends AppRun {
    /**
     * The folio the group head's purse opens on; add money must carry it into checkout unchanged.
     */
    private static final String RAJESH_FOLIO = "4010012345/11";

    @Test
    public void homeShowsTheAvailableBalanceFromTheServer() throws Exception {
        openPurse(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        // The returns heading must carry an as-on date in the form two digits, capitalised
        // three-letter month, comma and four-digit year, whatever the actual date is.
        assertTrue(shown(), shown().matches("(?s).*Absolute Returns \\( as on \\d\\d [A-Z][a-z]{2}, \\d{4} \\).*"));
        proceed();
        assertEquals("Folio Number: " + RAJESH_FOLIO, top(R.id.tvFolioNumber));
        // Units and NAV are read from the details fragment, so the balance check needs no call to
        // the server.
        double units = amount(top(R.id.tvUnits)), nav = amount(top(R.id.tvLatestNav));
        assertTrue(units > 0);
        // The balance must equal units times the latest NAV to within 0.01: 100 units at a NAV of
        // 25.50 must show 2550.00.
        assertEquals(units * nav, balance(), 0.01);
    }

    @Test
    public void addMoneyCarriesTheAmountThroughTheInvestorToCheckout() throws Exception {
        openPurse(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        proceed();
        tapTop(R.id.rlAdd);
        dialog().findViewById(R.id.tvAddNow).performClick();
        // An empty amount is refused with a toast, before any screen opens.
        assertEquals("Please enter amount", toast());
        ((TextView) dialog().findViewById(R.id.etAmount)).setText("2500");
        dialog().findViewById(R.id.tvAddNow).performClick();
        next(SelectInvestorActivity.class);
        // Picks the investor entry shown by that text; the choice continues straight to checkout.
        clickText("5011223344");
        next(CheckoutActivity.class);
        assertEquals("Rs 2,500", text(R.id.total_amount));
        // The cart travels as a JSON array string in the selectedProducts extra; its first product
        // must carry the purse folio and scheme.
        JSONObject product = new JSONArray(screen().getIntent().getStringExtra("selectedProducts")).getJSONObject(0);
        assertEquals(RAJESH_FOLIO, product.getString("folio"));
        assertEquals("Sahyadri Liquid Fund - Growth", product.getString("prod_name"));
        // The sub-transaction type extra must be exactly N for this purchase.
        assertEquals("N", screen().getIntent().getStringExtra("subTxnType"));
    }

    @Test
    public void withdrawShowsTheServerAnswerAndLowersTheBalance() throws Exception {
        openPurse(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        proceed();
        double before = balance();
        tapTop(R.id.rlWithdraw);
        // The withdraw dialog must offer the full balance shown on the folio details as the
        // withdrawable amount.
        assertEquals(top(R.id.tvProfitLoss), ((TextView) dialog().findViewById(R.id.tvWithdrawableAmount)).getText().toString());
        dialog().findViewById(R.id.tvWithdrawNow).performClick();
        assertEquals("Please enter amount to withdraw", toast());
        ((TextView) dialog().findViewById(R.id.etAmount)).setText("1000");
        dialog().findViewById(R.id.tvWithdrawNow).performClick();
        settle();
        // The server's acceptance comes back in a dialog with the amount at two decimals: 1000 is
        // shown as Rs 1,000.00.
        assertTrue(dialogText(), dialogText().contains("Withdrawal of Rs 1,000.00 accepted"));
        // Going back from the result returns to the purse summary fragment, and proceeding again
        // reads the balance afresh, which must be lower by the amount withdrawn to within half a
        // rupee.
        screen().onBackPressed();
        settle();
        assertTrue(topFragment() instanceof MyPurseFragment);
        proceed();
        assertEquals(before - 1000, balance(), 0.5);
    }

    @Test
    public void passbookListsTheFolioTransactions() throws Exception {
        openPurse(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        proceed();
        tapTop(R.id.cvPassbook);
        assertTrue(topFragment() instanceof MyPursePassbookFragment);
        String passbook = AppHost.screenText(topFragment().getView());
        // Each passbook row lists its date, its transaction type and a rupee amount in Indian
        // grouping, so 25000 shows as 25,000.
        assertTrue(passbook, passbook.contains("02-Jan-2024\nPurchase\n₹ 25,000"));
        assertTrue(passbook, passbook.contains("01-Sep-2024\nRedemption\n₹ 5,000"));
    }

    @Test
    public void passbookThatCannotBeFetchedStopsLoadingAndSaysSo() throws Exception {
        openPurse(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        proceed();
        // Stopping the server before the passbook opens makes its fetch fail; the fragment still
        // opens but must hide its spinner and toast a generic error.
        StandInServer.stop();
        tapTop(R.id.cvPassbook);
        assertTrue(topFragment() instanceof MyPursePassbookFragment);
        assertEquals(View.GONE, topFragment().getView().findViewById(R.id.progress_bar).getVisibility());
        assertEquals("Something went wrong. Please try again.", toast());
    }

    @Test
    public void accountsAreListedAndTheChosenOneIsMadeDefaultAndOpened() throws Exception {
        openPurse(SINGLE_MOBILE, "Meera Iyer");
        proceed();
        RecyclerView accounts = (RecyclerView) topFragment().getView().findViewById(R.id.rvAccount);
        // This investor holds two purse folios, so proceeding lands on the folio list instead of
        // the details.
        assertEquals(2, accounts.getAdapter().getItemCount());
        accounts.scrollToPosition(1);
        // Scrolling and settling bind the second row and put it on screen, so clickText, which
        // skips hidden views, can find its folio text.
        settle();
        clickText("4010066666/16");
        // The tapped row is read through its adapter position; selecting it reveals a note that
        // the folio will become the default.
        String chosen = AppHost.screenText(accounts.findViewHolderForAdapterPosition(1).itemView);
        assertTrue(chosen, chosen.contains("This folio will be made default"));
        tapTop(R.id.rlProceed);
        android.app.AlertDialog makeDefault = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Proceeding with a folio selected asks for confirmation first; the positive button makes
        // it the default and opens its details.
        makeDefault.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(topFragment() instanceof MyPurseAccountDetailsFragment);
        assertEquals("Folio Number: 4010066666/16", top(R.id.tvFolioNumber));
        // substring(2) drops the balance's two-character prefix so the figure can be matched
        // inside the row's 'Rs. ' amount: '₹ 1,000' gives '1,000'.
        assertTrue(chosen, chosen.contains("Rs. " + top(R.id.tvProfitLoss).substring(2)));
    }

    @Test
    public void proceedingWithSeveralFoliosAsksForOneToBeSelected() throws Exception {
        openPurse(SINGLE_MOBILE, "Meera Iyer");
        proceed();
        tapTop(R.id.rlProceed);
        // No folio is selected yet, so proceed only toasts and the details fragment must not open.
        assertEquals("Please select Folio", toast());
        assertFalse(topFragment() instanceof MyPurseAccountDetailsFragment);
    }

    @Test
    public void withdrawingMoreThanTheBalanceShowsTheServerRefusal() throws Exception {
        openPurse(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        proceed();
        double before = balance();
        tapTop(R.id.rlWithdraw);
        ((TextView) dialog().findViewById(R.id.etAmount)).setText("99999999");
        dialog().findViewById(R.id.tvWithdrawNow).performClick();
        settle();
        assertTrue(dialogText(), dialogText().contains("You can withdraw up to Rs"));
        screen().onBackPressed();
        settle();
        proceed();
        assertEquals(before, balance(), 0.001);
    }

    @Test
    public void anInvestorWithoutAPurseFolioCanOnlyAddMoney() throws Exception {
        openPurse("9876501234", "Priya Sharma");
        proceed();
        assertTrue(topFragment() instanceof MyPurseAccountDetailsFragment);
        // With no purse folio the balance shows the literal '₹ 00', withdraw is hidden, and
        // tapping the passbook card leaves the details fragment on top.
        assertEquals("₹ 00", top(R.id.tvProfitLoss));
        assertEquals(View.GONE, topFragment().getView().findViewById(R.id.rlWithdraw).getVisibility());
        assertTrue(topFragment().getView().findViewById(R.id.rlAdd).isShown());
        tapTop(R.id.cvPassbook);
        assertTrue(topFragment() instanceof MyPurseAccountDetailsFragment);
    }

    private void openPurse(String mobile, String investor) throws Exception {
        login(mobile, investor);
        click(R.id.cvMyPurse);
        next(MyPurseActivity.class);
    }

    /** PROCEED on the screen on top: the scheme summary, then the folio list. */
    private void proceed() {
        tapTop(R.id.rlProceed);
    }

    private Fragment topFragment() {
        // The last fragment in the manager's list is taken as the one on top; an empty list makes
        // get(-1) throw IndexOutOfBoundsException.
        List<Fragment> fragments = ((AppCompatActivity) screen()).getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private void tapTop(int id) {
        topFragment().getView().findViewById(id).performClick();
        settle();
    }

    private String top(int id) {
        return ((TextView) topFragment().getView().findViewById(id)).getText().toString();
    }

    private double balance() {
        return amount(top(R.id.tvProfitLoss));
    }

    /**
     * Every character but digits and dots is dropped, so '₹ 1,234.50' parses as 1234.5; the shown
     * text must therefore hold no other dot, such as one after a 'Rs.' prefix.
     */
    private static double amount(String shown) {
        return Double.parseDouble(shown.replaceAll("[^0-9.]", ""));
    }

    private static Dialog dialog() {
        // Always the most recently shown dialog, so as soon as a newer dialog appears it is the
        // one returned.
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText() {
        return AppHost.screenText(dialog().getWindow().getDecorView());
    }
}
