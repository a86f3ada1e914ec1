/*
 * Central store of shared constants: a regular expression for PAN input, numeric action and
 * permission request codes, and string keys grouped into nested classes for intent parameters,
 * stored preferences, home screens and fragment names. Other classes read them by name.
 * BottomMenuUtils passes the Fragment names to HomeActivity.setFragment, and Config.getArn reads
 * PrefKeys.ARN through SessionUtil. Changing a PrefKeys string changes the key every reader and
 * writer uses, so entries written under the old string are then looked up under a different key.
 */
package com.fenvora.finnsys.common;

public class AppConstants {

    /**
     * Anchored at both ends, so a match needs exactly ten characters: five uppercase letters, four
     * digits, then one uppercase letter. For example "ABCDE1234F" matches, while "abcde1234f" or
     * an eleven-character string fails.
     */
    public static final String PAN_PATTERN = "^[A-Z]{5}[0-9]{4}[A-Z]{1}$";
    public static final String CONTAINED_FRAGMENT = "contained_fragment";

    //These are .action
    public static final int Action_Camera = 100;
    /**
     * The action codes 100 to 103 do not overlap the permission codes 12 to 17, so a single result
     * handler can tell every code in this class apart.
     */
    public static final int Action_Gallery = 101;
    public static final int Action_Crop = 102;
    public static final int Action_Contacts = 103;

    //These are .permission request code
    public static final int Request_Receive_SMS = 12;
    public static final int Request_Read_External_Storage = 13;
    public static final int Request_Write_External_Storage = 14;
    public static final int Request_Camera = 15;
    public static final int Request_Contacts = 16;
    public static final int Request_Call = 17;

    public class IntentParams {

        public static final String ACTIVITY_TITLE = "activity_title";
        public static final String IS_LOGIN_FLOW = "is_login_flow";
        /**
         * The constant name and its value are spelled differently, so code that reads this key
         * must use the value "single_user_present".
         */
        public static final String SINGE_USER_PRESENT = "single_user_present";
        public static final String IS_FORCE_UPDATE = "is_force_update";
        public static final String ASSET_ALLOCATION = "asset_allocation";
        public static final String VIEW_REDEEMED = "view_redeemed";
        public static final String INVEST_IN_NFO = "invest_in_nfo";
        public static final String CURRENT_ARTICLE = "current_article";
        public static final String ALL_ARTICLES = "all_articles";
        public static final String HOME_SELECTED_SCREEN = "home_selected_screen";
        public static final String SHOW_GOAL_LIST = "show_goal_list";
        public static final String WEB_VIEW_HTML = "web_view_html";
        public static final String WEB_VIEW_URL = "web_view_url";
        public static final String CALCULATOR_TYPE = "calculator_type";
        public static final String IS_QUERY_SUBMITTED = "is_query_submitted";
        /**
         * Values here mix styles ("userId", "id", "isVideoKYCClicked" next to snake_case keys), so
         * the string value, not a form derived from the constant name, is what both sides must
         * agree on.
         */
        public static final String USER_ID = "userId";
        public static final String ID = "id";
        public static final String IS_VIDEO_KYC_CLICKED = "isVideoKYCClicked";
        public static final String HIDE_BACK_BUTTON = "hide_back_button";
        public static final String JOINT_NAMES = "joint_names";
        public static final String SCHEME_IDS = "scheme_ids";
        public static final String RECOMMENDATION_TYPE = "recommendation_type";
        public static final String GOAL = "goal";
        public static final String GOAL_TYPE = "goalType";
        public static final String GOAL_ID = "goal_id";
    }

    /**
     * Config.getArn passes ARN straight to SessionUtil.getValueForKey, so these strings are the
     * storage keys themselves; two constants with the same value would share one stored entry.
     */
    public class PrefKeys {

        public static final String AUTHORIZATION_TOKEN = "authorization_token";
        public static final String ON_BOARDING_COMPLETED = "on_boarding_completed";
        public static final String IS_VIDEO_KYC_APPLICABLE = "is_video_kyc_applicable";
        public static final String RISK_NAME = "risk_name";
        public static final String RISK_ID = "risk_id";
        public static final String INVESTOR_ID = "investorId";
        public static final String INVESTOR_EMAIL = "investorEmail";
        public static final String INVESTOR_NAME = "investorName";
        public static final String PAN_NUMBER = "pan";
        public static final String MOBILE_NUMBER = "mobile";
        public static final String KYC_STATUS = "kyc_stat";
        public static final String ADVISOR_NAME = "advisor_name";
        public static final String ADVISOR_EMAIL = "advisor_email";
        public static final String ADVISOR_MOBILE = "advisor_mobile";
        public static final String ADVISOR_ADDRESS = "advisor_address";
        public static final String ADVISOR_WEBSITE = "advisor_website";
        public static final String CURRENT_SELECTED_USER = "current_selected_user";
        public static final String SELECTED_INVESTOR_COLOR = "selected_investor_color";
        public static final String IS_ACCOUNT_ADDED = "is_account_added";
        public static final String RECOMMENDED_FUNDS = "recommended_funds";
        public static final String XIRR = "xirr";
        public static final String CURRENT_VALUE = "current_value";
        /**
         * Stored under the plain key "merchantId", which shares nothing with the constant's name.
         */
        public static final String SIGNZY_MERCHANT_ID = "merchantId";

        /**
         * Unlike the other keys here, this value is upper case.
         */
        public static final String COMPANY_NAME = "COMPANY_NAME";
        public static final String USER_NAME = "username";
        public static final String PASSWORD = "password";
        public static final String ARN = "arn";
        public static final String SIGNATURE_IMAGE = "signature_image";
    }

    /**
     * These values differ from the Fragment names below ("home_dashboard" against
     * "fragment_dashboard"), so a value from one group never equals one from the other in a string
     * comparison.
     */
    public class HomeScreens {

        public static final String HOME_DASHBOARD = "home_dashboard";
        public static final String HOME_INVEST = "home_invest";
        public static final String HOME_GOALS = "home_goals";
        public static final String HOME_LEARN = "home_learn";
        public static final String HOME_ACCOUNT = "home_account";
    }

    /**
     * BottomMenuUtils passes the account, dashboard, invest, goals and learn names to
     * HomeActivity.setFragment when a tab is tapped. FRAGMENT_RISK_PROFILE_CALCULATOR is not one
     * of those five tabs.
     */
    public class Fragment {
        public static final String FRAGMENT_DASHBOARD = "fragment_dashboard";
        public static final String FRAGMENT_INVEST = "fragment_invest";
        public static final String FRAGMENT_GOALS = "fragment_goals";
        public static final String FRAGMENT_LEARN = "fragment_learn";
        public static final String FRAGMENT_ACCOUNT = "fragment_account";
        public static final String FRAGMENT_RISK_PROFILE_CALCULATOR = "fragment_risk_profile_calculator";
    }
}
