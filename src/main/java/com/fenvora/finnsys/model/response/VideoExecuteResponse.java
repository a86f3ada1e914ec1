/*
 * Holds one untyped value, object, exposed read-only through its getter.
 */
package com.fenvora.finnsys.model.response;

public class VideoExecuteResponse {

    private Object object;

    public Object getObject() {
        return object;
    }
}
