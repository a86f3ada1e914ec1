package com.fenvora.finnsys.trade;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenvora.finnsys.AppRun;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CartActivity;
import com.fenvora.finnsys.activity.CheckoutActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.host.AppHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The job tests of buying, selling and paying: AppRun with the dialogs, lists, menus and payment pages of those screens. */
public abstract class TradeRun extends AppRun {
    protected static final String RAJESH = "Rajesh Kumar Sharma";

    /** Calls the advisor's back end as the app does, with the session's credentials: "svc", then keys and values. */
    protected String service(String... keysAndValues) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StringBuilder form = new StringBuilder("log=" + SessionUtil.getValueForKey(app, "username")
                + "&pwd=" + SessionUtil.getValueForKey(app, "password") + "&svc=" + keysAndValues[0]);
        for (int i = 1; i + 1 < keysAndValues.length; i += 2) {
            form.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection call = (HttpURLConnection) new URL("https://fund-portal.example/finnsys/app/master.service.asp").openConnection();
        call.setDoOutput(true);
        call.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = call.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(call.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Puts a line in Rajesh's cart on the back end, as the add-to-cart screens do: type N, S, R or W, scheme, code, amount. */
    protected void inCart(String type, String sid, String code, String amount, String... more) throws Exception {
        String svc = "addcart" + ("N".equals(type) ? "lumpsum" : "S".equals(type) ? "sip" : "R".equals(type) ? "redemption" : "switch");
        String[] line = {svc, "invid", "1001", "sub_txn_type", type, "schm_id", sid, "prod_code", code, "prod_name", "Scheme " + sid,
                "amc_code", "SHY", "amc_name", "Sahyadri Mutual Fund", "txn_amount", amount, "reinv_flag", "Z", "folio", "4010012345/11"};
        String[] all = Arrays.copyOf(line, line.length + more.length);
        System.arraycopy(more, 0, all, line.length, more.length);
        service(all);
    }

    /** From the dashboard's cart card through the cart tab, the investor's account and the confirmed order review. */
    protected void checkout(String tab, String account) {
        click(R.id.cvCart);
        next(CartActivity.class);
        clickText(tab);
        clickText("Next");
        next(SelectInvestorActivity.class);
        clickText(account);
        next(CheckoutActivity.class);
        click(R.id.disclaimer_container);
        click(R.id.review_proceed_btn);
    }

    /** What the device's browser does with the payment page in the screen's WebView: loads it, pays or cancels, follows the way back. */
    protected void payInWebView(boolean pay) throws Exception {
        WebView web = screen().findViewById(R.id.gateway_webview);
        URL page = new URL(shadowOf(web).getLastLoadedUrl());
        String html = new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8);
        shadowOf(web).getWebViewClient().onPageFinished(web, page.toString());
        String link = html.replaceAll("(?s).*id=\"" + (pay ? "pay" : "cancel") + "\" href=\"([^\"]*)\".*", "$1");
        HttpURLConnection done = (HttpURLConnection) new URL(page, link).openConnection();
        done.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().onPageFinished(web, done.getHeaderField("Location"));
        settle();
    }

    /** The dialog on top of the screen, or null. */
    protected Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected String dialogText() {
        Dialog dialog = dialog();
        return dialog == null ? "" : AppHost.screenText(dialog.getWindow().getDecorView());
    }

    /** Taps a row of the dialog's list, a choice of a picker (then Done) or a button of the dialog on top. */
    protected void choose(String text) {
        Dialog dialog = dialog();
        assertNotNull("no dialog to choose \"" + text + "\" in", dialog);
        View root = dialog.getWindow().getDecorView();
        ListView list = find(root, ListView.class, null);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        View view = find(root, TextView.class, text);
        assertNotNull("no \"" + text + "\" in the dialog:\n" + dialogText(), view);
        if (view instanceof RadioButton) {
            view.performClick();
            view = root.findViewById(R.id.tvDone);
        }
        tap(view);
    }

    /** Taps the view with this id in the list row that shows the text. */
    protected void tapInRow(String text, int id) {
        View row = find(screen().getWindow().getDecorView(), TextView.class, text);
        assertNotNull("no row \"" + text + "\":\n" + shown(), row);
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        tap(row.findViewById(id));
    }

    protected int rows(int recyclerId) {
        return ((RecyclerView) screen().findViewById(recyclerId)).getAdapter().getItemCount();
    }

    /** Chooses an item of the screen's options menu in its toolbar. */
    protected void menu(int id) {
        screen().onOptionsItemSelected(find(screen().getWindow().getDecorView(), Toolbar.class, null).getMenu().findItem(id));
        settle();
    }

    private void tap(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || view instanceof TextView && text.contentEquals(((TextView) view).getText()))) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
