/*
 * Holds a consent value, a signature image URL and a type tag as plain strings; the URL is stored
 * as given, with no format check.
 */
package com.fenvora.finnsys.model.request;

public class SignatureFormData {

    private String consent, signatureImageUrl, type;

    public void setConsent(String consent) {
        this.consent = consent;
    }

    public void setSignatureImageUrl(String signatureImageUrl) {
        this.signatureImageUrl = signatureImageUrl;
    }

    public void setType(String type) {
        this.type = type;
    }
}
