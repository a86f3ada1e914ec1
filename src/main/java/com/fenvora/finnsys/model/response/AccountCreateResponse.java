/*
 * Maps an account-creation reply; success is a primitive, so it reads false whenever the field is
 * absent.
 */
package com.fenvora.finnsys.model.response;

public class AccountCreateResponse {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
