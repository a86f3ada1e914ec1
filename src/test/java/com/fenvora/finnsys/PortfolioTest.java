/*
 * Checks the portfolio screens against what the server itself returns, rather than against fixed
 * numbers. ask posts a form-encoded master.service.asp call outside the app, with the logged-in
 * investor's stored username and password, and returns the JSON reply. Expected values are derived
 * from that data and formatted with the app's own Utility.currencyFormat, so a change in the
 * server's data does not break a test. Screens are read through list rows, fragment views and
 * dialogs, and host.current is pointed back at home whenever a test moves on to another entry.
 * Tests that read whole lists run at a tall screen size, so that every row is laid out as a child.
 */
package com.fenvora.finnsys;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvora.finnsys.activity.AddToRedeemSwitchCartActivity;
import com.fenvora.finnsys.activity.AssetAllocationActivity;
import com.fenvora.finnsys.activity.ChooseUserActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.LatestTransactionsActivity;
import com.fenvora.finnsys.activity.MyInvestmentsActivity;
import com.fenvora.finnsys.activity.MySipActivity;
import com.fenvora.finnsys.activity.NotificationActivity;
import com.fenvora.finnsys.activity.PanDetailsActivity;
import com.fenvora.finnsys.activity.ProfileActivity;
import com.fenvora.finnsys.activity.SearchResultsActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.host.AppHost;
import com.fenvora.finnsys.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The investor's portfolio: dashboard, family switch, investments, asset allocation, SIPs, transactions, inbox. */
public class PortfolioTest extends AppRun {
    private View home(String tag) {
        // Home's tabs are framework fragments found by tag; a tag whose fragment has not been
        // added yet gives null and the call throws.
        return screen().getFragmentManager().findFragmentByTag(tag).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the stand-in answers the logged-in investor for a call, asked beside the app. */
    private JSONObject ask(String svc, String... fields) throws Exception {
        // Only the extra fields are URL-encoded; svc and the stored credentials go into the body
        // as they are.
        StringBuilder body = new StringBuilder("svc=" + svc + "&log=" + SessionUtil.getValueForKey(screen(), "username")
                + "&pwd=" + SessionUtil.getValueForKey(screen(), "password"));
        // fields is read as name and value pairs: ask("xirr", "invid", "1001") sends invid=1001,
        // and an odd count throws on the missing value.
        for (int i = 0; i < fields.length; i += 2) {
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        // The URL is built from the app's own base URL setting, so the test asks whichever server
        // the app is talking to.
        HttpURLConnection connection = (HttpURLConnection) new URL(URLConstants.getBaseUrl(screen())
                + "master.service.asp").openConnection();
        // With output enabled, writing the body makes HttpURLConnection send the request as a
        // POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole reply is read as UTF-8 and parsed as one JSON object; a reply that is not a
        // JSON object throws.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Sums one column across the rows after dropping thousands commas, then formats the total as
     * the app does: rows of 1,500 and 2,500.5 give ₹4,000.5.
     */
    private static String rupees(JSONArray rows, String key) throws Exception {
        double sum = 0;
        for (int i = 0; i < rows.length(); i++) {
            sum += Double.parseDouble(rows.getJSONObject(i).getString(key).replace(",", ""));
        }
        return "₹" + Utility.currencyFormat(sum);
    }

    /**
     * Unlike AppRun.find, this also matches hidden views; it returns the first TextView, depth
     * first, whose text equals the entry.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText() {
        return AppHost.screenText(dialog().getWindow().getDecorView());
    }

    /** Chooses an entry of the app's list dialog and confirms it. */
    private void pick(String entry) {
        // The entry is clicked first and Done confirms it; an entry not in the dialog leaves find
        // returning null and the click throws a NullPointerException.
        find(dialog().getWindow().getDecorView(), entry).performClick();
        dialog().findViewById(R.id.tvDone).performClick();
        settle();
    }

    /** The rows of an investments tab: scheme name, folio line and current value of each. */
    private static List<String[]> rows(View tab) {
        List<String[]> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.investments_recycler);
        // Only rows laid out as children are read, so the list must be tall enough to bind every
        // row; rows without a scheme name are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.scheme_name) != null) {
                rows.add(new String[]{text(row, R.id.scheme_name), text(row, R.id.folio_number), text(row, R.id.current_value)});
            }
        }
        return rows;
    }

    private View investmentsTab(int position) {
        ViewPager pager = (ViewPager) screen().findViewById(R.id.investments_pager);
        // Pages come from the adapter's registered fragments, so a tab must already have been
        // created by the pager before it is read.
        return ((MyInvestmentsActivity.InvestmentPagerAdapter) pager.getAdapter()).getRegisteredFragment(position).getView();
    }

    /** Aarav's profile has no e-mail, so his first login fills one in. */
    private Activity loginAarav() throws Exception {
        toLogin();
        enterOtp(FAMILY_MOBILE);
        next(ChooseUserActivity.class);
        clickText("Aarav Sharma");
        click(R.id.rlProceed);
        next(ProfileActivity.class);
        type(R.id.etEmail, "aarav@example.in");
        click(R.id.rlProceed);
        return next(HomeActivity.class);
    }

    @Test
    public void dashboardShowsTheServersValueXirrArticleAndRecommendedFunds() throws Exception {
        login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        View dashboard = home("fragment_dashboard");
        // The current value must equal the sum of currval over the investor's pandl rows,
        // formatted the way the app formats it.
        assertEquals(rupees(ask("pandl", "invid", "1001").getJSONArray("results"), "currval"), text(dashboard, R.id.tvCurrentValue));
        // XIRR is shown as the server's figure with ' P.A' appended.
        assertEquals(ask("xirr", "invid", "1001", "constyp", "1").getString("xirr") + " P.A", text(dashboard, R.id.tvXIRR));
        JSONObject post = ask("newsandarticles", "for_dashboard", "1").getJSONArray("posts").getJSONObject(0);
        assertEquals(post.getString("title"), text(dashboard, R.id.tvTitle));
        // The post's description is split across two text views; joined, they must equal the
        // server's desc.
        assertEquals(post.getString("desc"), text(dashboard, R.id.tvDescription) + text(dashboard, R.id.tvDescription2));
        // The account status card stays hidden for this investor, unlike the member with pending
        // KYC in the last test.
        assertEquals(View.GONE, dashboard.findViewById(R.id.cvAccountStatus).getVisibility());

        clickText("Tax Savings");
        next(SearchResultsActivity.class);
        JSONArray recom = ask("fundrecom").getJSONArray("recom");
        for (int i = 0; i < recom.length(); i++) {
            // Only the recommendation with catg_id 3 is compared; its scheme list, as JSON text,
            // must match the scheme_ids extra exactly.
            if ("3".equals(recom.getJSONObject(i).getString("catg_id"))) {
                assertEquals(recom.getJSONObject(i).getJSONArray("schemelist").toString(),
                        screen().getIntent().getStringExtra("scheme_ids"));
            }
        }

        // started again, the dashboard asks for the funds of the investor's stored risk profile
        host.launch();
        // A new launch with the session still stored skips login and goes straight to home.
        next(HomeActivity.class);
        // The recorded master service calls are scanned in order, so the last fundrecom call found
        // is the one checked.
        List<Map<String, String>> asked = StandInServer.requests("master.service.asp");
        String riskId = null;
        for (Map<String, String> request : asked) {
            if ("fundrecom".equals(request.get("svc"))) {
                riskId = request.get("risk_id");
            }
        }
        // The last recorded fundrecom call must carry risk_id 3.
        assertEquals("3", riskId);
    }

    @Test
    public void switchingTheInvestorMovesTheDashboardAndTheInvestments() throws Exception {
        Activity home = login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        // The dashboard fragment is kept so the test can show that switching the investor reuses
        // it and redraws the same views.
        Fragment dashboard = screen().getFragmentManager().findFragmentByTag("fragment_dashboard");
        click(R.id.llAccount);
        click(R.id.llChangeUser);
        clickText("Aarav Sharma");
        click(R.id.llDashboard);
        // assertSame shows the tab switch revealed the existing fragment rather than creating a
        // new one, while the account tab was only hidden.
        assertSame(dashboard, screen().getFragmentManager().findFragmentByTag("fragment_dashboard"));
        assertTrue(screen().getFragmentManager().findFragmentByTag("fragment_account").isHidden());
        assertEquals("Hi Aarav Sharma", text(dashboard.getView(), R.id.tvInvestorName));
        assertEquals(rupees(ask("pandl", "invid", "1003").getJSONArray("results"), "currval"),
                text(dashboard.getView(), R.id.tvCurrentValue));
        // The goals card is hidden for a single member and comes back for the whole group.
        assertEquals(View.GONE, dashboard.getView().findViewById(R.id.cvGoals).getVisibility());

        click(R.id.llAccount);
        click(R.id.rlFolio);
        next(MyInvestmentsActivity.class);
        List<String[]> rows = rows(investmentsTab(0));
        assertEquals(1, rows.size());
        // The switched member holds exactly one scheme in the first investments tab.
        assertEquals("Konark Nifty 50 Index Fund - Growth", rows.get(0)[0]);

        // Back at home the account tab is still the one shown, so change user can be tapped
        // directly.
        host.current = home;
        click(R.id.llChangeUser);
        clickText("All Members");
        click(R.id.llDashboard);
        assertEquals("Hi All Members", text(dashboard.getView(), R.id.tvInvestorName));
        // The whole group is asked for by group_id instead of invid.
        assertEquals(rupees(ask("pandl", "group_id", "55").getJSONArray("results"), "currval"),
                text(dashboard.getView(), R.id.tvCurrentValue));
        assertEquals(View.VISIBLE, dashboard.getView().findViewById(R.id.cvGoals).getVisibility());
    }

    /**
     * A screen 2000dp tall lets the lists lay out all their rows, which rows() needs because it
     * reads only the children laid out.
     */
    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void investmentsListHoldingsPerFolioSortAndLeadToSwitch() throws Exception {
        login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        click(R.id.llAccount);
        click(R.id.rlFolio);
        next(MyInvestmentsActivity.class);
        JSONArray held = ask("pandl", "invid", "1001").getJSONArray("results");
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < held.length(); i++) {
            // Keys join scheme name and folio, so the same scheme held in two folios stays
            // distinct.
            JSONObject row = held.getJSONObject(i);
            values.put(row.getString("schemename") + row.getString("folio"), "₹" + Utility.currencyFormat(
                    Double.parseDouble(row.getString("currval").replace(",", ""))));
        }
        List<String[]> rows = rows(investmentsTab(0));
        List<String> names = new ArrayList<>();
        double last = Double.MAX_VALUE;
        for (String[] row : rows) {
            // The folio line is turned back into the bare folio by stripping 'Folio # ' and an
            // '(SIP)' marker: 'Folio # 123/1(SIP)' gives '123/1'.
            assertEquals(values.get(row[0] + row[1].replace("Folio # ", "").replace("(SIP)", "")), row[2]);
            double value = Double.parseDouble(row[2].replaceAll("[₹,]", ""));
            // Rows start in descending current value, so each must be no larger than the one
            // before it.
            assertTrue(value <= last);
            last = value;
            names.add(row[0]);
        }
        // Names are sorted before comparing, so this checks which schemes appear; their order was
        // already checked through the values above.
        Collections.sort(names);
        assertEquals(Arrays.asList("Ganga Midcap Opportunities Fund - Growth", "Sahyadri Bluechip Fund - Growth",
                "Sahyadri Liquid Fund - Growth", "Sahyadri Tax Saver (ELSS) - Growth"), names);
        // Each of the other tabs is checked only by the scheme name of its first row.
        assertEquals("Deccan Power Ltd", rows(investmentsTab(1)).get(0)[0]);
        assertEquals("Malabar Finance Cumulative FD - 3 Years", rows(investmentsTab(2)).get(0)[0]);
        assertEquals("Konark Gold Fund - Growth", rows(investmentsTab(3)).get(0)[0]);
        // each scheme's own risk, from the scheme master
        assertEquals("high", text(investmentsTab(1), R.id.risk_category));
        assertEquals("moderately low", text(investmentsTab(2), R.id.risk_category));
        assertEquals("moderately high", text(investmentsTab(3), R.id.risk_category));

        clickText("Sort");
        // Sorting the first tab by scheme name must put the alphabetically first scheme at the
        // top.
        pick("Scheme Name");
        assertEquals("Ganga Midcap Opportunities Fund - Growth", rows(investmentsTab(0)).get(0)[0]);
        // Each tab has its own sort dropdown, and its label must show the choice made there.
        investmentsTab(3).findViewById(R.id.sort_dropdown).performClick();
        settle();
        pick("Scheme Name");
        assertEquals("Scheme Name", text(investmentsTab(3), R.id.sort_by));

        RecyclerView list = (RecyclerView) investmentsTab(0).findViewById(R.id.investments_recycler);
        View midcap = list.getChildAt(1);
        // The row is tapped first and then its transact action, which opens the list dialog of
        // transactions.
        midcap.findViewById(R.id.rlMain).performClick();
        midcap.findViewById(R.id.rlTransact).performClick();
        settle();
        dialog().findViewById(R.id.tvDone).performClick();
        // Done with no option picked only toasts and leaves the dialog open, so pick can still
        // choose Switch.
        assertEquals("Please select an option.", ShadowToast.getTextOfLatestToast());
        pick("Switch");
        next(AddToRedeemSwitchCartActivity.class);
        // The switch cart must carry the folio and investor of the row that was tapped.
        assertEquals("Folio - 5020034567/21", text(R.id.folio_number).trim());
        assertEquals("Rajesh Kumar Sharma", text(R.id.investor_name));
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void assetAllocationSplitsTheHoldingsByAssetClass() throws Exception {
        login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        click(R.id.llAccount);
        click(R.id.rlInvestments);
        next(AssetAllocationActivity.class);
        // The portfolio reply nests holdings per member under results[0].data[].subdata; they are
        // regrouped by assettype to build the expected classes.
        JSONArray members = ask("portfolio", "invid", "1001").getJSONArray("results").getJSONObject(0).getJSONArray("data");
        Map<String, JSONArray> classes = new HashMap<>();
        for (int i = 0; i < members.length(); i++) {
            JSONArray holdings = members.getJSONObject(i).getJSONArray("subdata");
            for (int j = 0; j < holdings.length(); j++) {
                String asset = holdings.getJSONObject(j).getString("assettype");
                classes.computeIfAbsent(asset, k -> new JSONArray()).put(holdings.getJSONObject(j));
            }
        }
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.asset_recycler);
        // The list holds one row per asset class plus one more at index 0, which the loop below
        // skips.
        assertEquals(classes.size() + 1, list.getChildCount());
        for (int i = 1; i < list.getChildCount(); i++) {
            String asset = text(list.getChildAt(i), R.id.asset_name);
            assertEquals(rupees(classes.get(asset), "cval"), text(list.getChildAt(i), R.id.asset_value));
            // Each class's XIRR is asked for with asset_type added, and must be shown as 'XIRR : '
            // followed by the value and ' pa'.
            assertEquals("XIRR : " + ask("xirr", "invid", "1001", "constyp", "1", "asset_type", asset).getString("xirr")
                    + " pa", text(list.getChildAt(i), R.id.xirr));
        }
    }

    @Test
    public void sipsAndLatestTransactionsComeFromTheServersRecords() throws Exception {
        Activity home = login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        click(R.id.llAccount);
        click(R.id.rlSip);
        next(MySipActivity.class);
        // The first sipdata row of the rep 1 call is the SIP the test opens by its scheme name.
        JSONObject sip = ask("sipstp", "invid", "1001", "rep", "1").getJSONArray("sipdata").getJSONObject(0);
        clickText(sip.getString("scheme_name"));
        // The installment day and amount are fixed expectations, while account, value and
        // installments paid come from the server's row.
        assertEquals("5th of every month", text(R.id.tvValue1));
        assertEquals("Rs 5,000", text(R.id.tvInstallmentAmount));
        assertEquals(sip.getString("bank_ac_no"), text(R.id.tvBankAccount));
        // The value is shown with 'Rs ' and Indian grouping from the app's own formatter, so
        // 12345.6 shows as Rs 12,345.6.
        assertEquals("Rs " + Utility.currencyFormat(sip.getDouble("currval")), text(R.id.tvCurrentValue));
        assertEquals(sip.getString("tot_inst"), text(R.id.tvInstallmentPaid));

        host.current = home;
        click(R.id.rlLatestTransactions);
        next(LatestTransactionsActivity.class);
        JSONObject latest = ask("gettxns", "invid", "1001").getJSONArray("results").getJSONObject(0);
        View first = ((RecyclerView) screen().findViewById(R.id.rvTransactions)).getChildAt(0);
        assertEquals(latest.getString("schemename"), text(first, R.id.tvSchemeName));
        assertEquals(latest.getString("txntype"), text(first, R.id.tvTxnType));
        assertEquals(latest.getString("txndate"), text(first, R.id.tvTxnDate));
        // The amount is shown as the server's own string with 'Rs ' in front, not reformatted.
        assertEquals("Rs " + latest.getString("amount"), text(first, R.id.tvAmount));
    }

    @Test
    public void notificationsShowTheirDatesInTheAppsFormat() throws Exception {
        login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
        click(R.id.llAccount);
        click(R.id.rlInbox);
        next(NotificationActivity.class);
        JSONObject note = ask("notiflist").getJSONArray("results").getJSONObject(0);
        View first = ((RecyclerView) screen().findViewById(R.id.notification_recycler)).getChildAt(0);
        // senton is parsed as dd-MMM-yyyy in English and must be shown as weekday, day, month and
        // year, in that order.
        LocalDate sent = LocalDate.parse(note.getString("senton"), DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH));
        assertEquals(sent.format(DateTimeFormatter.ofPattern("EEE dd MMM yyyy", Locale.ENGLISH)), text(first, R.id.tvDate));
        assertEquals(note.getString("body"), text(first, R.id.notification_body));
    }

    @Test
    public void singleInvestorHasNoMembersNoSipsAndIsWarnedOffRiskierFunds() throws Exception {
        Activity home = login(SINGLE_MOBILE, "Meera Iyer");
        click(R.id.llAccount);
        click(R.id.llChangeUser);
        // A single investor has no group, so change user shows this dialog instead of a list.
        assertEquals("Oops - you have no members added in your group. Ask your advisor to add members in your Group, if"
                + " you need\nOk", dialogText());
        // The dialog is dismissed directly so that the next tap reaches the account tab.
        dialog().dismiss();
        click(R.id.rlSip);
        next(MySipActivity.class);
        assertEquals("You have no active SIP!", text(R.id.tvNoData));

        host.current = home;
        click(R.id.llDashboard);
        clickText("Long Term Wealth");
        // A category that doesn't suit the investor's profile asks for confirmation first;
        // answering No must start no screen.
        assertEquals("The category is not suitable for moderate Risk Profile. Do you still want to continue?\nNo\nYes",
                dialogText());
        find(dialog().getWindow().getDecorView(), "No").performClick();
        settle();
        // Nothing was started from home after the No, so there is no intent left to peek.
        assertNull(shadowOf(home).peekNextStartedActivity());
        // A category the profile allows goes straight to results without asking.
        clickText("Monthly Income");
        next(SearchResultsActivity.class);
    }

    @Test
    public void memberWithoutKycIsAskedForItAndHasAnEmptyInbox() throws Exception {
        loginAarav();
        View dashboard = home("fragment_dashboard");
        // This member's KYC is pending, so the status card shows and leads to PAN details when
        // tapped.
        assertEquals("KYC Pending", text(dashboard, R.id.tvAccountStatus));
        assertEquals("GET KYC DONE", text(dashboard, R.id.tvAccountAction));
        Activity home = screen();
        dashboard.findViewById(R.id.cvAccountStatus).performClick();
        next(PanDetailsActivity.class);

        host.current = home;
        click(R.id.llAccount);
        click(R.id.rlInbox);
        next(NotificationActivity.class);
        // An inbox with no notifications shows its empty view.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.no_notifications).getVisibility());
    }
}
