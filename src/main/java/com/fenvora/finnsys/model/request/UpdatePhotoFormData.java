/*
 * Holds a single photo URL string, stored as given.
 */
package com.fenvora.finnsys.model.request;

public class UpdatePhotoFormData {

    private String photoUrl;

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
