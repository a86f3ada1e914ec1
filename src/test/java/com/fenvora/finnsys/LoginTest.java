/*
 * Covers a family member's full first-start login and what the home screen keeps when it is
 * rebuilt. Login goes through AppRun's path: mobile number, one-time password, investor choice,
 * profile confirmation, then home.
 */
package com.fenvora.finnsys;

import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.common.SessionUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppRun {
    @Test
    public void familyMemberLogsInAndReachesTheDashboard() throws Exception {
        login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        // isUserLoggedIn reads the stored session, so this checks that login was saved and not
        // only that home opened.
        assertTrue(SessionUtil.isUserLoggedIn(screen()));
        // Prints the home screen's text to the test output; it asserts nothing.
        System.out.println(shown());
    }

    /** Rebuilt as on rotation, home shows the dashboard it kept. */
    @Test
    public void theHomeScreenIsRebuiltWithItsDashboard() throws Exception {
        login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        // Builds a new home from the same intent and recreates it as a configuration change would;
        // the dashboard fragment must come back visible without another login.
        HomeActivity rebuilt = Robolectric.buildActivity(HomeActivity.class, screen().getIntent()).setup().recreate().get();
        assertTrue(rebuilt.getFragmentManager().findFragmentByTag("fragment_dashboard").isVisible());
    }
}
