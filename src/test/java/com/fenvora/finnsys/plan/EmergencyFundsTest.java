/*
 * Follows the Invest tab's emergency funds screen to both of its ways out: the My Purse screen and
 * the fund search. The second branch starts only after the first screen is finished and the
 * emergency screen is back on top.
 */
package com.fenvora.finnsys.plan;

import android.app.Activity;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.InvestForEmergencyFundsActivity;
import com.fenvora.finnsys.activity.MyPurseActivity;
import com.fenvora.finnsys.activity.SearchActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EmergencyFundsTest extends PlanRun {

    /** Invest tab, emergency funds: My Purse, or the schemes to choose from. */
    @Test
    public void emergencyFundsLeadToMyPurseOrTheFundSearch() throws Exception {
        login(SINGLE_MOBILE, "Meera Iyer");
        click(R.id.llInvest);
        clickText("Emergency Funds");
        Activity emergency = next(InvestForEmergencyFundsActivity.class);
        assertEquals("Invest in Emergency Funds", emergency.getTitle());
        clickText("Invest in My Purse");
        next(MyPurseActivity.class);

        screen().finish();
        // Returns to the saved emergency screen, so Choose Funds is clicked there and not on My
        // Purse.
        backTo(emergency);
        clickText("Choose Funds");
        next(SearchActivity.class);
    }
}
