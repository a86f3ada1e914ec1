/*
 * Checks that logging out from the account tab clears the login and profile keys but keeps the
 * advisor, so the next launch opens login. It also checks that when the restarted server no longer
 * knows a session, the next launch logs the user out.
 */
package com.fenvora.finnsys.start;

import com.fenvora.finnsys.AppRun;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.UserLoginActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.standin.StandInServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LogoutTest extends AppRun {
    @Test
    public void logoutFromAccountClearsTheSessionAndShowsLogin() throws Exception {
        login(SINGLE_MOBILE, "Meera Iyer");
        click(R.id.llAccount);
        click(R.id.tvLogout);
        next(UserLoginActivity.class);
        assertFalse(SessionUtil.isUserLoggedIn(screen()));
        assertEquals("", SessionUtil.getValueForKey(screen(), "password"));
        assertEquals("", SessionUtil.getValueForKey(screen(), "profile_updated"));
        assertEquals("SampleMF Wealth Advisors", SessionUtil.getValueForKey(screen(), "advisor_name"));

        // The advisor is kept, so a new launch goes straight to login.
        host.launch();
        next(UserLoginActivity.class);
    }

    @Test
    public void aSessionTheServerNoLongerKnowsLogsOut() throws Exception {
        login(SINGLE_MOBILE, "Meera Iyer");
        // After the restart the launch still reaches home first, then is sent back to login with
        // the login flag cleared.
        StandInServer.stop();
        StandInServer.start();
        host.launch();
        next(HomeActivity.class);
        next(UserLoginActivity.class);
        assertFalse(SessionUtil.isUserLoggedIn(screen()));
    }
}
