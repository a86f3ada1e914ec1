/*
 * Holds passport form values as strings, one setter each. Its names match those of
 * PassportExecuteResponse.Result and its SplitAddress, but city, district and state are single
 * strings here while the response holds them as lists.
 */
package com.fenvora.finnsys.model.request;

public class PassportFormData {

    /**
     * type is not among the response fields and must be set by the caller.
     */
    private String name, expiryDate, issueDate, birthDate, passportNumber, address, pincode, city, district,
            state, type;

    public void setName(String name) {
        this.name = name;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setPassportNumber(String passportNumber) {
        this.passportNumber = passportNumber;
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
