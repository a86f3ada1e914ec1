/*
 * Runs the cart-to-order flows with the gateway system property set to BSE for the whole class.
 * Each test logs in, puts lines in the cart on the back end through TradeRun.inCart, checks them
 * out with the client code, and reads the outcome from the latest dialog. The lump-sum test pays
 * through the WebView helper and then asks the back end for the cart to see it emptied. The SIP
 * tests first pass through the mandate list and mandate form screens.
 */
package com.fenvora.finnsys.trade;

import android.app.Activity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.BSEActivity;
import com.fenvora.finnsys.activity.BseCreateMandateActivity;
import com.fenvora.finnsys.activity.BseMandateActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The advisor's gateway is BSE here: orders go to BSE StarMF as SOAP calls. */
public class BseOrderTest extends TradeRun {
    /**
     * Every test of the class checks out with this client code; checkout clicks the row showing
     * exactly this text.
     */
    private static final String CLIENT = "RKS1001";

    /**
     * Runs once before any test, so the property is set before the first login; being a JVM-wide
     * system property, it stays set until gatewayBack clears it.
     */
    @BeforeClass
    public static void gatewayIsBse() {
        System.setProperty("stand-in.gateway", "BSE");
    }

    /**
     * Clears the property after the last test, so classes run later in the same JVM do not see it.
     */
    @AfterClass
    public static void gatewayBack() {
        System.clearProperty("stand-in.gateway");
    }

    @Test
    public void aLumpSumOrderIsPlacedAndPaid() throws Exception {
        login(FAMILY_MOBILE, RAJESH);
        // The extra folio pair with an empty value is sent after the fixed folio pair that inCart
        // always adds.
        inCart("N", "12002", "SHY12002-GR", "2500", "folio", "");
        checkout("Lumpsum (1)", CLIENT);
        next(BSEActivity.class);
        assertTrue(dialogText().startsWith("Orders Created!\n1 orders requested.\n1 orders successful.\n0 orders failed."));
        choose("Proceed to Payment");
        payInWebView(true);
        assertTrue(dialogText().startsWith("Purchase successful!"));
        // Asks the back end directly, with the session's credentials, for investor 1001's cart,
        // which must be empty after payment.
        assertTrue(service("getcart", "invid", "1001").contains("Your cart is empty"));
    }

    @Test
    public void anOrderOverTheLimitIsRetriedAndAFailedOneGivesItsReason() throws Exception {
        login(FAMILY_MOBILE, RAJESH);
        // Two lines, a 250000 lump sum and one with code SHY99999; the summary expects one success
        // and scheme 15587 failing with INVALID SCHEME CODE.
        inCart("N", "12002", "SHY12002-GR", "250000");
        inCart("N", "15587", "SHY99999-GR", "2000");
        checkout("Lumpsum (2)", CLIENT);
        next(BSEActivity.class);
        // Passing dialogText as the message prints the whole dialog when the prefix does not
        // match.
        assertTrue(dialogText(), dialogText().startsWith("Orders Created!\n2 orders requested.\n1 orders successful.\n"
                + "1 orders failed.\nScheme 15587 - FAILED: INVALID SCHEME CODE"));
    }

    @Test
    public void anSipOrderUsesAListedMandateWhenANewOneIsRefused() throws Exception {
        login(FAMILY_MOBILE, RAJESH);
        sipInCart();
        checkout("SIP (1)", CLIENT);
        // Kept so it can be made current again after the create-mandate screen finishes.
        Activity mandates = next(BseMandateActivity.class);
        assertEquals("1004417", text(R.id.umrn_num));
        assertEquals("50,000", text(R.id.otm_trx_limit));
        click(R.id.create_otm);
        next(BseCreateMandateActivity.class);
        // An 8-character IFSC is refused by the back end, and the error comes back as a dialog
        // rather than a toast.
        fillMandate("SBIN1234", "25000");
        assertEquals("Error\nFAILED: INVALID IFSC\nClose", dialogText());
        choose("Close");
        // Closing the error finishes the form screen, so the test sets host.current back to the
        // kept mandate list by hand before purchasing there.
        assertTrue(screen().isFinishing());
        host.current = mandates;
        click(R.id.btn_purchase);
        next(BSEActivity.class);
        assertTrue(dialogText().startsWith("Orders Created!\n1 orders requested.\n1 orders successful."));
    }

    @Test
    public void aNewMandateIsRegisteredForAnSipOrder() throws Exception {
        login(FAMILY_MOBILE, RAJESH);
        sipInCart();
        checkout("SIP (1)", CLIENT);
        next(BseMandateActivity.class);
        click(R.id.create_otm);
        next(BseCreateMandateActivity.class);
        // Submitting the empty form is checked for the account number first.
        click(R.id.create_otm);
        assertEquals("Account number is required.", toast());
        // 1000 is under the cart's 1500 SIP, so the amount check fails; retyping 25000 and
        // submitting again goes through.
        fillMandate("SBIN0001234", "1000");
        assertEquals("Mandate amount must be more than total amount.", toast());
        type(R.id.amount, "25000");
        click(R.id.create_otm);
        next(BSEActivity.class);
        assertTrue(dialogText().startsWith("Orders Created!\n1 orders requested.\n1 orders successful."));
    }

    @Test
    public void aSwitchOrderIsPlaced() throws Exception {
        login(FAMILY_MOBILE, RAJESH);
        inCart("W", "12001", "SHY12001-GR", "10000", "all_units", "N", "tgt_prod_code", "SHY15587-GR", "tgt_prod_name", "Sahyadri Liquid Fund - Growth");
        checkout("Switch (1)", CLIENT);
        next(BSEActivity.class);
        assertTrue(dialogText().startsWith("Switch Successful!\n1  switch requested.\n1  switch requests successful."));
    }

    private void sipInCart() throws Exception {
        // sip_amt repeats the 1500 txn_amount; the day, frequency and dates are sent as extra
        // pairs.
        inCart("S", "12002", "SHY12002-GR", "1500", "sip_amt", "1500", "sip_day", "5", "sip_freq", "OM",
                "sip_st_date", "05-Mar-2027", "sip_en_date", "05-Mar-2030");
    }

    /**
     * The amount is typed last, just before submitting, so a test can retype it alone and submit
     * again.
     */
    private void fillMandate(String ifsc, String amount) {
        type(R.id.acc_no, "30012345678");
        type(R.id.ifsc, ifsc);
        click(R.id.account_type_dropdown);
        choose("Savings Account");
        type(R.id.amount, amount);
        click(R.id.create_otm);
    }
}
