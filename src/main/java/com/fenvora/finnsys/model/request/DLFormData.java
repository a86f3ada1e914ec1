/*
 * Holds form values as plain strings set one per setter, in the same shape as the passport form
 * holder but with dob and number in place of birthDate and passportNumber.
 */
package com.fenvora.finnsys.model.request;

public class DLFormData {

    /**
     * Dates are text in the caller's format; nothing parses them or checks that issueDate comes
     * before expiryDate.
     */
    private String name, expiryDate, issueDate, dob, number, address, pincode, city, district, state, type;

    public void setName(String name) {
        this.name = name;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setType(String type) {
        this.type = type;
    }
}
