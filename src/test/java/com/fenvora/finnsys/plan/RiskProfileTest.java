package com.fenvora.finnsys.plan;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.RadioButton;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateUpdateRiskProfileActivity;
import com.fenvora.finnsys.activity.EditProfileActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.SearchResultsActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RiskProfileTest extends PlanRun {

    /** Rajesh, whose profile is Aggressive, from the account tab to his risk profile screen. */
    private Activity toRiskProfile() throws Exception {
        Activity home = login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        click(R.id.llAccount);
        assertEquals("Aggressive", text(R.id.tvRiskProfile));
        click(R.id.llEditProfile);
        next(EditProfileActivity.class);
        return home;
    }

    /** Picks the answer in the question's list. */
    private void answer(int question, String answer) {
        ((TextInputLayout) top(question)).getEditText().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View list = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(list, answer).performClick();
        list.findViewById(R.id.tvDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The questionnaire's answers give the profile that the account tab then shows. */
    @Test
    public void answersGiveTheProfileShown() throws Exception {
        Activity home = toRiskProfile();
        // each asset type with its suggested share, none passed in, and its actual share of the portfolio
        assertTrue(shown().matches("(?s).*\nEquity\n0%\n[1-9][0-9.]*%\n.*"));
        click(R.id.rlProceed);
        tapTop(R.id.rlProceed);
        assertEquals("Qualification is required.", toast());
        answer(R.id.inputQualification, "Under Graduate");
        answer(R.id.inputOccupation, "Retired");
        answer(R.id.inputEmploymentLevel, "Junior");
        answer(R.id.inputEarningMembers, "1");
        answer(R.id.inputDependentMembers, "None");
        tapTop(R.id.rlProceed);
        assertEquals(View.VISIBLE, top(R.id.llSecond).getVisibility());
        tapTop(R.id.rlProceed);
        assertEquals("Own Home is required.", toast());
        answer(R.id.inputOwnHome, "No");
        answer(R.id.inputSavings, "Less than 10% of income");
        answer(R.id.inputAssets, "Less than 3 months of expenses");
        answer(R.id.inputExpectation, "Keep my capital safe");
        answer(R.id.inputDecisions, "Sell all if the market falls 20%");
        answer(R.id.inputDefineRisk, "Loss");
        tapTop(R.id.rlProceed);
        next(EditProfileActivity.class);

        screen().finish();
        backTo(home);
        click(R.id.llDashboard);
        click(R.id.llAccount);
        assertEquals("Conservative", text(R.id.tvRiskProfile));
    }

    /** A profile chosen by hand is shown, and the funds recommended for long-term wealth follow it. */
    @Test
    public void changedProfileIsShownAndItsFundsRecommended() throws Exception {
        toRiskProfile();
        click(R.id.rlChangeProfile);
        next(CreateUpdateRiskProfileActivity.class);
        click(R.id.rbVeryAggressive);
        click(R.id.rlProceed);
        next(HomeActivity.class);
        assertEquals("Very Aggressive", text(R.id.tvRiskProfile));

        click(R.id.llDashboard);
        clickText("Long Term Wealth");
        next(SearchResultsActivity.class);
        // a high-risk fund, recommended to very aggressive investors alone
        assertTrue(shown().contains("Ganga Midcap Opportunities Fund - Growth"));
    }

    /** Where the device writes decimals with a comma, the portfolio's actual shares still show. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void sharesShowWhereDecimalsTakeAComma() throws Exception {
        toRiskProfile();
        assertTrue(shown().matches("(?s).*\nEquity\n0%\n[1-9][0-9.]*%\n.*"));
    }

    /** Proceeding with the profile shown as chosen keeps it. */
    @Test
    public void proceedingWithTheShownProfileKeepsIt() throws Exception {
        toRiskProfile();
        click(R.id.rlChangeProfile);
        next(CreateUpdateRiskProfileActivity.class);
        assertTrue(((RadioButton) screen().findViewById(R.id.rbAggressive)).isChecked());
        click(R.id.rlProceed);
        next(HomeActivity.class);
        assertEquals("Aggressive", text(R.id.tvRiskProfile));
    }
}
