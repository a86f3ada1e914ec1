/*
 * Lists the investor's holdings that have scheme type id 5 as expandable rows and offers actions
 * on each row. The inherited investmentList feeds the adapter, and individualPortfolioView decides
 * both which request fetches holder names and whether the transact button appears. onCreateView
 * builds the list and starts the folio request, whose reply fills folioInvestorNames and redraws
 * the rows. Each bound row without a cached risk category makes its own scheme request, which
 * writes the risk name back onto the bean. Row taps open scheme details, cart screens or a goal
 * mapping request.
 */
package com.fenvora.finnsys.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.AddToCartActivity;
import com.fenvora.finnsys.activity.AddToRedeemSwitchCartActivity;
import com.fenvora.finnsys.activity.MyInvestmentsActivity;
import com.fenvora.finnsys.activity.SchemeDetailActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.InvestmentBean;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class StocksFragment extends AbstractInvestmentFragment {

    /**
     * Header label with the selected investor's name or "All Members"; reloadScreen and
     * updateInvestorSelection both write it.
     */
    private TextView investmentsFor;
    private InvestmentsAdapter investmentsAdapter;
    /**
     * Consumed by the first onBindViewHolder call only: whichever row is bound first is marked
     * expanded, and currentPositionOpen is set to 0 whatever that row's position was.
     */
    private boolean isFirstTime = true;
    /**
     * Position of the row most recently expanded by a tap, so that the next expansion can collapse
     * it and rebind it.
     */
    private int currentPositionOpen = 0;
    /**
     * Holder names per folio, keyed by the amcid string followed by the folio string (amcid "12"
     * and folio "345" give "12345"). Values are names joined with " + ". Entries are added by
     * fetchAllFoliosForAmc and never removed.
     */
    private HashMap<String, String> folioInvestorNames = new HashMap<>();

    /**
     * Copies the list into an ArrayList so the Bundle can store it as Serializable under "param1".
     * A null list throws NullPointerException in the ArrayList constructor.
     */
    public static StocksFragment newInstance(List<InvestmentBean> investmentList) {
        StocksFragment fragment = new StocksFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", new ArrayList<>(investmentList));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Order matters here: the adapter must be attached before updateUI runs, and the folio request
     * is started last because its reply calls notifyDataSetChanged on that adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        // The common layout is used when either Config flag is set, and the custom layout
        // otherwise. Both layouts must provide every id looked up below.
        if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            rootView = inflater.inflate(R.layout.fragment_stocks, container, false);
        else
            rootView = inflater.inflate(R.layout.custom_fragment_stocks, container, false);
        investmentsFor = (TextView) rootView.findViewById(R.id.investor_name);
        // The investor and sort dropdowns only open dialogs declared outside this class. Their
        // results come back through updateInvestorSelection and updateSortingSelection.
        rootView.findViewById(R.id.investor_dropdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInvestorSelectionDialog();
            }
        });

        rootView.findViewById(R.id.sort_dropdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortByDialog();
            }
        });

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.investments_recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own bounds, so it
        // skips re-measuring itself on item updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        investmentsAdapter = new InvestmentsAdapter();
        recyclerView.setAdapter(investmentsAdapter);

        // rootView is passed directly because getView() is still null until onCreateView returns.
        updateUI(rootView);
        fetchAllFoliosForAmc();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the root.
        TextView tvGroupHeadName = (TextView)getView().findViewById(R.id.tvGroupHeadName);
        TextView tvGroupHeadEmail = (TextView)getView().findViewById(R.id.tvGroupHeadEmail);
        TextView tvAdvisor = (TextView)getView().findViewById(R.id.tvAdvisor);
        Utility.setHeader(getActivity(), tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);
    }

    /**
     * Keeps entries whose scheme type id equals 5, in their original order. An empty input gives
     * an empty list.
     */
    @Override
    protected List<InvestmentBean> filterInvestments(List<InvestmentBean> investments) {
        List<InvestmentBean> itemsToDisplay = new ArrayList<>();
        for(InvestmentBean investmentBean : investments) {
            if (investmentBean.getSchemeTypeId() == 5)
                itemsToDisplay.add(investmentBean);
        }
        return itemsToDisplay;
    }

    /**
     * Works out the header label. In individual view, an id equal to the session "investorId"
     * gives the session name plus " (Group Head)" when a "groupId" key exists. Any other id is
     * looked up in the "secondaryInvestors" JSON array. In group view the label is "All Members".
     */
    @Override
    protected void reloadScreen() {
        String investorName = "";
        if(individualPortfolioView) {
            // Long.parseLong throws NumberFormatException if the stored "investorId" is missing or
            // not numeric.
            if(currentInvestorId == Long.parseLong(SessionUtil.getValueForKey(getActivity(), "investorId"))) {
                investorName = SessionUtil.getValueForKey(getActivity(), "investorName");
                if(SessionUtil.hasKey(getActivity(), "groupId"))
                    investorName += " (Group Head)";
            } else {
                try {
                    // The loop does not stop at a match, so the last entry whose "invid" matches
                    // wins. With no match the label stays "". A parse error is printed and leaves
                    // whatever name was found before it.
                    JSONArray jsonArray = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));
                    for(int counter = 0; counter < jsonArray.length(); counter++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(counter);
                        if(currentInvestorId == jsonObject.getLong("invid"))
                            investorName = jsonObject.getString("invname");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else
            investorName = "All Members";
        investmentsFor.setText(investorName);
        // Rows are rebound for the possibly changed list, then the empty-state switch is
        // re-evaluated against it.
        investmentsAdapter.notifyDataSetChanged();
        updateUI(getView());
    }

    @Override
    protected void updateInvestorSelection(String investorName) {
        investmentsFor.setText(investorName);
    }

    @Override
    protected void updateSortingSelection(String selectedSortBy) {
        // The lookup goes through the activity's whole view tree rather than this fragment's root.
        // A missing sort_by view gives null and a NullPointerException on setText.
        TextView sortByTv = (TextView) getActivity().findViewById(R.id.sort_by);
        sortByTv.setText(selectedSortBy);
    }

    /**
     * Shows the list when investmentList has at least one entry, and otherwise shows the
     * empty-state container. rootView must be non-null.
     */
    private void updateUI(View rootView) {
        if (investmentList.size() > 0) {
            rootView.findViewById(R.id.investments_recycler).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.no_investments_container).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.investments_recycler).setVisibility(View.GONE);
            rootView.findViewById(R.id.no_investments_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The progress bar is shown and hidden again in the same call, so the visible end state is
     * always the cost text, prefixed with the rupee sign, and no spinner.
     */
    private void displayCostValue(InvestmentBean investmentBean, InvestmentsAdapter.InvestmentViewHolder holder) {
        holder.netInvestment.setVisibility(View.GONE);
        holder.netInvestmentProgress.setVisibility(View.VISIBLE);
        holder.netInvestment.setText("₹" + Utility.currencyFormat(investmentBean.getCostValue()));
        holder.netInvestment.setVisibility(View.VISIBLE);
        holder.netInvestmentProgress.setVisibility(View.GONE);
    }

    /**
     * Requests the folio master for either one investor or the whole group. Credentials are added
     * only when the session holds them. In individual view the id comes from the session key
     * "currentInvestorId", not from the inherited field. Offline, only a toast is shown and no
     * names load.
     */
    private void fetchAllFoliosForAmc() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> jsonParam = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username"))
                jsonParam.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            if (SessionUtil.hasKey(getActivity(), "password"))
                jsonParam.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            jsonParam.put("svc", "invfoliomaster");
            if(individualPortfolioView)
                jsonParam.put("invid", SessionUtil.getValueForKey(getActivity(), "currentInvestorId"));
            else
                jsonParam.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
            RestClient.callService(getActivity(), jsonParam, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Stops when the fragment is detached or the body is null, so nothing touches
                    // a dead activity.
                    if (getActivity() == null | null == response.body())
                        return;
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().toString());
                        JSONArray jsonArray = null;
                        // Code 0 means no folios, so an empty array is used. Code 1 carries
                        // "results". Any other code leaves the array null and adds nothing,
                        // although rows are still redrawn below.
                        if (jsonObject.getInt("code") == 0)
                            jsonArray = new JSONArray();
                        else if (jsonObject.getInt("code") == 1)
                            jsonArray = jsonObject.getJSONArray("results");
                        if(jsonArray != null) {
                            if(jsonArray.length() > 0) {
                                for(int counter = 0; counter < jsonArray.length(); counter++) {
                                    JSONObject tempJsonObject = jsonArray.getJSONObject(counter);
                                    // Each folio starts from the session's "current_selected_user"
                                    // and appends non-empty joint names. For example, base
                                    // "Investor" with joint_name1 "B" and an empty joint_name2
                                    // gives "Investor + B".
                                    String userName = SessionUtil.getValueForKey(getActivity(), "current_selected_user");
                                    if(!TextUtils.isEmpty(tempJsonObject.optString("joint_name1",""))) {
                                        userName += " + " + tempJsonObject.optString("joint_name1","");
                                    }
                                    if(!TextUtils.isEmpty(tempJsonObject.optString("joint_name2",""))) {
                                        userName += " + " + tempJsonObject.optString("joint_name2","");
                                    }
                                    // A folio seen again under the same key overwrites the earlier
                                    // name, so the last one in the response wins.
                                    folioInvestorNames.put(tempJsonObject.optString("amcid","")+tempJsonObject.optString("folio",""),
                                            userName);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Redraws even after a parse error so rows show whatever names were stored. It
                    // is skipped once the fragment is detached.
                    if(getActivity() != null)
                        investmentsAdapter.notifyDataSetChanged();
                }

                // Errors and failures are ignored silently. Rows then keep null names, which
                // TextView shows as empty text.
                @Override
                public void onResponseError() {

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            }));

        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void mapGoalToScheme(String goalId, String folio, int schemeId) {
        Map<String, Object> jsonParam = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username"))
            jsonParam.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        if (SessionUtil.hasKey(getActivity(), "password"))
            jsonParam.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        jsonParam.put("svc", "goalmapping");
        jsonParam.put("gid", goalId);
        jsonParam.put("folio", folio);
        jsonParam.put("scheme_id", schemeId);
        jsonParam.put("todo", 1);
        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), jsonParam, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                // A null body ends here after the dialog is dismissed, leaving the screen open.
                if (null == response.body())
                    return;
                try {
                    JSONObject jsonObject = new JSONObject(response.body().toString());
                    // Only code 1 counts as success, and it closes the host activity. Other codes
                    // keep the user on this screen with no message.
                    if (jsonObject.getInt("code") == 1 && getActivity() != null) {
                        getActivity().finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A response error only removes the dialog, with no message to the user.
            @Override
            public void onResponseError() {
                Utility.dismissProgressDialog();

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                // The toast is guarded because the failure may arrive after the fragment has
                // detached.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Has two modes chosen by investmentBean. With null, it opens SchemeDetailActivity for the
     * scheme and shows a blocking dialog meanwhile. With a bean, it fills one row's risk views and
     * caches the risk name on the bean, and then progressBarRisk and tvRisk must be non-null.
     */
    private void getSchemeDetails(final String sid, final ProgressBar progressBarRisk, final TextView tvRisk, final InvestmentBean investmentBean) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            params.put("sid", sid);
            params.put("gwname", SessionUtil.getValueForKey(getActivity(), "GWNAME"));
            if (investmentBean == null)
                Utility.showProgressDialog(getActivity());
            // This scheme service reports success as code 0, unlike the code 1 used by the
            // services above.
            RestClient.callFinnsysParent("master.scheme.php", params, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (null == response.body())
                        return;
                    // The body check runs before the detach check. Both come after the dialog is
                    // dismissed, so the dialog never outlives the response.
                    if (getActivity() == null)
                        return;
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().toString());
                        // Codes other than 0 are ignored with no message, leaving the row spinner
                        // as it was.
                        if (jsonObject.getInt("code") == 0) {
                            JSONArray jsonArray = jsonObject.getJSONArray("result");
                            if (jsonArray.length() > 0) {
                                // Only the first result is used. In detail mode its fields go into
                                // the intent as strings, with optString giving "" for any missing
                                // key.
                                JSONObject tempObject = jsonArray.getJSONObject(0);
                                if (investmentBean == null) {
                                    Intent intent = new Intent(getActivity(), SchemeDetailActivity.class);
                                    intent.putExtra("schemeName", tempObject.optString("SCHEME_NAME"));
                                    intent.putExtra("amcId", tempObject.optString("AMC_ID"));
                                    intent.putExtra("assetType", tempObject.optString("ASSET_TYPE"));
                                    intent.putExtra("schemeType", tempObject.optString("SCHEME_TYPE"));
                                    intent.putExtra("change", tempObject.optString("CHANGE"));
                                    intent.putExtra("nav", tempObject.optString("NAV"));
                                    intent.putExtra("navDate", tempObject.optString("NAV_DATE"));
                                    intent.putExtra("riskName", tempObject.optString("RISK_NAME"));
                                    intent.putExtra("sid", sid);
                                    startActivity(intent);
                                } else {
                                    // A non-empty RISK_NAME is shown in its risk colour and cached
                                    // on the bean. An empty one shows "-" in black and caches "-".
                                    // Both branches hide the spinner.
                                    if (!TextUtils.isEmpty(tempObject.optString("RISK_NAME", ""))) {
                                        progressBarRisk.setVisibility(View.GONE);
                                        tvRisk.setText(tempObject.optString("RISK_NAME"));
                                        tvRisk.setTextColor(Utility.getRiskColor(getActivity(), tempObject.optString("RISK_NAME")));
                                        investmentBean.setRiskCategory(tempObject.optString("RISK_NAME"));
                                    } else {
                                        tvRisk.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                                        tvRisk.setText("-");
                                        progressBarRisk.setVisibility(View.GONE);
                                        investmentBean.setRiskCategory("-");
                                    }
                                }
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));

        } else {
            // Dismissing here also clears a dialog that a previous detail request may have left
            // open.
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds investmentList to rows. The expanded state lives on each InvestmentBean rather than on
     * the holder, so it survives rebinding and recycling.
     */
    private class InvestmentsAdapter extends RecyclerView.Adapter<InvestmentsAdapter.InvestmentViewHolder> {

        @Override
        public int getItemCount() {
            return investmentList.size();
        }

        @Override
        public InvestmentsAdapter.InvestmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            // Row layout follows the same Config flags as the fragment layout, and the custom
            // branch uses custom_item_mutual_fund.
            if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stocks, parent, false);
            else
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_mutual_fund, parent, false);
            return new InvestmentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final InvestmentViewHolder holder, final int position) {
            final InvestmentBean investment = investmentList.get(position);

            // Builds the folio label. For example, folio "1234" on a SIP gives "Demat ID #
            // 1234(SIP)".
            StringBuilder folioNumberSb = new StringBuilder("Demat ID # " + investment.getFolioNumber());
            if (isFirstTime) {
                isFirstTime = false;
                investment.setExpanded(true);
                currentPositionOpen = 0;
            }
            // sipOrSTP is reset on every bind because holders can be rebound. SIP is checked
            // first, so a holding flagged both ways shows "(SIP)".
            holder.sipOrSTP = "";
            if (investment.isSIP()) {
                folioNumberSb.append("(SIP)");
                holder.sipOrSTP = "(SIP)";
            } else if (investment.isSTP()) {
                folioNumberSb.append("(STP)");
                holder.sipOrSTP = "(STP)";
            }
            holder.folioNumber.setText(folioNumberSb);
            holder.schemeName.setText(investment.getSchemeName());
            holder.nav.setText("₹" + Utility.currencyFormat(investment.getNav()));
            if (!TextUtils.isEmpty(investment.getStartDate()))
                holder.tvStartDate.setText(investment.getStartDate());
            else
                holder.tvStartDate.setText("");
            Picasso.with(getActivity()).load(Utility.getImageUrl(investment.getAmcId())).into(holder.imgBank);
            // Every "MF-" occurrence is removed, so "MF-Equity" shows as "Equity".
            holder.assetClass.setText(investment.getSchemeType().replace("MF-", ""));
            holder.balanceUnits.setText(investment.getBalanceUnits().toString());
            holder.lastTrxDate.setText(investment.getLastTransactionDate());
            holder.tvNetGainLoss.setText("₹" + Utility.currencyFormat(investment.getProfiltLoss()));
            // A cached risk name is shown directly. Otherwise "-" is stored on the bean before the
            // request, so later binds do not start another request. Those binds show "-" until the
            // reply writes the real name onto the bean and the row's views.
            if (investment.getRiskCategory() != null) {
                holder.progressRisk.setVisibility(View.GONE);
                holder.riskCategory.setTextColor(Utility.getRiskColor(getActivity(), investment.getRiskCategory()));
                holder.riskCategory.setText(investment.getRiskCategory());
            } else {
                investment.setRiskCategory("-");
                holder.riskCategory.setText("");
                holder.progressRisk.setVisibility(View.VISIBLE);
                getSchemeDetails(investment.getSchemeId() + "", holder.progressRisk, holder.riskCategory, investment);
            }
            // XIRR is shown exactly as the bean formats it, followed by " p.a.", so 12.5 shows as
            // "12.5 p.a.".
            holder.xirr.setText(investment.getXirr() + " p.a.");
            displayCostValue(investment, holder);
            holder.currentValue.setText("₹" + Utility.currencyFormat(investment.getCurrentValue()));
            // Transactions and goal mapping are offered only when one investor's portfolio is
            // shown. Group view hides the button.
            if(individualPortfolioView) {
                holder.rlTransact.setVisibility(View.VISIBLE);
                holder.rlTransact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action depends on the button's current text, which goal mode sets
                        // further down in this bind. "MAP TO GOAL" maps the folio, "TRANSACT"
                        // opens the menu, and any other text such as "ALREADY MAPPED" does
                        // nothing.
                        if (holder.tvTransact.getText().toString().equalsIgnoreCase("MAP TO GOAL")) {
                            // The host is cast to MyInvestmentsActivity to read its goalId. That
                            // text only appears when the check further down found that host type.
                            mapGoalToScheme(((MyInvestmentsActivity) getActivity()).goalId, investment.getActualFolio(), investment.getSchemeId());
                        } else if (holder.tvTransact.getText().toString().equalsIgnoreCase("TRANSACT")) {
                            ArrayList<String> listData = new ArrayList<>();
                            listData.add("Buy Lumpsum");
                            listData.add("Buy SIP");
                            listData.add("Sell");
                            listData.add("Switch");
                            // The list order defines the indices used below: 0 Buy Lumpsum, 1 Buy
                            // SIP, 2 Sell, 3 Switch.
                            ListDialogFragment listDialogFragment = ListDialogFragment.newInstance("", "", listData);
                            listDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                                @Override
                                public void onItemSelected(int index) {
                                    // Purchases go to AddToCartActivity with sub type N or S. Sell
                                    // and switch go to AddToRedeemSwitchCartActivity with R or W
                                    // plus the holding's value, units, SIP/STP suffix and NAV
                                    // date.
                                    if (index == 0 || index == 1) {
                                        Intent intent = new Intent(getActivity(), AddToCartActivity.class);
                                        if (index == 0)
                                            intent.putExtra("sub_txn_type", "N");
                                        else
                                            intent.putExtra("sub_txn_type", "S");
                                        intent.putExtra("sid", investment.getSchemeId());
                                        intent.putExtra("folio", investment.getActualFolio());
                                        startActivity(intent);
                                    } else if (index == 2 || index == 3) {
                                        Intent intent = new Intent(getActivity(), AddToRedeemSwitchCartActivity.class);
                                        if (index == 2)
                                            intent.putExtra("sub_txn_type", "R");
                                        else
                                            intent.putExtra("sub_txn_type", "W");
                                        intent.putExtra("sid", investment.getSchemeId());
                                        intent.putExtra("investorName", investment.getInvestorName());
                                        intent.putExtra("folio", investment.getActualFolio());
                                        intent.putExtra("currentValue", investment.getCurrentValue());
                                        intent.putExtra("balanceUnits", investment.getBalanceUnits());
                                        intent.putExtra("sipStp", holder.sipOrSTP);
                                        intent.putExtra("currentNavDate", investment.getCurrentNavDate());
                                        startActivity(intent);
                                    }
                                }
                            });
                            listDialogFragment.show(getActivity().getFragmentManager(), "ListDialog");

                        }
                    }
                });
            } else {
                holder.rlTransact.setVisibility(View.GONE);
            }
            // Opens scheme details in the null-bean mode of getSchemeDetails, which shows a
            // progress dialog.
            holder.rlDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSchemeDetails("" + investment.getSchemeId(), null, null, null);
                }
            });
            // A blank or whitespace-only goal name shows "NA" in orange. getMappedGoalName must
            // not return null here because trim is called on it.
            if (TextUtils.isEmpty(investment.getMappedGoalName().trim())) {
                holder.mappedGoalName.setText("NA");
                holder.mappedGoalName.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_orange));
            } else {
                holder.mappedGoalName.setText(investment.getMappedGoalName());
                holder.mappedGoalName.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            }
            // Tapping the header toggles details, with rotation 0 for expanded and 180 for
            // collapsed. Expanding also collapses the previously opened row when it is a different
            // row, still in range and still expanded, and notifies it so its view is rebound.
            holder.rlMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.llDetails.getVisibility() == View.GONE) {
                        holder.llDetails.setVisibility(View.VISIBLE);
                        holder.imgExpandCollapse.setRotation(0);
                        investment.setExpanded(true);
                        // The size check keeps a stale currentPositionOpen from indexing past a
                        // list that has since shrunk.
                        if (currentPositionOpen != position && currentPositionOpen < investmentList.size() && investmentList.get(currentPositionOpen).isExpanded()) {
                            investmentList.get(currentPositionOpen).setExpanded(false);
                            notifyItemChanged(currentPositionOpen);
                        }
                        currentPositionOpen = position;
                    } else {
                        holder.llDetails.setVisibility(View.GONE);
                        holder.imgExpandCollapse.setRotation(180);
                        investment.setExpanded(false);
                    }
                }
            });
            // Goal mode applies only when the host is MyInvestmentsActivity with a non-empty
            // goalId. A holding with a mapped goal is shown as already mapped, and the rest get
            // the green "MAP TO GOAL" button.
            if (getActivity() instanceof MyInvestmentsActivity && !TextUtils.isEmpty(((MyInvestmentsActivity) getActivity()).goalId)) {
                if (!TextUtils.isEmpty(investment.getMappedGoalName())) {
                    holder.tvTransact.setText("ALREADY MAPPED");
                    holder.rlTransact.setBackgroundColor(Color.parseColor("#4C564E"));
                } else {
                    holder.tvTransact.setText("MAP TO GOAL");
                    holder.rlTransact.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                }
            }
            // The stored expansion flag is applied last so that a rebound holder reflects its
            // bean, including rows collapsed through notifyItemChanged.
            if (investment.isExpanded()) {
                holder.llDetails.setVisibility(View.VISIBLE);
                holder.imgExpandCollapse.setRotation(0);
            } else {
                holder.llDetails.setVisibility(View.GONE);
                holder.imgExpandCollapse.setRotation(180);
            }
            // Uses the same amcid-plus-folio key as fetchAllFoliosForAmc. Until that reply
            // arrives, the lookup returns null and the name is blank. The reply's
            // notifyDataSetChanged then rebinds the rows with names.
            holder.tvUserName.setText(folioInvestorNames.get(investment.getAmcId()+investment.getFolioNumber()));
            holder.progressUserName.setVisibility(View.GONE);
            holder.llButtons.setVisibility(View.GONE);
        }

        /**
         * Each position gets its own view type, so a recycled holder is only reused for the row at
         * the same position. onCreateViewHolder ignores the type, so every row still uses the same
         * layout.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Caches the row's views. sipOrSTP keeps this row's suffix so the sell and switch intents
         * can pass it on.
         */
        public class InvestmentViewHolder extends RecyclerView.ViewHolder {

            private TextView folioNumber, schemeName, nav, assetClass, balanceUnits, lastTrxDate,
                    riskCategory, xirr, netInvestment, currentValue,
                    mappedGoalName, tvNetGainLoss, tvTransact, tvStartDate;
            private ProgressBar netInvestmentProgress, progressUserName, progressRisk;
            private String sipOrSTP;
            private ImageView imgBank, imgExpandCollapse;
            private RelativeLayout rlMain, rlDetails, rlTransact;
            private LinearLayout llDetails, llButtons;
            private TextView tvUserName;

            /**
             * findViewById returns null for any id missing from the inflated layout, and a field
             * left null fails on first use in onBindViewHolder.
             */
            public InvestmentViewHolder(View rootView) {
                super(rootView);
                folioNumber = (TextView) rootView.findViewById(R.id.folio_number);
                schemeName = (TextView) rootView.findViewById(R.id.scheme_name);
                nav = (TextView) rootView.findViewById(R.id.nav);
                netInvestmentProgress = (ProgressBar) rootView.findViewById(R.id.net_investment_progress);
                assetClass = (TextView) rootView.findViewById(R.id.asset_class);
                balanceUnits = (TextView) rootView.findViewById(R.id.balance_units);
                lastTrxDate = (TextView) rootView.findViewById(R.id.last_trx_date);
                riskCategory = (TextView) rootView.findViewById(R.id.risk_category);
                progressRisk = (ProgressBar) rootView.findViewById(R.id.progressRisk);
                xirr = (TextView) rootView.findViewById(R.id.xirr);
                netInvestment = (TextView) rootView.findViewById(R.id.net_investment);
                currentValue = (TextView) rootView.findViewById(R.id.current_value);
                mappedGoalName = (TextView) rootView.findViewById(R.id.goal_name);
                tvNetGainLoss = (TextView) rootView.findViewById(R.id.tvNetGainLoss);
                tvTransact = (TextView) rootView.findViewById(R.id.tvTransact);
                tvStartDate = (TextView) rootView.findViewById(R.id.tvStartDate);
                imgBank = (ImageView) rootView.findViewById(R.id.imgBank);
                rlMain = (RelativeLayout) rootView.findViewById(R.id.rlMain);
                llDetails = (LinearLayout) rootView.findViewById(R.id.llDetails);
                imgExpandCollapse = (ImageView) rootView.findViewById(R.id.imgExpandCollapse);
                rlDetails = (RelativeLayout) rootView.findViewById(R.id.rlDetails);
                rlTransact = (RelativeLayout) rootView.findViewById(R.id.rlTransact);
                tvUserName = (TextView) rootView.findViewById(R.id.tvUserName);
                progressUserName = (ProgressBar) rootView.findViewById(R.id.progressUserName);
                llButtons = (LinearLayout) rootView.findViewById(R.id.llButtons);
            }
        }
    }
}
