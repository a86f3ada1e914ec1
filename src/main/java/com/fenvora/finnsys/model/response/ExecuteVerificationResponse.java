/*
 * Here object is a plain string, not a nested result as in the other responses.
 */
package com.fenvora.finnsys.model.response;

public class ExecuteVerificationResponse {

    private String object;

    public String getObject() {
        return object;
    }
}
