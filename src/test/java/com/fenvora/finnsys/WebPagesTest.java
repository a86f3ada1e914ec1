/*
 * Two Robolectric journeys that each end on WebViewActivity and check its title and what its web
 * view was given: the advisor locator is loaded as a URL, the risk-profiling article as inline
 * HTML. The advisor journey switches on the static Config.IS_COMMON flag and resets it in a
 * finally, so the flag never stays on for later tests, even after a failure.
 */
package com.fenvora.finnsys;

import android.webkit.WebView;

import com.fenvora.finnsys.activity.ARNActivity;
import com.fenvora.finnsys.activity.AppIntroActivity;
import com.fenvora.finnsys.activity.EditProfileActivity;
import com.fenvora.finnsys.activity.ImportanceOfAdvisorActivity;
import com.fenvora.finnsys.activity.WebViewActivity;
import com.fenvora.finnsys.common.Config;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web pages the app opens, each under its own title. */
public class WebPagesTest extends AppRun {
    /**
     * Reads from whatever screen() currently returns, so it is only meaningful once
     * WebViewActivity has been opened.
     */
    private WebView webView() {
        return (WebView) screen().findViewById(R.id.webView);
    }

    @Test
    public void importanceOfAnAdvisorLeadsToTheAdvisorLocator() throws Exception {
        // Set before launch so the whole journey runs with the flag on; being static, it would
        // otherwise stay set for every later test.
        Config.IS_COMMON = true;
        try {
            host.launch();
            next(AppIntroActivity.class);
            click(R.id.tvSkip);
            next(ARNActivity.class);
            clickText("Don't have your advisor's details?");
            next(ImportanceOfAdvisorActivity.class);
            // The first argument is the failure message, so a failed check prints the whole screen
            // text.
            assertTrue(shown(), shown().startsWith("Why invest through an advisor?"));
            click(R.id.rlProceed);
            next(WebViewActivity.class);
            assertEquals("Find Advisor", screen().getTitle().toString());
            assertEquals("https://www.amfiindia.com/locate-your-nearest-mutual-fund-distributor-details",
                    shadowOf(webView()).getLastLoadedUrl().trim());
        } finally {
            Config.IS_COMMON = false;
        }
    }

    @Test
    public void riskProfilingArticleOpensAsAPage() throws Exception {
        login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        click(R.id.llAccount);
        // The edit-profile link sits in the account fragment, found by its tag through the
        // framework fragment manager and clicked directly; settle() lets that click's work run
        // before next() looks for the new screen.
        screen().getFragmentManager().findFragmentByTag("fragment_account").getView().findViewById(R.id.llEditProfile).performClick();
        settle();
        next(EditProfileActivity.class);
        click(R.id.tvLearn);
        next(WebViewActivity.class);
        assertEquals("Article", screen().getTitle().toString());
        // The article comes through loadDataWithBaseURL, not a URL, so the check reads the data of
        // the last such call and looks for its heading.
        assertTrue(shadowOf(webView()).getLastLoadDataWithBaseURL().data.contains("<h4>Why Risk profiling is so important ?</h4>"));
    }
}
