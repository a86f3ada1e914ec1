/*
 * Checks push handling in two parts. The device token saved in the session goes with every login
 * request. A received message becomes a notification whose tap opens the splash screen.
 */
package com.fenvora.finnsys.start;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.fenvora.finnsys.AppRun;
import com.fenvora.finnsys.activity.SplashActivity;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.service.FinnSysFirebaseMessagingService;
import com.fenvora.finnsys.standin.StandInServer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppRun {
    @Test
    public void theRefreshedTokenIsStoredAndSentAtLogin() throws Exception {
        toLogin();
        enterOtp(SINGLE_MOBILE);
        String regId = SessionUtil.getValueForKey(screen(), "regId");
        assertTrue(regId.startsWith("device-"));
        // Both master.login.asp requests made on the way through OTP entry carry the stored token
        // as did.
        assertEquals(2, StandInServer.requests("master.login.asp").size());
        for (Map<String, String> login : StandInServer.requests("master.login.asp")) {
            assertEquals(regId, login.get("did"));
        }
    }

    /** A message that comes while the app runs reaches onMessageReceived, as FirebaseMessagingService hands it on. */
    @Test
    public void aMessageShowsANotificationThatOpensTheApp() throws Exception {
        Bundle message = new Bundle();
        // The gcm.n keys are the ones RemoteMessage reads a notification's title and body from.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "SIP due");
        message.putString("gcm.n.body", "Your SIP of 5,000 is due on 5th");
        // Robolectric builds and creates the service before onMessageReceived is called, so the
        // handler runs in a started service.
        Robolectric.buildService(FinnSysFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("SIP due", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your SIP of 5,000 is due on 5th", shown.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent records the activity it starts, which the host then opens so
        // its class can be checked.
        shown.contentIntent.send();
        host.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(SplashActivity.class, screen().getClass());
    }
}
