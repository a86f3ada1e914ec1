/*
 * Maps a reply whose parsed fields sit at object.result: name, father name, number and date of
 * birth as strings. There is no address or split address here, and any level may be null.
 */
package com.fenvora.finnsys.model.response;

public class ExecutePOIResponse {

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
        private String name, fatherName, number, dob;

        public String getName() {
            return name;
        }

        public String getFatherName() {
            return fatherName;
        }

        public String getNumber() {
            return number;
        }

        public String getDob() {
            return dob;
        }
    }
}
