/*
 * Same shape as the Aadhaar and passport responses: object.result holds parsed fields and a split
 * address. Unlike the Aadhaar result, pincode is only in SplitAddress here, so callers read it
 * from there.
 */
package com.fenvora.finnsys.model.response;

import java.util.List;

public class DLExecuteResponse {

    private ResultObject object;

    public ResultObject getObject() {
        return object;
    }

    public static class ResultObject {
        private Result result;

        public Result getResult() {
            return result;
        }
    }

    public static class Result {
        private String name, expiryDate, issueDate, number, dob, address;
        private SplitAddress splitAddress;

        public String getName() {
            return name;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        public String getIssueDate() {
            return issueDate;
        }

        public String getNumber() {
            return number;
        }

        public String getDob() {
            return dob;
        }

        public String getAddress() {
            return address;
        }

        public SplitAddress getSplitAddress() {
            return splitAddress;
        }
    }

    public static class SplitAddress {
        /**
         * city and district are lists, so taking one value means picking an element after checking
         * the list is non-null and non-empty.
         */
        private List<String> city, district;
        /**
         * Nested lists: the first state needs two indexes, get(0).get(0), and either list may be
         * empty or null.
         */
        private List<List<String>> state;
        private String pincode;

        public List<String> getCity() {
            return city;
        }

        public List<String> getDistrict() {
            return district;
        }

        public List<List<String>> getState() {
            return state;
        }

        public String getPincode() {
            return pincode;
        }
    }
}
