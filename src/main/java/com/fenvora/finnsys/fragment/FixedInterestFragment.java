/*
 * Shows a filtered list of the user's fixed-income holdings as expandable cards, with investor
 * names, risk levels and per-holding actions. The parent class supplies investmentList,
 * currentInvestorId and individualPortfolioView, and calls back into filterInvestments,
 * reloadScreen and the update hooks. onCreateView builds the list and starts one folio request
 * whose response fills folioInvestorNames. The adapter reads that map on every bind and refreshes
 * once it arrives. Binding also starts lazy risk lookups and sets up click handlers for goal
 * mapping, buy, sell and switch screens, and scheme details. The expand state is kept on each
 * InvestmentBean, so it survives rebinds.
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

/**
 * Fragment for fixed-interest holdings. List filtering, screen reloads and the investor and sort
 * selection hooks are driven by AbstractInvestmentFragment.
 */
public class FixedInterestFragment extends AbstractInvestmentFragment {

    /**
     * Header label naming whose holdings are shown: one investor, a group head, or "All Members".
     */
    private TextView investmentsFor;
    private InvestmentsAdapter investmentsAdapter;
    /**
     * Set to false on the first bind. That first bound card opens expanded by default.
     */
    private boolean isFirstTime = true;
    /**
     * Index of the card last expanded by a tap. The adapter uses it to collapse that card when
     * another one opens, so at most one card stays open at a time.
     */
    private int currentPositionOpen = 0;
    /**
     * Maps the AMC id joined with the folio number to a display string of holder names, such as "A
     * + B". It stays empty until fetchAllFoliosForAmc gets a reply.
     */
    private HashMap<String, String> folioInvestorNames = new HashMap<>();

    /**
     * Wraps the list in a new ArrayList before putSerializable, because the List interface is not
     * Serializable but ArrayList is.
     */
    public static FixedInterestFragment newInstance(List<InvestmentBean> investmentList) {
        FixedInterestFragment fragment = new FixedInterestFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("param1", new ArrayList<>(investmentList));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds the screen, then fills it. updateUI gets rootView directly because getView() still
     * returns null until this method returns. The folio-name request is fired on every view
     * creation.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Either config flag selects the common layout. Otherwise the custom layout is used. Both
        // must define the ids looked up below.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            rootView = inflater.inflate(R.layout.fragment_fixed_interest, container, false);
        } else {
            rootView = inflater.inflate(R.layout.custom_fragment_fixed_interest, container, false);
        }
        investmentsFor = (TextView) rootView.findViewById(R.id.investor_name);

        View investorSelector = rootView.findViewById(R.id.investor_dropdown);
        investorSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInvestorSelectionDialog();
            }
        });

        View sortSelector = rootView.findViewById(R.id.sort_dropdown);
        sortSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortByDialog();
            }
        });

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.investments_recycler);
        // Adapter updates never change the RecyclerView's own size, so layout passes can be
        // skipped on item changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        investmentsAdapter = new InvestmentsAdapter();
        recyclerView.setAdapter(investmentsAdapter);

        updateUI(rootView);
        fetchAllFoliosForAmc();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() is usable here because onCreateView has already returned the root view.
        TextView tvGroupHeadName = (TextView) getView().findViewById(R.id.tvGroupHeadName);
        TextView tvGroupHeadEmail = (TextView) getView().findViewById(R.id.tvGroupHeadEmail);
        TextView tvAdvisor = (TextView) getView().findViewById(R.id.tvAdvisor);
        Utility.setHeader(getActivity(), tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

    }

    /**
     * Keeps a holding if its scheme type id is 42, 53 or 54, or its asset type id is 5 or 6.
     * Either match is enough. The input order is kept, and an empty input gives an empty list.
     */
    @Override
    protected List<InvestmentBean> filterInvestments(List<InvestmentBean> investmentList) {

        List<InvestmentBean> filteredInvestments = new ArrayList<>();

        for(InvestmentBean investment : investmentList) {
            int mutualFundAssetId = investment.getAssetTypeId();
            int mutualFundSchemeId = investment.getSchemeTypeId();
            if(mutualFundSchemeId == 42 || mutualFundSchemeId == 53 ||
                    mutualFundSchemeId == 54 || mutualFundAssetId == 5 ||
                    mutualFundAssetId == 6) {

                filteredInvestments.add(investment);

            }
        }

        return filteredInvestments;
    }

    @Override
    protected void reloadScreen() {

        String investorNames = "";

        // Builds the header text. In individual view it is the logged-in investor's name, or the
        // name of the matching secondary investor. In group view it is the fixed label.
        if(individualPortfolioView) {

            // Compares the selected investor with the logged-in one stored in the session. If they
            // match, the session name is used, with a group-head suffix when a groupId key exists.
            if(currentInvestorId == Long.parseLong(SessionUtil.getValueForKey(getActivity(), "investorId"))){

                investorNames = SessionUtil.getValueForKey(getActivity(), "investorName");

                if(SessionUtil.hasKey(getActivity(), "groupId")) {

                    investorNames += " (Group Head)";

                }

            } else {

                // Looks up the selected investor in the stored JSON array of secondary investors
                // by "invid". If several entries match, the last one wins. If none match, or the
                // JSON fails to parse, the header is left empty.
                try {
                    JSONArray secondaryInvestorsJSON = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));

                    for(int i=0; i<secondaryInvestorsJSON.length(); i++) {
                        JSONObject secondaryInvestor = secondaryInvestorsJSON.getJSONObject(i);
                        if(currentInvestorId == secondaryInvestor.getLong("invid")) {
                            investorNames = secondaryInvestor.getString("invname");
                        }
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }

        } else {

            investorNames = "All Members";

        }

        investmentsFor.setText(investorNames);
        // Rebinds every row for the new investor or filter, then swaps between the list and the
        // empty-state view.
        investmentsAdapter.notifyDataSetChanged();
        updateUI(getView());

    }

    @Override
    protected void updateInvestorSelection(String investorNames) {
        investmentsFor.setText(investorNames);
    }

    @Override
    protected void updateSortingSelection(String selectedSorting) {
        ((TextView)getView().findViewById(R.id.sort_by)).setText(selectedSorting);
    }

    /**
     * Shows the list when investmentList has items and the empty-state container otherwise. Both
     * views are looked up from the given root, so it works before getView() is set.
     */
    private void updateUI(View rootView) {

        if(investmentList.size()>0) {
            (rootView.findViewById(R.id.investments_recycler)).setVisibility(View.VISIBLE);
            (rootView.findViewById(R.id.no_investments_container)).setVisibility(View.GONE);
        } else {
            (rootView.findViewById(R.id.investments_recycler)).setVisibility(View.GONE);
            (rootView.findViewById(R.id.no_investments_container)).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Adapter over the parent's investmentList. Each row's expanded state is read from and written
     * to its InvestmentBean rather than kept in the holder.
     */
    private class InvestmentsAdapter extends RecyclerView.Adapter<InvestmentsAdapter.InvestmentViewHolder> {

        @Override
        public InvestmentsAdapter.InvestmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fixed_interest, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_mutual_fund, parent, false);
            }

            return new InvestmentViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final InvestmentsAdapter.InvestmentViewHolder holder, final int position) {

            final InvestmentBean mutualFundInvestment = investmentList.get(position);

            StringBuilder folioBuilder = new StringBuilder("FDR NO # " + mutualFundInvestment.getFolioNumber());

            // Only the very first bind of this fragment marks its item expanded and records
            // position 0 as the open card.
            if(isFirstTime) {
                isFirstTime = false;
                mutualFundInvestment.setExpanded(true);
                currentPositionOpen = 0;
            }

            // Reset on every bind because holders are reused. A stale SIP or STP tag would
            // otherwise carry into the sell or switch intent. SIP takes priority when both flags
            // are set.
            holder.sipOrSTP = "";
            if(mutualFundInvestment.isSIP()) {

                folioBuilder.append("(SIP)");
                holder.sipOrSTP = "(SIP)";

            } else if(mutualFundInvestment.isSTP()) {

                folioBuilder.append("(STP)");
                holder.sipOrSTP = "(STP)";

            }

            holder.folioNumber.setText(folioBuilder);
            holder.schemeName.setText(mutualFundInvestment.getSchemeName());
            holder.nav.setText("₹" + Utility.currencyFormat(mutualFundInvestment.getNav()));
            if(!TextUtils.isEmpty(mutualFundInvestment.getStartDate())) {
                holder.tvStartDate.setText(mutualFundInvestment.getStartDate());
            } else {
                holder.tvStartDate.setText("");
            }
            Picasso.with(getActivity()).load(Utility.getImageUrl(mutualFundInvestment.getAmcId())).into(holder.imgBank);

            // Drops the "MF-" prefix from the scheme type label, so "MF-Debt" shows as "Debt".
            holder.assetClass.setText(mutualFundInvestment.getSchemeType().replace("MF-", ""));
            holder.balanceUnits.setText(mutualFundInvestment.getBalanceUnits().toString());
            holder.lastTrxDate.setText(mutualFundInvestment.getLastTransactionDate());
            holder.tvNetGainLoss.setText("₹" + Utility.currencyFormat(mutualFundInvestment.getProfiltLoss()));

            // A non-null risk category is shown directly, coloured by Utility.getRiskColor. A null
            // one starts a fetch for this scheme, with a spinner showing meanwhile.
            if (mutualFundInvestment.getRiskCategory() != null) {
                holder.progressRisk.setVisibility(View.GONE);
                holder.riskCategory.setTextColor(Utility.getRiskColor(getActivity(), mutualFundInvestment.getRiskCategory()));
                holder.riskCategory.setText(mutualFundInvestment.getRiskCategory());
            } else {
                // Setting "-" before the request means any rebind while the fetch is running takes
                // the non-null branch and does not fire a second request. When the reply comes,
                // getSchemeDetails overwrites this value.
                mutualFundInvestment.setRiskCategory("-");
                holder.riskCategory.setText("");
                holder.progressRisk.setVisibility(View.VISIBLE);
                getSchemeDetails(mutualFundInvestment.getSchemeId() + "", holder.progressRisk, holder.riskCategory, mutualFundInvestment);
            }
            holder.xirr.setText(mutualFundInvestment.getXirr() + " p.a.");

            displayCostValue(mutualFundInvestment, holder);

            holder.currentValue.setText("₹" + Utility.currencyFormat(mutualFundInvestment.getCurrentValue()));

            // The transact strip appears only when a single investor is viewed. In the all-members
            // view no per-holding actions are offered.
            if(individualPortfolioView) {

                holder.rlTransact.setVisibility(View.VISIBLE);
                holder.rlTransact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The action is chosen by the strip's current label. "MAP TO GOAL" is set
                        // only in goal mode below. A label of "ALREADY MAPPED" matches neither
                        // branch, so a tap does nothing.
                        if(holder.tvTransact.getText().toString().equalsIgnoreCase("MAP TO GOAL")) {

                            mapGoalToScheme(((MyInvestmentsActivity) getActivity()).goalId, mutualFundInvestment.getActualFolio(), mutualFundInvestment.getSchemeId());

                        } else if(holder.tvTransact.getText().toString().equalsIgnoreCase("TRANSACT")) {

                            ArrayList<String> items = new ArrayList<>();
                            items.add("Buy Lumpsum");
                            items.add("Buy SIP");
                            items.add("Sell");
                            items.add("Switch");

                            // Dialog positions 0 to 3 follow the order of the items list above.
                            // Reordering the list changes which screen each choice opens.
                            ListDialogFragment listDialogFragment = ListDialogFragment.newInstance("", "", items);
                            listDialogFragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                                @Override
                                public void onItemSelected(int position) {
                                    Intent intent;
                                    // Positions 0 and 1 open the buy cart with sub_txn_type "N"
                                    // for lumpsum or "S" for SIP. Positions 2 and 3 open the
                                    // redeem and switch cart with "R" for sell or "W" for switch.
                                    if(position == 0 || position == 1) {

                                        intent = new Intent(getActivity(), AddToCartActivity.class);

                                        if(position == 0) {
                                            intent.putExtra("sub_txn_type", "N");
                                        } else {
                                            intent.putExtra("sub_txn_type", "S");
                                        }

                                        intent.putExtra("sid", mutualFundInvestment.getSchemeId());
                                        intent.putExtra("folio", mutualFundInvestment.getActualFolio());

                                        startActivity(intent);

                                    } else if(position == 2 || position == 3) {

                                        intent = new Intent(getActivity(), AddToRedeemSwitchCartActivity.class);

                                        if(position == 2) {

                                            intent.putExtra("sub_txn_type", "R");

                                        } else {

                                            intent.putExtra("sub_txn_type", "W");

                                        }

                                        // The sell and switch screen also gets the holding's
                                        // value, units, SIP or STP tag and NAV date, which the buy
                                        // screen does not receive.
                                        intent.putExtra("sid", mutualFundInvestment.getSchemeId());
                                        intent.putExtra("investorName", mutualFundInvestment.getInvestorName());
                                        intent.putExtra("folio", mutualFundInvestment.getActualFolio());
                                        intent.putExtra("currentValue", mutualFundInvestment.getCurrentValue());
                                        intent.putExtra("balanceUnits", mutualFundInvestment.getBalanceUnits());
                                        intent.putExtra("sipStp", holder.sipOrSTP);

                                        intent.putExtra("currentNavDate", mutualFundInvestment.getCurrentNavDate());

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

            holder.rlDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing a null bean puts getSchemeDetails into its detail-screen mode: it
                    // shows a progress dialog and opens SchemeDetailActivity, instead of filling
                    // the risk field inline.
                    getSchemeDetails(mutualFundInvestment.getSchemeId() + "", null, null,
                            null);
                }
            });

            // A goal name that is blank after trimming shows "NA" in orange. Any other name shows
            // in black.
            if(TextUtils.isEmpty(mutualFundInvestment.getMappedGoalName().trim())) {
                holder.mappedGoalName.setText("NA");
                holder.mappedGoalName.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_orange));
            } else {
                holder.mappedGoalName.setText(mutualFundInvestment.getMappedGoalName());
                holder.mappedGoalName.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            }

            // Toggles this card's details. Opening a card also collapses the previously opened
            // one, giving accordion behaviour.
            holder.rlMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(holder.llDetails.getVisibility() == View.GONE) {

                        holder.llDetails.setVisibility(View.VISIBLE);
                        holder.imgExpandCollapse.setRotation(0f);

                        mutualFundInvestment.setExpanded(true);

                        // The size check skips a stale index, for example after the list shrinks.
                        // Example: card 0 is open and card 3 is tapped. Card 0's bean is set to
                        // collapsed, notifyItemChanged(0) rebinds it closed, and
                        // currentPositionOpen becomes 3.
                        if(currentPositionOpen != position && currentPositionOpen < investmentList.size()) {

                            if(investmentList.get(currentPositionOpen).isExpanded()) {

                                investmentList.get(currentPositionOpen).setExpanded(false);
                                notifyItemChanged(currentPositionOpen);

                            }

                        }

                        currentPositionOpen = position;

                    } else {

                        // Collapsing does not reset currentPositionOpen, so a later open may try
                        // to collapse this already-closed card. The isExpanded check guards that
                        // case.
                        holder.llDetails.setVisibility(View.GONE);
                        holder.imgExpandCollapse.setRotation(180f);

                        mutualFundInvestment.setExpanded(false);

                    }

                }
            });

            // In goal mode (the host activity has a non-empty goalId), the strip label shows
            // whether this holding already has a goal, and that label decides what a tap does.
            if((getActivity() instanceof MyInvestmentsActivity) && !TextUtils.isEmpty(((MyInvestmentsActivity) getActivity()).goalId)) {

                if(!TextUtils.isEmpty(mutualFundInvestment.getMappedGoalName())) {

                    holder.tvTransact.setText("ALREADY MAPPED");
                    holder.rlTransact.setBackgroundColor(Color.parseColor("#4C564E"));

                } else {

                    holder.tvTransact.setText("MAP TO GOAL");
                    holder.rlTransact.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.color_23BC26));

                }

            }

            // Applies the bean's stored state on every bind, so recycled or refreshed cards match
            // what the user last opened or closed.
            if(mutualFundInvestment.isExpanded()) {

                holder.llDetails.setVisibility(View.VISIBLE);
                holder.imgExpandCollapse.setRotation(0f);

            } else {

                holder.llDetails.setVisibility(View.GONE);
                holder.imgExpandCollapse.setRotation(180f);

            }

            // The key is built the same way as in fetchAllFoliosForAmc: AMC id joined with folio
            // number, so "12" and "345" give "12345". Before the reply arrives, the lookup finds
            // nothing and the name stays blank.
            holder.tvUserName.setText(folioInvestorNames.get(mutualFundInvestment.getAmcId() + mutualFundInvestment.getFolioNumber()));
            holder.progressUserName.setVisibility(View.GONE);

            // The button row is always hidden on these cards.
            holder.llButtons.setVisibility(View.GONE);

        }

        @Override
        public int getItemCount() {
            return investmentList.size();
        }

        /**
         * Returning the position makes every row its own view type, so a holder is only reused for
         * the same position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public class InvestmentViewHolder extends RecyclerView.ViewHolder {
            private TextView folioNumber;
            private TextView schemeName;
            private TextView nav;
            private ProgressBar netInvestmentProgress;
            private TextView assetClass;
            private TextView balanceUnits;
            private TextView lastTrxDate;
            private TextView riskCategory;
            private TextView xirr;
            private TextView netInvestment;
            private TextView currentValue;
            private TextView mappedGoalName;
            private TextView tvNetGainLoss;
            private TextView tvTransact;
            private TextView tvStartDate;
            private ImageView imgBank;
            private RelativeLayout rlMain;
            private LinearLayout llDetails;
            private ImageView imgExpandCollapse;
            private RelativeLayout rlDetails;
            private RelativeLayout rlTransact;
            private TextView tvUserName;
            private ProgressBar progressUserName;
            private ProgressBar progressRisk;
            private LinearLayout llButtons;
            /**
             * SIP or STP tag of the bound holding, or empty. The sell and switch intent reads it
             * as "sipStp".
             */
            private String sipOrSTP;

            public InvestmentViewHolder(View itemView) {
                super(itemView);
                this.folioNumber = (TextView) itemView.findViewById(R.id.folio_number);
                this.schemeName = (TextView) itemView.findViewById(R.id.scheme_name);
                this.nav = (TextView) itemView.findViewById(R.id.nav);
                this.netInvestmentProgress = (ProgressBar) itemView.findViewById(R.id.net_investment_progress);
                this.assetClass = (TextView) itemView.findViewById(R.id.asset_class);
                this.balanceUnits = (TextView) itemView.findViewById(R.id.balance_units);
                this.lastTrxDate = (TextView) itemView.findViewById(R.id.last_trx_date);
                this.riskCategory = (TextView) itemView.findViewById(R.id.risk_category);
                this.progressRisk = (ProgressBar) itemView.findViewById(R.id.progressRisk);
                this.xirr = (TextView) itemView.findViewById(R.id.xirr);
                this.netInvestment = (TextView) itemView.findViewById(R.id.net_investment);
                this.currentValue = (TextView) itemView.findViewById(R.id.current_value);
                this.mappedGoalName = (TextView) itemView.findViewById(R.id.goal_name);
                this.tvNetGainLoss = (TextView) itemView.findViewById(R.id.tvNetGainLoss);
                this.tvTransact = (TextView) itemView.findViewById(R.id.tvTransact);
                this.tvStartDate = (TextView) itemView.findViewById(R.id.tvStartDate);
                this.imgBank = (ImageView) itemView.findViewById(R.id.imgBank);
                this.rlMain = (RelativeLayout) itemView.findViewById(R.id.rlMain);
                this.llDetails = (LinearLayout) itemView.findViewById(R.id.llDetails);
                this.imgExpandCollapse = (ImageView) itemView.findViewById(R.id.imgExpandCollapse);
                this.rlDetails = (RelativeLayout) itemView.findViewById(R.id.rlDetails);
                this.rlTransact = (RelativeLayout) itemView.findViewById(R.id.rlTransact);
                this.tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
                this.progressUserName = (ProgressBar) itemView.findViewById(R.id.progressUserName);
                this.llButtons = (LinearLayout) itemView.findViewById(R.id.llButtons);
            }
        }
    }

    /**
     * Shows the cost value as the net investment. The spinner is shown and then hidden right away,
     * so the end result is the formatted amount with the spinner gone.
     */
    private void displayCostValue(InvestmentBean mutualFundInvestment, InvestmentsAdapter.InvestmentViewHolder holder) {

        holder.netInvestment.setVisibility(View.GONE);
        holder.netInvestmentProgress.setVisibility(View.VISIBLE);
        holder.netInvestment.setText("₹" + Utility.currencyFormat(mutualFundInvestment.getCostValue()));
        holder.netInvestment.setVisibility(View.VISIBLE);
        holder.netInvestmentProgress.setVisibility(View.GONE);

    }

    /**
     * Requests the folio master for the current investor, or for the group in all-members view. It
     * builds a holder-name string for each folio, then rebinds the list. When offline, it only
     * shows a toast.
     */
    private void fetchAllFoliosForAmc() {

        if(NetworkUtil.isConnectedToInternet(getActivity())) {

            Map<String,Object> requestAmcByCategoryParams = new HashMap<>();

            if (SessionUtil.hasKey(getActivity(), "username")) {
                requestAmcByCategoryParams.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                requestAmcByCategoryParams.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }

            requestAmcByCategoryParams.put("svc", "invfoliomaster");

            // Individual view sends the session's "currentInvestorId" value, not the
            // currentInvestorId field. Group view sends the session's groupId.
            if(individualPortfolioView) {

                requestAmcByCategoryParams.put("invid", SessionUtil.getValueForKey(getActivity(), "currentInvestorId"));

            } else {

                requestAmcByCategoryParams.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));

            }

            RestClient.callService(getActivity(), requestAmcByCategoryParams, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    // Stops if the fragment has detached while the request was running, or the
                    // body is empty. The map is then left unchanged.
                    if(getActivity() == null || response.body() == null) {

                        return ;

                    }

                    try {

                        JSONObject responseJson = new JSONObject(response.body().toString());

                        JSONArray resultArray = null;

                        // Code 0 means no folios, so the array is empty. Code 1 carries "results".
                        // Any other code leaves the array null. Null and empty both skip the loop.
                        if(responseJson.getInt("code") == 0) {

                            resultArray = new JSONArray();

                        } else if(responseJson.getInt("code") == 1) {

                            resultArray = responseJson.getJSONArray("results");

                        }

                        if(resultArray != null && resultArray.length() > 0) {

                            for (int i=0; i<resultArray.length(); i++) {

                                JSONObject jsonObject = resultArray.getJSONObject(i);
                                // Each name starts with the session's selected user, then adds
                                // non-empty joint holders. Example: "A", with joint_name1 "B" and
                                // an empty joint_name2, gives "A + B".
                                String inestorNamesFoScheme = SessionUtil.getValueForKey(getActivity(), "current_selected_user");

                                if(!TextUtils.isEmpty(jsonObject.optString("joint_name1", ""))) {

                                    inestorNamesFoScheme += " + " + jsonObject.optString("joint_name1", "");

                                }

                                if(!TextUtils.isEmpty(jsonObject.optString("joint_name2", ""))) {

                                    inestorNamesFoScheme += " + " + jsonObject.optString("joint_name2", "");

                                }

                                // A later entry with the same AMC and folio key replaces the
                                // earlier one.
                                String key = jsonObject.optString("amcid", "") + jsonObject.optString("folio", "");
                                folioInvestorNames.put(key, inestorNamesFoScheme);

                            }

                        }

                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }

                    // Rebinds all rows so the cards pick up the new names. This also runs after a
                    // JSON error, with whatever entries were stored before it.
                    if(getActivity() != null) {

                        investmentsAdapter.notifyDataSetChanged();

                    }

                }

                // Error replies and network failures are ignored. Names then stay blank without
                // any message.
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

    private void mapGoalToScheme(String goalId, String folioNumber, int schemeId) {

        Map<String, Object> mapGoalToSchemeParams = new HashMap<>();

        if (SessionUtil.hasKey(getActivity(), "username")) {
            mapGoalToSchemeParams.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            mapGoalToSchemeParams.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }

        mapGoalToSchemeParams.put("svc", "goalmapping");
        mapGoalToSchemeParams.put("gid", goalId);
        mapGoalToSchemeParams.put("folio", folioNumber);
        mapGoalToSchemeParams.put("scheme_id", schemeId);
        mapGoalToSchemeParams.put("todo", 1);

        // The progress dialog shown here is dismissed at the start of each of the three callbacks.
        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), mapGoalToSchemeParams, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                Utility.dismissProgressDialog();

                if(response.body() != null) {

                    try {

                        JSONObject responseJson = new JSONObject(response.body().toString());

                        // Only code 1 counts as success. Other codes, and unparseable bodies,
                        // leave the screen open with no message.
                        if(responseJson.getInt("code") == 1 && getActivity() != null) {

                            getActivity().finish();

                        }

                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }

                }

            }

            @Override
            public void onResponseError() {

                Utility.dismissProgressDialog();

            }

            @Override
            public void onFailure(Call<String> call, Throwable error) {

                Utility.dismissProgressDialog();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();

            }
        }));

    }

    /**
     * Has two modes. With a null bean, it shows a progress dialog and opens the scheme detail
     * screen. With a bean, it fills that row's risk text and spinner inline and stores the risk on
     * the bean.
     */
    private void getSchemeDetails(String schemeId, final ProgressBar finalProgressRisk, final TextView finalRiskCategory,
                                  final InvestmentBean mutualFundInvestment) {

        if(NetworkUtil.isConnectedToInternet(getActivity())) {

            Map<String, Object> schemeDetailParams = new HashMap<>();
            schemeDetailParams.put("sid", schemeId);
            schemeDetailParams.put("gwname", SessionUtil.getValueForKey(getActivity(), "GWNAME"));

            if(mutualFundInvestment == null) {
                Utility.showProgressDialog(getActivity());
            }

            // This endpoint treats code 0 as success with a "result" array, unlike the
            // goal-mapping call where success is 1.
            RestClient.callFinnsysParent("master.scheme.php", schemeDetailParams,
                    new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {

                            // Called in both modes, including inline mode where this method opened
                            // no dialog.
                            Utility.dismissProgressDialog();

                            if(response.body() == null || getActivity() == null ) {

                                return ;

                            }

                            try {
                                JSONObject schemeDetailResponseObject =  new JSONObject(response.body().toString());

                                Intent intent;
                                if (schemeDetailResponseObject.getInt("code") == 0) {
                                    JSONArray resultArray = schemeDetailResponseObject.getJSONArray("result");
                                    // Only the first result is used. An empty array shows a
                                    // generic error toast in either mode.
                                    if (resultArray.length() > 0) {

                                        JSONObject schemeDetailObject = resultArray.getJSONObject(0);

                                        if(mutualFundInvestment == null) {
                                            intent = new Intent(getActivity(), SchemeDetailActivity.class);
                                            intent.putExtra("schemeName", schemeDetailObject.optString("SCHEME_NAME"));
                                            intent.putExtra("amcId", schemeDetailObject.optString("AMC_ID"));
                                            intent.putExtra("assetType", schemeDetailObject.optString("ASSET_TYPE"));
                                            intent.putExtra("schemeType", schemeDetailObject.optString("SCHEME_TYPE"));
                                            intent.putExtra("change", schemeDetailObject.optString("CHANGE"));
                                            intent.putExtra("nav", schemeDetailObject.optString("NAV"));
                                            intent.putExtra("navDate", schemeDetailObject.optString("NAV_DATE"));
                                            intent.putExtra("riskName", schemeDetailObject.optString("RISK_NAME"));
                                            intent.putExtra("sid", schemeId);
                                            startActivity(intent);
                                        } else {

                                            // A blank or missing RISK_NAME shows "-" in black.
                                            // Either way the spinner is hidden, and the bean keeps
                                            // the shown value so later binds skip the fetch.
                                            if(!TextUtils.isEmpty(schemeDetailObject.optString("RISK_NAME", ""))) {

                                                finalProgressRisk.setVisibility(View.GONE);
                                                finalRiskCategory.setText(schemeDetailObject.optString("RISK_NAME"));
                                                finalRiskCategory.setTextColor(Utility.getRiskColor(getActivity(), schemeDetailObject.optString("RISK_NAME")));
                                                mutualFundInvestment.setRiskCategory(schemeDetailObject.optString("RISK_NAME"));

                                            } else {

                                                finalRiskCategory.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                                                finalRiskCategory.setText("-");
                                                finalProgressRisk.setVisibility(View.GONE);
                                                mutualFundInvestment.setRiskCategory("-");

                                            }

                                        }

                                    } else {
                                        // A non-zero code falls past this block without any
                                        // message. In inline mode the row's spinner then stays
                                        // visible.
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
                        public void onFailure(Call<String> call, Throwable error) {

                            Utility.dismissProgressDialog();

                            // Unlike the folio fetch, a network failure here always shows a toast.
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();

                        }
                    }));

        } else {

            // When offline, the inline spinner stays visible and the bean keeps "-" until the row
            // is loaded again with a null risk.
            Utility.dismissProgressDialog();

            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();

        }

    }

}
