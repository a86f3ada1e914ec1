/*
 * Static settings the app reads at run time. getArn chooses where the ARN comes from according to
 * IS_COMMON.
 */
package com.fenvora.finnsys.common;

import android.content.Context;

import com.fenvora.finnsys.R;

public class Config {

    public static int NO_OF_TUTORIAL_PAGES = 4;
    public static boolean IS_COMMON;
    public static boolean IS_CUSTOM_WITH_COMMON_UI = true;
    public static String CUSTOM_COMPANY_NAME = "SAMPLEMF";
    public static String CUSTOM_BASE_URL = "https://fund-portal.example/finnsys/app/";
    public static String CUSTOM_ARN = "29893";
    public static String SESSION_PREFERENCE_NAME = "maxmilemf_session_pref";
    public static int MY_INVESTMENT_SECTION_COUNT = 4;
    public static int CUSTOM_SHARE_APP_MESSAGE_RESOURCE = R.string.custom_share_app_message;

    public static String getArn(Context context) {
        // IS_COMMON defaults to false, so unless something sets it true, the fixed CUSTOM_ARN is
        // returned and the session store is never read.
        if (IS_COMMON) {
            return SessionUtil.getValueForKey(context, AppConstants.PrefKeys.ARN);
        } else {
            return CUSTOM_ARN;
        }
    }
}
