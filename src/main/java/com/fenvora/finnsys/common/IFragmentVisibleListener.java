/*
 * Notifies a fragment that it is visible again; VideoKYCActivity calls it on back press.
 */
package com.fenvora.finnsys.common;

public interface IFragmentVisibleListener {

    void onFragmentVisible();
}
