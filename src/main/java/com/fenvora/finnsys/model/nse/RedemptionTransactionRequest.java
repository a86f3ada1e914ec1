/*
 * Describes an XML request document for the Simple XML library: one header element followed
 * directly by repeated transaction elements. Callers fill the nested public fields and pass both
 * parts in through the setters before serializing.
 */
package com.fenvora.finnsys.model.nse;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class RedemptionTransactionRequest {

    /**
     * Required, so serializing while this is still null fails instead of leaving the header out.
     */
    @Element
    private ServiceRequest request;
    /**
     * Inline, so each item becomes a sibling transaction element under the root, with no wrapping
     * list element.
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
        public String applicationId, brokerCode, password, iin, bankCode, accountNumber, ifscCode,
                transactionCount;
    }

    public static class ChildTransaction {
        @Element(required = false)
        public String amc, folio, productCode, allUnits, amountUnitType, amountUnit;
    }
}
