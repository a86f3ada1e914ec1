/*
 * Maps a KYC check reply with a success flag, a message and a nested kycStatus; success defaults
 * to false if absent.
 */
package com.fenvora.finnsys.model.response;

public class CheckKycResponse {

    private boolean success;
    private String message;
    /**
     * May be null, so check it before calling getKycStatus.
     */
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String kycStatus;

        public String getKycStatus() {
            return kycStatus;
        }
    }
}
