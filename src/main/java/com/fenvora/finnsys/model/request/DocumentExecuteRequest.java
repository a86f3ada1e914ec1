/*
 * Builds a three-level request: identifiers at the top, an InputData naming the service, type and
 * task, and a Data payload with images and proof details. Both nested levels are created up front,
 * so callers can write through getInputData().getData() without null checks.
 */
package com.fenvora.finnsys.model.request;

import java.util.List;

public class DocumentExecuteRequest {

    private String merchantId, arn, investorId;
    /**
     * setInputData can swap in a new object, including null, which would make the getter chain
     * above throw.
     */
    private InputData inputData = new InputData();

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public InputData getInputData() {
        return inputData;
    }

    public void setInputData(InputData inputData) {
        this.inputData = inputData;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }

    public static class InputData {
        private String service, type, task;
        private Data data = new Data();

        public void setService(String service) {
            this.service = service;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setTask(String task) {
            this.task = task;
        }

        public Data getData() {
            return data;
        }

        public void setData(Data data) {
            this.data = data;
        }
    }

    public static class Data {
        /**
         * Left null until setImages is called, unlike the eagerly built nested objects.
         */
        private List<String> images;
        private String proofType;
        /**
         * Typed as Object, so any value can be passed; its serialized form depends on the runtime
         * type.
         */
        private Object toVerifyData, searchParam;

        public void setImages(List<String> images) {
            this.images = images;
        }

        public void setProofType(String proofType) {
            this.proofType = proofType;
        }

        public void setToVerifyData(Object toVerifyData) {
            this.toVerifyData = toVerifyData;
        }

        public void setSearchParam(Object searchParam) {
            this.searchParam = searchParam;
        }
    }
}
