/*
 * Wraps one ServiceRequest under a request element that is required, so setRequest must be called
 * before serialization or the write fails. In ServiceRequest the credentials are private with
 * setters, while the customer, bank, holder, nominee, NRI and guardian values are public fields
 * set directly.
 */
package com.fenvora.finnsys.model.nse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Body of CREATE_CUSTOMER. Elements are named after the fields; fields left null are not written.
 */
@Root
public class CreateCustomerRequest {

    @Element
    private ServiceRequest request;

    public void setRequest(ServiceRequest request) {
        this.request = request;
    }

    public static class ServiceRequest {
        @Element(required = false)
        private String applicationId, password, brokerCode;
        /**
         * Joint holders and the nominee are flat numbered fields, so this class can send at most
         * two joint holders and one nominee.
         */
        @Element(required = false)
        public String investorName, pan, dob, holdingNature, taxStatus, occupation,
                addr1, addr2, city, state, pincode, mobileNo, email,
                bankName, accNo, accountType, ifscCode, branchName, branchAddr1,
                jh1Name, jh1Pan, jh1ValidPan, jh1Exemption, jh1Kyc, jh1Email, jh1MobileNo,
                jh2Name, jh2Pan, jh2ValidPan, jh2Exemption, jh2Kyc, jh2Email, jh2MobileNo,
                noOfNominee, nominee1Type, nominee1Name, nominee1Relation, nominee1Percent,
                nriAddr1, nriAddr2, nriCity, nriPincode, nriState, nriCountry,
                guardianName, guardianPan, guardianValidPan, guardianExemption, guardianKyc;

        public void setApplicationId(String applicationId) {
            this.applicationId = applicationId;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setBrokerCode(String brokerCode) {
            this.brokerCode = brokerCode;
        }
    }
}
