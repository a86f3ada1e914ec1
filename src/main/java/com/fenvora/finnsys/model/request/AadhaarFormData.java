/*
 * Carries identity-form values as plain strings, filled one by one through setters.
 */
package com.fenvora.finnsys.model.request;

public class AadhaarFormData {

    /**
     * With no getters, these can be read back only by reflection on the private fields; dob and
     * pincode are text, so no format or range is checked here.
     */
    private String name, address, dob, pincode, city, district, state, uid, type;

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDob(String dob) {
        this.dob = dob;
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

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setType(String type) {
        this.type = type;
    }
}
