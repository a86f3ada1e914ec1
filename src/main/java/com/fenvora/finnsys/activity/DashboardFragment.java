/*
 * Drives the investor dashboard: it inflates one of two layouts, binds its cards, shows cached
 * current value and XIRR from the session, and requests them only when no cached value exists.
 * Callbacks store their results in SessionUtil, so the session is the state shared by the
 * callbacks, onFragmentVisible and the click handlers. fetchPlatformInvestorInfo stores the
 * gateway name and then chains into callHomeService, whose goal, cart, risk and account flags
 * drive the count rows, the account card and the risk prompts. Recommendations are kept as JSON in
 * the session and filtered by category when a category card is tapped.
 */
package com.fenvora.finnsys.activity;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.KycStatusEnum;
import com.fenvora.finnsys.model.response.CheckKycResponse;
import com.github.mikephil.charting.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also acts as the click listener for every card registered in init, and implements
 * onFragmentVisible, which redraws cached values and refreshes home data each time it is called.
 */
public class DashboardFragment extends Fragment implements View.OnClickListener, IFragmentVisibleListener {
    /**
     * Views bound once in init; network callbacks write into them after their requests return, so
     * they must stay bound to the current view.
     */
    private TextView tvGoodInvesting, tvAccountStatus, tvGoalsToTrack, tvRecommendedFunds,
            tvStatusDetails, tvAccountAction, tvAdvisorName, tvPostType, tvTitle, tvDescription, tvDescription2,
            tvCartDetails, tvGoalCount, tvCartCount, tvCartPendingItems, tvAccountStatusLabel;
    private ImageView imgNews, imgAccountStatus;
    private HorizontalScrollView scrollRecommendedFunds;
    private RelativeLayout rlGoalPresent, rlNoGoalPresent;
    private CardView cvAccountStatus, cvArticle;
    private ProgressBar progressCurrentValue, progressXIRR;
    private LinearLayout llCartCount;
    /**
     * Pull-to-refresh container found by the id dashboard_fragment; its listener re-runs all five
     * requests.
     */
    private SwipeRefreshLayout swipeToRefresh;
    private TextView tvCurrentValue, tvXIRR;

    /**
     * Empty public constructor so the framework can recreate the fragment; newInstance passes no
     * arguments.
     */
    public DashboardFragment() {
    }

    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        return fragment;
    }

    /**
     * Chooses the layout from Config flags: the common layout when either IS_COMMON or
     * IS_CUSTOM_WITH_COMMON_UI is set, the custom one otherwise. Both layouts must contain every
     * id that init looks up, because init calls methods on the findViewById results without null
     * checks.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
            return rootView;
        } else {
            View rootView = inflater.inflate(R.layout.custom_fragment_dashboard, container, false);

            return rootView;

        }

    }

    /**
     * Binding waits until the view exists, since init reaches every view through getView().
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Binds views, seeds the header from session values and starts the requests. For current value
     * and XIRR a non-empty cached entry is shown directly and no request is made; only an empty
     * entry triggers getCurrentValue or fetchXIRR. Article, recommended funds and the
     * gateway-then-home chain are requested on every call.
     */
    private void init() {
        swipeToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.dashboard_fragment);

        getView().findViewById(R.id.cvMyPurse).setOnClickListener(this);
        getView().findViewById(R.id.cvBetterThanSavings).setOnClickListener(this);
        getView().findViewById(R.id.cvInvestFD).setOnClickListener(this);
        getView().findViewById(R.id.cvInvestTaxSavings).setOnClickListener(this);
        getView().findViewById(R.id.cvLongTermWealth).setOnClickListener(this);
        getView().findViewById(R.id.cvForMonthlyIncome).setOnClickListener(this);
        getView().findViewById(R.id.cvGoals).setOnClickListener(this);
        getView().findViewById(R.id.cvCart).setOnClickListener(this);
        getView().findViewById(R.id.cvSIPCalculator).setOnClickListener(this);
        getView().findViewById(R.id.cvLumpsumCalculator).setOnClickListener(this);
        getView().findViewById(R.id.cvEmiCalculator).setOnClickListener(this);
        cvAccountStatus = (CardView) getView().findViewById(R.id.cvAccountStatus);
        imgAccountStatus = (ImageView) getView().findViewById(R.id.imgAccountStatus);
        tvAccountStatus = (TextView) getView().findViewById(R.id.tvAccountStatus);
        tvStatusDetails = (TextView) getView().findViewById(R.id.tvStatusDetails);
        tvAccountAction = (TextView) getView().findViewById(R.id.tvAccountAction);
        cvArticle = (CardView) getView().findViewById(R.id.cvArticle);
        tvGoodInvesting = (TextView) getView().findViewById(R.id.tvGoodInvesting);
        // Article views are looked up inside cvArticle, so these ids only need to be unique within
        // that card.
        tvPostType = (TextView) cvArticle.findViewById(R.id.tvPostType);
        tvTitle = (TextView) cvArticle.findViewById(R.id.tvTitle);
        tvDescription = (TextView) cvArticle.findViewById(R.id.tvDescription);
        tvDescription2 = (TextView) cvArticle.findViewById(R.id.tvDescription2);
        imgNews = (ImageView) cvArticle.findViewById(R.id.imgNews);
        tvAdvisorName = (TextView) getView().findViewById(R.id.tvAdvisorName);
        tvRecommendedFunds = (TextView) getView().findViewById(R.id.tvRecommendedFunds);
        scrollRecommendedFunds = (HorizontalScrollView) getView().findViewById(R.id.scrollRecommendedFunds);
        rlGoalPresent = (RelativeLayout) getView().findViewById(R.id.rlGoalPresent);
        rlNoGoalPresent = (RelativeLayout) getView().findViewById(R.id.rlNoGoalPresent);
        tvGoalCount = (TextView) getView().findViewById(R.id.tvGoalCount);
        llCartCount = (LinearLayout) getView().findViewById(R.id.llCartCount);
        tvCartCount = (TextView) getView().findViewById(R.id.tvCartCount);
        tvCartDetails = (TextView) getView().findViewById(R.id.tvCartDetails);
        tvCartPendingItems = (TextView) getView().findViewById(R.id.tvCartPendingItems);
        tvGoalsToTrack = (TextView) getView().findViewById(R.id.tvGoalsToTrack);
        progressCurrentValue = (ProgressBar) getView().findViewById(R.id.progressCurrentValue);
        progressXIRR = (ProgressBar) getView().findViewById(R.id.progressXIRR);
        tvAccountStatusLabel = (TextView) getView().findViewById(R.id.tvAccountStatusLabel);
        // When the selected investor is the logged-in investor and no group id is stored, either
        // absent or empty, the text "(Group Head)" is removed from the stored display name; a name
        // such as "X (Group Head)" becomes "X " with the preceding space kept.
        if (Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(Utility.getInvestorId(getActivity())) &&
                (!SessionUtil.hasKey(getActivity(), "groupId") || TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(),
                        "groupId")))) {
            SessionUtil.saveValueForKey(getActivity(), "current_selected_user",
                    SessionUtil.getValueForKey(getActivity(), "current_selected_user").replace("(Group Head)",
                            ""));
        }
        // The greeting reads current_selected_user after the edit above, so it shows the stripped
        // name.
        TextView tvInvestorName = (TextView) getView().findViewById(R.id.tvInvestorName);
        tvInvestorName.setText("Hi " + SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
        tvCurrentValue = (TextView) getView().findViewById(R.id.tvCurrentValue);
        tvXIRR = (TextView) getView().findViewById(R.id.tvXIRR);
        // getCurrentValue caches the sum as a plain double string such as "150000.5", which
        // parseDouble reads back; the rupee sign and formatting are added here, not stored.
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_value"))) {
            tvCurrentValue.setText("₹" + Utility.currencyFormat(Double.parseDouble(SessionUtil.getValueForKey(getActivity(),
                    "current_value"))));
            progressCurrentValue.setVisibility(View.GONE);
            setInitialState();
        } else {
            getCurrentValue();
        }
        // The cached XIRR keeps the server text, such as "12.5%". The percent sign is stripped
        // only for the sign test, so 12.5 selects color_23BC26 and "-3%" selects app_red, while
        // the label shows the original text followed by " P.A".
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "xirr"))) {
            String xirr = SessionUtil.getValueForKey(getActivity(), "xirr");
            if (!xirr.trim().equalsIgnoreCase("")) {
                if (Double.parseDouble(xirr.replace("%", "")) >= 0) {
                    tvXIRR.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                } else {
                    tvXIRR.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                }
                tvXIRR.setText(SessionUtil.getValueForKey(getActivity(), "xirr") + " P.A");
            }
            // The spinner is hidden even when the cached text was only spaces and the label was
            // therefore left unset.
            progressXIRR.setVisibility(View.GONE);
            setInitialState();
        } else {
            fetchXIRR();
        }
        // Refreshing starts all five requests one after another without waiting on any of them;
        // only fetchPlatformInvestorInfo chains a further call, callHomeService, after it
        // succeeds.
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared at once because no callback resets it; the requests report progress
                // through their own views or the progress dialog.
                swipeToRefresh.setRefreshing(false);
                getCurrentValue();
                fetchXIRR();
                fetchPlatformInvestorInfo();
                getArticle();
                getRecommendedFunds();
            }
        });
        tvAdvisorName.setText(SessionUtil.getValueForKey(getActivity(), "advisor_name"));
        // Starts the gateway lookup, which on success triggers callHomeService and with it the
        // goal, cart and account-status updates.
        fetchPlatformInvestorInfo();
        getArticle();
        getRecommendedFunds();
        rlGoalPresent.setOnClickListener(this);
        // These defaults are written only when absent, so a value stored elsewhere is kept: the
        // individual view becomes "true" and the current investor falls back to the logged-in
        // investorId.
        if (TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
            SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(true));
        }

        if (TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "currentInvestorId"))) {
            SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", SessionUtil.getValueForKey(getActivity(),
                    "investorId"));
        }
        // Drawn from whatever goal and cart counts are already in the session; callHomeService
        // redraws them once fresh counts arrive.
        checkGoalCount();
        checkCartCount();
    }

    /**
     * Sums the current value over every entry in results and shows it in rupees. Individual view
     * sends invid for the current investor; group view sends group_id instead. Thousands
     * separators are removed before parsing: currval "1,20,000.50" and "30,000" give 120000.5 +
     * 30000 = 150000.5, stored under current_value as "150000.5".
     */
    private void getCurrentValue() {
        Map<String, Object> params = new HashMap<>();
        // Login values are added only when the session holds them; the other parameters are fixed
        // for this service.
        if (SessionUtil.hasKey(getActivity(), "username")) {
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        params.put("svc", "pandl");
        params.put("tojson", 1);
        params.put("retperc", 0);
        if (Utility.isIndividualPorfolioView(getActivity())) {
            params.put("invid", Utility.getCurrentInvestorId(getActivity()));
        } else {
            params.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
        }
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper<String>(getActivity(),
                new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                // Only code 1 is handled; any other code leaves the spinner
                                // showing and the previous text in place.
                                if (jsonObject.getInt("code") == 1) {

                                    try {
                                        JSONArray jsonArray = jsonObject.getJSONArray("results");
                                        double currentValue = 0;
                                        // An empty results array leaves the sum at 0, which is
                                        // still shown and cached.
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                            // A malformed currval throws inside the inner try, so
                                            // nothing is shown or cached for that response and the
                                            // spinner stays.
                                            currentValue = currentValue +
                                                    Double.parseDouble(jsonObject1.getString("currval").replaceAll(",", ""));
                                        }
                                        setInitialState();
                                        tvCurrentValue.setText("₹" + Utility.currencyFormat(currentValue));
                                        progressCurrentValue.setVisibility(View.GONE);
                                        // The fragment may have been detached while the request
                                        // ran; the session write needs the Activity, so it is
                                        // skipped then.
                                        if (getActivity() != null) {
                                            SessionUtil.saveValueForKey(getActivity(), "current_value", "" + currentValue);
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
                    public void onFailure(Call<String> call, Throwable throwable) {
                        // Only this request reports a failure to the user; the other requests on
                        // this screen ignore failures or just close the progress dialog.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onResponseError() {

                    }
                }));
    }

    /**
     * Requests the portfolio XIRR for the same investor or group scope as getCurrentValue and
     * caches the returned text unchanged under xirr, so init and onFragmentVisible can redraw it
     * without a request. The text is shown, colored by sign and cached only when it is non-blank
     * and the fragment is still attached.
     */
    private void fetchXIRR() {
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username")) {
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        params.put("svc", "xirr");
        params.put("constyp", "1");
        if (Utility.isIndividualPorfolioView(getActivity())) {
            params.put("invid", Utility.getCurrentInvestorId(getActivity()));
        } else {
            params.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
        }
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper<String>(getActivity(),
                new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                if (jsonObject.getInt("code") == 1) {
                                    // optString yields an empty string for a missing key, which
                                    // the blank check below treats as no result, leaving the
                                    // spinner visible.
                                    String xirr = jsonObject.optString("xirr");
                                    if (!xirr.trim().equalsIgnoreCase("") && getActivity() != null) {
                                        // Sign test on the numeric part: "-0.8%" parses to -0.8
                                        // and selects app_red, while "0%" counts as non-negative
                                        // and selects color_23BC26.
                                        if (Double.parseDouble(xirr.replace("%", "")) >= 0) {
                                            tvXIRR.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                                        } else {
                                            tvXIRR.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                                        }
                                        tvXIRR.setText(jsonObject.optString("xirr") + " P.A");
                                        progressXIRR.setVisibility(View.GONE);
                                        if (getActivity() != null) {
                                            SessionUtil.saveValueForKey(getActivity(), "xirr", jsonObject.optString(
                                                    "xirr"));
                                        }
                                        setInitialState();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable throwable) {

                    }

                    @Override
                    public void onResponseError() {

                    }
                }));

    }

    /**
     * Requests dashboard posts and renders only the first one; a missing code 1 or an empty posts
     * array leaves the article card untouched.
     */
    private void getArticle() {
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username")) {
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        params.put("svc", "newsandarticles");
        params.put("for_dashboard", 1);
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper<String>(getActivity(),
                new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // Starts as an empty array so the variable is never null; getJSONArray
                        // throws when posts is missing, and the catch below logs it.
                        JSONArray postsJSON = new JSONArray();
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                if (jsonObject.getInt("code") == 1) {
                                    postsJSON = jsonObject.getJSONArray("posts");
                                    if (postsJSON != null && postsJSON.length() > 0) {
                                        JSONObject post = postsJSON.getJSONObject(0);
                                        setArticle(post);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable throwable) {

                    }

                    @Override
                    public void onResponseError() {

                    }
                }));
    }

    /**
     * Fills the article card from one post and makes the card clickable, passing the whole post as
     * a JSON string to ArticleDetailsActivity. Any exception while filling is logged, and the card
     * is then not made visible by this call.
     */
    private void setArticle(final JSONObject jsonObject) {
        try {
            tvTitle.setText(jsonObject.optString("title"));
            // Split the description at the last word boundary within roughly five lines of text
            float widthInPx = Utility.dp2px(getActivity(), 180);
            float lineHeight = Utils.convertDpToPixel(12);
            // noOfLines is how many 12dp units fit across 180dp; for example widthInPx 540 and
            // lineHeight 36 give 15, and five times that gives a limit of 75 characters.
            int noOfLines = (int) (widthInPx / lineHeight);
            int totalCount = noOfLines * 5;
            int positionIndex = totalCount;
            // optString never returns null, so this branch always runs; a missing desc gives empty
            // text in the first view.
            if (jsonObject.optString("desc") != null) {
                String str = jsonObject.optString("desc").substring(0, Math.min(totalCount, jsonObject.optString("desc").length()));
                positionIndex = str.length();
                // The backward search for a space runs only when desc is longer than the limit.
                // With a 100-character desc whose last space within the first 75 is at index 70,
                // positionIndex becomes 71: the first view gets characters 0 to 70 and the second
                // the remaining 29. With no space in that range the cut stays at 75, mid-word.
                for (int index = str.length() - 1; index >= 0 && jsonObject.optString("desc").length() > totalCount; index--) {
                    if (str.charAt(index) == ' ') {
                        positionIndex = index + 1;
                        break;
                    }
                }
                tvDescription.setText(jsonObject.optString("desc").substring(0, positionIndex));
                // The second description view is set only when text remains past the cut.
                if (jsonObject.optString("desc").length() > positionIndex) {
                    tvDescription2.setText(jsonObject.optString("desc").substring(positionIndex));
                }
            }
            // A missing id defaults to 0; it and any value outside 1 to 4 match no case, leaving
            // the label text and background unchanged.
            int postType = jsonObject.optInt("post_type_id", 0);
            switch (postType) {
                case 1:
                    tvPostType.setText("Article");
                    setBackGroundColor(tvPostType, "#6895F7");
                    break;
                case 2:
                    tvPostType.setText("News");
                    setBackGroundColor(tvPostType, "#E16E38");
                    break;
                case 3:
                    tvPostType.setText("Tips");
                    setBackGroundColor(tvPostType, "#9E7E59");
                    break;
                case 4:
                    tvPostType.setText("Announcement");
                    setBackGroundColor(tvPostType, "#9859A2");
                    break;

            }
            // Picasso loads the thumbnail into imgNews only when a URL is present; an empty one
            // keeps the current image.
            if (!TextUtils.isEmpty(jsonObject.optString("thumbnail"))) {
                Picasso.with(getActivity()).load(jsonObject.optString("thumbnail")).into(imgNews);
            }
            // jsonObject is final so the listener can capture it; each call replaces the previous
            // listener, so the card opens the latest post shown.
            cvArticle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ArticleDetailsActivity.class);
                    intent.putExtra("current_article", jsonObject.toString());
                    startActivity(intent);
                }
            });
            tvGoodInvesting.setVisibility(View.VISIBLE);
            cvArticle.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches fund recommendations for the stored risk_id, which callHomeService writes, and keeps
     * the raw recom array in the session under recommended_funds for showAvailableSchemes; the
     * section's heading and scroller are revealed only after a successful store.
     */
    private void getRecommendedFunds() {
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username")) {
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        params.put("svc", "fundrecom");
        params.put("risk_id", SessionUtil.getValueForKey(getActivity(), "risk_id"));
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper<String>(getActivity(),
                new GenericResponseInterface<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // Attachment is checked before parsing because the session write below
                        // needs the Activity.
                        if (response.body() != null && getActivity() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                if (jsonObject.getInt("code") == 1) {
                                    JSONArray recommendationsJSON = jsonObject.getJSONArray("recom");
                                    // getJSONArray throws rather than returning null when recom is
                                    // missing, so that case ends in the catch and the section
                                    // stays as it was.
                                    if (recommendationsJSON != null) {
                                        SessionUtil.saveValueForKey(getActivity(), "recommended_funds",
                                                recommendationsJSON.toString());
                                        tvRecommendedFunds.setVisibility(View.VISIBLE);
                                        scrollRecommendedFunds.setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable throwable) {

                    }

                    @Override
                    public void onResponseError() {

                    }
                }));
    }

    /**
     * Routes card taps. Category cards call showAvailableSchemes with a category id, first showing
     * a Yes/No prompt when the stored risk_name is one the category is flagged against. The
     * calculator cards all open CalculatorActivity, with calculator_type 1, 2 or 3.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cvMyPurse:
            case R.id.cvBetterThanSavings:
                // Both cards share this route: when Utility.getGwName returns empty the user goes
                // to PanDetailsActivity, otherwise to MyPurseActivity.
                if (TextUtils.isEmpty(Utility.getGwName(getActivity()))) {
                    startActivity(new Intent(getActivity(), PanDetailsActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), MyPurseActivity.class));
                }
                break;
            case R.id.cvInvestFD:
                // risk_name is written by callHomeService; when it is stored empty no prompt
                // appears and the schemes open directly.
                if (SessionUtil.getValueForKey(getActivity(), "risk_name").toLowerCase().equalsIgnoreCase("conservative")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Non-cancelable, so back or an outside tap cannot close the prompt; Yes opens
                    // the schemes and No only dismisses it.
                    builder.setCancelable(false);
                    builder.setMessage("The category is not suitable for conservative Risk Profile. " +
                            "Do you still want to continue?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showAvailableSchemes("2");
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    showAvailableSchemes("2");

                }
                break;
            case R.id.cvInvestTaxSavings:
                showAvailableSchemes("3");
                break;
            // This category prompts for two profiles, moderate and conservative, with the same
            // choice; any other risk_name opens the schemes at once.
            case R.id.cvLongTermWealth:
                if (SessionUtil.getValueForKey(getActivity(), "risk_name").toLowerCase().equalsIgnoreCase("moderate")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setMessage("The category is not suitable for moderate Risk Profile. " +
                            "Do you still want to continue?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showAvailableSchemes("4");
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else if (SessionUtil.getValueForKey(getActivity(), "risk_name").toLowerCase().equalsIgnoreCase
                        ("conservative")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setMessage("The category is not suitable for conservative Risk Profile. " +
                            "Do you still want to continue?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showAvailableSchemes("4");
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    showAvailableSchemes("4");
                }
                break;
            case R.id.cvForMonthlyIncome:
                if (SessionUtil.getValueForKey(getActivity(), "risk_name").toLowerCase().equalsIgnoreCase("conservative")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setMessage("The category is not suitable for conservative Risk Profile. " +
                            "Do you still want to continue?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showAvailableSchemes("5");
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    showAvailableSchemes("5");
                }
                break;
            // Both the goals card and the goal-count row open GoalsActivity; rlGoalPresent is
            // registered as a listener in init.
            case R.id.rlGoalPresent:
            case R.id.cvGoals:
                startActivity(new Intent(getActivity(), GoalsActivity.class));
                break;
            case R.id.cvCart:
                startActivity(new Intent(getActivity(), CartActivity.class));
                break;
            case R.id.cvSIPCalculator:
                Intent sipIntent = new Intent(getActivity(), CalculatorActivity.class);
                sipIntent.putExtra("calculator_type", 1);
                startActivity(sipIntent);
                break;
            case R.id.cvLumpsumCalculator:
                Intent lumpsumIntent = new Intent(getActivity(), CalculatorActivity.class);
                lumpsumIntent.putExtra("calculator_type", 2);
                startActivity(lumpsumIntent);
                break;
            case R.id.cvEmiCalculator:
                Intent emiIntent = new Intent(getActivity(), CalculatorActivity.class);
                emiIntent.putExtra("calculator_type", 3);
                startActivity(emiIntent);
                break;
        }
    }


    /**
     * Decides the account card from two session values. When is_account_added is "true" the card
     * and its label are hidden. Otherwise a kyc_stat other than SUBMITTED, OK or ACCEPTED,
     * compared case-insensitively with the enum names, shows the KYC prompt that opens
     * PanDetailsActivity; any of those three shows the transaction-account prompt that opens
     * SelectInvestorActivity in view-only mode.
     */
    private void setAccountStatus() {
        String accountStat = SessionUtil.getValueForKey(getActivity(), "kyc_stat");
        if (SessionUtil.getValueForKey(getActivity(), "is_account_added").equalsIgnoreCase("true")) {
            cvAccountStatus.setVisibility(View.GONE);
            tvAccountStatusLabel.setVisibility(View.GONE);
        } else if (!accountStat.equalsIgnoreCase(KycStatusEnum.SUBMITTED.name()) && !accountStat.equalsIgnoreCase
                (KycStatusEnum.OK.name()) && !accountStat.equalsIgnoreCase(KycStatusEnum.ACCEPTED.name())) {
            cvAccountStatus.setVisibility(View.VISIBLE);
            tvAccountStatusLabel.setVisibility(View.VISIBLE);
            imgAccountStatus.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_finger));
            tvAccountStatus.setText("KYC Pending");
            tvStatusDetails.setText("Your KYC is not completed yet");
            tvAccountAction.setText("GET KYC DONE");
            cvAccountStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), PanDetailsActivity.class));
                }
            });
        } else {
            cvAccountStatus.setVisibility(View.VISIBLE);
            tvAccountStatusLabel.setVisibility(View.VISIBLE);
            imgAccountStatus.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_account));
            tvAccountStatus.setText("Transaction A/C Pending");
            tvStatusDetails.setText("Your Transaction A/C is not created yet");
            tvAccountAction.setText("Create Transaction A/C");
            cvAccountStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SelectInvestorActivity.class);
                    intent.putExtra("viewOnly", true);
                    startActivity(intent);
                }
            });
            // Only SUBMITTED triggers a server check; checkKYCStatus calls back here only when the
            // server status differs from the stored one, so the cycle ends once they agree.
            if (accountStat.equalsIgnoreCase(KycStatusEnum.SUBMITTED.name())) {
                checkKYCStatus();
            }
        }
    }

    /**
     * Queries KYC status for the stored pan under the ARN from Config; when the server status
     * differs from kyc_stat it stores the new value and redraws the card. Nothing happens when
     * offline. When either ARN or PAN is empty, Utility.logout is called instead of making the
     * request.
     */
    private void checkKYCStatus() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            String ARN = Config.getArn(getActivity());
            final String PAN = SessionUtil.getValueForKey(getActivity(), "pan");
            if (!TextUtils.isEmpty(ARN) && !TextUtils.isEmpty(PAN)) {
                RestClient.checkKYCStatus(ARN, SessionUtil.getValueForKey(getActivity(), "investorId"), PAN, new
                        Callback<CheckKycResponse>() {
                            @Override
                            public void onResponse(Call<CheckKycResponse> call, Response<CheckKycResponse> response) {
                                CheckKycResponse response1 = response.body();
                                // An empty body or isSuccess false leaves the stored status
                                // untouched; failures are ignored.
                                if (response1 != null && response1.isSuccess()) {
                                    String status = response1.getData().getKycStatus();
                                    if (!status.equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "kyc_stat"))) {
                                        SessionUtil.saveValueForKey(getActivity(), "kyc_stat", status);
                                        setAccountStatus();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<CheckKycResponse> call, Throwable t) {

                            }
                        });
            } else {
                Utility.logout(getActivity());
            }
        }
    }

    /**
     * Opens SearchResultsActivity with the scheme list of the recommendation whose catg_id equals
     * categoryId as text. Every matching entry with a schemelist starts its own activity, so
     * duplicate catg_id entries open more than one screen. Nothing happens when recommendations
     * were never stored or none match; a malformed stored array is logged.
     */
    private void showAvailableSchemes(String categoryId) {
        if (SessionUtil.hasKey(getActivity(), "recommended_funds")) {
            try {
                JSONArray recommendationsJSON = new JSONArray(SessionUtil.getValueForKey(getActivity(),
                        "recommended_funds"));
                for (int i = 0; i < recommendationsJSON.length(); i++) {
                    JSONObject recommendationObject = recommendationsJSON.getJSONObject(i);
                    if (recommendationObject.optString("catg_id").equalsIgnoreCase(categoryId)) {
                        JSONArray schemeIds = recommendationObject.optJSONArray("schemelist");
                        if (schemeIds != null) {
                            Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
                            intent.putExtra("scheme_ids", schemeIds.toString());
                            intent.putExtra("recommendation_type", categoryId);
                            startActivity(intent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches home data, stores its flags in the session, then redraws goal, cart and account
     * status. Runs only when attached and online. Every outcome dismisses the progress dialog that
     * fetchPlatformInvestorInfo showed, so this call closes that dialog on the success path.
     */
    private void callHomeService() {
        if (getActivity() != null && NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            params.put("svc", "home");
            params.put("dtyp", "A");
            params.put("dver", "6.1.8");
            params.put("dbn", 5);
            // The device token is read synchronously from FirebaseInstanceId; getToken can return
            // null before a token exists, and that null is then put in the map.
            params.put("did", FirebaseInstanceId.getInstance().getToken());
            RestClient.callService(getActivity(), params, new GenericCallBackWrapper<String>(getActivity(), new
                    GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            // Dismissed before the attachment check so a detached fragment still
                            // clears the dialog.
                            Utility.dismissProgressDialog();
                            if (getActivity() == null) {
                                return;
                            }
                            if (response.body() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().toString());
                                    if (jsonObject.getInt("code") == 1) {
                                        if (getActivity() != null) {
                                            // A missing flag or any value other than "true" stores
                                            // "false", so the flag is rewritten on every
                                            // successful response.
                                            if (jsonObject.has("hasvideokyc_android") && jsonObject.getString("hasvideokyc_android").equalsIgnoreCase("true")) {
                                                SessionUtil.saveValueForKey(getActivity(), "is_video_kyc_applicable", "true");
                                            } else {
                                                SessionUtil.saveValueForKey(getActivity(), "is_video_kyc_applicable", "false");
                                            }
                                            // The stored gateway name decides which list proves an
                                            // account exists: the gateway matching this literal is
                                            // checked through inv_iin_list, every other one
                                            // through inv_code_list. A non-empty list sets
                                            // is_account_added to "true"; an empty or missing list
                                            // never resets it to "false".
                                            if ("NSE".equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "GWNAME"))) {
                                                if (jsonObject.has("inv_iin_list") &&
                                                        jsonObject.optJSONArray("inv_iin_list") != null &&
                                                        jsonObject.optJSONArray("inv_iin_list").length() > 0) {
                                                    SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                                }
                                            } else {
                                                if (jsonObject.has("inv_code_list") &&
                                                        jsonObject.optJSONArray("inv_code_list") != null &&
                                                        jsonObject.getJSONArray("inv_code_list").length() > 0) {
                                                    SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                                }

                                            }

                                            // getString throws when goal or cart is missing, which
                                            // skips the remaining writes and everything below,
                                            // including setAccountStatus.
                                            SessionUtil.saveValueForKey(getActivity(), "goalCount", jsonObject.getString(
                                                    "goal"));
                                            SessionUtil.saveValueForKey(getActivity(), "cartCount", jsonObject.getString(
                                                    "cart"));
                                            SessionUtil.saveValueForKey(getActivity(), "risk_name", jsonObject.optString("risk_name", ""));
                                            SessionUtil.saveValueForKey(getActivity(), "risk_id", jsonObject.optString("risk_id", ""));
                                        }
                                        checkGoalCount();
                                        checkCartCount();
                                    }
                                    // Runs for any parsed response, including codes other than 1,
                                    // so the card reflects whatever flags are already stored.
                                    setAccountStatus();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Utility.dismissProgressDialog();

                        }

                        @Override
                        public void onResponseError() {
                            Utility.dismissProgressDialog();

                        }
                    }));
        }
    }

    /**
     * Looks up the transaction gateway, stores the first result's GWNAME, then hands off to
     * callHomeService, which reads that stored name. The progress dialog is shown before the
     * request; error paths here dismiss it, while the success path leaves it for callHomeService
     * to close.
     */
    private void fetchPlatformInvestorInfo() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            params.put("svc", "gettxngw");
            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), params, new GenericCallBackWrapper<String>(getActivity(), new
                    GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            if (response.body() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().toString());
                                    if (jsonObject.getInt("code") == 1) {
                                        JSONArray accountsList = jsonObject.getJSONArray("results");
                                        // Only the first entry of results is read; an empty array
                                        // throws in getJSONObject and ends in the catch, which
                                        // closes the dialog without calling callHomeService.
                                        String gwName = accountsList.getJSONObject(0).getString("GWNAME");
                                        if (getActivity() != null) {
                                            SessionUtil.saveValueForKey(getActivity(), "GWNAME", gwName);
                                        }
                                        callHomeService();
                                    } else {
                                        Utility.dismissProgressDialog();
                                    }
                                } catch (JSONException e) {
                                    Utility.dismissProgressDialog();
                                    e.printStackTrace();
                                }

                            }
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable throwable) {
                            Utility.dismissProgressDialog();
                        }

                        @Override
                        public void onResponseError() {
                            Utility.dismissProgressDialog();
                        }
                    }));
        }
    }

    /**
     * Switches the header from its introductory text to the current value and proceed row, and
     * makes the header card open AssetAllocationActivity with the selected investor's name. Called
     * from async callbacks, so it checks getView first; repeated calls only reapply the same
     * visibility and listener.
     */
    private void setInitialState() {
        if (getView() != null) {
            getView().findViewById(R.id.llCurrentValue).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tvOneStopSolution).setVisibility(View.GONE);
            getView().findViewById(R.id.cvHeader).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent assetIntent = new Intent(getActivity(), AssetAllocationActivity.class);
                    assetIntent.putExtra("investorName", SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
                    startActivity(assetIntent);
                }
            });
        }

    }

    /**
     * Shows the no-goals layout when goalCount is empty or "0"; otherwise shows the count with
     * singular wording only for exactly "1", giving "1 Goal to track" versus "3 Goals to track".
     * The labels begin with a space because the number sits in the separate tvGoalCount view.
     */
    private void checkGoalCount() {
        if (TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "goalCount")) || SessionUtil.getValueForKey
                (getActivity(), "goalCount").equalsIgnoreCase("0")) {
            rlNoGoalPresent.setVisibility(View.VISIBLE);
            rlGoalPresent.setVisibility(View.GONE);
        } else {
            rlGoalPresent.setVisibility(View.VISIBLE);
            rlNoGoalPresent.setVisibility(View.GONE);
            tvGoalCount.setText(SessionUtil.getValueForKey(getActivity(), "goalCount"));
            if (SessionUtil.getValueForKey(getActivity(), "goalCount").equalsIgnoreCase("1")) {
                tvGoalsToTrack.setText(" Goal to track");
            } else {
                tvGoalsToTrack.setText(" Goals to track");
            }

        }
    }

    /**
     * Same rules as checkGoalCount applied to cartCount: empty or "0" shows the empty-cart text,
     * "1" gives " pending item in your cart", and any other value the plural.
     */
    private void checkCartCount() {
        if (TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "cartCount")) ||
                SessionUtil.getValueForKey(getActivity(), "cartCount").equalsIgnoreCase("0")) {
            tvCartDetails.setVisibility(View.VISIBLE);
            llCartCount.setVisibility(View.GONE);
        } else {
            llCartCount.setVisibility(View.VISIBLE);
            tvCartDetails.setVisibility(View.GONE);
            tvCartCount.setText(SessionUtil.getValueForKey(getActivity(), "cartCount"));
            if (SessionUtil.getValueForKey(getActivity(), "cartCount").equalsIgnoreCase("1")) {
                tvCartPendingItems.setText(" pending item in your cart");
            } else {
                tvCartPendingItems.setText(" pending items in your cart");
            }
        }
    }

    /**
     * Recolors the label's existing background so its shape is kept; ShapeDrawable,
     * GradientDrawable and ColorDrawable backgrounds are recolored, and any other kind, or none,
     * is left as is. Color.parseColor throws on a malformed string, which setArticle's catch
     * absorbs.
     */
    private void setBackGroundColor(TextView textView, String color) {
        Drawable background = textView.getBackground();

        if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background).getPaint().setColor(Color.parseColor(color));
        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(Color.parseColor(color));
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).setColor(Color.parseColor(color));
        }
    }

    /**
     * Refreshes the page each time it is reported visible: the greeting and cached current value
     * and XIRR as in init, then callHomeService for fresh goal, cart and account data. Unlike init
     * it does not call fetchPlatformInvestorInfo, so the stored gateway name is reused and no
     * progress dialog is shown first.
     */
    @Override
    public void onFragmentVisible() {
        // Uses getView directly, so this must only be called after onViewCreated has run.
        TextView tvInvestorName = (TextView) getView().findViewById(R.id.tvInvestorName);
        tvInvestorName.setText("Hi " + SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_value"))) {
            tvCurrentValue.setText("₹" + Utility.currencyFormat(Double.parseDouble(SessionUtil.getValueForKey(getActivity(),
                    "current_value"))));
            progressCurrentValue.setVisibility(View.GONE);
            setInitialState();
        } else {
            getCurrentValue();
        }
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "xirr"))) {
            String xirr = SessionUtil.getValueForKey(getActivity(), "xirr");
            if (!xirr.trim().equalsIgnoreCase("")) {
                if (Double.parseDouble(xirr.replace("%", "")) >= 0) {
                    tvXIRR.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                } else {
                    tvXIRR.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                }
                tvXIRR.setText(SessionUtil.getValueForKey(getActivity(), "xirr") + " P.A");
            }
            progressXIRR.setVisibility(View.GONE);
            setInitialState();
        } else {
            fetchXIRR();
        }
        callHomeService();
        // When viewing another investor individually, meaning the current investor differs from
        // the logged-in investorId, cart, goals and account status are hidden along with their
        // headings. Otherwise cart and goals are shown again, while the account card stays under
        // setAccountStatus's control.
        if (Utility.isIndividualPorfolioView(getActivity()) && !Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "investorId"))) {
            getView().findViewById(R.id.cvCart).setVisibility(View.GONE);
            getView().findViewById(R.id.cvGoals).setVisibility(View.GONE);
            getView().findViewById(R.id.cvAccountStatus).setVisibility(View.GONE);
            tvAccountStatusLabel.setVisibility(View.GONE);
            getView().findViewById(R.id.tvSetTargets).setVisibility(View.GONE);
            getView().findViewById(R.id.tvMyCart).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.cvCart).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.cvGoals).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tvSetTargets).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tvMyCart).setVisibility(View.VISIBLE);
        }
    }


}
