package com.fenvora.finnsys.common;

public interface IFragmentBackPressedListener {

    /**
     * Returns true when the fragment handled the back press itself.
     */
    boolean backPressed();
}
