/*
 * Holds the fields of an ACH mandate registration for Simple XML, each written as an element named
 * after its field. The single annotation covers all fifteen fields, so each is optional and a null
 * one is left out of the output. Values go in through setters, and only accountType, fromDate and
 * toDate can be read back.
 */
package com.fenvora.finnsys.model.nse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class AchMandateRegistrationsRequest {

    /**
     * Dates and amount are plain strings with no format check here, so the caller must pass them
     * already formatted as the receiver expects.
     */
    @Element(required = false)
    private String applicationId, brokerCode, password, iin, accountNumber, accountType, ifscCode, bankCode,
            branchName, fromDate, toDate, amount, holderName, holderName1, holderName2;

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setBrokerCode(String brokerCode) {
        this.brokerCode = brokerCode;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setIfscCode(String ifscCode) {
        this.ifscCode = ifscCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public void setHolderName1(String holderName1) {
        this.holderName1 = holderName1;
    }

    public void setHolderName2(String holderName2) {
        this.holderName2 = holderName2;
    }
}
