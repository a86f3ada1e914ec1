/*
 * Checks the shared formatting and session helpers directly, without launching any screen, using
 * Robolectric only for an Android context. Amounts must use Indian digit grouping, and large ones
 * the short lakh and crore suffixes. Dates convert between patterns and fall back to the input
 * when it does not parse. Clearing the session ends the login but leaves the stored advisor name
 * in place.
 */
package com.fenvora.finnsys;

import android.content.Context;

import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The shared rules the screens rest on: amounts, dates and the session. */
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {
    @Test
    public void amountsUseIndianGroupingAndLakhCroreSuffixes() {
        // Indian grouping puts a comma after the last three digits and then after every two:
        // 1234567.5 becomes 12,34,567.5, and the fraction keeps its single digit.
        assertEquals("12,34,567.5", Utility.currencyFormat(1234567.5));
        assertEquals("999", Utility.currencyFormat(999));
        assertEquals("-1,00,000", Utility.currencyFormat(-100000));
        // Below one lakh the suffix form falls back to plain grouping; 2500000 is 25 lakh and
        // 15000000 is 1.5 crore, one crore being 10,000,000.
        assertEquals("99,999", Utility.currencySuffixFormat(99999));
        assertEquals("25 Lakh", Utility.currencySuffixFormat(2500000));
        assertEquals("1.5 Cr", Utility.currencySuffixFormat(15000000));
    }

    @Test
    public void datesChangeFormatAndUnreadableOnesStayAsTheyAre() {
        assertEquals("05 Mar 2021", DateUtils.changeDateFormat("05/03/2021", "dd/MM/yyyy", "dd MMM yyyy"));
        // Input that does not match the source pattern is returned unchanged rather than raising
        // an error.
        assertEquals("not a date", DateUtils.changeDateFormat("not a date", "dd/MM/yyyy", "dd MMM yyyy"));
        assertFalse(DateUtils.isValidDate("2021-03-05", "dd/MM/yyyy"));
        // 21 takes st but 12 takes th, so the suffix cannot come from the last digit alone: the
        // teens are an exception.
        assertEquals("st", Utility.getDayNumberSuffix(21));
        assertEquals("th", Utility.getDayNumberSuffix(12));
    }

    @Test
    public void clearingTheSessionLogsOutButKeepsTheAdvisor() {
        Context context = RuntimeEnvironment.getApplication();
        SessionUtil.saveValueForKey(context, "investorId", "1001");
        SessionUtil.saveValueForKey(context, "advisor_name", "SampleMF Wealth Advisors");
        // Saving these two keys in a fresh application context is enough for the session to count
        // as logged in.
        assertTrue(SessionUtil.isUserLoggedIn(context));
        SessionUtil.clearSession(context);
        assertFalse(SessionUtil.isUserLoggedIn(context));
        assertEquals("SampleMF Wealth Advisors", SessionUtil.getValueForKey(context, "advisor_name"));
    }
}
