/*
 * Walks the whole video KYC for a new PAN. At each step it checks which fragment is on top, what
 * the step bar shows and what the read-back fields hold. Identity proof, Aadhaar address, personal
 * details, signature and photo, then the recorded video are done in that order, each moved on by
 * the same proceed button. At the end it checks the session status and the last updateinvestor
 * call, including how the read-back values are reformatted for the server.
 */
package com.fenvora.finnsys.kyc;

import android.view.View;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.fragment.AddressKYCFragment;
import com.fenvora.finnsys.fragment.KYCDetailsFragment;
import com.fenvora.finnsys.fragment.POIFragment;
import com.fenvora.finnsys.fragment.SignatureFragment;
import com.fenvora.finnsys.fragment.UserPhotoKYCFragment;
import com.fenvora.finnsys.fragment.VideoKycFragment;

import org.junit.Test;

import java.util.Map;

import static com.kofigyan.stateprogressbar.StateProgressBar.StateNumber.FOUR;
import static com.kofigyan.stateprogressbar.StateProgressBar.StateNumber.ONE;
import static com.kofigyan.stateprogressbar.StateProgressBar.StateNumber.THREE;
import static com.kofigyan.stateprogressbar.StateProgressBar.StateNumber.TWO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VideoKycTest extends KycRun {
    /** Each step's documents are uploaded, read back and saved, the step bar moving on, until the KYC is submitted. */
    @Test
    public void everyStepIsUploadedReadAndSavedUntilTheKycIsSubmitted() throws Exception {
        toVideoKyc();
        passCaptcha();
        assertTrue(top() instanceof POIFragment);
        assertEquals(ONE, step());
        tap(R.id.llUpload);
        // The upload button offers a chooser that lists Camera above Gallery.
        assertTrue(dialogText().contains("Camera\nGallery"));
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.rlProceed);
        assertEquals("Aarav Sharma", field(R.id.inputName).getText().toString());
        assertEquals("Rajesh Kumar Sharma", field(R.id.inputFathersName).getText().toString());
        assertEquals(NEW_PAN, field(R.id.inputPAN).getText().toString());
        assertEquals("21/01/2004", field(R.id.inputDOB).getText().toString());
        // Saving the identity step leads to the address step, with the bar moved on to TWO.
        tap(R.id.rlProceed);

        assertTrue(top() instanceof AddressKYCFragment);
        assertEquals(TWO, step());
        tap(R.id.llUploadFront);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.llUploadBack);
        pick("Gallery");
        galleryGivesPicture();
        // Once both sides of the card are given, the chooser panel is hidden.
        assertEquals(View.GONE, view(R.id.cvSelection).getVisibility());
        tap(R.id.rlProceed);
        assertEquals("B-12, Gulmohar Park, Andheri East, Mumbai, Maharashtra - 400069", field(R.id.inputAddress).getText().toString());
        assertEquals("8", field(R.id.etAadhar4).getText().toString());
        // Proceeding first asks the user to confirm the read-back address, showing its PIN code,
        // before the details step opens.
        tap(R.id.rlProceed);
        assertTrue(dialogText().contains("PIN CODE:\n400069"));
        tapInDialog("Yes, This is correct!");

        assertTrue(top() instanceof KYCDetailsFragment);
        assertEquals(NEW_PAN, field(R.id.inputPAN).getText().toString());
        // Occupation and income are each picked from a dialog closed with DONE. The label picked
        // is then shown in the field.
        tap(R.id.inputOccupation);
        tapInDialog("Student");
        tapInDialog("DONE");
        tap(R.id.inputAnnualIncome);
        tapInDialog("Below 1 Lac");
        tapInDialog("DONE");
        assertEquals("Student", field(R.id.inputOccupation).getText().toString());
        enter(R.id.inputMotherName, "Sunita Sharma");
        enter(R.id.inputPlaceOfBirth, "Mumbai");
        tap(R.id.rlProceed);

        // Signature and photo share step THREE, so the bar does not move between them.
        assertTrue(top() instanceof SignatureFragment);
        assertEquals(THREE, step());
        tap(R.id.llUpload);
        pick("Gallery");
        galleryGivesPicture();
        tap(R.id.rlProceed);
        assertTrue(top() instanceof UserPhotoKYCFragment);
        tap(R.id.llUpload);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.rlProceed);

        assertTrue(top() instanceof VideoKycFragment);
        assertEquals(FOUR, step());
        // The camera is installed before the video step's proceed, so recording can start.
        installCamera();
        tap(R.id.rlProceed);
        // The dialog shows a four-digit code followed by the RECORD NOW button.
        assertTrue(dialogText().matches("\\d{4}\\s+RECORD NOW"));
        tapInDialog("RECORD NOW");
        cameraRecordsVideo();
        await("Thank you");
        assertEquals("INVEST NOW", field(R.id.tvProceed).getText().toString());
        assertEquals("SUBMITTED", SessionUtil.getValueForKey(screen(), "kyc_stat"));
        Map<String, String> told = lastCall("updateinvestor");
        assertEquals(NEW_PAN, told.get("invpan"));
        // The date read as 21/01/2004 is sent as 21-Jan-2004, and income is sent as a code rather
        // than the label picked.
        assertEquals("21-Jan-2004", told.get("invdob"));
        assertEquals("400069", told.get("pincode"));
        assertEquals("31", told.get("income"));
    }
}
