/*
 * Carries one string value, object, exposed only through a getter.
 */
package com.fenvora.finnsys.model.response;

public class UpdateFormResponse {

    private String object;

    public String getObject() {
        return object;
    }
}
