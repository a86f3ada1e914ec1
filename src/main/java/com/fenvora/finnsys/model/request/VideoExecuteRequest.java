/*
 * Mirrors the document request's three levels, but its Data payload carries a video, a match image
 * and a transaction id. InputData and Data are created with the request, so callers can fill them
 * through getInputData().getData() without null checks.
 */
package com.fenvora.finnsys.model.request;

public class VideoExecuteRequest {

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
        private String service, type, task;
        /**
         * Replaceable through setData; passing null would make the getter chain throw.
         */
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
         * type here is separate from InputData.type and the two are set independently; video and
         * matchImage are stored as the strings given.
         */
        private String video, transactionId, matchImage, type;

        public void setVideo(String video) {
            this.video = video;
        }

        public void setTransactionId(String transactionId) {
            this.transactionId = transactionId;
        }

        public void setMatchImage(String matchImage) {
            this.matchImage = matchImage;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
