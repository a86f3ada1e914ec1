/*
 * Exercises the checks on the first video KYC steps: the captcha on entry, the PAN read from an
 * uploaded card, and address proofs other than the Aadhaar. Each test starts from the greeting
 * screen through toVideoKyc and moves on by tapping the shared proceed button. Uploads come
 * through the Camera and Gallery pickers. The captcha is read back from StandInServer, which
 * issues a new one after each failed attempt, so the current value must be fetched again before
 * every try.
 */
package com.fenvora.finnsys.kyc;

import android.widget.Spinner;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.fragment.KYCDetailsFragment;
import com.fenvora.finnsys.fragment.POIFragment;
import com.fenvora.finnsys.standin.StandInServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class VideoKycChecksTest extends KycRun {
    /** The captcha must be typed and match; the PAN confirmed from the card must be the profile's. */
    @Test
    public void captchaAndPanCardChecks() throws Exception {
        toVideoKyc();
        tap(R.id.rlProceed);
        // The first tap opens the captcha screen. This second tap, with the field still empty, is
        // refused with a toast.
        tap(R.id.rlProceed);
        assertEquals("Please enter Captcha", toast());
        String captcha = StandInServer.lastCaptcha();
        enter(R.id.etCaptcha, captcha + "x");
        tap(R.id.rlProceed);
        assertTrue(dialogText().contains("Captcha Verification Failed. Please try again."));
        // A failed attempt makes the server issue a fresh captcha, so the retry below reads
        // lastCaptcha again rather than reusing the old value.
        assertNotEquals(captcha, StandInServer.lastCaptcha());
        tapInDialog("Close");
        enter(R.id.etCaptcha, StandInServer.lastCaptcha());
        tap(R.id.rlProceed);

        tap(R.id.llUpload);
        pick("Gallery");
        galleryGivesPicture();
        tap(R.id.rlProceed);
        // A PAN other than NEW_PAN is typed over the one read from the card. The toast names the
        // profile's PAN, and the flow stays on the proof-of-identity step.
        enter(R.id.inputPAN, "ABCDE1234G");
        tap(R.id.rlProceed);
        assertEquals("The pan Image uploaded does not match with the pan number in your profile please upload pan image for pan number "
                + NEW_PAN, toast());
        assertTrue(top() instanceof POIFragment);
    }

    /** A driving licence or a passport proves the address like the Aadhaar; a form the KYC service refuses shows why. */
    @Test
    public void drivingLicenceOrPassportProveTheAddress() throws Exception {
        toVideoKyc();
        passCaptcha();
        tap(R.id.llUpload);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.rlProceed);
        // One tap reads the identity card back and the next saves it, leaving the address step
        // with its proof spinner.
        tap(R.id.rlProceed);

        ((Spinner) view(R.id.spinAddressProof)).setSelection(1);
        settle();
        tap(R.id.llUpload);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.rlProceed);
        assertEquals("MH02 20160037111", field(R.id.inputNumber).getText().toString());
        // Blanking the city that was read back makes the KYC service refuse the form, and its
        // message is shown in a dialog.
        enter(R.id.inputCity, "");
        tap(R.id.rlProceed);
        assertTrue(dialogText().contains("city is required"));
        tapInDialog("Close");
        enter(R.id.inputCity, "Mumbai");
        tap(R.id.rlProceed);
        assertTrue(top() instanceof KYCDetailsFragment);
        tap(R.id.rlProceed);
        assertEquals("Please enter Mother's Name", toast());

        // Three back presses, each settled so its fragment change runs, return to the
        // address-proof choice.
        for (int step = 0; step < 3; step++) {
            screen().onBackPressed();
            settle();
        }
        ((Spinner) view(R.id.spinAddressProof)).setSelection(2);
        settle();
        tap(R.id.llUploadFront);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.llUploadBack);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.rlProceed);
        assertEquals("P0053159", field(R.id.inputNumber).getText().toString());
        assertEquals("B-12, Gulmohar Park, Andheri East, Mumbai, Maharashtra - 400069", field(R.id.inputAddress).getText().toString());
        tap(R.id.rlProceed);
        assertTrue(top() instanceof KYCDetailsFragment);
    }
}
