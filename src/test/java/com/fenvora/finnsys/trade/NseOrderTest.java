/*
 * Runs purchase, SIP, redemption and switch orders from a cart line to the final dialog, choosing
 * the investor by IIN. Lines are added on the back end with TradeRun.inCart. The first test walks
 * the cart, investor, review and payment screens step by step and asserts each guard; the others
 * reach the review through TradeRun.checkout. Payment ends in the WebView helper, which follows
 * the pay or cancel link. Three tests then query the back end to see the cart emptied.
 */
package com.fenvora.finnsys.trade;

import android.view.View;
import android.widget.ListView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CartActivity;
import com.fenvora.finnsys.activity.CheckoutActivity;
import com.fenvora.finnsys.activity.CreateOtmActivity;
import com.fenvora.finnsys.activity.NetBankingActivity;
import com.fenvora.finnsys.activity.OtmActivity;
import com.fenvora.finnsys.activity.PaymentGatewayActivity;
import com.fenvora.finnsys.activity.PaymentOptionActivity;
import com.fenvora.finnsys.activity.RedeemSwitchActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NseOrderTest extends TradeRun {
    /**
     * clickText picks the investor row showing exactly this text.
     */
    private static final String IIN = "5011223344";

    @Test
    public void aLumpSumIsPurchasedAndPaidByNetBanking() throws Exception {
        login(FAMILY_MOBILE, RAJESH);
        inCart("N", "12002", "SHY12002", "2500", "folio", "");
        click(R.id.cvCart);
        next(CartActivity.class);
        clickText("Next");
        next(SelectInvestorActivity.class);
        clickText(IIN);
        next(CheckoutActivity.class);
        // The single 2500 line's total, with the Rs prefix and a thousands separator.
        assertEquals("Rs 2,500", text(R.id.total_amount));
        click(R.id.review_proceed_btn);
        // Proceeding before ticking the disclaimer is refused with a toast.
        assertEquals("Please select confirmation radio button", toast());
        click(R.id.disclaimer_container);
        click(R.id.review_proceed_btn);
        next(PaymentOptionActivity.class);
        click(R.id.net_banking_container);
        next(NetBankingActivity.class);
        assertEquals("State Bank of India", text(R.id.bankName));
        click(R.id.btn_purchase);
        next(PaymentGatewayActivity.class);
        // true follows the page's pay link, and the gateway's redirect back leads to the success
        // dialog.
        payInWebView(true);
        assertTrue(dialogText().startsWith("Purchase successful!"));
        assertTrue(service("getcart", "invid", "1001").contains("Your cart is empty"));
    }

    @Test
    public void anSipRegistersAnOtmMandateThenGoesToPayment() throws Exception {
        login(FAMILY_MOBILE, RAJESH);
        // The OTM amount must exceed this line's 1500 SIP amount, as the toast at the second
        // attempt checks.
        inCart("S", "12002", "SHY12002", "1500", "sip_amt", "1500", "sip_day", "5", "sip_freq", "OM",
                "sip_st_date", "05-Mar-2027", "sip_en_date", "31-Dec-2099");
        checkout("SIP (1)", IIN);
        next(OtmActivity.class);
        ((ListView) screen().findViewById(R.id.lvBanks)).performItemClick(null, 0, 0);
        next(CreateOtmActivity.class);
        assertEquals("Rajesh Kumar Sharma", text(R.id.holder1));
        click(R.id.create_otm);
        // The account type is checked before the amount, so the untouched form asks for it first.
        assertEquals("Please select an Account Type.", toast());
        click(R.id.account_type_dropdown);
        choose("Savings Account");
        type(R.id.amount, "1000");
        click(R.id.create_otm);
        // 1000 is under the SIP's 1500, so the toast quotes the limit as 1500.0; 5000 passes.
        assertEquals("ACH amount must be greator than '1500.0'.", toast());
        type(R.id.amount, "5000");
        click(R.id.create_otm);
        assertTrue(dialogText().startsWith("OTM Request successful"));
        // Proceed on the success dialog leads on to net banking.
        choose("Proceed");
        next(NetBankingActivity.class);
        click(R.id.btn_purchase);
        next(PaymentGatewayActivity.class);
        // false follows the cancel link, so the purchase is expected to fail.
        payInWebView(false);
        assertTrue(dialogText().startsWith("Purchase failed!"));
    }

    @Test
    public void aPurchaseTheExchangeRefusesShowsItsReasons() throws Exception {
        login(FAMILY_MOBILE, RAJESH);
        // The refused code SHY99999 still reaches net banking and fails only when the purchase is
        // tapped.
        inCart("N", "12002", "SHY99999", "2500");
        checkout("Lumpsum (1)", IIN);
        next(PaymentOptionActivity.class);
        click(R.id.net_banking_container);
        next(NetBankingActivity.class);
        click(R.id.btn_purchase);
        // The dialog starts with a header, a blank line, and one dash line per reason.
        assertTrue(dialogText(), dialogText().startsWith("Request failed!\n\n- Unknown product code SHY99999"));
        // The page content is still visible behind the failure dialog.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.page_container).getVisibility());
    }

    @Test
    public void aRedemptionIsPlaced() throws Exception {
        login(FAMILY_MOBILE, RAJESH);
        // Redeems 10000 from the fixed folio; the order is posted with no payment step.
        inCart("R", "12001", "SHY12001", "10000", "all_units", "N");
        checkout("Sell (1)", IIN);
        next(RedeemSwitchActivity.class);
        assertTrue(dialogText().startsWith("Great!\nYour transaction is successfully posted"));
        assertTrue(service("getcart", "invid", "1001").contains("Your cart is empty"));
    }

    @Test
    public void aSwitchIsPlaced() throws Exception {
        login(FAMILY_MOBILE, RAJESH);
        // A switch of all units: blank amount, all_units Y, and the target code and name as extra
        // pairs.
        inCart("W", "12001", "SHY12001", "", "all_units", "Y", "tgt_prod_code", "SHY15587", "tgt_prod_name", "Sahyadri Liquid Fund - Growth");
        checkout("Switch (1)", IIN);
        next(RedeemSwitchActivity.class);
        assertTrue(dialogText().startsWith("Great!\nYour transaction is successfully posted"));
        assertTrue(service("getcart", "invid", "1001").contains("Your cart is empty"));
    }
}
