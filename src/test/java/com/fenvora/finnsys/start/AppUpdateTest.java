/*
 * Publishes a newer version, launches the app and follows screens until the update screen appears,
 * then checks its dialog once for a forced and once for an optional update. startToUpdate also
 * checks the ARN and dbn values sent with the first app.versions.php request, and returns the
 * dialog for the test to tap.
 */
package com.fenvora.finnsys.start;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.fenvora.finnsys.AppRun;
import com.fenvora.finnsys.activity.AppUpdateActivity;
import com.fenvora.finnsys.standin.StandInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppUpdateTest extends AppRun {
    private AlertDialog startToUpdate(String forceUpdate) throws Exception {
        StandInServer.publish(6, "6.2.0", forceUpdate);
        host.launch();
        // A single followNext step may not reach the update screen, so the test loops; a step that
        // returns false fails the test with "no update screen", so the loop cannot run forever.
        while (!(screen() instanceof AppUpdateActivity)) {
            assertTrue("no update screen", host.followNext(20000));
        }
        assertEquals("29893", StandInServer.requests("app.versions.php").get(0).get("arn"));
        assertEquals("5", StandInServer.requests("app.versions.php").get(0).get("dbn"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There is a newer version available for download. Please update the app",
                shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void forcedUpdateOpensTheStoreAndStays() throws Exception {
        AlertDialog dialog = startToUpdate("1");
        // A forced update hides the cancel button, leaving the store as the only way on.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store;
        // Other activities may have been started earlier in the run, so started intents are taken
        // in turn until the first ACTION_VIEW one, the store link.
        do {
            store = shadowOf(screen()).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(store.getAction()));
        assertTrue(store.getDataString().contains("details?id="));
        // After the store opens, the update screen stays open and keeps its dialog showing.
        assertFalse(screen().isFinishing());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void optionalUpdateCanBeCancelled() throws Exception {
        AlertDialog dialog = startToUpdate("0");
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling an optional update finishes the update screen.
        settle();
        assertTrue(screen().isFinishing());
    }
}
