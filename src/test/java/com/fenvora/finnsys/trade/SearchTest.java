/*
 * Checks how schemes are found: by fund house and asset type with a name filter, through the
 * long-term-wealth card whose list depends on the investor's risk profile, and behind a
 * confirmation dialog for an investor whose profile does not fit the category. Row counts come
 * from the list's adapter, so rows laid out off screen are counted too.
 */
package com.fenvora.finnsys.trade;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.SchemeDetailActivity;
import com.fenvora.finnsys.activity.SearchActivity;
import com.fenvora.finnsys.activity.SearchResultsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchTest extends TradeRun {
    @Test
    public void schemesAreFoundByCategoryAndNameAndShowTheirDetails() throws Exception {
        login(FAMILY_MOBILE, RAJESH);
        click(R.id.llInvest);
        click(R.id.choose_container);
        next(SearchActivity.class);
        // Proceeding with nothing chosen asks for the fund house; opening the subcategory dropdown
        // before an asset type is refused the same way.
        click(R.id.rlProceed);
        assertEquals("Please select an AMC/ Fund House", toast());
        click(R.id.fund_sub_category_dropdown);
        assertEquals("Please select an Asset Type.", toast());
        click(R.id.amc_dropdown);
        choose("Sahyadri Mutual Fund");
        click(R.id.asset_dropdown);
        choose("Equity");
        click(R.id.rlProceed);
        Activity results = next(SearchResultsActivity.class);
        assertEquals(3, rows(R.id.schemes_recycler));
        type(R.id.name_filter, "tax saver");
        // Sleeps on the real clock before settle, so any work timed on the real clock after typing
        // has passed before the rows are counted.
        Thread.sleep(1000);
        settle();
        // The filter narrows the three Equity rows to two.
        assertEquals(2, rows(R.id.schemes_recycler));
        clickText("Sahyadri Tax Saver (ELSS) - Growth");
        next(SchemeDetailActivity.class);
        assertEquals("Equity - ELSS", text(R.id.tvAssetType));
        assertEquals("Capital growth with tax benefit under section 80C", text(R.id.tvSchemeObjective));

        // the row's Details button asks for the scheme again and shows the same objective
        host.current = results;
        RecyclerView list = (RecyclerView) results.findViewById(R.id.schemes_recycler);
        // Only the rows attached to the RecyclerView are searched, and every one showing the name
        // gets its Details tapped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Sahyadri Tax Saver (ELSS) - Growth".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.scheme_name)).getText())) {
                list.getChildAt(i).findViewById(R.id.rlDetails).performClick();
            }
        }
        // Settles after the loop so the tap's work completes before the next screen is checked.
        settle();
        next(SchemeDetailActivity.class);
        assertEquals("Capital growth with tax benefit under section 80C", text(R.id.tvSchemeObjective));
    }

    @Test
    public void recommendedFundsFollowTheInvestorsRiskProfile() throws Exception {
        login(FAMILY_MOBILE, RAJESH);
        click(R.id.cvLongTermWealth);
        next(SearchResultsActivity.class);
        assertTrue(shown().contains("For Long Term Wealth"));
        // The family login's investor gets four schemes.
        assertEquals(4, rows(R.id.schemes_recycler));
    }

    @Test
    public void aCategoryBeyondTheRiskProfileIsOpenedOnlyWhenConfirmed() throws Exception {
        // Another investor, on the single-member login, whose profile the dialog calls moderate.
        login(SINGLE_MOBILE, "Meera Iyer");
        click(R.id.cvLongTermWealth);
        assertTrue(dialogText().contains("The category is not suitable for moderate Risk Profile."));
        choose("Yes");
        next(SearchResultsActivity.class);
        // Once confirmed, only one scheme is listed.
        assertEquals(1, rows(R.id.schemes_recycler));
    }
}
