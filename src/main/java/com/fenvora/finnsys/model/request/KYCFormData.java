/*
 * Carries a type tag and one KycData block of investor details. The block is built with the outer
 * object and has no setter, so callers fill it in place through getKycData(); every field but
 * countryCode is a nullable string set through its own setter.
 */
package com.fenvora.finnsys.model.request;

public class KYCFormData {

    private String type;
    /**
     * With no setter, this instance is the one returned by every getKycData call.
     */
    private KycData kycData = new KycData();

    public void setType(String type) {
        this.type = type;
    }

    public KycData getKycData() {
        return kycData;
    }

    public static class KycData {
        /**
         * All values are text, so numbers such as panNumber, aadhaarNumber and mobileNumber keep
         * leading zeros and are not checked here.
         */
        private String gender, maritalStatus, emailId, annualIncome, nomineeRelationShip, fatherName,
                fatherTitle, maidenName, maidenTitle, motherName, motherTitle, panNumber, aadhaarNumber,
                citizenshipCountryCode, citizenshipCountry, residentialStatus, occupationCode,
                occupationDescription, mobileNumber, permanentAddressCode, permanentAddressType,
                communicationAddressCode, communicationAddressType, applicationStatusCode,
                applicationStatusDescription, kycAccountCode, kycAccountDescription, placeOfBirth;
        /**
         * A primitive, so it defaults to 0 when never set and cannot be told apart from an
         * explicit 0, whereas an unset String field stays null.
         */
        private int countryCode;

        /**
         * The only getter in KycData, so gender is the one value callers can read back without
         * reflection.
         */
        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public void setMaritalStatus(String maritalStatus) {
            this.maritalStatus = maritalStatus;
        }

        public void setEmailId(String emailId) {
            this.emailId = emailId;
        }

        public void setAnnualIncome(String annualIncome) {
            this.annualIncome = annualIncome;
        }

        public void setNomineeRelationShip(String nomineeRelationShip) {
            this.nomineeRelationShip = nomineeRelationShip;
        }

        public void setFatherName(String fatherName) {
            this.fatherName = fatherName;
        }

        /**
         * Each title is set separately from its name; nothing ties fatherTitle to fatherName, or
         * the maiden and mother pairs to each other.
         */
        public void setFatherTitle(String fatherTitle) {
            this.fatherTitle = fatherTitle;
        }

        public void setMaidenName(String maidenName) {
            this.maidenName = maidenName;
        }

        public void setMaidenTitle(String maidenTitle) {
            this.maidenTitle = maidenTitle;
        }

        public void setMotherName(String motherName) {
            this.motherName = motherName;
        }

        public void setMotherTitle(String motherTitle) {
            this.motherTitle = motherTitle;
        }

        public void setPanNumber(String panNumber) {
            this.panNumber = panNumber;
        }

        public void setAadhaarNumber(String aadhaarNumber) {
            this.aadhaarNumber = aadhaarNumber;
        }

        /**
         * Code and description pairs, here and for occupation, application status and KYC account,
         * are independent fields; nothing keeps a code in step with its description.
         */
        public void setCitizenshipCountryCode(String citizenshipCountryCode) {
            this.citizenshipCountryCode = citizenshipCountryCode;
        }

        public void setCitizenshipCountry(String citizenshipCountry) {
            this.citizenshipCountry = citizenshipCountry;
        }

        public void setResidentialStatus(String residentialStatus) {
            this.residentialStatus = residentialStatus;
        }

        public void setOccupationCode(String occupationCode) {
            this.occupationCode = occupationCode;
        }

        public void setOccupationDescription(String occupationDescription) {
            this.occupationDescription = occupationDescription;
        }

        /**
         * Takes an int, so a missing country code cannot be passed as null; the caller must pick a
         * value or leave it at 0.
         */
        public void setCountryCode(int countryCode) {
            this.countryCode = countryCode;
        }

        public void setMobileNumber(String mobileNumber) {
            this.mobileNumber = mobileNumber;
        }

        /**
         * Permanent and communication addresses are each reduced to a code and a type; no address
         * text is held in this block.
         */
        public void setPermanentAddressCode(String permanentAddressCode) {
            this.permanentAddressCode = permanentAddressCode;
        }

        public void setPermanentAddressType(String permanentAddressType) {
            this.permanentAddressType = permanentAddressType;
        }

        public void setCommunicationAddressCode(String communicationAddressCode) {
            this.communicationAddressCode = communicationAddressCode;
        }

        public void setCommunicationAddressType(String communicationAddressType) {
            this.communicationAddressType = communicationAddressType;
        }

        public void setApplicationStatusCode(String applicationStatusCode) {
            this.applicationStatusCode = applicationStatusCode;
        }

        public void setApplicationStatusDescription(String applicationStatusDescription) {
            this.applicationStatusDescription = applicationStatusDescription;
        }

        public void setKycAccountCode(String kycAccountCode) {
            this.kycAccountCode = kycAccountCode;
        }

        public void setKycAccountDescription(String kycAccountDescription) {
            this.kycAccountDescription = kycAccountDescription;
        }

        public void setPlaceOfBirth(String placeOfBirth) {
            this.placeOfBirth = placeOfBirth;
        }
    }
}
