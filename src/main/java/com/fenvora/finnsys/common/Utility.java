package com.fenvora.finnsys.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.ARNActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.UserLoginActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Utility {

    public static final int ONE_LAKH = 100000;
    private static final int ONE_CRORE = 100 * ONE_LAKH;

    private static final String[] RISK_NAMES = {"Low", "Moderately Low", "Moderate", "Moderately High", "High"};
    private static final int[] RISK_COLORS = {R.color.color_008C45, R.color.ADBD1B, R.color.F0C600, R.color.FF9600, R.color.FF000B};
    private static final String[] RISK_PROFILES = {"Conservative", "Moderate", "Aggressive", "Very Aggressive"};
    private static final int[] RISK_PROFILE_COLORS = {R.color.color_008C45, R.color.F0C600, R.color.FF9600, R.color.FF000B};
    private static final int[] INVESTOR_COLORS = {R.color.app_orange, R.color.color_23BC26, R.color.app_red, R.color.app_blue,
            R.color.color_008C45, R.color.FF9600};

    //One dialog for the whole app; a new one replaces any still showing
    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Context context) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Indian grouping with up to two decimals: 1234567.5 gives "12,34,567.5".
     */
    public static String currencyFormat(double amount) {
        String text = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(Math.abs(amount));
        StringBuilder builder = new StringBuilder(text);
        int end = text.indexOf('.') < 0 ? text.length() : text.indexOf('.');
        for (int i = end - 3; i > 0; i -= 2) {
            builder.insert(i, ',');
        }
        return (amount < 0 && !"0".equals(text) ? "-" : "") + builder;
    }

    //2500000 gives "25 Lakh", 15000000 gives "1.5 Cr"
    public static String currencySuffixFormat(double amount) {
        if (Math.abs(amount) >= ONE_CRORE) {
            return currencyFormat(amount / ONE_CRORE) + " Cr";
        } else if (Math.abs(amount) >= ONE_LAKH) {
            return currencyFormat(amount / ONE_LAKH) + " Lakh";
        }
        return currencyFormat(amount);
    }

    /**
     * Fills a screen header with the selected investor's name and e-mail and the advisor's name.
     */
    public static void setHeader(Activity activity, TextView tvName, TextView tvEmail, TextView tvAdvisor) {
        tvName.setText(SessionUtil.getValueForKey(activity, AppConstants.PrefKeys.CURRENT_SELECTED_USER));
        String email = SessionUtil.getValueForKey(activity, AppConstants.PrefKeys.INVESTOR_EMAIL);
        String currentInvestorId = getCurrentInvestorId(activity);
        if (isIndividualPorfolioView(activity) && !currentInvestorId.equals(getInvestorId(activity))) {
            try {
                JSONArray investors = new JSONArray(SessionUtil.getValueForKey(activity, "secondaryInvestors"));
                for (int i = 0; i < investors.length(); i++) {
                    if (currentInvestorId.equals(investors.getJSONObject(i).optString("invid"))) {
                        email = investors.getJSONObject(i).optString("invemail");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        tvEmail.setText(email);
        tvAdvisor.setText(SessionUtil.getValueForKey(activity, AppConstants.PrefKeys.ADVISOR_NAME));
    }

    public static void goToHome(Activity activity) {
        goToHome(activity, AppConstants.HomeScreens.HOME_DASHBOARD);
    }

    //selectedScreen is one of AppConstants.HomeScreens
    public static void goToHome(Activity activity, String selectedScreen) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra(AppConstants.IntentParams.HOME_SELECTED_SCREEN, selectedScreen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Ends the investor's session and opens the login screen (the advisor search in a common
     * build) in a new task.
     */
    public static void logout(Context context) {
        dismissProgressDialog();
        SessionUtil.clearSession(context);
        Intent intent = new Intent(context, Config.IS_COMMON ? ARNActivity.class : UserLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    //Hides the keyboard when a touch lands outside the focused text field
    public static void dispatchTouchEvent(Activity activity, MotionEvent event) {
        View view = activity.getCurrentFocus();
        if (event.getAction() == MotionEvent.ACTION_DOWN && view instanceof EditText) {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    //Logo of an AMC by its id
    public static String getImageUrl(String amcId) {
        return URLConstants.FINNSYS_PARENT_URL + "images/amc/" + amcId + ".png";
    }

    //Colour of a scheme's risk name ("Low" to "High"); black for any other
    public static int getRiskColor(Context context, String riskName) {
        return getColor(context, riskName, RISK_NAMES, RISK_COLORS);
    }

    //Colour of an investor's risk profile ("Conservative" to "Very Aggressive"); black for any other
    public static int getUserRiskProfileColor(Context context, String riskProfile) {
        return getColor(context, riskProfile, RISK_PROFILES, RISK_PROFILE_COLORS);
    }

    private static int getColor(Context context, String name, String[] names, int[] colors) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return ContextCompat.getColor(context, colors[i]);
            }
        }
        return ContextCompat.getColor(context, R.color.black);
    }

    //Hex colour ("#RRGGBB") marking the family member at this index
    public static String getSelectedColor(Context context, int index) {
        int color = ContextCompat.getColor(context, INVESTOR_COLORS[Math.abs(index) % INVESTOR_COLORS.length]);
        return String.format("#%06X", 0xFFFFFF & color);
    }

    //Address lines from the advisor record of getArnInfo.php
    public static String formatAdvisorAddress(JSONObject advisor) {
        StringBuilder address = new StringBuilder();
        for (String key : new String[]{"address1", "address2", "city", "state"}) {
            if (!TextUtils.isEmpty(advisor.optString(key))) {
                address.append(address.length() > 0 ? ", " : "").append(advisor.optString(key));
            }
        }
        if (!TextUtils.isEmpty(advisor.optString("pincode"))) {
            address.append(" - ").append(advisor.optString("pincode"));
        }
        return address.toString();
    }

    //1 gives "st", 2 "nd", 3 "rd", 11 to 13 "th"
    public static String getDayNumberSuffix(int day) {
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    //"tamil nadu" gives "Tamil Nadu"
    public static String capitalizeString(String text) {
        StringBuilder builder = new StringBuilder();
        for (String word : text.trim().toLowerCase(Locale.ENGLISH).split("\\s+")) {
            if (!word.isEmpty()) {
                builder.append(builder.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return builder.toString();
    }

    public static boolean isValidPanNumber(String pan) {
        return pan.matches(AppConstants.PAN_PATTERN);
    }

    //The investor who logged in
    public static String getInvestorId(Context context) {
        return SessionUtil.getValueForKey(context, AppConstants.PrefKeys.INVESTOR_ID);
    }

    //The family member whose portfolio is shown; the logged-in investor until another is chosen
    public static String getCurrentInvestorId(Context context) {
        String currentInvestorId = SessionUtil.getValueForKey(context, "currentInvestorId");
        return TextUtils.isEmpty(currentInvestorId) ? getInvestorId(context) : currentInvestorId;
    }

    /**
     * False only while "All Members" of a family group is chosen; the screens then send group_id
     * instead of an investor id.
     */
    public static boolean isIndividualPorfolioView(Context context) {
        return !SessionUtil.hasKey(context, "groupId")
                || !"false".equals(SessionUtil.getValueForKey(context, "individualPortfolioView"));
    }

    //Transaction gateway of the advisor ("NSE" or "BSE"); empty until gettxngw has answered
    public static String getGwName(Context context) {
        return SessionUtil.getValueForKey(context, "GWNAME");
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNumber(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    //File path of a picked image from the media store's DATA column; null when there is none
    public static String getImagePath(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
        } finally {
            cursor.close();
        }
    }

    //Null when the image cannot be read
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        try {
            return MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //Scales the image so that its longer side is maxSize, keeping its proportions
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        float ratio = (float) image.getWidth() / image.getHeight();
        int width = ratio > 1 ? maxSize : Math.round(maxSize * ratio);
        int height = ratio > 1 ? Math.round(maxSize / ratio) : maxSize;
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
}
