/*
 * Shows the mutual-fund holdings of the current portfolio as a RecyclerView list, with one header
 * row, one row per investment and a redeemed-transactions row last. onCreateView builds the list
 * from the inherited investmentList and then asks a service for folio holder names. While rows
 * bind, they lazily fetch 52-week high/low NAV and risk data per position, and high52ApiCalled
 * stops repeated requests. Rows expand one at a time, tracked through currentPositionOpen. The
 * transact button either maps a folio to the host activity's goal or opens a buy, sell or switch
 * cart screen.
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
 * Relies on the inherited investmentList, individualPortfolioView and currentInvestorId; adapter
 * positions are offset by one from investmentList indexes because of the header row.
 */
public class MutualFundFragment extends AbstractInvestmentFragment {

    /**
     * True until the first investment row is bound; that row is then expanded by default, so
     * exactly one row starts open.
     */
    private boolean isFirstTime = true;
    private InvestmentsAdapter investmentsAdapter;
    /**
     * Adapter position (not list index) of the row currently expanded; 0 until the first
     * investment row binds, and the click handler subtracts one to reach the list entry.
     */
    private int currentPositionOpen = 0;
    /**
     * Keyed by adapter position; a present key means a high/low request is pending or finished for
     * that row, so rebinding does not repeat it.
     */
    private HashMap<Integer, Boolean> high52ApiCalled = new HashMap<Integer, Boolean>();
    /**
     * Maps the AMC id concatenated with the folio number (for example "12" + "345" gives "12345")
     * to the display names of the folio's holders, filled by fetchAllFoliosForAmc.
     */
    private HashMap<String, String> folioInvestorNames = new HashMap<String, String>();

    public MutualFundFragment() {

    }


    /**
     * Copies the list into an ArrayList so it can be stored in the argument Bundle as a
     * Serializable under the key "param1".
     */
    public static MutualFundFragment newInstance(List<InvestmentBean> experimentData) {
        MutualFundFragment fragment = new MutualFundFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", new ArrayList<>(experimentData));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates one of two layouts depending on the Config UI flags, wires the adapter and then
     * starts the folio-name request; rows bind with empty holder names until that request returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            view = inflater.inflate(R.layout.fragment_mutual_fund, container, false);
        else
            view = inflater.inflate(R.layout.custom_fragment_mutual_fund, container, false);

        // Boolean.parseBoolean yields false for a missing or non-"true" session value, so the
        // group view is the default; this must be read before fetchAllFoliosForAmc, which chooses
        // its request key from it.
        this.individualPortfolioView = Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"));
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.investments_recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        investmentsAdapter = new InvestmentsAdapter();
        recyclerView.setAdapter(investmentsAdapter);
        // Shows either the list or the empty-state container, based on whether investmentList has
        // entries.
        updateUI(view);
        fetchAllFoliosForAmc();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * An investment is kept only if its asset type id is none of 4, 5 and 6 and its scheme type id
     * is none of 5, 42, 53 and 54; for example asset 1 with scheme 42 is dropped, and asset 1 with
     * scheme 7 is kept.
     */
    @Override
    protected List<InvestmentBean> filterInvestments(List<InvestmentBean> dataset) {
        List<InvestmentBean> filteredData = new ArrayList<InvestmentBean>();
        // keep only investments whose asset and scheme types belong to this tab
        for (InvestmentBean investmentBean : dataset) {
            int assetType = investmentBean.getAssetTypeId();
            int schemeType = investmentBean.getSchemeTypeId();
            if (assetType != 4 && assetType != 5 && assetType != 6 && schemeType != 5 && schemeType != 42 && schemeType != 53 && schemeType != 54)
                filteredData.add(investmentBean);
        }
        return filteredData;
    }


    @Override
    protected void updateInvestorSelection(String investorName) {

    }

    @Override
    protected void updateSortingSelection(String sortOrder) {

    }

    /**
     * Called after the investment data changes; it clears the high/low request markers so rows
     * fetch again, then rebinds every row and recomputes the empty-state visibility from the
     * current view.
     */
    @Override
    protected void reloadScreen() {
        // In the individual view, compares the selected investor id with the logged-in investor id
        // from the session; on a match the name comes from the session, otherwise from the
        // secondary-investor array.
        if (individualPortfolioView) {
            if (currentInvestorId == Long.parseLong(SessionUtil.getValueForKey(getActivity(), "investorId"))) {
                // get name from session
                String investorName = SessionUtil.getValueForKey(getActivity(), "investorName");
                SessionUtil.hasKey(getActivity(), "groupId");
            } else {
                // get names from array
                try {
                    // The session stores the secondary investors as a JSON array of objects with
                    // "invid" and "invname"; a parse error is printed and the reload continues.
                    JSONArray secondaryinvestors = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));

                    for (int index = 0; index < secondaryinvestors.length(); index++) {
                        JSONObject investor = secondaryinvestors.getJSONObject(index);
                        if (currentInvestorId == investor.getLong("invid")) {
                            String singleInvestorSelectedName = investor.getString("invname");
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }


        // Clearing by position is required because positions can now point to different
        // investments after the data changes.
        high52ApiCalled.clear();
        investmentsAdapter.notifyDataSetChanged();
        // Uses getView(), so this must only run while the fragment's view exists.
        updateUI(getView());
    }

    /**
     * The view is passed in because onCreateView calls this before getView() returns the new view.
     */
    private void updateUI(View view) {
        if (investmentList.size() > 0) {
            view.findViewById(R.id.investments_recycler).setVisibility(View.VISIBLE);
            view.findViewById(R.id.no_investments_container).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.investments_recycler).setVisibility(View.GONE);
            view.findViewById(R.id.no_investments_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lays out the list as header at position 0, investments at 1..n and the redeemed row at n+1;
     * with three investments the count is 5 and position 4 is the redeemed row.
     */
    private class InvestmentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_HEADER = 1;
        private final int VIEW_TYPE_ITEM = 2;
        private final int VIEW_TYPE_REDEEMED = 3;

        // one header row and one redeemed-transactions row around the investments
        @Override
        public int getItemCount() {
            return investmentList.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the header, even with an empty list, where the count is 2 and
            // position 1 is the redeemed row.
            if (position == 0) {
                return VIEW_TYPE_HEADER;
            } else if (position == getItemCount() - 1) {
                return VIEW_TYPE_REDEEMED;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_REDEEMED) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_textview_redeeemed, parent, false);
                return new RedeemedViewHolder(view);
            } else if (viewType == VIEW_TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_header, parent, false);
                return new HeaderViewHolder(view);
            } else {
                View view = null;
                // Investment rows use the same Config flags as onCreateView to choose between the
                // common and custom item layouts.
                if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mutual_fund, parent, false);
                else
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_mutual_fund, parent, false);
                return new InvestmentViewHolder(view);
            }
        }

        /**
         * Each branch casts the holder by the view type at that position, so the types from
         * getItemViewType and onCreateViewHolder must stay in step.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (getItemViewType(position) == VIEW_TYPE_REDEEMED) {
                final RedeemedViewHolder viewHolder = (RedeemedViewHolder) holder;
                // Hides the link when this screen was itself opened to show redeemed items, so it
                // cannot open itself again.
                if (getActivity().getIntent().getBooleanExtra("view_redeemed", false)) {
                    viewHolder.tvRedeemedTransactions.setVisibility(View.GONE);
                }
                // Casts the host to MyInvestmentsActivity without a check, so this fragment must
                // be hosted by that activity; when a goal id is set, as in goal mapping, the link
                // is hidden.
                if (!TextUtils.isEmpty(((MyInvestmentsActivity) getActivity()).goalId)) {
                    viewHolder.tvRedeemedTransactions.findViewById(R.id.tvRedeemedTransactions).setVisibility(View.GONE);
                }
                // Opens a new MyInvestmentsActivity flagged with view_redeemed, and that flag
                // hides this link in the new screen.
                viewHolder.tvRedeemedTransactions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), MyInvestmentsActivity.class);
                        intent.putExtra("view_redeemed", true);
                        startActivity(intent);
                    }
                });
            } else if (getItemViewType(position) == VIEW_TYPE_HEADER) {
                final HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
                Utility.setHeader(getActivity(), viewHolder.tvGroupHeadName, viewHolder.tvGroupHeadEmail, viewHolder.tvAdvisor);
            } else {
                final InvestmentViewHolder holder1 = (InvestmentViewHolder) holder;
                // Subtracts one to skip the header row; position 1 maps to investmentList index 0.
                final InvestmentBean investment = investmentList.get(position - 1);
                final StringBuilder folio = new StringBuilder("Folio # " + investment.getFolioNumber());
                // Runs only for the first investment row ever bound, opening it and recording its
                // position as the open one.
                if (isFirstTime) {
                    isFirstTime = false;
                    investment.setExpanded(true);
                    currentPositionOpen = position;
                }
                // Reset on every bind because holders are recycled; the tag is later passed to the
                // sell/switch screen as "sipStp".
                holder1.sipOrSTP = "";
                if (investment.isSIP()) {
                    folio.append("(SIP)");
                    holder1.sipOrSTP = "(SIP)";
                } else if (investment.isSTP()) {
                    folio.append("(STP)");
                    holder1.sipOrSTP = "(STP)";
                }
                holder1.folioNumber.setText(folio);
                holder1.schemeName.setText(investment.getSchemeName());
                holder1.nav.setText("₹" + Utility.currencyFormat(investment.getNav()));
                // Shows cached high/low values or starts a one-time request that rebinds this row
                // when it completes.
                displayHighLow(investment, holder1, position);
                // Cleared explicitly so a recycled holder does not keep the previous row's start
                // date.
                if (!TextUtils.isEmpty(investment.getStartDate())) {
                    holder1.tvStartDate.setText(investment.getStartDate());
                } else {
                    holder1.tvStartDate.setText("");
                }
                // Loads the AMC logo through Picasso from a URL built from the AMC id.
                Picasso.with(getActivity()).load(Utility.getImageUrl(investment.getAmcId())).into(holder1.imgBank);
                // Drops the "MF-" prefix from the scheme type, so "MF-Equity" is displayed as
                // "Equity".
                holder1.assetClass.setText(investment.getSchemeType().replace("MF-", ""));
                holder1.balanceUnits.setText(investment.getBalanceUnits().toString());
                holder1.lastTrxDate.setText(investment.getLastTransactionDate());
                holder1.tvNetGainLoss.setText("₹" + Utility.currencyFormat(investment.getProfiltLoss()));
                // A null risk category shows a spinner and is set to "-", so later binds show "-"
                // instead of the spinner; fetchHighLow can overwrite it with the service's
                // Risk_Name.
                if (investment.getRiskCategory() != null) {
                    holder1.progressRisk.setVisibility(View.GONE);
                    holder1.riskCategory.setTextColor(Utility.getRiskColor(getActivity(), investment.getRiskCategory()));
                    holder1.riskCategory.setText(investment.getRiskCategory());
                } else {
                    investment.setRiskCategory("-");
                    holder1.riskCategory.setText("");
                    holder1.progressRisk.setVisibility(View.VISIBLE);
                }
                // Shows the XIRR value followed by " p.a."
                holder1.xirr.setText(investment.getXirr() + " p.a.");
                displayCostValue(investment, holder1);
                holder1.currentValue.setText("₹" + Utility.currencyFormat(investment.getCurrentValue()));
                // The transact button appears only in the individual-portfolio view; the group
                // view hides it.
                if (individualPortfolioView) {
                    holder1.rlTransact.setVisibility(View.VISIBLE);
                    holder1.rlTransact.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The action depends on the button label set further down: "MAP TO
                            // GOAL" maps this folio to the host's goal, "TRANSACT" opens the menu,
                            // and any other label, such as "ALREADY MAPPED", does nothing.
                            if (holder1.tvTransact.getText().toString().equalsIgnoreCase("MAP TO GOAL")) {
                                mapGoalToScheme(((MyInvestmentsActivity) getActivity()).goalId, investment.getActualFolio(), investment.getSchemeId());
                            } else if (holder1.tvTransact.getText().toString().equalsIgnoreCase("TRANSACT")) {
                                // The menu order fixes the index checks below: 0 and 1 are
                                // purchases, 2 and 3 go to the redeem/switch cart.
                                final ArrayList<String> items = new ArrayList<String>();
                                items.add("Buy Lumpsum");
                                items.add("Buy SIP");
                                items.add("Sell");
                                items.add("Switch");
                                final ListDialogFragment fragment = ListDialogFragment.newInstance("", "", items);
                                fragment.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                                    @Override
                                    public void onItemSelected(int position) {
                                        // Buy Lumpsum (0) sends sub_txn_type "N" and Buy SIP (1)
                                        // sends "S" to AddToCartActivity, with the scheme id and
                                        // folio.
                                        if (position == 0 || position == 1) {
                                            Intent intent = new Intent(getActivity(), AddToCartActivity.class);
                                            if (position == 0)
                                                intent.putExtra("sub_txn_type", "N");
                                            else
                                                intent.putExtra("sub_txn_type", "S");
                                            intent.putExtra("sid", investment.getSchemeId());
                                            intent.putExtra("folio", investment.getActualFolio());
                                            startActivity(intent);
                                        } else if (position == 2 || position == 3) {
                                            Intent intent = new Intent(getActivity(), AddToRedeemSwitchCartActivity.class);
                                            if (position == 2)
                                                intent.putExtra("sub_txn_type", "R");
                                            else
                                                intent.putExtra("sub_txn_type", "W");
                                            intent.putExtra("sid", investment.getSchemeId());
                                            intent.putExtra("investorName", investment.getInvestorName());
                                            intent.putExtra("folio", investment.getActualFolio());
                                            intent.putExtra("currentValue", investment.getCurrentValue());
                                            intent.putExtra("balanceUnits", investment.getBalanceUnits());
                                            intent.putExtra("sipStp", holder1.sipOrSTP);
                                            intent.putExtra("currentNavDate", investment.getCurrentNavDate());
                                            startActivity(intent);
                                        }
                                    }
                                });
                                fragment.show(getActivity().getFragmentManager(), "ListDialog");
                            }
                        }
                    });
                } else {
                    holder1.rlTransact.setVisibility(View.GONE);
                }

                // Calls getSchemeDetails with null views and bean, which shows a progress dialog
                // and opens the scheme detail screen rather than updating this row.
                holder1.rlDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getSchemeDetails(investment.getSchemeId() + "", null, null, null, 0);
                    }
                });

                // Trims before checking, so a name of only spaces also shows an orange "NA".
                if (TextUtils.isEmpty(investment.getMappedGoalName().trim())) {
                    holder1.mappedGoalName.setText("NA");
                    holder1.mappedGoalName.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_orange));
                } else {
                    holder1.mappedGoalName.setText(investment.getMappedGoalName());
                    holder1.mappedGoalName.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                }

                // Expanding a row collapses the previously open row and rebinds it, so only one
                // row stays expanded; collapsing only affects this row.
                holder1.rlMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder1.llDetails.getVisibility() == View.GONE) {
                            holder1.llDetails.setVisibility(View.VISIBLE);
                            holder1.imgExpandCollapse.setRotation(0);
                            investment.setExpanded(true);
                            // Example: with row 2 open, tapping row 4 marks investmentList[1]
                            // collapsed, refreshes position 2 and then records 4 as open; the size
                            // check keeps the index inside the list.
                            if (currentPositionOpen != position && currentPositionOpen - 1 < investmentList.size()) {
                                investmentList.get(currentPositionOpen - 1).setExpanded(false);
                                notifyItemChanged(currentPositionOpen);
                            }
                            currentPositionOpen = position;
                            investmentList.get(currentPositionOpen - 1).setExpanded(true);
                        } else {
                            holder1.llDetails.setVisibility(View.GONE);
                            holder1.imgExpandCollapse.setRotation(180);
                            investment.setExpanded(false);

                        }
                    }
                });

                // Only when the host has a goal id is the button relabelled for goal mapping, grey
                // if the scheme already has a goal and green otherwise.
                if (getActivity() instanceof MyInvestmentsActivity) {
                    if (!TextUtils.isEmpty(((MyInvestmentsActivity) getActivity()).goalId)) {
                        if (!TextUtils.isEmpty(investment.getMappedGoalName())) {
                            holder1.tvTransact.setText("ALREADY MAPPED");
                            holder1.rlTransact.setBackgroundColor(Color.parseColor("#4C564E"));
                        } else {
                            holder1.tvTransact.setText("MAP TO GOAL");
                            holder1.rlTransact.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                        }
                    }
                }

                // Restores the expanded state from the bean, because recycled holders keep
                // whatever visibility the last row left.
                if (investment.isExpanded()) {
                    holder1.llDetails.setVisibility(View.VISIBLE);
                    holder1.imgExpandCollapse.setRotation(0);
                } else {
                    holder1.llDetails.setVisibility(View.GONE);
                    holder1.imgExpandCollapse.setRotation(180);
                }

                // Holder names come from the folio map with the same AMC-id-plus-folio key; before
                // the folio request returns the lookup yields null and the field stays empty.
                holder1.tvUserName.setText(folioInvestorNames.get(investment.getAmcId() + investment.getFolioNumber()));
                holder1.progressUserName.setVisibility(View.GONE);
            }
        }

        /**
         * Holds the single link that opens the redeemed-transactions screen.
         */
        public class RedeemedViewHolder extends RecyclerView.ViewHolder {

            TextView tvRedeemedTransactions;

            public RedeemedViewHolder(View itemView) {
                super(itemView);
                tvRedeemedTransactions = (TextView) itemView.findViewById(R.id.tvRedeemedTransactions);
            }
        }

        /**
         * Holds the group head name, email and advisor fields that Utility.setHeader fills.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            TextView tvGroupHeadName;
            TextView tvGroupHeadEmail;
            TextView tvAdvisor;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvGroupHeadName = (TextView) itemView.findViewById(R.id.tvGroupHeadName);
                tvGroupHeadEmail = (TextView) itemView.findViewById(R.id.tvGroupHeadEmail);
                tvAdvisor = (TextView) itemView.findViewById(R.id.tvAdvisor);
            }
        }

        /**
         * Caches every view of an investment row; sipOrSTP carries the row's SIP/STP tag into the
         * transact click handler.
         */
        public class InvestmentViewHolder extends RecyclerView.ViewHolder {
            private String sipOrSTP;
            private TextView folioNumber, schemeName, nav, high52, low52, assetClass, balanceUnits, lastTrxDate, riskCategory, xirr, netInvestment, currentValue, mappedGoalName, tvNetGainLoss, tvTransact;
            private TextView tvStartDate;
            private ProgressBar high52Progress, low52Progress, netInvestmentProgress;
            private ImageView imgBank, imgExpandCollapse;

            private RelativeLayout rlMain, rlDetails, rlTransact;
            private LinearLayout llDetails;
            private TextView tvUserName;
            private ProgressBar progressUserName, progressRisk;


            public InvestmentViewHolder(View view) {
                super(view);
                folioNumber = (TextView) view.findViewById(R.id.folio_number);
                schemeName = (TextView) view.findViewById(R.id.scheme_name);
                nav = (TextView) view.findViewById(R.id.nav);
                high52 = (TextView) view.findViewById(R.id.high52);
                low52 = (TextView) view.findViewById(R.id.low52);
                high52Progress = (ProgressBar) view.findViewById(R.id.high52Progress);
                low52Progress = (ProgressBar) view.findViewById(R.id.low52Progress);
                netInvestmentProgress = (ProgressBar) view.findViewById(R.id.net_investment_progress);
                assetClass = (TextView) view.findViewById(R.id.asset_class);
                balanceUnits = (TextView) view.findViewById(R.id.balance_units);
                lastTrxDate = (TextView) view.findViewById(R.id.last_trx_date);
                riskCategory = (TextView) view.findViewById(R.id.risk_category);
                xirr = (TextView) view.findViewById(R.id.xirr);
                netInvestment = (TextView) view.findViewById(R.id.net_investment);
                currentValue = (TextView) view.findViewById(R.id.current_value);
                mappedGoalName = (TextView) view.findViewById(R.id.goal_name);
                tvNetGainLoss = (TextView) view.findViewById(R.id.tvNetGainLoss);
                tvTransact = (TextView) view.findViewById(R.id.tvTransact);
                tvStartDate = (TextView) view.findViewById(R.id.tvStartDate);
                imgBank = (ImageView) view.findViewById(R.id.imgBank);
                rlMain = (RelativeLayout) view.findViewById(R.id.rlMain);
                llDetails = (LinearLayout) view.findViewById(R.id.llDetails);
                imgExpandCollapse = (ImageView) view.findViewById(R.id.imgExpandCollapse);
                rlDetails = (RelativeLayout) view.findViewById(R.id.rlDetails);
                rlTransact = (RelativeLayout) view.findViewById(R.id.rlTransact);
                tvUserName = (TextView) view.findViewById(R.id.tvUserName);
                progressUserName = (ProgressBar) view.findViewById(R.id.progressUserName);
                progressRisk = (ProgressBar) view.findViewById(R.id.progressRisk);
            }
        }
    }

    /**
     * Starts each bind in the loading state so a recycled holder never shows another row's
     * high/low values.
     */
    private void displayHighLow(InvestmentBean investmentBean, InvestmentsAdapter.InvestmentViewHolder holder, int position) {
        holder.high52.setVisibility(View.GONE);
        holder.low52.setVisibility(View.GONE);
        holder.high52Progress.setVisibility(View.VISIBLE);
        holder.low52Progress.setVisibility(View.VISIBLE);
        // Both values must be present before they replace the spinners; if only one is set, the
        // row keeps loading and may request again.
        if (investmentBean.getHighValue() != null && investmentBean.getLowValue() != null) {
            holder.high52.setText("₹" + Utility.currencyFormat(investmentBean.getHighValue()));
            holder.low52.setText("₹" + Utility.currencyFormat(investmentBean.getLowValue()));
            holder.high52.setVisibility(View.VISIBLE);
            holder.low52.setVisibility(View.VISIBLE);
            holder.high52Progress.setVisibility(View.GONE);
            holder.low52Progress.setVisibility(View.GONE);
        } else {
            // request the values only once per position
            if (!high52ApiCalled.containsKey(position)) {
                // Marked before the request is sent, so binds that happen while it is in flight do
                // not send a duplicate.
                high52ApiCalled.put(position, true);
                fetchHighLow(investmentBean, investmentBean.getFolioNumber(), position);
            }
        }
    }

    /**
     * Requests the scheme's NAV range by scheme id; offline, nothing is sent.
     */
    protected void fetchHighLow(final InvestmentBean localSchemesBean, final String folioNumber, final int position) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            params.put("sid", localSchemesBean.getSchemeId());
            RestClient.callFinnsysParent("finnsysnav.asp", params, new GenericCallBackWrapper<String>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, final Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            // Only code 1 counts as success; missing Max_Nav or Min_Nav become 0
                            // and a missing Risk_Name becomes "-".
                            if (jsonObject.getInt("code") == 1) {
                                localSchemesBean.setHighValue(jsonObject.optDouble("Max_Nav", 0));
                                localSchemesBean.setLowValue(jsonObject.optDouble("Min_Nav", 0));
                                localSchemesBean.setRiskCategory(jsonObject.optString("Risk_Name", "-"));
                                // Rebinding this position now finds both values set, so
                                // displayHighLow shows them instead of the spinners.
                                investmentsAdapter.notifyItemChanged(position);
                            } else {
                                // Removing the marker lets the next bind of this position retry;
                                // the error and failure callbacks below do the same.
                                high52ApiCalled.remove(position);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    high52ApiCalled.remove(position);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    high52ApiCalled.remove(position);
                }
            }));
        }
    }

    /**
     * Shows the cost value directly, ending with the text visible and the spinner hidden.
     */
    private void displayCostValue(InvestmentBean investmentBean, InvestmentsAdapter.InvestmentViewHolder holder) {
        holder.netInvestment.setVisibility(View.GONE);
        holder.netInvestmentProgress.setVisibility(View.VISIBLE);
        holder.netInvestment.setText("₹" + Utility.currencyFormat(investmentBean.getCostValue()));
        holder.netInvestment.setVisibility(View.VISIBLE);
        holder.netInvestmentProgress.setVisibility(View.GONE);
    }

    /**
     * Loads every folio of the investor (individual view) or of the group, builds the
     * folio-to-holder-name map and then rebinds all rows so the names appear.
     */
    private void fetchAllFoliosForAmc() {

        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            // Adds the login credentials from the session only when those keys exist.
            if (SessionUtil.hasKey(getActivity(), "username"))
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            if (SessionUtil.hasKey(getActivity(), "password"))
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            params.put("svc", "invfoliomaster");
            // Sends the current investor id in the individual view and the group id otherwise, so
            // the request covers the same portfolio the list shows.
            if (individualPortfolioView) {
                params.put("invid", SessionUtil.getValueForKey(getActivity(), "currentInvestorId"));
            } else {
                params.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));

            }
            // The callbacks check getActivity() because the fragment may be detached by the time
            // the response arrives.
            RestClient.callService(getActivity(), params, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (getActivity() != null && response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            final JSONArray results;

                            // Code 0 means no folios (an empty array), code 1 carries "results",
                            // and any other code gives no data; only a non-empty array fills the
                            // map.
                            if (jsonObject.getInt("code") == 0) {
                                results = new JSONArray();

                            } else if (jsonObject.getInt("code") == 1) {
                                results = jsonObject.getJSONArray("results");
                            } else {
                                results = null;
                            }
                            if (results != null && results.length() > 0) {
                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject folioJson = results.getJSONObject(i);
                                    // Joins the primary and joint holder names with " + ",
                                    // skipping empty joint names, so three holders give "A + B +
                                    // C".
                                    String name = folioJson.optString("investor_name", "");
                                    if (!TextUtils.isEmpty(folioJson.optString("joint_name1", ""))) {
                                        name += " + " + folioJson.optString("joint_name1", "");
                                    }
                                    if (!TextUtils.isEmpty(folioJson.optString("joint_name2", ""))) {
                                        name += " + " + folioJson.optString("joint_name2", "");
                                    }
                                    // Builds the key from the "amcid" and "folio" strings, the
                                    // same concatenation that onBindViewHolder uses for lookups; a
                                    // repeated key keeps the last name.
                                    folioInvestorNames.put(folioJson.optString("amcid", "") + folioJson.optString("folio", ""), name);
                                }
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Rebinds even after a parse error, so rows leave their loading state
                        // either way.
                        if (getActivity() != null)
                            investmentsAdapter.notifyDataSetChanged();


                    }
                }

                @Override
                public void onResponseError() {
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                }
            }));
        } else {

            // Without a connection no request is made; only a short toast is shown.
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void mapGoalToScheme(String goalId, String folioNumber, int schemeId) {

        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username"))
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        if (SessionUtil.hasKey(getActivity(), "password"))
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        params.put("svc", "goalmapping");
        params.put("gid", goalId);
        params.put("folio", folioNumber);
        params.put("scheme_id", schemeId);
        params.put("todo", 1);
        // A blocking progress dialog is shown until one of the callbacks dismisses it.
        Utility.showProgressDialog(getActivity());

        RestClient.callService(getActivity(), params, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                if (response.body() != null) {
                    try {
                        final JSONObject jsonObject = new JSONObject(response.body().toString());
                        // The activity is closed only for code 1; other codes and a response error
                        // leave the screen open without a message.
                        if (jsonObject.getInt("code") == 1 && getActivity() != null) {
                            getActivity().finish();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            }

            @Override
            public void onResponseError() {
                // Dismisses the dialog without telling the user, while onFailure below also shows
                // a generic error toast.
                Utility.dismissProgressDialog();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utility.dismissProgressDialog();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();

            }
        }));
    }


    /**
     * Fetches scheme master data by scheme id. With a null bean it shows a progress dialog and
     * opens SchemeDetailActivity; with a bean it writes the risk name into the given progress bar
     * and text view and into the bean.
     */
    private void getSchemeDetails(final String schemeCode, final ProgressBar progressBarRisk, final TextView tvRisk, final InvestmentBean investmentBean, final int position) {
        if (NetworkUtil.isConnectedToInternet(getActivity()))

        {
            Map<String, Object> params = new HashMap<>();
            params.put("sid", schemeCode);
            params.put("gwname", SessionUtil.getValueForKey(getActivity(), "GWNAME"));
            // The dialog is shown only for the detail-screen path; the in-row risk path uses the
            // row's own spinner.
            if (investmentBean == null)
                Utility.showProgressDialog(getActivity());

            RestClient.callFinnsysParent("master.scheme.php", params, new GenericCallBackWrapper<String>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null && getActivity() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            // Here code 0 is the success code and the rows are under "result",
                            // unlike the other services in this class, which use code 1 and
                            // "results".
                            if (jsonObject.getInt("code") == 0) {
                                final JSONArray jsonArray = jsonObject.getJSONArray("result");
                                if (jsonArray.length() > 0) {
                                    JSONObject json = jsonArray.getJSONObject(0);
                                    // A null bean is the detail-screen case, and the first result
                                    // row supplies all the extras.
                                    if (investmentBean == null) {
                                        Intent i = new Intent(getActivity(), SchemeDetailActivity.class);
                                        i.putExtra("schemeName", json.optString("SCHEME_NAME"));
                                        i.putExtra("amcId", json.optString("AMC_ID"));
                                        i.putExtra("assetType", json.optString("ASSET_TYPE"));
                                        i.putExtra("schemeType", json.optString("SCHEME_TYPE"));
                                        // CHANGE is added only when the field is present and not
                                        // JSON null, so the detail screen can tell it is absent.
                                        if (!json.isNull("CHANGE"))
                                            i.putExtra("change", json.optString("CHANGE"));
                                        i.putExtra("nav", json.optString("NAV"));
                                        i.putExtra("navDate", json.optString("NAV_DATE"));
                                        i.putExtra("riskName", json.optString("RISK_NAME"));
                                        i.putExtra("sid", schemeCode);
                                        startActivity(i);
                                    } else {
                                        // A non-empty risk name colours the text by risk level and
                                        // rebinds the row; an empty one shows a black "-" and
                                        // stores "-" in the bean.
                                        if (!TextUtils.isEmpty(json.optString("RISK_NAME", ""))) {
                                            progressBarRisk.setVisibility(View.GONE);
                                            tvRisk.setText(json.optString("RISK_NAME"));
                                            tvRisk.setTextColor(Utility.getRiskColor(getActivity(), json.optString("RISK_NAME")));
                                            investmentBean.setRiskCategory(json.optString("RISK_NAME"));
                                            investmentsAdapter.notifyItemChanged(position);
                                        } else {
                                            tvRisk.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                                            tvRisk.setText("-");
                                            progressBarRisk.setVisibility(View.GONE);
                                            investmentBean.setRiskCategory("-");
                                        }
                                    }
                                } else {
                                    // An empty result array shows a generic error instead of
                                    // opening the detail screen.
                                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else

        {
            // Dismisses any open progress dialog before showing the connection error.
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

}
