/*
 * Drives the account tab's referral and support screens as the family login, and checks each
 * message against the mails that StandInServer's back end records. open logs in and opens the
 * account tab only on its first call in a test, caching the home screen in a field. Each later
 * call makes that screen current again and clicks the entry in the account fragment, so one test
 * can open both screens in turn. lastMail reads the newest recorded mail, which the tests compare
 * field by field or as one JSON string.
 */
package com.fenvora.finnsys.standin;

import android.app.Activity;
import android.view.View;

import com.fenvora.finnsys.AppRun;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.ReferFriendActivity;
import com.fenvora.finnsys.activity.SupportActivity;
import com.fenvora.finnsys.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Messages to the advisor from the account tab: a friend referred, a support query; the mails the stand-in sends. */
public class AdvisorMessagesTest extends AppRun {
    /**
     * Null until the first open call; JUnit makes a new instance for each test method, so every
     * test logs in afresh.
     */
    private Activity home;

    private void open(int entry, Class<? extends Activity> screen) throws Exception {
        // Only the first call logs in and opens the account tab; later calls reuse the cached home
        // screen.
        if (home == null) {
            login(FAMILY_MOBILE, "Rajesh Kumar Sharma");
            home = screen();
            click(R.id.llAccount);
        }
        // The previous open left a form screen current, so the host is pointed back at home before
        // the account fragment is looked up on it by its tag.
        host.current = home;
        screen().getFragmentManager().findFragmentByTag("fragment_account").getView().findViewById(entry).performClick();
        settle();
        next(screen);
    }

    private JSONObject lastMail() {
        // The newest mail is the last entry of the recorded list.
        return StandInServer.backEnd.mails.get(StandInServer.backEnd.mails.size() - 1);
    }

    /**
     * Reads the texts of the latest dialog's window, which is where the referral screen shows its
     * success message.
     */
    private String dialogText() {
        return AppHost.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void referralReachesTheAdvisor() throws Exception {
        open(R.id.rlRefer, ReferFriendActivity.class);
        assertEquals("Refer a Friend", screen().getTitle().toString());
        type(R.id.new_client_name, "Kavya Iyer");
        type(R.id.new_client_phone, "9988776655");
        type(R.id.new_client_email, "kavya.iyer@example.in");
        click(R.id.rlProceed);
        assertEquals("Referral Success\nWe have received your reference and will get in touch with Kavya Iyer soon.\nClose",
                dialogText());
        // The regex removes the "on" field and its value, so the comparison does not depend on it;
        // the rest of the JSON is compared exactly, keys in this order.
        assertEquals("{\"from\":\"Rajesh Kumar Sharma\",\"kind\":\"Referral\",\"toname\":\"Kavya Iyer\","
                + "\"toemail\":\"kavya.iyer@example.in\",\"tomob\":\"9988776655\"}", lastMail().toString().replaceAll(",\"on\":\"[^\"]*\"", ""));
    }

    @Test
    public void supportQueryReachesTheAdvisor() throws Exception {
        open(R.id.rlSupport, SupportActivity.class);
        assertEquals("Support", screen().getTitle().toString());
        assertEquals("SampleMF Wealth Advisors", text(R.id.etAdvisorName));
        type(R.id.etSubject, "Capital gains statement");
        type(R.id.etDetails, "Please send my statement for last year.");
        click(R.id.rlProceed);
        // A successful send hides the form and shows the thanks panel in its place.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.rlThanks).getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.llMain).getVisibility());
        assertEquals("Capital gains statement", lastMail().getString("subject"));
        assertEquals("Please send my statement for last year.", lastMail().getString("body"));
    }

    @Test
    public void emptyOrBadFieldsAreCaughtBeforeAnythingIsSent() throws Exception {
        open(R.id.rlRefer, ReferFriendActivity.class);
        // Each row is name, mobile, email and the expected toast: an empty name, then an empty
        // mobile, a nine-digit mobile and an email without a domain ending.
        String[][] cases = {{"", "9988776655", "", "Referred Name is required."},
                {"Kavya Iyer", "", "", "Mobile Number is required."},
                {"Kavya Iyer", "998877665", "", "Please enter a valid Mobile Number."},
                {"Kavya Iyer", "9988776655", "kavya@example", "Please enter a valid E Mail."}};
        for (String[] c : cases) {
            type(R.id.new_client_name, c[0]);
            type(R.id.new_client_phone, c[1]);
            type(R.id.new_client_email, c[2]);
            click(R.id.rlProceed);
            assertEquals(c[3], toast());
        }
        // None of the four refused attempts sent a mail.
        assertTrue(StandInServer.backEnd.mails.isEmpty());
        // The email is optional: with it empty the referral is sent, and the mail carries an empty
        // toemail.
        type(R.id.new_client_email, "");
        click(R.id.rlProceed);
        assertEquals("", lastMail().getString("toemail"));

        open(R.id.rlSupport, SupportActivity.class);
        click(R.id.rlProceed);
        assertEquals("Please enter Subject", toast());
        type(R.id.etSubject, "Capital gains statement");
        click(R.id.rlProceed);
        assertEquals("Please enter details", toast());
        // The two refused support attempts add nothing to the one referral mail sent above.
        assertEquals(1, StandInServer.backEnd.mails.size());
    }
}
