/*
 * Pairs one ServiceRequest with a list of ChildTransaction entries. Both are set through setters
 * and neither is optional, so both must be non-null before serialization. Every value, counts and
 * amounts included, is a public string.
 */
package com.fenvora.finnsys.model.nse;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Body of PURCHASE_TRXN: the request element followed by one transaction element per scheme.
 * Elements are named after the fields; fields left null are not written.
 */
@Root
public class PurchaseTransactionRequest {

    @Element
    private ServiceRequest request;
    /**
     * inline drops the wrapping list element, so the transaction elements sit beside request. An
     * empty list writes none, and transactionCount is not compared with the list size.
     */
    @ElementList(inline = true, entry = "transaction")
    private List<ChildTransaction> transactions;

    public void setRequest(ServiceRequest request) {
        this.request = request;
    }

    public void setTransactions(List<ChildTransaction> transactions) {
        this.transactions = transactions;
    }

    public static class ServiceRequest {
        @Element(required = false)
        public String applicationId, password, brokerCode, iin, subTransactionType,
                bankCode, accountNumber, ifscCode, euin, paymentMode, billDeskBankCode,
                returnPaymentLink, clientUrl, transactionCount, instrumentAmount,
                sipBank, sipBranch, sipAccountNumber, sipAccountType, sipPaymech,
                achAmount, achFromDate, achEndDate;
    }

    public static class ChildTransaction {
        @Element(required = false)
        public String amc, folio, productCode, reinvestFlag, amount,
                sipAmount, sipPeriodDay, sipFrequency, sipFromDate, sipEndDate, perpetualFlag;
    }
}
