/*
 * Adds each kind of order to the cart through the search and form screens: a lump sum, an SIP, a
 * sale and a switch. Each test asserts the refusal toast or dialog for each missing or bad field
 * on the way and the cart's text at the end. The sale and switch tests start from the investor's
 * holdings through openTransaction. The switch test also hands the search screen's result back to
 * the form by hand, since that screen was started for a result.
 */
package com.fenvora.finnsys.trade;

import android.app.Activity;
import android.content.Intent;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.AddToCartActivity;
import com.fenvora.finnsys.activity.AddToRedeemSwitchCartActivity;
import com.fenvora.finnsys.activity.CartActivity;
import com.fenvora.finnsys.activity.MyInvestmentsActivity;
import com.fenvora.finnsys.activity.SearchActivity;
import com.fenvora.finnsys.activity.SearchResultsActivity;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddToCartTest extends TradeRun {
    @Test
    public void aLumpSumIsAddedToTheCart() throws Exception {
        login(FAMILY_MOBILE, RAJESH);
        click(R.id.llInvest);
        click(R.id.choose_container);
        next(SearchActivity.class);
        click(R.id.amc_dropdown);
        choose("Sahyadri Mutual Fund");
        click(R.id.asset_dropdown);
        choose("Debt");
        click(R.id.rlProceed);
        next(SearchResultsActivity.class);
        tapInRow("Sahyadri Liquid Fund - Growth", R.id.rlProceed);
        choose("Buy Lumpsum");
        next(AddToCartActivity.class);
        click(R.id.add_to_cart);
        assertEquals("Please select a Folio.", toast());
        click(R.id.folio_dropdown);
        choose("Create New");
        click(R.id.add_to_cart);
        assertEquals("Purchase amount is required.", toast());
        // A lone dot is typed before the amount, so the field first holds a non-number.
        type(R.id.txn_amount, ".");
        type(R.id.txn_amount, "100");
        click(R.id.add_to_cart);
        // 100 is not greater than the 100.0 named in the message, so the dialog appears and is
        // closed.
        assertTrue(dialogText().contains("Purchase amount should be greater than 100.0"));
        choose("Close");
        type(R.id.txn_amount, "5000");
        click(R.id.add_to_cart);
        next(CartActivity.class);
        assertTrue(shown(), shown().contains("Lumpsum (1)\n"));
        // A new folio appears in the cart with an empty folio number.
        assertTrue(shown(), shown().contains("Sahyadri Liquid Fund - Growth\nFolio #   \nInvestment Amount\nRs 5000"));
    }

    @Test
    public void anSipIsAddedToTheCartFromTheNextDebitDayOnward() throws Exception {
        login(FAMILY_MOBILE, RAJESH);
        click(R.id.llInvest);
        click(R.id.invest_elss_container);
        next(SearchActivity.class);
        assertEquals("ELSS", text(R.id.fund_sub_category));
        click(R.id.amc_dropdown);
        choose("Sahyadri Mutual Fund");
        click(R.id.rlProceed);
        next(SearchResultsActivity.class);
        // The ELSS search for this fund house returns two schemes.
        assertEquals(2, rows(R.id.schemes_recycler));
        tapInRow("Sahyadri Tax Saver (ELSS) - IDCW", R.id.rlProceed);
        choose("Buy SIP");
        next(AddToCartActivity.class);
        click(R.id.add_to_cart);
        // This IDCW scheme needs a dividend option before the other fields are checked.
        assertEquals("Please select a dividend option.", toast());
        click(R.id.reinv_card);
        choose("Dividend Reinvestment Only");
        click(R.id.folio_dropdown);
        choose("4010012345/11");
        type(R.id.txn_amount, "1500");
        click(R.id.debit_day_card);
        choose("5");
        click(R.id.add_to_cart);
        assertEquals("Please select a SIP frequency.", toast());
        click(R.id.frequency_card);
        choose("Monthly");
        click(R.id.end_month_card);
        choose("1");
        click(R.id.end_year_card);
        // January of the current year is refused as an end date, because it does not come after
        // the SIP's start.
        choose(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        click(R.id.add_to_cart);
        assertEquals("SIP end date must be after SIP start date.", toast());
        // The default end year replaces the year chosen above, and the order is accepted.
        click(R.id.default_end_year);
        click(R.id.add_to_cart);
        next(CartActivity.class);
        assertTrue(shown(), shown().contains("SIP (1)\n"));
        // The cart lists the SIP under its folio with debit day 5 and amount 1500.
        assertTrue(shown(), shown().contains("Sahyadri Tax Saver (ELSS) - IDCW\nFolio #   4010012345/11\nSIP Day\nSIP Amount\n5\n1500"));
    }

    @Test
    public void aRedemptionIsAddedToTheCart() throws Exception {
        openTransaction("Sell");
        click(R.id.add_to_cart);
        assertEquals("Please enter amount to be redeemed or select checkbox to redeem all amount.", toast());
        // An amount far beyond the balance is refused; the valid 10000 that follows is added.
        type(R.id.txn_amount, "99999999");
        click(R.id.add_to_cart);
        assertEquals("Please enter amount less than balance amount.", toast());
        type(R.id.txn_amount, "10000");
        click(R.id.add_to_cart);
        next(CartActivity.class);
        assertTrue(shown(), shown().contains("Sell (1)\n"));
        assertTrue(shown(), shown().contains("Sahyadri Bluechip Fund - Growth\nFolio #   4010012345/11\nInvestment Amount\nRs 10000"));
    }

    @Test
    public void aSwitchToASchemeFoundBySearchIsAddedToTheCart() throws Exception {
        Activity form = openTransaction("Switch");
        type(R.id.txn_amount, "10000");
        click(R.id.add_to_cart);
        assertEquals("Please select a target scheme to switch to.", toast());
        click(R.id.new_scheme_card);
        // The started intent is peeked, not taken, so next can still open the search screen; it is
        // kept to pass back as the request when the result is delivered.
        Intent asked = shadowOf(form).peekNextStartedActivity();
        Activity results = next(SearchResultsActivity.class);
        type(R.id.name_filter, "liquid");
        // The name filter does not apply at once, so the test sleeps a second and settles before
        // tapping a row.
        Thread.sleep(1000);
        settle();
        tapInRow("Sahyadri Liquid Fund - Growth", R.id.rlProceed);
        // The results screen's result code and intent are delivered to the form by hand, and the
        // form is then made current again so its views can be read.
        shadowOf(form).receiveResult(asked, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        host.current = form;
        assertEquals("Sahyadri Liquid Fund - Growth", text(R.id.new_scheme));
        click(R.id.add_to_cart);
        next(CartActivity.class);
        assertTrue(shown(), shown().contains("Switch (1)\n"));
        assertTrue(shown(), shown().contains("Sahyadri Liquid Fund - Growth"));
    }

    /** From the investor's holdings, the Transact choice on his Bluechip fund. */
    private Activity openTransaction(String choice) throws Exception {
        // Logs in as the family investor, whose holdings include the fund tapped below.
        login(FAMILY_MOBILE, RAJESH);
        click(R.id.llInvest);
        click(R.id.invest_existing_container);
        next(MyInvestmentsActivity.class);
        tapInRow("Sahyadri Bluechip Fund - Growth", R.id.rlTransact);
        choose(choice);
        // Returns the transaction form so the switch test can deliver the search result to it.
        return next(AddToRedeemSwitchCartActivity.class);
    }
}
