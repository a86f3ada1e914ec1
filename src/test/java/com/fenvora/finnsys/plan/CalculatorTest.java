/*
 * Checks the calculator screen in its SIP, lumpsum and EMI forms: the computed amounts, the result
 * labels, and the pie of gain against money put in. Tests either reach the screen from the
 * dashboard after login or open it directly with a calculator_type extra. Inputs go in through the
 * amount, years and rate fields or through their seek bars. Proceed either adds a result fragment
 * or refuses with a toast.
 */
package com.fenvora.finnsys.plan;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.SeekBar;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CalculatorActivity;

import im.dacer.androidcharts.PieHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CalculatorTest extends PlanRun {

    /**
     * Types all three inputs, even empty ones, before proceeding, so each refusal check leaves
     * exactly one field blank.
     */
    private void calculate(String amount, String years, String percent) {
        type(R.id.etAmount, amount);
        type(R.id.etYears, years);
        type(R.id.etReturns, percent);
        click(R.id.rlProceed);
    }

    private void assertShows(String label, String value) {
        // Label and value must be consecutive lines of the shown text. On failure the message
        // carries the whole screen text.
        assertTrue(label + " " + value + " not in:\n" + shown(), shown().contains(label + "\n" + value + "\n"));
    }

    /** The pie's slices: the return (green), then the amount put in (orange). */
    private void assertPie(float gain, float invested) {
        // The slice list is a private field of the pie view, read by reflection, and percentages
        // are compared within 0.01.
        List<PieHelper> slices = ReflectionHelpers.getField(top(R.id.pie_view), "pieHelperList");
        assertEquals(gain, slices.get(0).getPercent(), 0.01);
        assertEquals(ContextCompat.getColor(screen(), R.color.color_23BC26), slices.get(0).getColor());
        assertEquals(invested, slices.get(1).getPercent(), 0.01);
        assertEquals(ContextCompat.getColor(screen(), R.color.app_orange), slices.get(1).getColor());
    }

    private void open(int calculatorType) {
        // The application context is used, so no logged-in screen is needed, and the extra picks
        // which calculator the activity builds.
        host.open(new Intent(RuntimeEnvironment.getApplication(), CalculatorActivity.class)
                .putExtra("calculator_type", calculatorType));
    }

    private int shownFragments() {
        // Counts the fragments attached to the calculator screen, which tells whether a result was
        // added.
        return ((FragmentActivity) screen()).getSupportFragmentManager().getFragments().size();
    }

    /** The dashboard's three calculators, each with its result and pie. */
    @Test
    public void dashboardCalculatorsComputeFromTheirInputs() throws Exception {
        Activity home = login(SINGLE_MOBILE, "Meera Iyer");
        clickText("SIP Calculator");
        next(CalculatorActivity.class);
        assertEquals("FV - SIP Calculator", screen().getTitle());
        calculate("2000", "5", "10");
        // 2000 a month for 60 months at 10/12 % a month, paid at each month's start, gives 2000 ×
        // 78.08 ≈ 1,56,165 against 1,20,000 put in.
        assertShows("Maturity Amount", "\u20b9 1,56,165");
        assertShows("Invested Amount", "\u20b9 1,20,000");
        assertShows("Wealth Gain", "\u20b9 36,165");
        // The gain of 36,165 is 23.16% of 1,56,165, and the 1,20,000 put in is the other 76.84%.
        assertPie(23.16f, 76.84f);

        screen().finish();
        // Finishing the calculator and returning to home lets the next clickText find the next
        // dashboard card.
        backTo(home);
        clickText("Lumpsum Calculator");
        next(CalculatorActivity.class);
        clickText("Half Yearly");
        calculate("50000", "3", "8");
        assertShows("Compounding Frequency", "Half Yearly");
        // 8% split in two gives 4% over 6 half-years: 50,000 × 1.04^6 ≈ 63,266, so the gain of
        // 13,266 is 20.97% of it.
        assertShows("Maturity Amount", "\u20b9 63,266");
        assertPie(20.97f, 79.03f);

        screen().finish();
        backTo(home);
        clickText("EMI Calculator");
        next(CalculatorActivity.class);
        calculate("500000", "5", "9");
        // 10,380 a month for 60 months makes 6,22,800, of which 1,22,800 is interest, or 19.72% of
        // the total.
        assertShows("Loan EMI", "\u20b9 10,380");
        assertShows("Total Interest Payable", "\u20b9 1,22,800");
        assertShows("Principal + Interest", "\u20b9 6,22,800");
        assertPie(19.72f, 80.28f);
    }

    /** Inputs set with the bars; quarterly instalments split the rate and the years in four. */
    @Test
    public void barsSetTheInputsAndQuarterlyInstalmentsCompoundEachQuarter() {
        open(1);
        type(R.id.etReturns, ".");
        // A lone dot leaves the rate bar at zero instead of failing to parse.
        assertEquals(0, ((SeekBar) screen().findViewById(R.id.sbPercent)).getProgress());
        ((SeekBar) screen().findViewById(R.id.sbAmount)).setProgress(10);
        ((SeekBar) screen().findViewById(R.id.sbYears)).setProgress(1);
        ((SeekBar) screen().findViewById(R.id.sbPercent)).setProgress(15);
        // Progress values of 10, 1 and 15 show in the fields as 10000, 2 years and 8%.
        assertEquals("10000", text(R.id.etAmount));
        assertEquals("2", text(R.id.etYears));
        assertEquals("8", text(R.id.etReturns));
        clickText("Quarterly");
        click(R.id.rlProceed);
        assertShows("Investment Frequency", "Quarterly");
        // 10,000 a quarter for 8 quarters is 80,000 put in, compounded at 2% a quarter to 87,547.
        assertShows("Maturity Amount", "\u20b9 87,547");
        assertShows("Invested Amount", "\u20b9 80,000");
    }

    /** An empty amount, period or rate is refused with its message, in the investment and the loan calculator. */
    @Test
    public void emptyInputsAreRefusedWithTheirMessage() {
        for (int calculatorType : new int[]{1, 3}) {
            open(calculatorType);
            calculate("", "10", "12");
            assertEquals("Please select amount", toast());
            calculate("5000", "", "12");
            assertEquals("Please select no of years", toast());
            calculate("5000", "10", "");
            assertEquals("Please select percentage", toast());
            // The screen still holds only one fragment after the three refusals, so no result was
            // shown.
            assertEquals(1, shownFragments());
        }
    }
}
