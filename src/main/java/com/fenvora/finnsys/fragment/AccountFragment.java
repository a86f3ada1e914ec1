/*
 * Runs the account screen: the investor's profile header, onboarding status, risk profile, goal
 * and cart counts, and a collapsible switcher for choosing the primary investor, a secondary group
 * member or the "All Members" group view. Nearly all state lives in SessionUtil key-value storage.
 * init() reads it once the view exists. A row click in UsersAdapter writes the new selection back,
 * then re-runs the display helpers and three service calls. callHomeService also runs each time
 * the host reports the fragment visible; getCurrentValue and fetchXIRR only store their results in
 * the session.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.AssetAllocationActivity;
import com.fenvora.finnsys.activity.CartActivity;
import com.fenvora.finnsys.activity.EditProfileActivity;
import com.fenvora.finnsys.activity.GoalsActivity;
import com.fenvora.finnsys.activity.LatestTransactionsActivity;
import com.fenvora.finnsys.activity.MyInvestmentsActivity;
import com.fenvora.finnsys.activity.MySipActivity;
import com.fenvora.finnsys.activity.NotificationActivity;
import com.fenvora.finnsys.activity.ReferFriendActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.activity.SupportActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.CircleView;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Views are looked up in init(), so any helper that touches a view field or getView() must run
 * after onViewCreated. The network callbacks check getActivity() before writing to the session
 * because a reply can arrive after the fragment is detached.
 */
public class AccountFragment extends Fragment implements View.OnClickListener, IFragmentVisibleListener {

    private TextView tvAdvisorName, tvGroupHeadName, tvGroupHeadEmail, tvGoalCount;
    private TextView tvCartCount, tvRiskProfile;
    private View llChangeUser;
    private RecyclerView rvUserList;
    /**
     * Row labels for the switcher. Index 0 is the primary investor, indexes 1..n follow the
     * secondaryInvestors array in order, and "All Members" is appended last when a groupId is
     * stored. UsersAdapter relies on this layout to map a tapped row back to an investor.
     */
    private ArrayList<String> userList;
    private int selectedRadioIndex = 0;
    private ImageView imgGroupHead;
    private CircleView vwCircle;
    /**
     * True while a single investor is selected and false for the "All Members" group view. It
     * starts from Utility in init() and is copied to the "individualPortfolioView" session key
     * whenever a row click changes it.
     */
    private boolean individualPortfolioView = true;
    /**
     * Numeric id of the investor being viewed. It is boxed, but each comparison below is against a
     * primitive long, so it is unboxed and compared by value.
     */
    private Long currentInvestorId;

    /**
     * No arguments are bundled; the fragment builds all of its state from the session in init().
     */
    public static AccountFragment newInstance() {
        AccountFragment fragment = new AccountFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_account, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_account, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init() runs here rather than in onCreateView because it reaches every view through
        // getView(), which is only set once onCreateView has returned.
        init();
    }

    private void init() {
        tvGroupHeadName = (TextView) getView().findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = (TextView) getView().findViewById(R.id.tvGroupHeadEmail);
        tvAdvisorName = (TextView) getView().findViewById(R.id.tvAdvisorName);
        imgGroupHead = (ImageView) getView().findViewById(R.id.imgGroupHead);
        tvRiskProfile = (TextView) getView().findViewById(R.id.tvRiskProfile);
        vwCircle = (CircleView) getView().findViewById(R.id.vwCircle);
        tvAdvisorName.setText(SessionUtil.getValueForKey(getActivity(), "advisor_name"));
        tvGoalCount = (TextView) getView().findViewById(R.id.tvGoalCount);
        tvCartCount = (TextView) getView().findViewById(R.id.tvCartCount);

        // The counts come from the last home-service reply that callHomeService saved in the
        // session; "0" is shown until one has been stored.
        if (SessionUtil.hasKey(getActivity(), "goalCount")) {
            tvGoalCount.setText(SessionUtil.getValueForKey(getActivity(), "goalCount"));
        } else {
            tvGoalCount.setText("0");
        }

        if (SessionUtil.hasKey(getActivity(), "cartCount")) {
            tvCartCount.setText(SessionUtil.getValueForKey(getActivity(), "cartCount"));
        } else {
            tvCartCount.setText("0");
        }

        // Every one of these rows routes to onClick below, which switches on the clicked view's
        // id.
        getView().findViewById(R.id.rlInvestments).setOnClickListener(this);
        getView().findViewById(R.id.rlFolio).setOnClickListener(this);
        getView().findViewById(R.id.rlSip).setOnClickListener(this);
        getView().findViewById(R.id.rlLatestTransactions).setOnClickListener(this);
        getView().findViewById(R.id.rlTransactionAccounts).setOnClickListener(this);
        getView().findViewById(R.id.rlInbox).setOnClickListener(this);
        getView().findViewById(R.id.rlSupport).setOnClickListener(this);
        getView().findViewById(R.id.rlRefer).setOnClickListener(this);
        getView().findViewById(R.id.cvGoals).setOnClickListener(this);
        getView().findViewById(R.id.cvCart).setOnClickListener(this);
        getView().findViewById(R.id.tvLogout).setOnClickListener(this);

        llChangeUser = getView().findViewById(R.id.llChangeUser);
        llChangeUser.setOnClickListener(this);

        individualPortfolioView = Utility.isIndividualPorfolioView(getActivity());
        // If no investor has been chosen yet, the primary investorId is saved as the current one,
        // so a first visit starts on the signed-in investor.
        if (TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "currentInvestorId"))) {
            SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", SessionUtil.getValueForKey(getActivity(), "investorId"));
        }

        // Long.parseLong throws NumberFormatException on an empty or non-numeric string, so this
        // line needs the current investor id to be numeric.
        currentInvestorId = Long.parseLong(Utility.getCurrentInvestorId(getActivity()));

        rvUserList = (RecyclerView) getView().findViewById(R.id.rvUserList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvUserList.setLayoutManager(layoutManager);
        // The adapter reads the userList field on each call, so createUserList can replace the
        // list after setAdapter and the first layout pass still shows every row.
        UsersAdapter adapter = new UsersAdapter();
        rvUserList.setAdapter(adapter);
        createUserList();

        if (SessionUtil.hasKey(getActivity(), "goalCount")) {
            tvGoalCount.setText(SessionUtil.getValueForKey(getActivity(), "goalCount"));
        }
        if (SessionUtil.hasKey(getActivity(), "cartCount")) {
            tvCartCount.setText(SessionUtil.getValueForKey(getActivity(), "cartCount"));
        }

        // These four helpers draw the session's current state. setRiskProfile, setInvestorDetails
        // and updateUI run again later when that state changes, but setInvestStatus runs only
        // here.
        setInvestStatus();
        setRiskProfile();
        setInvestorDetails();
        updateUI();


        // The same version literal is sent as the "dver" parameter in callHomeService.
        TextView tvVersion = (TextView) getView().findViewById(R.id.tvVersion);
        tvVersion.setText("Version: 6.1.8");
    }

    /**
     * Builds the labels in the order UsersAdapter maps back to investors. For example, with
     * investorName X, a stored groupId and secondary entries A and B, the list is [X (Group Head),
     * A, B, All Members].
     */
    private void createUserList() {
        userList = new ArrayList<>();
        String string = SessionUtil.getValueForKey(getActivity(), "investorName");
        if (SessionUtil.hasKey(getActivity(), "groupId")) {
            String groupHead = string + " (Group Head)";
            string = groupHead;

        }
        userList.add(string);
        // A malformed secondaryInvestors string, or an entry without "invname", stops the loop and
        // is only logged. The list then keeps the primary entry plus any names read so far, and
        // "All Members" is still appended afterwards.
        try {
            if (SessionUtil.hasKey(getActivity(), "secondaryInvestors")) {
                JSONArray jsonArray = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    userList.add(jsonObject.getString("invname"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a groupId the list can be just the primary entry, which onClick treats as a
        // group with no members.
        if (SessionUtil.hasKey(getActivity(), "groupId")) {
            userList.add("All Members");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header name and email are read from the session again on each resume instead of
        // being kept from init().
        tvGroupHeadName.setText(SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
        setInvestorEmail();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llChangeUser:
                // A single entry means only the primary investor is listed: there are no secondary
                // investors and no groupId. With a groupId the list always has at least two
                // entries, because "All Members" is appended.
                if (userList.size() == 1) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("Oops - you have no members added in your group. Ask your advisor to add members in your Group, if you need")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    // Toggles the switcher open or closed. The arrow turns 180 degrees and the
                    // header background changes while the list is open. After a selection,
                    // UsersAdapter calls callOnClick on llChangeUser, which lands here and
                    // collapses the open list.
                    if (rvUserList.getVisibility() == View.VISIBLE) {
                        rvUserList.setVisibility(View.GONE);
                        ImageView imgChangeUser = (ImageView) getView().findViewById(R.id.imgChangeUser);
                        imgChangeUser.setRotation(0);
                        llChangeUser.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                    } else {
                        rvUserList.setVisibility(View.VISIBLE);
                        ImageView imgChangeUser = (ImageView) getView().findViewById(R.id.imgChangeUser);
                        imgChangeUser.setRotation(180);
                        llChangeUser.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dividerColor));
                    }
                }
                break;
            case R.id.rlInvestments:
                Intent assetIntent = new Intent(getActivity(), AssetAllocationActivity.class);
                // Passes the selected label as the investorName extra. The label can be "All
                // Members" rather than a person's name.
                assetIntent.putExtra("investorName", SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
                startActivity(assetIntent);
                break;
            case R.id.rlSip:
                startActivity(new Intent(getActivity(), MySipActivity.class));
                break;
            case R.id.rlLatestTransactions:
                startActivity(new Intent(getActivity(), LatestTransactionsActivity.class));
                break;
            case R.id.rlFolio:
                startActivity(new Intent(getActivity(), MyInvestmentsActivity.class));
                break;
            case R.id.rlInbox:
                startActivity(new Intent(getActivity(), NotificationActivity.class));
                break;
            case R.id.rlSupport:
                startActivity(new Intent(getActivity(), SupportActivity.class));
                break;
            case R.id.rlTransactionAccounts:
                Intent intent = new Intent(getActivity(), SelectInvestorActivity.class);
                intent.putExtra("viewOnly", true);
                startActivity(intent);
                break;
            case R.id.rlRefer:
                startActivity(new Intent(getActivity(), ReferFriendActivity.class));
                break;
            case R.id.tvLogout:
                Utility.logout(getActivity());
                break;
            case R.id.cvGoals:
                Intent goalIntent = new Intent(getActivity(), GoalsActivity.class);
                startActivity(goalIntent);
                break;
            case R.id.cvCart:
                startActivity(new Intent(getActivity(), CartActivity.class));
                break;
        }
    }

    /**
     * Starts from the primary investor's email. When the current investor id differs from
     * investorId, it looks through secondaryInvestors for the entry whose "invid" matches that id
     * as a string, ignoring case, and shows that entry's "invemail". If no entry matches or the
     * JSON fails to parse, the primary email stays.
     */
    private void setInvestorEmail() {
        tvGroupHeadEmail.setText(SessionUtil.getValueForKey(getActivity(), "investorEmail"));
        if (!Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "investorId"))) {
            if (SessionUtil.hasKey(getActivity(), "secondaryInvestors")) {
                try {
                    JSONArray jsonArray = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(jsonArray.getJSONObject(i).optString("invid"))) {
                            tvGroupHeadEmail.setText(jsonArray.getJSONObject(i).optString("invemail"));
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws the three-step onboarding indicator (KYC, account, invest) from session flags, checked
     * in priority order. If is_account_added is "true", all three steps turn green with ticks and
     * both dividers show. Otherwise, a kyc_stat of SUBMITTED or OK (in any case) turns only KYC
     * green and hides the account divider. Anything else greys all three steps with crosses and
     * hides both dividers.
     */
    private void setInvestStatus() {
        if (SessionUtil.getValueForKey(getActivity(), "is_account_added").equalsIgnoreCase("true")) {
            ImageView imgKYC = (ImageView) getView().findViewById(R.id.imgKYC);
            imgKYC.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_green_rouded_corners));
            ImageView imgAccount = (ImageView) getView().findViewById(R.id.imgAccount);
            imgAccount.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_green_rouded_corners));
            ImageView imgInvest = (ImageView) getView().findViewById(R.id.imgInvest);
            imgInvest.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_green_rouded_corners));
            ((ImageView) getView().findViewById(R.id.imgAccountStatus)).setImageResource(R.drawable.ic_tick);
            ((ImageView) getView().findViewById(R.id.imgInvestStatus)).setImageResource(R.drawable.ic_tick);
            ((ImageView) getView().findViewById(R.id.imgKYCStatus)).setImageResource(R.drawable.ic_tick);
            getView().findViewById(R.id.tvDividerKyc).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tvDividerAccount).setVisibility(View.VISIBLE);

        } else if (SessionUtil.getValueForKey(getActivity(), "kyc_stat").equalsIgnoreCase("SUBMITTED") || SessionUtil.getValueForKey(getActivity(), "kyc_stat").equalsIgnoreCase("OK")) {
            ImageView imgKYC = (ImageView) getView().findViewById(R.id.imgKYC);
            imgKYC.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_green_rouded_corners));
            ImageView imgAccount = (ImageView) getView().findViewById(R.id.imgAccount);
            imgAccount.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_grey_rounded_corners));
            ImageView imgInvest = (ImageView) getView().findViewById(R.id.imgInvest);
            imgInvest.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_grey_rounded_corners));
            ((ImageView) getView().findViewById(R.id.imgAccountStatus)).setImageResource(R.drawable.ic_cross_new);
            ((ImageView) getView().findViewById(R.id.imgInvestStatus)).setImageResource(R.drawable.ic_cross_new);
            ((ImageView) getView().findViewById(R.id.imgKYCStatus)).setImageResource(R.drawable.ic_tick);
            getView().findViewById(R.id.tvDividerAccount).setVisibility(View.INVISIBLE);

        } else {
            ImageView imgKYC = (ImageView) getView().findViewById(R.id.imgKYC);
            imgKYC.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_grey_rounded_corners));
            ImageView imgAccount = (ImageView) getView().findViewById(R.id.imgAccount);
            imgAccount.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_grey_rounded_corners));
            ImageView imgInvest = (ImageView) getView().findViewById(R.id.imgInvest);
            imgInvest.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_btn_grey_rounded_corners));
            ((ImageView) getView().findViewById(R.id.imgAccountStatus)).setImageResource(R.drawable.ic_cross_new);
            ((ImageView) getView().findViewById(R.id.imgInvestStatus)).setImageResource(R.drawable.ic_cross_new);
            ((ImageView) getView().findViewById(R.id.imgKYCStatus)).setImageResource(R.drawable.ic_cross_new);
            getView().findViewById(R.id.tvDividerKyc).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.tvDividerAccount).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resets the label to "Not Computed" in black, then maps risk_id 1 to 4 to a label; for
     * example, "3" gives "Aggressive". An empty id keeps both defaults. A non-empty id outside 1
     * to 4 keeps the "Not Computed" text but still takes its color from
     * Utility.getUserRiskProfileColor, which is looked up by the label text.
     */
    private void setRiskProfile() {
        tvRiskProfile.setText("Not Computed");
        tvRiskProfile.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "risk_id"))) {
            switch (SessionUtil.getValueForKey(getActivity(), "risk_id")) {
                case "1":
                    tvRiskProfile.setText("Conservative");
                    break;
                case "2":
                    tvRiskProfile.setText("Moderate");
                    break;
                case "3":
                    tvRiskProfile.setText("Aggressive");
                    break;
                case "4":
                    tvRiskProfile.setText("Very Aggressive");
                    break;
            }
            tvRiskProfile.setTextColor(Utility.getUserRiskProfileColor(getActivity(), tvRiskProfile.getText().toString()));
        }
    }

    /**
     * Applies the selected investor's accent color to the header name, the avatar icon tint and
     * the circle view. An empty selected_investor_color falls back to the same fixed hex value
     * that UsersAdapter assigns to the primary investor.
     */
    private void setInvestorDetails() {
        String colorHex = SessionUtil.getValueForKey(getActivity(), "selected_investor_color");
        if (TextUtils.isEmpty(colorHex)) {
            colorHex = "#0C4FDC";
        }
        tvGroupHeadName.setTextColor(Color.parseColor(colorHex));
        imgGroupHead.setColorFilter(Color.parseColor(colorHex));
        vwCircle.setTint(Color.parseColor(colorHex));

        // The avatar background is cast to GradientDrawable to give it a 1 dp border in the same
        // color. If the background is another drawable type, the ClassCastException is caught and
        // only the border is left unchanged.
        try {
            GradientDrawable drawable = (GradientDrawable) imgGroupHead.getBackground();
            drawable.setStroke(Utility.dp2px(getActivity(), 1), Color.parseColor(colorHex));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the "pandl" service for the current investor, or for the whole group when individual
     * view is off, and saves the sum of all results' "currval" under current_value. Credentials
     * are added only when present in the session. A progress dialog is shown for the call and
     * dismissed in all three callbacks.
     */
    private void getCurrentValue() {
        Map<String, Object> map = new HashMap<String, Object>();
        if (SessionUtil.hasKey(getActivity(), "username")) {
            map.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            map.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        map.put("svc", "pandl");
        map.put("tojson", 1);
        map.put("retperc", 0);

        if (Utility.isIndividualPorfolioView(getActivity())) {
            map.put("invid", Utility.getCurrentInvestorId(getActivity()));
        } else {
            map.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));

        }
        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), map, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().toString());
                        if (jsonObject.getInt("code") == 1) {
                            try {
                                JSONArray resultsArray = jsonObject.getJSONArray("results");
                                // Values arrive as formatted strings, so commas are stripped
                                // before parsing; for example, "1,250.50" and "300" sum to 1550.5,
                                // stored as the string "1550.5". One unparsable value or missing
                                // key aborts the loop, and nothing is stored.
                                double sumCurrentVal = 0.0;
                                for (int i = 0; i < resultsArray.length(); i++) {
                                    JSONObject object = resultsArray.getJSONObject(i);
                                    sumCurrentVal += Double.parseDouble(object.getString("currval").replaceAll(",", ""));
                                }
                                // The reply can arrive after the fragment is detached, when
                                // getActivity() is null and the session cannot be written.
                                if (getActivity() != null) {
                                    SessionUtil.saveValueForKey(getActivity(), "current_value", "" + sumCurrentVal);
                                }

                            } catch (JSONException | NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                if (getActivity() != null) {
                    // Only a transport failure shows the generic error toast; onResponseError just
                    // closes the progress dialog.
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onResponseError() {
                Utility.dismissProgressDialog();
            }
        }));
    }

    /**
     * Calls the "xirr" service with constyp "1" for the same investor-or-group scope as
     * getCurrentValue and stores the returned xirr string. A value of exactly "0" is not saved, so
     * any earlier stored xirr stays in place. No progress dialog is shown, and both failure
     * callbacks do nothing.
     */
    private void fetchXIRR() {
        Map<String, Object> map = new HashMap<String, Object>();
        if (SessionUtil.hasKey(getActivity(), "username")) {
            map.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            map.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        map.put("svc", "xirr");
        map.put("constyp", "1");
        if (Utility.isIndividualPorfolioView(getActivity())) {
            map.put("invid", Utility.getCurrentInvestorId(getActivity()));
        } else {
            map.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
        }
        RestClient.callService(getActivity(), map, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().toString());
                        if (jsonObject.getInt("code") == 1) {
                            if (!jsonObject.optString("xirr").equalsIgnoreCase("0")) {
                                if (getActivity() != null) {
                                    SessionUtil.saveValueForKey(getActivity(), "xirr", jsonObject.optString("xirr"));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
            }

            @Override
            public void onResponseError() {

            }
        }));
    }

    @Override
    public void onFragmentVisible() {
        callHomeService();
    }

    /**
     * Does nothing when offline. Otherwise it posts the "home" service with credentials, device
     * type "A", the app version, the Firebase instance token as "did" and the current investor id.
     * That id is sent even in group view. The reply is then saved to the session, and the count
     * and risk views are refreshed.
     */
    private void callHomeService() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> map = new HashMap<String, Object>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                map.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                map.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            map.put("svc", "home");
            map.put("dtyp", "A");
            map.put("dver", "6.1.8");
            map.put("dbn", 5);
            map.put("did", FirebaseInstanceId.getInstance().getToken());
            map.put("invid", Utility.getCurrentInvestorId(getActivity()));

            RestClient.callService(getActivity(), map, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Everything below writes to the session through getActivity(), so a reply
                    // that arrives after detach is dropped entirely.
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            try {
                                final JSONObject jsonObject = new JSONObject(response.body().toString());
                                if (jsonObject.getInt("code") == 1) {
                                    // The video-KYC flag is rewritten on every successful reply.
                                    // It becomes "false" when the key is missing or holds anything
                                    // other than "true".
                                    if (jsonObject.has("hasvideokyc_android") && jsonObject.getString("hasvideokyc_android").equalsIgnoreCase("true")) {
                                        SessionUtil.saveValueForKey(getActivity(), "is_video_kyc_applicable", "true");
                                    } else {
                                        SessionUtil.saveValueForKey(getActivity(), "is_video_kyc_applicable", "false");
                                    }
                                    // Which list counts as proof of an account depends on the
                                    // stored gateway: "NSE" uses inv_iin_list, and any other value
                                    // uses inv_code_list. A non-empty list sets is_account_added
                                    // to "true". An empty or missing list leaves the previous
                                    // value, so this code never resets the flag to false.
                                    if ("NSE".equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "GWNAME"))) {
                                        if (jsonObject.has("inv_iin_list") && jsonObject.optJSONArray("inv_iin_list") != null && jsonObject.optJSONArray("inv_iin_list").length() > 0) {
                                            SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                        }
                                    } else {
                                        if (jsonObject.has("inv_code_list") && jsonObject.optJSONArray("inv_code_list") != null && jsonObject.getJSONArray("inv_code_list").length() > 0) {
                                            SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                        }
                                    }

                                    // getString throws if "goal" or "cart" is missing, which skips
                                    // the count and risk updates below; the catch only logs the
                                    // exception.
                                    SessionUtil.saveValueForKey(getActivity(), "goalCount", jsonObject.getString("goal"));
                                    SessionUtil.saveValueForKey(getActivity(), "cartCount", jsonObject.getString("cart"));

                                    // A non-zero goal count also makes the goals card visible; a
                                    // zero count sets the text but does not hide the card.
                                    if (!jsonObject.optString("goal").equalsIgnoreCase("0")) {
                                        if (getView() != null) {
                                            getView().findViewById(R.id.cvGoals).setVisibility(View.VISIBLE);
                                        }
                                        tvGoalCount.setText(jsonObject.optString("goal"));
                                    } else {
                                        tvGoalCount.setText("0");
                                    }

                                    if (!jsonObject.optString("cart").equalsIgnoreCase("0")) {
                                        tvCartCount.setText(jsonObject.optString("cart"));
                                    } else {
                                        tvCartCount.setText("0");
                                    }

                                    // Missing risk fields are stored as empty strings, which
                                    // setRiskProfile renders as "Not Computed" in black.
                                    SessionUtil.saveValueForKey(getActivity(), "risk_name", jsonObject.optString("risk_name", ""));
                                    SessionUtil.saveValueForKey(getActivity(), "risk_id", jsonObject.optString("risk_id", ""));
                                    setRiskProfile();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }

                @Override
                public void onResponseError() {

                }
            }));
        }
    }

    /**
     * Switches the profile area between group and individual mode by the stored label. When
     * current_selected_user is "All Members" (ignoring case), the goal and cart counts, account
     * status and risk rows are hidden, and the edit-profile row shows a dialog instead of opening
     * EditProfileActivity. The listener is replaced on every call so it always matches the current
     * mode.
     */
    private void updateUI() {
        if (SessionUtil.getValueForKey(getActivity(), "current_selected_user").equalsIgnoreCase("All Members")) {
            getView().findViewById(R.id.llGoalCartCount).setVisibility(View.GONE);
            getView().findViewById(R.id.tvAccountStatus).setVisibility(View.GONE);
            getView().findViewById(R.id.rlStatus).setVisibility(View.GONE);
            getView().findViewById(R.id.llRisk).setVisibility(View.GONE);
            getView().findViewById(R.id.llEditProfile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtil.showDialog(getActivity(), "Action not allowed", "You are trying to view the profile for complete group. Please select individual investor to view.");
                }
            });
        } else {
            getView().findViewById(R.id.llGoalCartCount).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tvAccountStatus).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.rlStatus).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.llRisk).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.llEditProfile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), EditProfileActivity.class));
                }
            });
        }
    }

    /**
     * Renders userList as the investor switcher. Tapping a row updates the selection in the fields
     * and the session, then refreshes the header, the tick marks, the service data and the
     * mode-dependent views.
     */
    private class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int HEADER_VIEW = 0;
        private static final int ITEM_VIEW = 1;

        /**
         * Chooses the row layout by the same Config flags as onCreateView. Either layout must
         * contain userName, rlMain, imgTick and vwDivider for UserViewHolder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_user, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_user_list, parent, false);
            }
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            UserViewHolder userViewHolder = (UserViewHolder) holder;
            userViewHolder.userName.setText(userList.get(position));
            // The tick marks the row whose label matches current_selected_user, ignoring case, so
            // the marker follows the saved label rather than a stored index.
            if (userList.get(position).equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "current_selected_user"))) {
                userViewHolder.imgTick.setVisibility(View.VISIBLE);
            } else {
                userViewHolder.imgTick.setVisibility(View.GONE);
            }
            // The listener captures position at bind time. userList is rebuilt only in init(), so
            // positions stay aligned with the list while this view exists.
            userViewHolder.rlMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedRadioIndex = position;
                    // Choosing "All Members" only turns individual view off; currentInvestorId
                    // keeps the last individual investor.
                    if (userList.get(position).equals("All Members")) {
                        if (individualPortfolioView) {
                            individualPortfolioView = false;
                            SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(individualPortfolioView));
                        }
                    } else {
                        // Row 0 is the primary investor. The fields and session are rewritten only
                        // if something changes, that is, if the view was grouped or a different
                        // investor was current.
                        if (position == 0) {
                            if (!individualPortfolioView || currentInvestorId != Long.parseLong(SessionUtil.getValueForKey(getActivity(), "investorId"))) {
                                individualPortfolioView = true;
                                currentInvestorId = Long.parseLong(SessionUtil.getValueForKey(getActivity(), "investorId"));
                                SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(individualPortfolioView));
                                SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", currentInvestorId.toString());
                            }
                        } else {
                            // Other rows map to secondaryInvestors[position - 1], the same order
                            // createUserList used; for example, row 2 reads array index 1. If
                            // parsing fails, the previous investor stays selected, but the label
                            // below is still saved.
                            try {
                                JSONArray jsonArray = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));
                                JSONObject jsonObject = jsonArray.getJSONObject(position - 1);
                                if (!individualPortfolioView || currentInvestorId != jsonObject.getLong("invid")) {
                                    individualPortfolioView = true;
                                    currentInvestorId = jsonObject.getLong("invid");
                                    SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(individualPortfolioView));
                                    SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", currentInvestorId.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The label is saved even when the investor did not change, so tapping the
                    // already-selected row still runs the full refresh below.
                    SessionUtil.saveValueForKey(getActivity(), "current_selected_user", userList.get(position));
                    tvGroupHeadName.setText(SessionUtil.getValueForKey(getActivity(), "current_selected_user"));


                    // The color is looked up with the same position - 1 offset. When the primary
                    // investor is selected in individual view, including row 0 where the offset is
                    // -1, the result is replaced by the fixed default that setInvestorDetails also
                    // uses.
                    String currentColorHex = Utility.getSelectedColor(getActivity(), position - 1);
                    if (individualPortfolioView && currentInvestorId == Long.parseLong(SessionUtil.getValueForKey(getActivity(), "investorId"))) {
                        currentColorHex = "#0C4FDC";
                    }
                    SessionUtil.saveValueForKey(getActivity(), "selected_investor_color", currentColorHex);

                    // setInvestorDetails reads the color saved just above, so the save must come
                    // first. notifyDataSetChanged moves the tick, and callOnClick runs onClick for
                    // llChangeUser, which collapses the open list. The service calls, updateUI and
                    // setInvestorEmail then read the new selection.
                    setInvestorDetails();

                    notifyDataSetChanged();
                    getCurrentValue();
                    fetchXIRR();
                    llChangeUser.callOnClick();
                    updateUI();
                    callHomeService();
                    setInvestorEmail();
                }

            });

            // The last row has no divider below it, so the list ends cleanly at the bottom.
            if (position == userList.size() - 1) {
                userViewHolder.vwDivider.setVisibility(View.GONE);
            } else {
                userViewHolder.vwDivider.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return userList.size();
        }

        /**
         * Holds the four views of one row, looked up once when the row is inflated so that binding
         * does not search the hierarchy again.
         */
        private class UserViewHolder extends RecyclerView.ViewHolder {
            private TextView userName;
            private RelativeLayout rlMain;
            private ImageView imgTick;
            private View vwDivider;

            private UserViewHolder(View itemView) {
                super(itemView);
                userName = (TextView) itemView.findViewById(R.id.userName);
                rlMain = (RelativeLayout) itemView.findViewById(R.id.rlMain);
                imgTick = (ImageView) itemView.findViewById(R.id.imgTick);
                vwDivider = itemView.findViewById(R.id.vwDivider);
            }
        }

    }
}
