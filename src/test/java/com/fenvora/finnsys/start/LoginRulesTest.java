/*
 * Walks the login screen's mobile and OTP checks, the user choice and the profile form, asserting
 * the toast that each refusal shows. The first test searches the recorded master.service.asp
 * requests for the updateinvestor call. It then checks that the investor id and the email the
 * profile form sent match what the session saved.
 */
package com.fenvora.finnsys.start;

import android.view.View;

import com.fenvora.finnsys.AppRun;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.ChooseUserActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.ProfileActivity;
import com.fenvora.finnsys.activity.UserLoginActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.standin.StandInServer;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginRulesTest extends AppRun {
    @Test
    public void familyMemberCompletesTheProfileAndReachesTheDashboard() throws Exception {
        toLogin();
        enterOtp(FAMILY_MOBILE);
        next(ChooseUserActivity.class);
        clickText("Aarav Sharma");
        click(R.id.rlProceed);
        next(ProfileActivity.class);
        assertEquals("", text(R.id.etEmail));
        click(R.id.rlProceed);
        assertEquals("Please enter your email", toast());
        type(R.id.etEmail, "aarav.sharma@example.in");
        click(R.id.rlProceed);
        next(HomeActivity.class);
        assertTrue(shown().contains("Hi Aarav Sharma"));
        Map<String, String> update = null;
        // Scans every recorded call and keeps the last one whose svc is updateinvestor.
        for (Map<String, String> call : StandInServer.requests("master.service.asp")) {
            if ("updateinvestor".equals(call.get("svc"))) {
                update = call;
            }
        }
        assertEquals("1003", update.get("invid"));
        assertEquals("aarav.sharma@example.in", update.get("invemail"));
        assertEquals("aarav.sharma@example.in", SessionUtil.getValueForKey(screen(), "investorEmail"));
    }

    @Test
    public void emptyShortUnknownAndWrongEntriesAreRefused() throws Exception {
        toLogin();
        click(R.id.rlProceed);
        assertEquals("Please enter your mobile number", toast());
        // Five digits are refused as invalid.
        type(R.id.etMobile, "98765");
        click(R.id.rlProceed);
        assertEquals("Please enter a valid mobile number", toast());
        // A well-formed number the server does not know is refused, and the OTP field stays
        // hidden.
        type(R.id.etMobile, "9000000000");
        click(R.id.rlProceed);
        assertEquals("Mobile number is not registered", toast());
        assertEquals(View.GONE, screen().findViewById(R.id.etOtp).getVisibility());

        type(R.id.etMobile, FAMILY_MOBILE);
        click(R.id.rlProceed);
        assertEquals("OTP has been sent to your mobile number", toast());
        click(R.id.rlProceed);
        assertEquals("Please enter OTP", toast());
        String otp = StandInServer.lastOtp(FAMILY_MOBILE);
        // Picks a code that surely differs from the real one: 111111 if the OTP happens to be
        // 000000, otherwise 000000.
        type(R.id.etOtp, otp.equals("000000") ? "111111" : "000000");
        click(R.id.rlProceed);
        assertEquals("Invalid OTP", toast());
        // A wrong OTP keeps the user on the login screen.
        assertEquals(UserLoginActivity.class, screen().getClass());

        type(R.id.etOtp, otp);
        click(R.id.rlProceed);
        next(ChooseUserActivity.class);
        // Proceeding with no user chosen is refused.
        click(R.id.rlProceed);
        assertEquals("Please select at least one user to proceed", toast());
        clickText("Rajesh Kumar Sharma");
        click(R.id.rlProceed);
        next(ProfileActivity.class);
        type(R.id.etName, "");
        click(R.id.rlProceed);
        assertEquals("Please enter your name", toast());
        // Refusing an empty name leaves profile_updated empty in the session.
        assertEquals("", SessionUtil.getValueForKey(screen(), "profile_updated"));
    }
}
