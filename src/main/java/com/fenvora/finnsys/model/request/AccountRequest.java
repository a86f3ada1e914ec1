/*
 * Gathers everything needed to open an account in one flat set of strings: connection details, up
 * to three applicants, tax and occupation data, bank details, a nominee and images. Each value is
 * set through its own setter and none is checked, so a blank or missing field surfaces only
 * wherever the object is consumed.
 */
package com.fenvora.finnsys.model.request;

/**
 * Signature and cheque images travel as Base64 text.
 */
public class AccountRequest {

    /**
     * No getters exist, so these fields are read only by reflection on the private state. The
     * second and third applicant fields sit beside the first with no nested object, so nothing
     * ties a second applicant's name, PAN and date of birth together or checks that all three are
     * set.
     */
    private String userName, password, baseUrl, applicantPan, applicantName, applicantDob,
            applicantAddressLine1, applicantCity, applicantState, applicantPinCode, applicantEmail,
            applicantMobile, taxStatus, taxStatusCode, placeOfBirth, countryOfBirth, sourceOfWealth,
            incomeSlab, occupationType, occupationCode, occupation, holdingNature, secondApplicantName,
            secondApplicantPan, secondApplicantDob, thirdApplicantName, thirdApplicantPan, thirdApplicantDob,
            bankName, bankBranch, bankAccNo, bankAccType, bankIfscCode, clientCode, nomineeName,
            nomineeRelation, applicantSignature, secondApplicantSignature, thirdApplicantSignature,
            cancelledChequeImage;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Stored per request, so each instance carries its own base URL.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setApplicantPan(String applicantPan) {
        this.applicantPan = applicantPan;
    }

    public void setApplicantName(String applicantName) {
        this.applicantName = applicantName;
    }

    /**
     * Dates of birth are text in whatever format the caller uses; the same holds for the second
     * and third applicant dates.
     */
    public void setApplicantDob(String applicantDob) {
        this.applicantDob = applicantDob;
    }

    public void setApplicantAddressLine1(String applicantAddressLine1) {
        this.applicantAddressLine1 = applicantAddressLine1;
    }

    public void setApplicantCity(String applicantCity) {
        this.applicantCity = applicantCity;
    }

    public void setApplicantState(String applicantState) {
        this.applicantState = applicantState;
    }

    public void setApplicantPinCode(String applicantPinCode) {
        this.applicantPinCode = applicantPinCode;
    }

    public void setApplicantEmail(String applicantEmail) {
        this.applicantEmail = applicantEmail;
    }

    public void setApplicantMobile(String applicantMobile) {
        this.applicantMobile = applicantMobile;
    }

    public void setTaxStatus(String taxStatus) {
        this.taxStatus = taxStatus;
    }

    /**
     * taxStatus and taxStatusCode are set separately; nothing keeps the code matching the text.
     */
    public void setTaxStatusCode(String taxStatusCode) {
        this.taxStatusCode = taxStatusCode;
    }

    public void setPlaceOfBirth(String placeOfBirth) {
        this.placeOfBirth = placeOfBirth;
    }

    public void setCountryOfBirth(String countryOfBirth) {
        this.countryOfBirth = countryOfBirth;
    }

    public void setSourceOfWealth(String sourceOfWealth) {
        this.sourceOfWealth = sourceOfWealth;
    }

    public void setIncomeSlab(String incomeSlab) {
        this.incomeSlab = incomeSlab;
    }

    public void setOccupationType(String occupationType) {
        this.occupationType = occupationType;
    }

    /**
     * occupationType, occupationCode and occupation are three independent strings; none is derived
     * from another.
     */
    public void setOccupationCode(String occupationCode) {
        this.occupationCode = occupationCode;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public void setHoldingNature(String holdingNature) {
        this.holdingNature = holdingNature;
    }

    public void setSecondApplicantName(String secondApplicantName) {
        this.secondApplicantName = secondApplicantName;
    }

    public void setSecondApplicantPan(String secondApplicantPan) {
        this.secondApplicantPan = secondApplicantPan;
    }

    public void setSecondApplicantDob(String secondApplicantDob) {
        this.secondApplicantDob = secondApplicantDob;
    }

    public void setThirdApplicantName(String thirdApplicantName) {
        this.thirdApplicantName = thirdApplicantName;
    }

    public void setThirdApplicantPan(String thirdApplicantPan) {
        this.thirdApplicantPan = thirdApplicantPan;
    }

    public void setThirdApplicantDob(String thirdApplicantDob) {
        this.thirdApplicantDob = thirdApplicantDob;
    }

    /**
     * Bank fields are plain text: the account number and IFSC code are not checked for length or
     * format here.
     */
    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public void setBankAccNo(String bankAccNo) {
        this.bankAccNo = bankAccNo;
    }

    public void setBankAccType(String bankAccType) {
        this.bankAccType = bankAccType;
    }

    public void setBankIfscCode(String bankIfscCode) {
        this.bankIfscCode = bankIfscCode;
    }

    /**
     * clientCode is just another string here; nothing generates or validates it.
     */
    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public void setNomineeName(String nomineeName) {
        this.nomineeName = nomineeName;
    }

    public void setNomineeRelation(String nomineeRelation) {
        this.nomineeRelation = nomineeRelation;
    }

    /**
     * Signature and cheque image strings can be far longer than the other fields, since each holds
     * a whole encoded image.
     */
    public void setApplicantSignature(String applicantSignature) {
        this.applicantSignature = applicantSignature;
    }

    public void setSecondApplicantSignature(String secondApplicantSignature) {
        this.secondApplicantSignature = secondApplicantSignature;
    }

    public void setThirdApplicantSignature(String thirdApplicantSignature) {
        this.thirdApplicantSignature = thirdApplicantSignature;
    }

    /**
     * No decoding or size check happens here; the string is stored as given.
     */
    public void setCancelledChequeImage(String cancelledChequeImage) {
        this.cancelledChequeImage = cancelledChequeImage;
    }
}
