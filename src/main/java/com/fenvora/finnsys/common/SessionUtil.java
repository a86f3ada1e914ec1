package com.fenvora.finnsys.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The app's saved state, one String per key, in the preferences named
 * Config.SESSION_PREFERENCE_NAME. A missing key reads as "".
 */
public class SessionUtil {

    /**
     * Advisor and device keys survive a logout, so the login screen still knows the advisor.
     */
    private static final List<String> KEPT_KEYS = Arrays.asList("protocol", "regId", "COMPANY_WEBSITE", "LOGO_URL",
            AppConstants.PrefKeys.COMPANY_NAME, AppConstants.PrefKeys.ARN, AppConstants.PrefKeys.ON_BOARDING_COMPLETED,
            AppConstants.PrefKeys.ADVISOR_NAME, AppConstants.PrefKeys.ADVISOR_EMAIL, AppConstants.PrefKeys.ADVISOR_MOBILE,
            AppConstants.PrefKeys.ADVISOR_ADDRESS, AppConstants.PrefKeys.ADVISOR_WEBSITE);

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Config.SESSION_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getValueForKey(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static boolean hasKey(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    public static void saveValueForKey(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void clearSession(Context context) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (!KEPT_KEYS.contains(key)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    //Set once an investor is chosen after the OTP login
    public static boolean isUserLoggedIn(Context context) {
        return !TextUtils.isEmpty(getValueForKey(context, AppConstants.PrefKeys.INVESTOR_ID));
    }

    //Set by ProfileActivity when the investor saves the profile
    public static boolean isProfileUpdated(Context context) {
        return "true".equals(getValueForKey(context, "profile_updated"));
    }
}
