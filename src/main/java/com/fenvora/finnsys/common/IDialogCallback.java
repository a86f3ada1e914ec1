/*
 * A callback that receives a dialog's response string together with a tag telling dialogs apart.
 */
package com.fenvora.finnsys.common;

public interface IDialogCallback {

    void dialogResponse(String response, String tag);
}
