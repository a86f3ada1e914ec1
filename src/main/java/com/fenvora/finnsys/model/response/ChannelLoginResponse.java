/*
 * Maps a login reply to two read-only strings, id and userId.
 */
package com.fenvora.finnsys.model.response;

public class ChannelLoginResponse {

    private String id, userId;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }
}
