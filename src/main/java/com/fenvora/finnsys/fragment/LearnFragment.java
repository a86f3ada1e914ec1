/*
 * Shows the investor's portfolio summary and a list of posts, filling both from session values or
 * from three RestClient services. init wires the views, then for current value and XIRR either
 * shows the cached session value or calls getCurrentValue or fetchXIRR. Those two methods read the
 * response, store the result back into the session and call setInitialState to reveal the header.
 * getNewsAndArticles replaces the shared postArray field, which the inner adapter reads for its
 * count, its binding and the details screen. Swipe refresh and the filter dialog call the fetchers
 * again, and onFragmentVisible repeats the cached-or-fetch step each time it is called.
 */
package com.fenvora.finnsys.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.ArticleDetailsActivity;
import com.fenvora.finnsys.activity.AssetAllocationActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.github.mikephil.charting.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LearnFragment extends Fragment implements IFragmentVisibleListener {

    private RecyclerView rvNewsAndArticles;
    private SwipeRefreshLayout swipeToRefresh;
    /**
     * Null until the first news response arrives; each response replaces it, and getItemCount,
     * onBindViewHolder and the card click all read whatever array it holds at that moment.
     */
    private JSONArray postArray;
    private NewsAndArticlesAdapter newsAndArticlesAdapter;

    private TextView tvCurrentValue;
    private TextView tvXIRR;
    private TextView tvAdvisorName;
    private TextView tvGoodInvesting;
    /**
     * Post type id sent as post_type_id, or null for no filter; once a filter is picked it stays
     * for every later fetch, including swipe refresh, because nothing resets it.
     */
    private String postTypeIdfilter;

    public LearnFragment() {
        // Required empty public constructor
    }

    public static LearnFragment newInstance() {
        LearnFragment fragment = new LearnFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same two Config flags choose the row layout in the adapter, so the page and its rows
        // always use the same variant.
        return (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                ? inflater.inflate(R.layout.fragment_learn, container, false) : inflater.inflate(R.layout.custom_fragment_learn, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init dereferences getView(), which is only non-null from this point on.
        init();
    }

    private void init() {
        swipeToRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.learn_fragment);
        rvNewsAndArticles = (RecyclerView) getView().findViewById(R.id.rvNewsAndArticles);
        tvAdvisorName = (TextView) getView().findViewById(R.id.tvAdvisorName);
        tvGoodInvesting = (TextView) getView().findViewById(R.id.tvGoodInvesting);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvNewsAndArticles.setLayoutManager(layoutManager);
        newsAndArticlesAdapter = new NewsAndArticlesAdapter();
        rvNewsAndArticles.setAdapter(newsAndArticlesAdapter);
        tvAdvisorName.setText(SessionUtil.getValueForKey(getActivity(), "advisor_name"));

        TextView investorName = (TextView) getView().findViewById(R.id.tvInvestorName);
        investorName.setText("Hi " + SessionUtil.getValueForKey(getActivity(), "current_selected_user"));

        tvCurrentValue = (TextView) getView().findViewById(R.id.tvCurrentValue);
        tvXIRR = (TextView) getView().findViewById(R.id.tvXIRR);

        // A non-empty cached current_value skips the network call; getCurrentValue writes it as a
        // plain double string, which is parsed back here and shown with a rupee sign.
        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_value"))) {
            tvCurrentValue.setText("₹" + Utility.currencyFormat(Double.parseDouble(SessionUtil.getValueForKey(getActivity(), "current_value"))));
            // Called once per cached value; repeat calls are harmless because setInitialState only
            // sets visibilities and replaces one listener.
            setInitialState();
        } else {
            getCurrentValue();
        }

        if(!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "xirr"))){
            tvXIRR.setText(SessionUtil.getValueForKey(getActivity(), "xirr") + " P.A");
            setInitialState();
        } else {
            fetchXIRR();
        }

        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once, so the progress dialog from getNewsAndArticles is
                // the only indicator; all three fetches run whatever is cached, so fresh values
                // overwrite the session cache.
                swipeToRefresh.setRefreshing(false);
                getCurrentValue();
                fetchXIRR();
                getNewsAndArticles();
            }
        });

        getNewsAndArticles();

        getView().findViewById(R.id.imgFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order of this list must match the switch below, because the dialog reports
                // only the index of the chosen entry.
                final ArrayList<String> list = new ArrayList<>();
                list.add("Article");
                list.add("News");
                list.add("Tips");
                list.add("Announcement");
                ListDialogFragment listDialogFragment = ListDialogFragment.newInstance("Filter", "Please select from below options to filter the list", list);
                listDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                    @Override
                    public void onItemSelected(int checkedItemPosition) {

                        // Maps the chosen label to its post type id (Article 1, News 2, Tips 3,
                        // Announcement 4) and then reloads the list with that filter.
                        switch (list.get(checkedItemPosition)) {
                            case "Article":
                                postTypeIdfilter = "1";
                                break;
                            case "News":
                                postTypeIdfilter = "2";
                                break;
                            case "Tips":
                                postTypeIdfilter = "3";
                                break;
                            case "Announcement":
                                postTypeIdfilter = "4";
                                break;
                        }
                        getNewsAndArticles();
                    }
                });
                listDialogFragment.show(getActivity().getFragmentManager(), "ListDialog");
            }
        });
    }

    /**
     * Calls the pandl service with JSON output for the current investor (invid) in individual
     * portfolio view, or for the session groupId otherwise; the stored username and password go as
     * log and pwd only when present in the session.
     */
    private void getCurrentValue() {
        Map<String, Object> params = new HashMap<>();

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

        RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A response that arrives after the fragment is detached is dropped, since
                // getActivity() is then null.
                if (response.body() == null || getActivity() == null) {
                    return;
                }

                JSONObject responseJson;
                JSONObject jsonObject;
                try {
                    responseJson = new JSONObject(response.body().toString());
                    if (responseJson.getInt("code") == 1) {
                        JSONArray resultArray = responseJson.getJSONArray("results");
                        double totalCurrentValue = 0.0;
                        // Each result's currval may hold thousands separators, so commas are
                        // stripped before parsing; for example "1,200.50" and "300" give 1500.5.
                        // One unparsable entry aborts the whole update through the catch, so the
                        // previous display and cache stay as they were.
                        for (int i = 0; i < resultArray.length(); i++) {
                            jsonObject = resultArray.getJSONObject(i);
                            totalCurrentValue = totalCurrentValue + Double.parseDouble(jsonObject.getString("currval").replaceAll(",", ""));
                        }
                        setInitialState();
                        tvCurrentValue.setText("₹" + Utility.currencyFormat(totalCurrentValue));
                        // Stored as a plain decimal string so that init and onFragmentVisible can
                        // parse it back with Double.parseDouble.
                        SessionUtil.saveValueForKey(getActivity(), "current_value", "" + totalCurrentValue);
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // The toast is shown only while the fragment is attached, since getString and the
                // toast both need a context.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponseError() {
                Utility.dismissProgressDialog();
            }
        }));
    }

    /**
     * Calls the xirr service with constyp 1, using the same investor-or-group choice as
     * getCurrentValue; its failure callbacks do nothing, so a failed call leaves the previous text
     * in place.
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

        RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response.body().toString());
                        if (jsonObject.getInt("code") == 1) {
                            // An xirr of "0" counts as no result: nothing is shown or cached, so
                            // the next init or onFragmentVisible call fetches it again.
                            if (!jsonObject.optString("xirr").equalsIgnoreCase("0")) {
                                setInitialState();
                                tvXIRR.setText(jsonObject.optString("xirr") + " P.A");
                                SessionUtil.saveValueForKey(getActivity(), "xirr", jsonObject.optString("xirr"));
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

    /**
     * Sends post_type_id only when a filter is set, and shows a progress dialog that each of the
     * three callbacks dismisses.
     */
    private void getNewsAndArticles() {
        Map<String, Object> params = new HashMap<>();

        if (SessionUtil.hasKey(getActivity(), "username")) {
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }

        params.put("svc", "newsandarticles");
        if (!TextUtils.isEmpty(postTypeIdfilter)) {
            params.put("post_type_id", postTypeIdfilter);
        }

        Utility.showProgressDialog(getActivity());

        RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                // postArray is reset before parsing, so a null body, a code other than 1 or bad
                // JSON all leave the list empty; a network failure instead keeps the previous
                // list, because onFailure does not touch it.
                postArray = new JSONArray();
                if (response.body() != null) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response.body().toString());
                        if (jsonObject.getInt("code") == 1) {
                            postArray = jsonObject.getJSONArray("posts");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                newsAndArticlesAdapter.notifyDataSetChanged();
                // tvGoodInvesting is only ever made visible here, so once shown it stays shown
                // even if a later filtered fetch returns no posts.
                if (postArray.length() > 0) {
                    tvGoodInvesting.setVisibility(View.VISIBLE);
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

    /**
     * Reveals the value header and the proceed area, hides the one-stop-solution text, and makes
     * the header card open AssetAllocationActivity for the selected investor. The null check
     * covers callbacks that arrive after the view has been destroyed.
     */
    private void setInitialState() {
        if (getView() != null) {
            getView().findViewById(R.id.llCurrentValue).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tvOneStopSolution).setVisibility(View.GONE);

            getView().findViewById(R.id.cvHeader).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), AssetAllocationActivity.class);
                    i.putExtra("investorName", SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
                    startActivity(i);
                }
            });
        }
    }

    /**
     * Keeps no data of its own and reads postArray directly, so notifyDataSetChanged after
     * postArray is replaced is what refreshes the list.
     */
    private class NewsAndArticlesAdapter extends RecyclerView.Adapter<NewsAndArticlesAdapter.NewsAndArticlesViewHolder> {

        @Override
        public NewsAndArticlesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                    ? LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article, parent, false) : LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_article, parent, false);
            return new NewsAndArticlesViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final NewsAndArticlesViewHolder holder, int position) {
            try {
                final JSONObject jsonObject = postArray.getJSONObject(position);

                holder.tvTitle.setText(jsonObject.optString("title"));

                // 180 dp divided by 12 dp gives about 15 characters per line at any density; times
                // four lines, the first block holds about 60 characters.
                int descLimit = (int) (Utility.dp2px(getActivity(), 180) / Utils.convertDpToPixel(12)) * 4;
                int newLimit = descLimit;
                // optString returns an empty string rather than null for a missing key, so this
                // check always passes and a missing desc leaves both parts empty.
                if (jsonObject.optString("desc") != null) {
                    if (jsonObject.optString("desc").length() < newLimit) {
                        // Short descriptions fit entirely in the first line block
                        newLimit = jsonObject.optString("desc").length();
                    } else {
                        String s = jsonObject.optString("desc").substring(0, newLimit);
                        // Cut the first part at the last word boundary
                        for (int i = s.length() - 1; i >= 0; i--) {
                            if (s.charAt(i) == ' ') {
                                newLimit = i + 1;
                                break;
                            }
                        }
                    }
                    descLimit = newLimit;

                    holder.tvDescription.setText(jsonObject.optString("desc").substring(0, descLimit));
                    if (jsonObject.optString("desc").length() > descLimit) {
                        holder.tvDescription2.setText(jsonObject.optString("desc").substring(descLimit));
                    } else {
                        holder.tvDescription2.setText("");
                    }
                }

                // A post_type_id outside 1 to 4, or a missing one (default 0), matches no case, so
                // the label and colour stay as the recycled view last had them.
                int postTypeId = jsonObject.optInt("post_type_id", 0);

                switch (postTypeId) {
                    case 1:
                        holder.tvPostType.setText("Article");
                        setBackGroundColor(holder.tvPostType, "#6895F7");
                        break;
                    case 2:
                        holder.tvPostType.setText("News");
                        setBackGroundColor(holder.tvPostType, "#E16E38");
                        break;
                    case 3:
                        holder.tvPostType.setText("Tips");
                        setBackGroundColor(holder.tvPostType, "#9E7E59");
                        break;
                    case 4:
                        holder.tvPostType.setText("Announcement");
                        setBackGroundColor(holder.tvPostType, "#9859A2");
                        break;
                }

                // With no thumbnail, no image is loaded and the ImageView keeps whatever it last
                // showed.
                if (!TextUtils.isEmpty(jsonObject.optString("thumbnail"))) {
                    Picasso.with(getActivity()).load(jsonObject.optString("thumbnail")).into(holder.imgNews);
                }

                holder.cvArticle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), ArticleDetailsActivity.class);
                        // The details screen receives the tapped post and the whole current list
                        // as JSON strings, with the list taken from postArray at the moment of the
                        // tap.
                        i.putExtra("current_article", jsonObject.toString());
                        i.putExtra("all_articles", postArray.toString());
                        startActivity(i);
                    }
                });
            } catch (Exception e) {
                // A failure while binding one row is only logged, and the row keeps whatever it
                // already showed.
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Zero items are reported until the first news response has set postArray.
            if (postArray != null) {
                return postArray.length();
            } else {
                return 0;
            }
        }

        public class NewsAndArticlesViewHolder extends RecyclerView.ViewHolder {
            private TextView tvPostType;
            private TextView tvTitle;
            private TextView tvDescription;
            private TextView tvDescription2;
            private ImageView imgNews;
            private TextView tvAction;
            private CardView cvArticle;

            public NewsAndArticlesViewHolder(View itemView) {
                super(itemView);
                tvPostType = (TextView) itemView.findViewById(R.id.tvPostType);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
                tvDescription2 = (TextView) itemView.findViewById(R.id.tvDescription2);
                imgNews = (ImageView) itemView.findViewById(R.id.imgNews);
                tvAction = (TextView) itemView.findViewById(R.id.tvAction);
                cvArticle = (CardView) itemView.findViewById(R.id.cvArticle);
            }
        }
    }

    /**
     * Recolours the view's existing background in place so its shape is kept; only shape, gradient
     * and plain colour drawables are handled, and any other background is left unchanged.
     */
    private void setBackGroundColor(TextView view, String color) {
        Drawable background = view.getBackground();
        if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background).getPaint().setColor(Color.parseColor(color));

        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(Color.parseColor(color));

        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).setColor(Color.parseColor(color));
        }
    }

    /**
     * Repeats init's greeting and cached-or-fetch logic, so a change of selected user or a cleared
     * cache shows when this is called. It dereferences getView() and fields set in init, so it
     * must run only after onViewCreated.
     */
    @Override
    public void onFragmentVisible() {
        TextView investorName = (TextView) getView().findViewById(R.id.tvInvestorName);
        investorName.setText("Hi " + SessionUtil.getValueForKey(getActivity(), "current_selected_user"));

        if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_value"))) {
            tvCurrentValue.setText("₹" + Utility.currencyFormat(Double.parseDouble(SessionUtil.getValueForKey(getActivity(), "current_value"))));
            setInitialState();
        } else {
            getCurrentValue();
        }

        if(!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "xirr"))){
            tvXIRR.setText(SessionUtil.getValueForKey(getActivity(), "xirr") + " P.A");
            setInitialState();
        } else {
            fetchXIRR();
        }
    }
}
