/*
 * Holds five form values as plain strings set through setters, with no getters, so they are read
 * back only by reflection; dob stays text in the caller's format.
 */
package com.fenvora.finnsys.model.request;

public class POIFormData {

    private String name, fatherName, number, dob, type;

    public void setName(String name) {
        this.name = name;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setType(String type) {
        this.type = type;
    }
}
