/*
 * A single Robolectric journey through the video KYC's upload and details steps, using KycRun
 * helpers that answer permission requests and act as the camera and gallery apps. It checks that
 * refusing the camera permission starts nothing, and that a second picture can replace the first.
 * It also checks that the occupation dialog sets its field only when DONE follows a choice.
 */
package com.fenvora.finnsys.kyc;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.standin.StandInServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KycDialogsTest extends KycRun {
    /**
     * The camera-or-gallery choice opens what the user allows and can be made again to change the document; the map
     * dialog of the KYC details sets its field only when Done follows a choice.
     */
    @Test
    public void photoChoiceAndMapDialogOfTheKycSteps() throws Exception {
        toVideoKyc();
        passCaptcha();
        tap(R.id.llUpload);
        // dialogText joins the dialog's visible texts one per line.
        assertEquals("Select an option\nCamera\nGallery", dialogText());
        choose("Camera");
        // choose rather than pick, so the permission request can be answered with a denial.
        answerPermissions(false);
        // With the permission denied, no camera request was started and the upload step stays on
        // screen.
        assertNull(shadowOf(screen()).peekNextStartedActivityForResult());
        assertTrue(shownOnTop().contains("Upload PAN Card"));
        tap(R.id.llUpload);
        pick("Gallery");
        galleryGivesPicture();
        assertEquals("Change Document\nPROCEED", shownOnTop());
        tap(R.id.tvChangeDocument);
        pick("Camera");
        cameraTakesPicture();
        // Both the gallery picture and its camera replacement reached the upload endpoint, one
        // request each.
        assertEquals(2, StandInServer.requests("api/files/upload").size());
        // From here to the confirmation these are the same taps submitVideoKyc makes.
        tap(R.id.rlProceed);
        tap(R.id.rlProceed);
        tap(R.id.llUploadFront);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.llUploadBack);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.rlProceed);
        tap(R.id.rlProceed);
        tapInDialog("Yes, This is correct!");

        tap(R.id.inputOccupation);
        // DONE with nothing chosen closes the dialog and leaves the field empty.
        tapInDialog("DONE");
        assertFalse(dialog().isShowing());
        assertEquals("", field(R.id.inputOccupation).getText().toString());
        // field() returns the EditText inside the layout, so this checks that clicking the inner
        // field also opens the dialog.
        field(R.id.inputOccupation).performClick();
        settle();
        assertEquals("Occupation\nPrivate Sector\nPublic Sector\nBusiness\nProfessional\nRetired\nHousewife\nStudent\n"
                + "Government Sector\nOthers\nSelf Employed\nNot Categorized\nCANCEL\nDONE", dialogText());
        tapInDialog("Business");
        // A choice followed by CANCEL is discarded.
        tapInDialog("CANCEL");
        assertEquals("", field(R.id.inputOccupation).getText().toString());
        tap(R.id.inputOccupation);
        tapInDialog("Business");
        tapInDialog("DONE");
        assertEquals("Business", field(R.id.inputOccupation).getText().toString());
    }
}
