/*
 * Drives the PAN entry screen, reached from the home screen's KYC card, and checks what the
 * screen, the session and the recorded server calls show afterwards. One test follows a PAN the
 * registry does not know into the first video KYC screen. The other follows a compliant PAN back
 * to the dashboard. Both start from the same logged-in investor, and the greeting and the NEW_PAN
 * constant tie their steps together.
 */
package com.fenvora.finnsys.kyc;

import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.PanDetailsActivity;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.CaptchaFragment;
import com.fenvora.finnsys.standin.StandInServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PanCheckTest extends KycRun {
    /** The KYC card leads to the PAN check; a malformed PAN is caught, a new one is led into video KYC. */
    @Test
    public void aNewPanIsLedIntoVideoKyc() throws Exception {
        loginAarav();
        assertTrue(shown().contains("Your KYC is not completed yet"));
        clickText("GET KYC DONE");
        go(PanDetailsActivity.class);
        assertEquals("PAN Number is required", toast());
        // The lower-case form of the PAN is refused as invalid, so typed letters are not accepted
        // in lower case.
        type(R.id.etPan, "abcde1234f");
        click(R.id.rlProceed);
        assertEquals("Please enter a valid PAN Number.", toast());

        type(R.id.etPan, NEW_PAN);
        click(R.id.rlProceed);
        assertEquals("You are not KYC compliant", text(R.id.tvKycStatus));
        // The entered PAN is kept in the session under "pan", and the server is told of it with an
        // UNKNOWN KYC status before any video step.
        assertEquals(NEW_PAN, SessionUtil.getValueForKey(screen(), "pan"));
        assertTrue(calls("updateinvestor").stream().anyMatch(call -> NEW_PAN.equals(call.get("invpan"))));
        assertEquals("UNKNOWN", lastCall("updateinvestor").get("kycstat"));

        click(R.id.rlProceed);
        go(VideoKYCActivity.class);
        assertEquals("Hi Aarav Sharma", ((TextView) view(R.id.tvInvestorName)).getText().toString());
        // No step of the progress bar is set on the greeting screen before proceeding.
        assertNull(step());
        tap(R.id.rlProceed);
        assertTrue(top() instanceof CaptchaFragment);
        // Exactly one login call and one captcha call are made, so proceeding repeats neither.
        assertEquals(1, StandInServer.requests("kyc/v1/channels/login").size());
        assertEquals(1, StandInServer.requests("kyc/v1/organs/captchax/captchas").size());
    }

    /** A PAN the registry knows as KYC compliant is told so; the dashboard then asks for a transaction account. */
    @Test
    public void aKnownPanShowsItsStatus() throws Exception {
        loginAarav();
        clickText("GET KYC DONE");
        go(PanDetailsActivity.class);
        type(R.id.etPan, "BCDPS5678L");
        click(R.id.rlProceed);
        assertEquals("You are already KYC compliant", text(R.id.tvKycStatus));
        // A compliant PAN stores "OK" as kyc_stat. After that the dashboard offers the transaction
        // account in place of the KYC card.
        assertEquals("OK", SessionUtil.getValueForKey(screen(), "kyc_stat"));
        click(R.id.rlProceed);
        go(HomeActivity.class);
        assertTrue(shown().contains("Create Transaction A/C"));
    }
}
