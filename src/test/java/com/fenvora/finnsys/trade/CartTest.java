/*
 * Checks the cart screen against lines put into the cart directly on the back end. It covers the
 * count on the account tab, the tabbed listing, selection, deletion, the empty-selection guard,
 * and how a redemption of all units is shown. Both tests log in, add lines with TradeRun.inCart
 * and open the cart from the account tab's cart card.
 */
package com.fenvora.finnsys.trade;

import android.app.Activity;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CartActivity;
import com.fenvora.finnsys.common.AppConstants;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CartTest extends TradeRun {
    @Test
    public void theCartListsSelectsAndDeletesAndTheAccountCountFollows() throws Exception {
        // Kept so the test can make home current again after leaving the cart.
        Activity home = login(FAMILY_MOBILE, RAJESH);
        inCart("N", "12002", "SHY12002", "2500");
        inCart("N", "15587", "SHY15587", "3000");
        click(R.id.llAccount);
        assertEquals("2", accountCartCount());
        click(R.id.cvCart);
        next(CartActivity.class);
        assertTrue(shown().contains("Lumpsum (2)\n"));
        tapInRow("Scheme 12002", R.id.cart_checkbox);
        menu(R.id.action_delete);
        choose("Delete");
        assertEquals("Product has been deleted from your cart successfully.", toast());
        assertTrue(shown().contains("Scheme 12002"));
        assertFalse(shown().contains("Scheme 15587"));
        // Tapping the remaining row's box again leaves no line selected, so Next is refused with a
        // toast.
        tapInRow("Scheme 12002", R.id.cart_checkbox);
        clickText("Next");
        assertEquals("Please select at least one item to proceed.", toast());
        // No screen is started from the cart when the selection is empty.
        assertNull(shadowOf(screen()).peekNextStartedActivity());
        // Switches tabs away and back, so the account tab shows the count again after the
        // deletion.
        host.current = home;
        click(R.id.llDashboard);
        click(R.id.llAccount);
        assertEquals("1", accountCartCount());
    }

    @Test
    public void aRedemptionOfAllUnitsSaysSoInTheCart() throws Exception {
        login(FAMILY_MOBILE, RAJESH);
        // The amount is empty and all_units is Y; the row is expected to read All Units, with the
        // fixed folio that inCart sends.
        inCart("R", "12001", "SHY12001", "", "all_units", "Y");
        click(R.id.llAccount);
        click(R.id.cvCart);
        next(CartActivity.class);
        clickText("Sell (1)");
        assertTrue(shown(), shown().contains("Scheme 12001\nFolio #   4010012345/11\nUnits\nAll Units"));
    }

    /**
     * Finds the account fragment by its tag in the platform fragment manager, not the support one.
     */
    private String accountCartCount() {
        return ((TextView) screen().getFragmentManager().findFragmentByTag(AppConstants.Fragment.FRAGMENT_ACCOUNT)
                .getView().findViewById(R.id.tvCartCount)).getText().toString();
    }
}
