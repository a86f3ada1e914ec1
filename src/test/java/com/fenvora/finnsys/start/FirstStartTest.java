/*
 * Follows a first launch through the advisor lookup and login, then relaunches twice to check what
 * later starts skip. The second test opens the intro and tutorial screens directly and pages
 * through them to the advisor search and the login screen. The first test checks that the recorded
 * getArnInfo.php requests stay at one across all three launches.
 */
package com.fenvora.finnsys.start;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.fenvora.finnsys.AppRun;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.ARNActivity;
import com.fenvora.finnsys.activity.AppIntroActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.TutorialActivity;
import com.fenvora.finnsys.activity.UserLoginActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.standin.StandInServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class FirstStartTest extends AppRun {
    @Test
    public void firstStartFindsTheAdvisorThenASecondStartSkipsWhatIsDone() throws Exception {
        // toLogin reaches the login screen, and by then the ARN lookup has been made once.
        toLogin();
        assertEquals("[{arn=29893}]", StandInServer.requests("getArnInfo.php").toString());
        assertEquals("SampleMF Wealth Advisors", SessionUtil.getValueForKey(screen(), "advisor_name"));
        assertEquals(View.GONE, screen().findViewById(R.id.etOtp).getVisibility());
        // followNext finds no further screen within 3000, so no update screen follows the login
        // screen.
        assertFalse("no update is due", host.followNext(3000));

        // A second launch, with the advisor already known, goes straight to login.
        host.launch();
        next(UserLoginActivity.class);
        enterOtp(SINGLE_MOBILE);
        next(com.fenvora.finnsys.activity.ChooseUserActivity.class);
        clickText("Meera Iyer");
        click(R.id.rlProceed);
        next(com.fenvora.finnsys.activity.ProfileActivity.class);
        click(R.id.rlProceed);
        next(HomeActivity.class);

        // A third launch, logged in and with the profile done, goes straight to home and makes no
        // new ARN request.
        host.launch();
        next(HomeActivity.class);
        assertTrue(shown().contains("Meera Iyer"));
        assertEquals(1, StandInServer.requests("getArnInfo.php").size());
    }

    /** Only a common build opens the intro (and nothing opens the tutorial): they are opened as the code opens them. */
    @Test
    public void introPagesThroughToTheAdvisorSearchAndTheTutorialToLogin() throws Exception {
        host.open(new Intent(RuntimeEnvironment.getApplication(), AppIntroActivity.class));
        ViewPager pager = screen().findViewById(R.id.pager);
        assertTrue(shown().contains("Learn & Plan"));
        click(R.id.btNext);
        click(R.id.btNext);
        // Two taps move from page 0 to page 2, where skip is hidden; a third tap leaves the intro
        // for the advisor search.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, screen().findViewById(R.id.tvSkip).getVisibility());
        assertTrue(shown().contains("Invest & Track"));
        click(R.id.btNext);
        next(ARNActivity.class);
        // Finishing the intro sets on_boarding_completed to "1" in the session.
        assertEquals("1", SessionUtil.getValueForKey(screen(), "on_boarding_completed"));

        host.open(new Intent(RuntimeEnvironment.getApplication(), AppIntroActivity.class));
        click(R.id.tvSkip);
        next(ARNActivity.class);

        host.open(new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class));
        assertNotNull(((ImageView) screen().findViewById(R.id.indicator1)).getDrawable());
        ViewPager tutorial = screen().findViewById(R.id.container);
        // Jumping to page 3 hides the skip button, and start now leads to login.
        tutorial.setCurrentItem(3);
        settle();
        assertEquals(View.GONE, screen().findViewById(R.id.skip_button).getVisibility());
        click(R.id.start_now);
        next(UserLoginActivity.class);

        host.open(new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class));
        click(R.id.skip_button);
        next(UserLoginActivity.class);
    }
}
