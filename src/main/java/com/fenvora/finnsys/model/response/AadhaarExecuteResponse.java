/*
 * Maps a nested response whose useful part sits at object.result, with a split address beside the
 * full address text. Only getters exist, so fields are filled by reflection, and any level stays
 * null when the reply omits it.
 */
package com.fenvora.finnsys.model.response;

import java.util.List;

public class AadhaarExecuteResponse {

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
        private String name, gender, uid, dob, address, pincode;
        private SplitAddress splitAddress;

        public String getName() {
            return name;
        }

        public String getGender() {
            return gender;
        }

        public String getUid() {
            return uid;
        }

        public String getDob() {
            return dob;
        }

        public String getAddress() {
            return address;
        }

        public String getPincode() {
            return pincode;
        }

        public SplitAddress getSplitAddress() {
            return splitAddress;
        }
    }

    public static class SplitAddress {
        private List<String> city, district;
        /**
         * A list of lists, so reading one value takes two indexes, for example
         * getState().get(0).get(0); either list may be empty or null, so guard both.
         */
        private List<List<String>> state;
        /**
         * Result has its own pincode; the two are separate fields and either may be null.
         */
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
