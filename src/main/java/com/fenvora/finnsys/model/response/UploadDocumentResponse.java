/*
 * Wraps a nested File holding a directURL string; each level exposes its value only through a
 * getter.
 */
package com.fenvora.finnsys.model.response;

public class UploadDocumentResponse {

    private File file;

    public File getFile() {
        return file;
    }

    public static class File {
        private String directURL;

        public String getDirectURL() {
            return directURL;
        }
    }
}
