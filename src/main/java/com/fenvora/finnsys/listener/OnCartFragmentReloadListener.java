/*
 * Single-method callback that hands a JSONArray of results to reloadFragment.
 */
package com.fenvora.finnsys.listener;

import org.json.JSONArray;

public interface OnCartFragmentReloadListener {

    void reloadFragment(JSONArray results);
}
