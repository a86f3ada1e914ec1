/*
 * Maps a reply whose object is a list of transaction entries, each with an id and a random number
 * string.
 */
package com.fenvora.finnsys.model.response;

import java.util.List;

public class GenerateTransactionIdResponse {

    /**
     * May be null or empty; check before reading element 0.
     */
    private List<Transaction> object;

    public List<Transaction> getObject() {
        return object;
    }

    public static class Transaction {
        private String transactionId, randNumber;

        public String getTransactionId() {
            return transactionId;
        }

        public String getRandNumber() {
            return randNumber;
        }
    }
}
