package com.fenvora.finnsys.kyc;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.standin.StandInServer;

import org.junit.After;
import org.junit.Test;

import static com.kofigyan.stateprogressbar.StateProgressBar.StateNumber.FOUR;
import static com.kofigyan.stateprogressbar.StateProgressBar.StateNumber.ONE;
import static com.kofigyan.stateprogressbar.StateProgressBar.StateNumber.THREE;
import static com.kofigyan.stateprogressbar.StateProgressBar.StateNumber.TWO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CreateClientTest extends KycRun {
    @After
    public void nseAgain() {
        // Runs after every test, including failed ones; clearing a property that was never set
        // does nothing.
        System.clearProperty("stand-in.gateway");
    }

    /** After the KYC, each step checks its form, NSE refuses a bad IFSC, then the IIN is created, saved and listed. */
    @Test
    public void nseAccountIsCreatedWithTheIinTheAppSaves() throws Exception {
        toCreateClient();
        // step() returns null while the bar is hidden, so ONE here also proves the bar is visible.
        assertEquals(ONE, step());
        // The PAN from the earlier PAN check arrives already filled in on the first step.
        assertEquals(NEW_PAN, field(R.id.pan_1).getText().toString());
        tap(R.id.rlProceed);
        assertEquals("Occupation is required.", toast());
        tap(R.id.occupation);
        choose("Student");
        enter(R.id.nominee_name, "Rajesh Kumar Sharma");
        enter(R.id.relation, "Father");
        tap(R.id.rlProceed);

        // Moving between steps takes time, so awaitShown settles for up to 20 seconds until the
        // view is visible and fails if it never is.
        awaitShown(R.id.rlProceed);
        assertEquals(TWO, step());
        tap(R.id.rlProceed);
        assertEquals("State is required.", toast());
        tap(R.id.state);
        choose("Maharashtra");
        tap(R.id.rlProceed);

        awaitShown(R.id.page_container);
        assertEquals(THREE, step());
        tap(R.id.rlProceed);
        assertEquals("Please select a bank.", toast());
        tap(R.id.bank);
        choose("State Bank of India");
        tap(R.id.acc_type);
        choose("Savings");
        enter(R.id.branch_name, "Andheri East");
        enter(R.id.acc_no, "30099887766");
        // This IFSC has ten characters against the eleven of the retry; the form still moves to
        // step four, so only the back end refuses it on submission.
        enter(R.id.ifsc_code, "SBIN000123");
        tap(R.id.rlProceed);

        assertEquals(FOUR, step());
        tap(R.id.rlProceed);
        assertEquals("Please upload Cancelled Cheque Image", toast());
        // On step four the proceed tap inside this helper is what submits the form.
        uploadChequeAndSubmit();
        assertTrue(dialogText().contains("Request failed!"));
        assertTrue(dialogText().contains("Invalid IFSC code SBIN000123"));
        tapInDialog("Close");
        // Goes back from step four to the bank step so the IFSC can be corrected, then the cheque
        // is taken and the form submitted again.
        screen().onBackPressed();
        settle();
        enter(R.id.ifsc_code, "SBIN0001234");
        tap(R.id.rlProceed);
        uploadChequeAndSubmit();

        assertTrue(shownOnTop().contains("Your account has been created successfully."));
        // No request for master.scheme.php may have reached the server at any point in the test.
        assertTrue(StandInServer.requests("master.scheme.php").isEmpty());
        // lastCall keeps the master.service.asp requests whose svc field matches and returns the
        // newest, failing if there is none.
        String iin = lastCall("savenseiin").get("iin");
        // For example, 5012345678 passes: 50 followed by eight digits; the IIN itself is the
        // failure message.
        assertTrue(iin, iin.matches("50\\d{8}"));
        assertTransactionAccountListed(iin);
    }

    /**
     * With the BSE gateway, a joint holder's PAN is checked and its KYC looked up; then the client code the back end
     * issued is registered with BSE, saved and listed.
     */
    @Test
    public void bseJointClientIsRegisteredWithTheCodeTheAppSaves() throws Exception {
        // The property is set between stop and start, so the server is already running with it
        // when the journey begins.
        StandInServer.stop();
        System.setProperty("stand-in.gateway", "BSE");
        StandInServer.start();
        toCreateClient();
        tap(R.id.occupation);
        choose("Student");
        tap(R.id.holding_nature);
        choose("Joint");
        enter(R.id.name_2, "Kavya Sharma");
        // Nine characters, which the app rejects when proceeding; the ten-character value entered
        // later passes its check.
        enter(R.id.pan_2, "FGHPS6789");
        tap(R.id.dob2);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // DatePicker months count from zero, so month 4 is May and the field shows 09/05/2001 as
        // day/month/year.
        picker.updateDate(2001, 4, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("09/05/2001", field(R.id.dob2).getText().toString());
        tap(R.id.rlProceed);
        assertEquals("2nd Applicant Pan is invalid", toast());
        enter(R.id.pan_2, "FGHPS6789K");
        tap(R.id.rlProceed);
        // The joint holder's KYC lookup reports non-compliance, and Continue goes on regardless.
        assertTrue(dialogText().contains("2nd applicant is not KYC complaint."));
        tapInDialog("Continue");

        awaitShown(R.id.rlProceed);
        // The address step arrives with the city already filled in.
        assertEquals("Mumbai", field(R.id.city).getText().toString());
        tap(R.id.state);
        choose("Maharashtra");
        tap(R.id.rlProceed);

        awaitShown(R.id.page_container);
        tap(R.id.rlProceed);
        // With this gateway the bank is a typed field rather than a list, the toast wording
        // differs from the other test's, and the account type reads "Savings Bank".
        assertEquals("Bank is required.", toast());
        enter(R.id.bank, "State Bank of India");
        tap(R.id.acc_type);
        choose("Savings Bank");
        enter(R.id.branch_name, "Andheri East");
        enter(R.id.acc_no, "30099887766");
        enter(R.id.ifsc_code, "SBIN0001234");
        tap(R.id.rlProceed);
        uploadChequeAndSubmit();
        // A joint holding also needs a second signature, and submission is refused with this toast
        // until one is given.
        assertEquals("Please upload Second Applicant Signature Image", toast());
        tap(R.id.llUploadSecondSignature);
        pick("Gallery");
        galleryGivesPicture();
        tap(R.id.rlProceed);

        assertTrue(shownOnTop().contains("Your account has been created successfully."));
        String code = lastCall("savebsecode").get("bsecode");
        // One letter after AS1003, for example AS1003A.
        assertTrue(code, code.matches("AS1003[A-Z]"));
        // The saved call also carries the joint holder's name under jh1_name.
        assertEquals("Kavya Sharma", lastCall("savebsecode").get("jh1_name"));
        assertTransactionAccountListed(code);
    }

    /**
     * A KYC-compliant investor with no account creates a single one from the dashboard's card; a second single one
     * is refused by the app.
     */
    @Test
    public void accountIsCreatedFromTransactionAccounts() throws Exception {
        // This investor logs in directly through login() and already has KYC, so the journey skips
        // the video KYC.
        login("9876501234", "Priya Sharma");
        clickText("Create Transaction A/C");
        go(SelectInvestorActivity.class);
        assertTrue(shown(), shown().contains("No transaction account found"));
        clickText("Create Transaction A/C");
        go(CreateClientActivity.class);
        awaitShown(R.id.page_container);
        tap(R.id.occupation);
        choose("Private Sector Service");
        // Here the PAN is typed in; in the other tests it arrives already filled in.
        enter(R.id.pan_1, "BCDPS5678L");
        enter(R.id.nominee_name, "Anil Deshpande");
        enter(R.id.relation, "Father");
        tap(R.id.rlProceed);
        awaitShown(R.id.rlProceed);
        tap(R.id.state);
        choose("Maharashtra");
        tap(R.id.rlProceed);
        awaitShown(R.id.page_container);
        tap(R.id.bank);
        choose("HDFC Bank");
        tap(R.id.acc_type);
        choose("Savings");
        enter(R.id.branch_name, "Andheri West");
        enter(R.id.acc_no, "50100234567890");
        enter(R.id.ifsc_code, "HDFC0000456");
        tap(R.id.rlProceed);
        // This journey uploads the first holder's signature before the cheque.
        tap(R.id.llUploadFirstSignature);
        pick("Gallery");
        galleryGivesPicture();
        uploadChequeAndSubmit();
        assertTrue(dialogText(), dialogText().contains("Account created successfully!"));
        tapInDialog("Close");
        go(HomeActivity.class);

        clickText("Account");
        clickText("Transaction Accounts");
        go(SelectInvestorActivity.class);
        // The IIN and the word Active sit on consecutive lines of the screen text.
        assertTrue(shown(), shown().contains(lastCall("savenseiin").get("iin") + "\nActive"));
        clickText("Create Transaction A/C");
        go(CreateClientActivity.class);
        awaitShown(R.id.page_container);
        // Proceeding without filling anything in brings the app's single-holding limit dialog
        // instead of a field toast.
        tap(R.id.rlProceed);
        assertTrue(dialogText(), dialogText().contains("Multiple account with holding nature single cannot be created."));
    }

    /**
     * Takes the cheque with the camera and taps proceed, which submits the form when the fourth
     * step is open.
     */
    private void uploadChequeAndSubmit() throws Exception {
        tap(R.id.llUploadCancelledCheque);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.rlProceed);
    }

    /** The new account is the one the Account tab's transaction accounts list, active. */
    private void assertTransactionAccountListed(String code) throws Exception {
        // Leaves the success screen for HomeActivity, then reaches the list through the Account
        // tab.
        clickText("INVEST IN OTHER SCHEMES");
        go(HomeActivity.class);
        clickText("Account");
        clickText("Transaction Accounts");
        go(SelectInvestorActivity.class);
        assertTrue(shown(), shown().contains(code + "\nActive"));
    }
}
