/*
 * Maps a captcha reply to an id and a file URL, both read-only strings.
 */
package com.fenvora.finnsys.model.response;

public class CaptchaResponse {

    private String id, fileURL;

    public String getId() {
        return id;
    }

    public String getFileURL() {
        return fileURL;
    }
}
