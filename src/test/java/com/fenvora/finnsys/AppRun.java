package com.fenvora.finnsys;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvora.finnsys.host.AppHost;
import com.fenvora.finnsys.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Base of the job tests: the app runs from its launcher under the host stand-in, against the stand-in server, and a
 * test uses it as its user would: typing, tapping, and reading the screen back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    /** The stand-in's family: Rajesh (group head, 1001) and Aarav (1003) share this mobile number. */
    protected static final String FAMILY_MOBILE = "9876543210";
    /** The stand-in's single investor, Meera (1004). */
    protected static final String SINGLE_MOBILE = "9123456780";

    protected final AppHost host = new AppHost();

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    protected Activity screen() {
        return host.current;
    }

    /** Waits for the app to open its next screen and opens it; fails when none comes. */
    protected <T extends Activity> T next(Class<T> expected) {
        assertTrue("no screen after " + screen().getClass().getSimpleName(), host.followNext(20000));
        assertEquals(expected, screen().getClass());
        return expected.cast(screen());
    }

    protected void settle() {
        host.settle(700, 20000);
    }

    protected void type(int id, String text) {
        ((TextView) screen().findViewById(id)).setText(text);
    }

    protected void click(int id) {
        View view = screen().findViewById(id);
        assertNotNull("no view to tap", view);
        view.performClick();
        settle();
    }

    /** Taps the visible text, or the nearest tappable view around it. */
    protected void clickText(String text) {
        View view = find(screen().getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on " + screen().getClass().getSimpleName() + ":\n" + shown(), view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected String shown() {
        return AppHost.screenText(screen().getWindow().getDecorView());
    }

    protected String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** From the launcher to the login screen, as on a first start. */
    protected Activity toLogin() throws Exception {
        host.launch();
        return next(com.fenvora.finnsys.activity.UserLoginActivity.class);
    }

    /** Logs in with the mobile number and the OTP that the stand-in sent, up to the investor choice. */
    protected void enterOtp(String mobile) {
        type(R.id.etMobile, mobile);
        click(R.id.rlProceed);
        type(R.id.etOtp, StandInServer.lastOtp(mobile));
        click(R.id.rlProceed);
    }

    /** The whole login of a first start: mobile, OTP, the investor chosen, the profile confirmed, then home. */
    protected Activity login(String mobile, String investor) throws Exception {
        toLogin();
        enterOtp(mobile);
        next(com.fenvora.finnsys.activity.ChooseUserActivity.class);
        clickText(investor);
        click(R.id.rlProceed);
        next(com.fenvora.finnsys.activity.ProfileActivity.class);
        click(R.id.rlProceed);
        return next(com.fenvora.finnsys.activity.HomeActivity.class);
    }
}
