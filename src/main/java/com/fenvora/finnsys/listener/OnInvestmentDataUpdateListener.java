/*
 * Callback passing a type string and its JSONObject to updateData.
 */
package com.fenvora.finnsys.listener;

import org.json.JSONObject;

public interface OnInvestmentDataUpdateListener {

    void updateData(String type, JSONObject jsonObject);
}
