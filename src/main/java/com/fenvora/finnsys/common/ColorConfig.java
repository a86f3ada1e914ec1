package com.fenvora.finnsys.common;

import com.fenvora.finnsys.R;

//Holds the colors used in the dashboard under one class
public class ColorConfig {

    /**
     * These hold colour resource ids, not colour values; resolve them with ContextCompat.getColor
     * before use.
     */
    public static int PRIMARY_COLOR = R.color.colorPrimary;
    public static int HOME_APP_BAR_BG_COLOR = R.color.colorPrimary;
    public static int DASHBOARD_APP_BAR_BG_COLOR = R.color.color_f1f1dc;
}
