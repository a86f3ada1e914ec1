/*
 * A single-method callback taking a flag to show or hide a dropdown.
 */
package com.fenvora.finnsys.common;

public interface IAddressKYCListener {

    void showHideDropdown(boolean isShow);
}
