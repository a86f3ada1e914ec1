/*
 * Drives the learn tab after a family login, checking how posts are listed, filtered and opened.
 * Articles render into a WebView, so page() fires the shadow's finished-load callbacks and returns
 * the HTML the app passed in, letting the test read the article body. A related article replaces
 * the article in place on the same screen. The proceed button then opens scheme details, search
 * results or the search screen, depending on the article shown.
 */
package com.fenvora.finnsys;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.fenvora.finnsys.activity.ArticleDetailsActivity;
import com.fenvora.finnsys.activity.SchemeDetailActivity;
import com.fenvora.finnsys.activity.SearchActivity;
import com.fenvora.finnsys.activity.SearchResultsActivity;
import com.fenvora.finnsys.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The learn tab: news and articles listed, an article read with its related articles and its scheme. */
public class LearnTest extends AppRun {
    /**
     * The tip's full description, expected word for word both in the list and in the article page,
     * so any change to the server's text must be matched here.
     */
    private static final String EMERGENCY_FUND = "Six months of expenses in a liquid fund: keep your emergency money where it"
            + " earns more than a savings account, stays safe, and can be redeemed within a business day when you need it.";

    /** The article's page as the WebView finishes loading it; returns the HTML it was given. */
    private String page() {
        WebView webView = (WebView) screen().findViewById(R.id.webView);
        // Firing the load callbacks lets the screen do whatever it does once a page finishes
        // before its content is read; the settle that follows lets those updates land.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        settle();
        // Returns the data of the last loadDataWithBaseURL call, so this reads the article only
        // while the screen loads it that way.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void articleIsListedAndReadWithItsRelatedArticlesAndScheme() throws Exception {
        login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        click(R.id.llLearn);
        // Replacing a space followed by a line break with a single space rejoins text that the
        // screen dump split after a space, so the long description compares as one line.
        String list = shown().replace(" \n", " ");
        assertTrue(list, list.contains("Tips\nBuild an emergency fund first\n" + EMERGENCY_FUND + "\nRead More"));
        assertTrue(list, list.contains("News\nRBI keeps the repo rate unchanged\n"));

        clickText("Build an emergency fund first");
        next(ArticleDetailsActivity.class);
        assertTrue(page().contains(EMERGENCY_FUND));
        // The WebView body is not part of the screen text, so what remains is the category label,
        // the proceed button and the one related article.
        assertEquals("Tips\nInvest Now\nRelated Articles\nRBI keeps the repo rate unchanged", shown());

        click(R.id.rlProceed);
        next(SchemeDetailActivity.class);
        assertEquals("Sahyadri Liquid Fund - Growth", text(R.id.tvSchemeName));
        assertEquals("Debt - Liquid", text(R.id.tvAssetType));
    }

    @Test
    public void filterAsksForAChoiceThenListsOnlyThatKind() throws Exception {
        login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        click(R.id.llLearn);
        // Views are looked up in the learn fragment, found by its tag, so ids that other tabs also
        // use cannot match.
        View learn = screen().getFragmentManager().findFragmentByTag("fragment_learn").getView();
        learn.findViewById(R.id.imgFilter).performClick();
        settle();
        Dialog filter = ShadowDialog.getLatestDialog();
        // Done with nothing chosen must only toast and keep the dialog open, which is why the same
        // dialog object is used again below.
        filter.findViewById(R.id.tvDone).performClick();
        settle();
        assertEquals("Please select an option.", toast());

        // clickIn clicks every matching TextView in the dialog, not just the first one it finds.
        clickIn(filter.getWindow().getDecorView(), "News");
        filter.findViewById(R.id.tvDone).performClick();
        settle();
        String posts = AppHost.screenText(learn.findViewById(R.id.rvNewsAndArticles));
        assertTrue(posts, posts.startsWith("News\nRBI keeps the repo rate unchanged\n"));
        // Only the news category may remain: none of the other category labels may appear anywhere
        // in the list.
        assertFalse(posts, posts.contains("Tips") || posts.contains("Article") || posts.contains("Announcement"));
    }

    @Test
    public void relatedArticleReplacesTheArticleAndLeadsToItsCategoryOrToSearch() throws Exception {
        login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        android.app.Activity home = screen();
        click(R.id.llLearn);
        clickText("Build an emergency fund first");
        next(ArticleDetailsActivity.class);
        page();
        // Tapping a related article swaps the article on the same screen: no next() is awaited,
        // and page() reads the newly loaded HTML.
        clickText("RBI keeps the repo rate unchanged");
        assertTrue(page().contains("What it means for debt fund investors"));
        // The labels swap too: the news item now lists the tip as its own related article.
        assertEquals("News\nInvest Now\nRelated Articles\nBuild an emergency fund first", shown());

        click(R.id.rlProceed);
        next(SearchResultsActivity.class);
        String schemes = shown();
        // Scheme rows show the asset type as its category and subcategory joined by ' : '.
        assertTrue(schemes, schemes.contains("Sahyadri Liquid Fund - Growth\nDebt : Liquid"));

        // Back to home without closing the opened screens; the learn tab is still the one shown
        // there, so another post can be tapped directly.
        host.current = home;
        clickText("Office closed on 25 December");
        next(ArticleDetailsActivity.class);
        page();
        // This post has no related articles, so the heading is absent and proceed opens the plain
        // search screen instead of results.
        assertFalse(shown().contains("Related Articles"));
        click(R.id.rlProceed);
        next(SearchActivity.class);
    }

    /**
     * Unlike AppRun.find, this walks hidden views too and clicks the TextView itself, not the
     * nearest clickable parent.
     */
    private void clickIn(View root, String text) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            root.performClick();
        } else if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                clickIn(((android.view.ViewGroup) root).getChildAt(i), text);
            }
        }
    }
}
