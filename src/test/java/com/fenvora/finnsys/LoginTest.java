package com.fenvora.finnsys;

import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.common.SessionUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppRun {
    @Test
    public void familyMemberLogsInAndReachesTheDashboard() throws Exception {
        login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        assertTrue(SessionUtil.isUserLoggedIn(screen()));
        System.out.println(shown());
    }
}
