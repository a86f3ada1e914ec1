/*
 * Checks the advisor search screen, which looks up a distributor by ARN, mobile number or website;
 * search opens a fresh copy of that screen for each lookup. Each match is shown and confirmed on
 * the confirm screen. The test reads the requests StandInServer recorded for getArnInfo.php and
 * master.service.asp to see what the app sent.
 */
package com.fenvora.finnsys.start;

import android.content.Intent;
import android.view.View;

import com.fenvora.finnsys.AppRun;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.ARNActivity;
import com.fenvora.finnsys.activity.ConfirmARNActivity;
import com.fenvora.finnsys.activity.UserLoginActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.standin.StandInServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ARNActivity opens only in a common build (from the intro): it is opened as the intro opens it. */
public class AdvisorTest extends AppRun {
    /**
     * Fills one field and leaves the others empty, so each lookup goes by that field alone.
     */
    private void search(int field, String value) {
        host.open(new Intent(RuntimeEnvironment.getApplication(), ARNActivity.class));
        type(field, value);
        click(R.id.rlProceed);
    }

    @Test
    public void advisorFoundByArnIsShownAndConfirmed() throws Exception {
        search(R.id.arn_num, "29893");
        next(ConfirmARNActivity.class);
        assertEquals("SampleMF Wealth Advisors", text(R.id.company_name));
        assertEquals("402, Shanti Chambers, Linking Road, Bandra West, Mumbai, Maharashtra - 400050", text(R.id.company_address));
        assertEquals("Ramesh Nair", text(R.id.name));
        click(R.id.rlProceed);
        next(UserLoginActivity.class);
        // Confirming stores the advisor's email and ARN in the session before the login screen
        // opens.
        assertEquals("care@fund-portal.example", SessionUtil.getValueForKey(screen(), "advisor_email"));
        assertEquals("29893", SessionUtil.getValueForKey(screen(), "arn"));
        // The first recorded master.service.asp call carries no log parameter.
        assertFalse(StandInServer.requests("master.service.asp").get(0).containsKey("log"));
    }

    @Test
    public void advisorFoundByMobileOrWebsiteAndAnUnknownOneOrNoneRefused() throws Exception {
        search(R.id.mob_num, "9820012345");
        next(ConfirmARNActivity.class);
        assertEquals("SampleMF Wealth Advisors", text(R.id.company_name));
        search(R.id.arn_website, "https://www.fund-portal.example");
        next(ConfirmARNActivity.class);
        assertEquals("https://fund-portal.example", text(R.id.website));
        assertEquals("[{mob=9820012345}, {arn=www.fund-portal.example}]", StandInServer.requests("getArnInfo.php").toString());

        search(R.id.arn_num, "11111");
        next(ConfirmARNActivity.class);
        assertEquals("No Advisor Found", text(R.id.tvFound));
        assertTrue(text(R.id.tvInfo).startsWith("OOPS! We did not find any Financial Advisor"));
        // An unknown ARN still opens the confirm screen, but with its proceed button hidden; the
        // retry link then finishes that screen.
        assertEquals(View.GONE, screen().findViewById(R.id.rlProceed).getVisibility());
        clickText("Try again with different details");
        assertTrue(screen().isFinishing());

        search(R.id.arn_num, "");
        // With every field empty the search is refused with this toast.
        assertEquals("Please enter MF Distributor's valid mobile number or ARN or website to proceed further.", toast());
    }
}
