/*
 * Wraps identifiers and a small InputData naming a service; the nested object exists from
 * construction and, lacking a setter, can only be filled through getInputData.
 */
package com.fenvora.finnsys.model.request;

public class ExecuteVerificationRequest {

    private String merchantId, arn, investorId;
    private InputData inputData = new InputData();

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public InputData getInputData() {
        return inputData;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }

    public static class InputData {
        /**
         * merchantId exists here and at the top level; each is set separately and nothing copies
         * one to the other.
         */
        private String service, merchantId;

        public void setService(String service) {
            this.service = service;
        }

        public void setMerchantId(String merchantId) {
            this.merchantId = merchantId;
        }
    }
}
