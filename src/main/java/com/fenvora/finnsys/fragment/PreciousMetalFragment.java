/*
 * Lists precious-metal holdings as expandable cards, with a header for the selected investor or
 * group and a way out to transact, map a holding to a goal or open scheme details. The
 * AbstractInvestmentFragment base class is given the overridden hooks filterInvestments,
 * reloadScreen, updateInvestorSelection and updateSortingSelection. The adapter reads the
 * inherited investmentList and individualPortfolioView, so a reload only changes the header and
 * notifies the adapter. Two lookups run in the background and write back into shared state before
 * re-rendering. The folio request fills folioInvestorNames, and scheme lookups fill each bean's
 * risk category.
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

public class PreciousMetalFragment extends AbstractInvestmentFragment {

    /**
     * Header label for whose holdings are shown; reloadScreen and updateInvestorSelection both
     * write it.
     */
    private TextView investmentsFor;
    /**
     * Created in onCreateView, so the network callbacks and reloadScreen that notify it depend on
     * the view having been built first.
     */
    private InvestmentsAdapter investmentsAdapter;
    /**
     * Cleared on the first bind, so the auto-expand of a card happens once per fragment instance
     * and not on every rebind.
     */
    private boolean isFirstTime = true;
    /**
     * Adapter position of the card last expanded; the accordion logic in onBindViewHolder
     * collapses it when another card opens.
     */
    private int currentPositionOpen = 0;
    /**
     * Display names of folio holders, keyed by AMC id followed by folio number;
     * fetchAllFoliosForAmc fills it and onBindViewHolder reads it.
     */
    private HashMap<String, String> folioInvestorNames = new HashMap<>();

    public PreciousMetalFragment() {
    }

    /**
     * Factory that packs the holdings into the fragment arguments so they can be rebuilt with the
     * fragment.
     */
    public static PreciousMetalFragment newInstance(List<InvestmentBean> investmentBeans) {
        PreciousMetalFragment fragment = new PreciousMetalFragment();
        Bundle args = new Bundle();
        // A new ArrayList is stored because putSerializable needs a Serializable, which a general
        // List is not declared to be.
        args.putSerializable("param1", new ArrayList<>(investmentBeans));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates one of two layouts, wires the dropdowns and list, sets the empty-state visibility,
     * and starts the folio-name request, whose reply later refreshes the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = null;
        // The common layout is used when either config flag is set; otherwise the custom layout is
        // used, and it must carry the same view ids.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            view = inflater.inflate(R.layout.fragment_precious_metal, container, false);
        else
            view = inflater.inflate(R.layout.custom_fragment_precious_metal, container, false);

        investmentsFor = view.findViewById(R.id.investor_name);
        view.findViewById(R.id.investor_dropdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInvestorSelectionDialog();
            }
        });

        view.findViewById(R.id.sort_dropdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortByDialog();
            }
        });

        // Fixed size lets RecyclerView skip re-measuring itself when only item contents change.
        RecyclerView investmentsRecycler = view.findViewById(R.id.investments_recycler);
        investmentsRecycler.setHasFixedSize(true);
        investmentsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is assigned to the field here because later callbacks call
        // notifyDataSetChanged on it.
        investmentsRecycler.setAdapter(investmentsAdapter = new InvestmentsAdapter());
        // Run before the request below, so the empty state reflects the holdings already held, not
        // the folio reply.
        updateUI(view);
        fetchAllFoliosForAmc();
        return view;
    }

    /**
     * Fills the shared header views once the view hierarchy exists; getView() is non-null at this
     * point because onCreateView has returned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvGroupHeadName = (TextView) getView().findViewById(R.id.tvGroupHeadName);
        TextView tvGroupHeadEmail = (TextView) getView().findViewById(R.id.tvGroupHeadEmail);
        TextView tvAdvisor = (TextView) getView().findViewById(R.id.tvAdvisor);
        Utility.setHeader(getActivity(), tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);
    }

    /**
     * Builds a new list holding only entries whose asset type id is 4, keeping their order; an
     * empty input yields an empty list.
     */
    @Override
    protected List<InvestmentBean> filterInvestments(List<InvestmentBean> investments) {
        List<InvestmentBean> filteredInvestments = new ArrayList<>();
        for (InvestmentBean investmentBean : investments) {
            int assetTypeId = investmentBean.getAssetTypeId();
            int schemeTypeId = investmentBean.getSchemeTypeId();
            // asset type 4 is precious metals
            if (assetTypeId == 4) {
                filteredInvestments.add(investmentBean);
            }
        }

        return filteredInvestments;
    }

    /**
     * Resolves the header label for the current selection, then re-renders the list and the empty
     * state.
     */
    @Override
    protected void reloadScreen() {
        String investorLabel = "";
        // In individual view the label comes from session data; in group view it is the fixed text
        // All Members.
        if (individualPortfolioView) {
            // The logged-in investor is matched by parsing the stored investorId as a long; a
            // group head gets a suffix when a groupId is stored.
            if (currentInvestorId == Long.parseLong(SessionUtil.getValueForKey(getActivity(), "investorId"))) {
                investorLabel = SessionUtil.getValueForKey(getActivity(), "investorName");
                if (SessionUtil.hasKey(getActivity(), "groupId"))
                    investorLabel += " (Group Head)";
            } else {
                // Other investors are looked up in the stored secondaryInvestors JSON array by
                // invid. If several rows match, the last one wins; if none match, the label stays
                // empty.
                try {
                    JSONArray secondaryInvestors = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));
                    for (int i = 0; i < secondaryInvestors.length(); i++) {
                        JSONObject jsonObject = secondaryInvestors.getJSONObject(i);
                        if (currentInvestorId == jsonObject.getLong("invid"))
                            investorLabel = jsonObject.getString("invname");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else
            investorLabel = "All Members";
        investmentsFor.setText(investorLabel);
        // The adapter reads investmentList directly, so notifying it is enough to show the new
        // data.
        investmentsAdapter.notifyDataSetChanged();
        updateUI(getView());
    }

    @Override
    protected void updateInvestorSelection(String investor) {
        investmentsFor.setText(investor);
    }

    @Override
    protected void updateSortingSelection(String sortBy) {
        TextView sort_by = getView().findViewById(R.id.sort_by);
        sort_by.setText(sortBy);
    }

    /**
     * Shows the list when investmentList has entries and the empty-state container when it has
     * none; the two are never visible together.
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
     * Adapter over the inherited investmentList, binding one expandable card per holding.
     */
    private class InvestmentsAdapter extends RecyclerView.Adapter<InvestmentsAdapter.InvestmentViewHolder> {

        /**
         * Returning the position gives every row its own view type, so RecyclerView never reuses a
         * holder bound for one position at another.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public InvestmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The custom branch inflates the mutual fund item layout, which must expose the same
            // ids the holder looks up.
            View view = null;
            if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_precious_metal, parent, false);
            else
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_mutual_fund, parent, false);
            return new InvestmentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final InvestmentViewHolder holder, final int position) {
            final InvestmentBean investment = investmentList.get(position);
            StringBuilder folio = new StringBuilder("Ref # " + investment.getFolioNumber());

            // The holding bound first is expanded and recorded as open position 0; this runs only
            // on the first bind.
            if (isFirstTime) {
                isFirstTime = false;
                investment.setExpanded(true);
                currentPositionOpen = 0;
            }

            // Reset on every bind so a holder never keeps a stale SIP/STP tag. The tag is later
            // passed to the sell/switch screen.
            holder.sipOrSTP = "";
            // SIP is checked before STP, so a holding flagged as both is shown and passed as SIP
            // only.
            if (investment.isSIP()) {
                folio.append("(SIP)");
                holder.sipOrSTP = ("(SIP)");
            } else if (investment.isSTP()) {
                folio.append("(STP)");
                holder.sipOrSTP = ("(STP)");
            }

            holder.folioNumber.setText(folio);
            holder.schemeName.setText(investment.getSchemeName());

            holder.nav.setText("₹" + Utility.currencyFormat(investment.getNav()));

            if (!TextUtils.isEmpty(investment.getStartDate()))
                holder.tvStartDate.setText(("" + investment.getStartDate()));
            else
                holder.tvStartDate.setText("");

            // The AMC logo is loaded asynchronously into the card from a URL built from the AMC
            // id.
            Picasso.with(getActivity()).load(Utility.getImageUrl(investment.getAmcId())).into(holder.imgBank);
            // Only the MF- prefix is removed from the scheme type; the rest is shown as is.
            holder.assetClass.setText(investment.getSchemeType().replace("MF-", ""));
            holder.balanceUnits.setText("" + investment.getBalanceUnits().toString());
            holder.lastTrxDate.setText(investment.getLastTransactionDate());

            holder.tvNetGainLoss.setText("₹" + Utility.currencyFormat(investment.getProfiltLoss()));

            // A known risk is shown coloured by category. An unknown one starts a per-card scheme
            // lookup.
            if (investment.getRiskCategory() != null) {
                holder.progressRisk.setVisibility(View.GONE);
                holder.riskCategory.setTextColor(Utility.getRiskColor(getActivity(), investment.getRiskCategory()));
                holder.riskCategory.setText(investment.getRiskCategory());
            } else {
                // Setting "-" before the request means later binds of this holding skip the branch
                // and show "-" instead of sending another request. The callback overwrites it with
                // the real value.
                investment.setRiskCategory("-");
                holder.riskCategory.setText("");
                holder.progressRisk.setVisibility(View.VISIBLE);
                getSchemeDetails(investment.getSchemeId() + "", holder.progressRisk, holder.riskCategory, investment);
            }

            holder.xirr.setText("" + investment.getXirr() + " p.a.");

            displayCostValue(investment, holder);

            holder.currentValue.setText("₹" + Utility.currencyFormat(investment.getCurrentValue()));

            // Transact actions exist only in individual view; in group view the button is hidden.
            if (individualPortfolioView) {
                holder.rlTransact.setVisibility(View.VISIBLE);
                holder.rlTransact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button's current text decides what a tap does. MAP TO GOAL maps the
                        // holding to the goal the activity is on, TRANSACT opens the action list,
                        // and any other text, such as ALREADY MAPPED, does nothing.
                        if (holder.tvTransact.getText().toString().equalsIgnoreCase("MAP TO GOAL")) {
                            mapGoalToScheme(((MyInvestmentsActivity) getActivity()).goalId, investment.getActualFolio(), investment.getSchemeId());

                        } else if (holder.tvTransact.getText().toString().equalsIgnoreCase("TRANSACT")) {
                            // The order of these labels fixes the indexes handled in
                            // onItemSelected below.
                            ArrayList<String> actionsList = new ArrayList<>();
                            actionsList.add("Buy Lumpsum");
                            actionsList.add("Buy SIP");
                            actionsList.add("Sell");
                            actionsList.add("Switch");

                            ListDialogFragment listDialog = ListDialogFragment.newInstance("", "", actionsList);
                            listDialog.setListDialogListener(new ListDialogFragment.ListDialogListener() {
                                @Override
                                public void onItemSelected(int index) {
                                    // Indexes 0 and 1 go to the purchase cart with sub type N
                                    // (lump sum) or S (SIP). Indexes 2 and 3 go to the
                                    // redeem/switch cart with R (sell) or W (switch).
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
                                        // Sell and switch also get the current value, units, NAV
                                        // date and SIP/STP tag of this holding.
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
                            // Uses the framework fragment manager of the activity, not a support
                            // one.
                            listDialog.show(getActivity().getFragmentManager(), "ListDialog");
                        }
                    }
                });
            } else {
                holder.rlTransact.setVisibility(View.GONE);
            }

            // Passing null views and bean makes getSchemeDetails open the scheme detail screen
            // instead of filling in risk.
            holder.rlDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSchemeDetails("" + investment.getSchemeId(), null, null, null);
                }
            });

            // The goal name must not be null here, since trim is called on it. A blank name shows
            // NA in orange.
            if (TextUtils.isEmpty(investment.getMappedGoalName().trim())) {
                holder.mappedGoalName.setText("NA");
                holder.mappedGoalName.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_orange));
            } else {
                holder.mappedGoalName.setText(investment.getMappedGoalName());
                holder.mappedGoalName.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            }

            // Accordion toggle. Opening a card closes the previously open one, so at most one card
            // is normally expanded at a time.
            holder.rlMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.llDetails.getVisibility() == View.GONE) {
                        holder.llDetails.setVisibility(View.VISIBLE);
                        holder.imgExpandCollapse.setRotation(0);
                        investment.setExpanded(true);
                        // The size check skips a recorded position past the end after the list
                        // shrinks. notifyItemChanged makes the old card rebind collapsed from its
                        // bean flag.
                        if (currentPositionOpen != position && currentPositionOpen < investmentList.size()) {
                            if (investmentList.get(currentPositionOpen).isExpanded()) {
                                investmentList.get(currentPositionOpen).setExpanded(false);
                                InvestmentsAdapter.this.notifyItemChanged(currentPositionOpen);
                            }
                        }
                        // position is the value captured when this card was bound.
                        currentPositionOpen = position;

                    } else {
                        holder.llDetails.setVisibility(View.GONE);
                        holder.imgExpandCollapse.setRotation(180);
                        investment.setExpanded(false);
                    }
                }
            });

            // In goal-mapping mode, where the activity carries a goal id, the button text and
            // colour are set here, and those set the click behaviour above.
            if (getActivity() instanceof MyInvestmentsActivity) {
                if (!TextUtils.isEmpty(((MyInvestmentsActivity) getActivity()).goalId)) {
                    if (!TextUtils.isEmpty(investment.getMappedGoalName())) {
                        holder.tvTransact.setText("ALREADY MAPPED");
                        holder.rlTransact.setBackgroundColor(Color.parseColor("#4C564E"));
                    } else {
                        holder.tvTransact.setText("MAP TO GOAL");
                        holder.rlTransact.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                    }
                }
            }

            // The visible state always follows the bean's expanded flag, so a card shows the right
            // state when rebound after scrolling or notifyItemChanged.
            if (investment.isExpanded()) {
                holder.llDetails.setVisibility(View.VISIBLE);
                holder.imgExpandCollapse.setRotation(0);
            } else {
                holder.llDetails.setVisibility(View.GONE);
                holder.imgExpandCollapse.setRotation(180);
            }

            // Shows the name found by fetchAllFoliosForAmc under the AMC id plus folio key. Until
            // that reply arrives, or if there is no match, get returns null and the view is
            // cleared.
            holder.tvUserName.setText(folioInvestorNames.get(investment.getAmcId() + investment.getFolioNumber()));
            holder.progressUserName.setVisibility(View.GONE);
            holder.llButtons.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return investmentList.size();
        }

        /**
         * Holds the card's views, looked up once per holder, plus the SIP/STP tag of the holding
         * it was last bound to.
         */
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
            private String sipOrSTP;


            public InvestmentViewHolder(View view) {
                super(view);
                folioNumber = view.findViewById(R.id.folio_number);
                schemeName = view.findViewById(R.id.scheme_name);
                nav = view.findViewById(R.id.nav);
                netInvestmentProgress = view.findViewById(R.id.net_investment_progress);
                assetClass = view.findViewById(R.id.asset_class);
                balanceUnits = view.findViewById(R.id.balance_units);
                lastTrxDate = view.findViewById(R.id.last_trx_date);
                riskCategory = view.findViewById(R.id.risk_category);
                progressRisk = view.findViewById(R.id.progressRisk);
                xirr = view.findViewById(R.id.xirr);
                netInvestment = view.findViewById(R.id.net_investment);
                currentValue = view.findViewById(R.id.current_value);
                mappedGoalName = view.findViewById(R.id.goal_name);
                tvNetGainLoss = view.findViewById(R.id.tvNetGainLoss);
                tvTransact = view.findViewById(R.id.tvTransact);
                tvStartDate = view.findViewById(R.id.tvStartDate);
                imgBank = view.findViewById(R.id.imgBank);
                rlMain = view.findViewById(R.id.rlMain);
                llDetails = view.findViewById(R.id.llDetails);
                imgExpandCollapse = view.findViewById(R.id.imgExpandCollapse);
                rlDetails = view.findViewById(R.id.rlDetails);
                rlTransact = view.findViewById(R.id.rlTransact);
                tvUserName = view.findViewById(R.id.tvUserName);
                progressUserName = view.findViewById(R.id.progressUserName);
                llButtons = view.findViewById(R.id.llButtons);
            }

        }
    }

    /**
     * Shows the cost value formatted as rupees. The progress bar is shown and then hidden again
     * right away, so only the value stays visible.
     */
    private void displayCostValue(final InvestmentBean bean, final InvestmentsAdapter.InvestmentViewHolder holder) {
        holder.netInvestment.setVisibility(View.GONE);
        holder.netInvestmentProgress.setVisibility(View.VISIBLE);
        holder.netInvestment.setText("₹" + Utility.currencyFormat(bean.getCostValue()));
        holder.netInvestment.setVisibility(View.VISIBLE);
        holder.netInvestmentProgress.setVisibility(View.GONE);
    }

    /**
     * Requests folio master data for the investor or group and builds the name map used by each
     * card's holder line.
     */
    private void fetchAllFoliosForAmc() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();

            // Credentials are added only if stored in the session; the service name and target id
            // are always sent.
            if (SessionUtil.hasKey(getActivity(), "username"))
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            if (SessionUtil.hasKey(getActivity(), "password"))
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));

            params.put("svc", "invfoliomaster");
            // Individual view sends the session's currentInvestorId; group view sends the groupId.
            if (individualPortfolioView) {
                params.put("invid", SessionUtil.getValueForKey(getActivity(), "currentInvestorId"));
            } else {
                params.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
            }

            RestClient.callService(getActivity(), params, new GenericCallBackWrapper<String>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // The callback can arrive after the fragment is detached; then getActivity()
                    // is null and the reply is ignored.
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                JSONArray jsonArray = null;
                                // Code 0 is treated as no folios and code 1 as success with a
                                // results array. Any other code leaves the array null, so nothing
                                // is added.
                                if (jsonObject.getInt("code") == 0) {
                                    jsonArray = new JSONArray();
                                } else if (jsonObject.getInt("code") == 1) {
                                    jsonArray = jsonObject.getJSONArray("results");
                                }

                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject folioRow = jsonArray.getJSONObject(i);
                                        // Each row's label starts from the session's current
                                        // selected user and appends joint holders. For example, a
                                        // user A with joint_name1 B and no joint_name2 gives "A +
                                        // B".
                                        String username = SessionUtil.getValueForKey(getActivity(), "current_selected_user");
                                        if (!TextUtils.isEmpty(folioRow.optString("joint_name1", ""))) {
                                            username += " + " + folioRow.optString("joint_name1", "");
                                        }
                                        if (!TextUtils.isEmpty(folioRow.optString("joint_name2", ""))) {
                                            username += " + " + folioRow.optString("joint_name2", "");
                                        }
                                        // The key joins amcid and folio as strings. For example,
                                        // amcid 12 and folio 345 give "12345", matching the key
                                        // built in onBindViewHolder. A repeated key keeps the last
                                        // row's name.
                                        folioInvestorNames.put(folioRow.optString("amcid", "")
                                                + folioRow.optString("folio", ""), username);
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The list is refreshed even after a parse error, so cards show
                            // whatever names were stored before it.
                            if (getActivity() != null) {
                                investmentsAdapter.notifyDataSetChanged();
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
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void mapGoalToScheme(String goalId, String folio, int schemeId) {
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username"))
            params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        if (SessionUtil.hasKey(getActivity(), "password"))
            params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));

        params.put("svc", "goalmapping");
        params.put("gid", goalId);
        params.put("folio", folio);
        params.put("scheme_id", schemeId);
        params.put("todo", 1);

        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper<String>(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().toString());
                        // On success code 1 the whole activity is closed rather than refreshing
                        // this list; other codes are silently ignored.
                        if (jsonObject.getInt("code") == 1 && getActivity() != null) {
                            getActivity().finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A response error only dismisses the dialog, with no message, unlike onFailure below.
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
    }

    /**
     * Fetches scheme master data and works in one of two modes. With a null bean it shows a
     * blocking dialog and opens the scheme detail screen. With a bean it fills that card's risk
     * views and stores the risk on the bean.
     */
    private void getSchemeDetails(final String schemeId, final ProgressBar progressBarRisk, final TextView tvRisk, final InvestmentBean investmentBean) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            params.put("sid", schemeId);
            params.put("gwname", SessionUtil.getValueForKey(getActivity(), "GWNAME"));
            // The per-card risk lookup runs without the dialog, so many cards can load at once
            // without blocking the screen.
            if (investmentBean == null)
                Utility.showProgressDialog(getActivity());
            RestClient.callFinnsysParent("master.scheme.php", params, new GenericCallBackWrapper<String>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Dismissed on every reply, even in risk mode where no dialog was shown.
                    Utility.dismissProgressDialog();
                    if (response.body() != null) {
                        if (getActivity() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                // Unlike the other two services here, this one signals success
                                // with code 0, and the rows sit under result, not results.
                                if (jsonObject.getInt("code") == 0) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                                    if (jsonArray.length() > 0) {
                                        // Only the first row is used; an empty result shows a
                                        // generic error toast.
                                        JSONObject result = jsonArray.getJSONObject(0);
                                        if (investmentBean == null) {
                                            Intent intent = new Intent(getActivity(), SchemeDetailActivity.class);
                                            intent.putExtra("schemeName", result.optString("SCHEME_NAME"));
                                            intent.putExtra("amcId", result.optString("AMC_ID"));
                                            intent.putExtra("assetType", result.optString("ASSET_TYPE"));
                                            intent.putExtra("schemeType", result.optString("SCHEME_TYPE"));
                                            intent.putExtra("change", result.optString("CHANGE"));
                                            intent.putExtra("nav", result.optString("NAV"));
                                            intent.putExtra("navDate", result.optString("NAV_DATE"));
                                            intent.putExtra("riskName", result.optString("RISK_NAME"));
                                            intent.putExtra("sid", schemeId);
                                            startActivity(intent);
                                        } else {
                                            // A blank RISK_NAME is shown as "-" in black, and "-"
                                            // is stored on the bean.
                                            if (!TextUtils.isEmpty(result.optString("RISK_NAME", ""))) {
                                                progressBarRisk.setVisibility(View.GONE);
                                                tvRisk.setText(result.optString("RISK_NAME"));
                                                tvRisk.setTextColor(Utility.getRiskColor(getActivity(), result.optString("RISK_NAME")));
                                                // Storing the risk on the bean lets later binds show
                                                // it without another request.
                                                investmentBean.setRiskCategory(result.optString("RISK_NAME"));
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
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    // Unlike the response path, this toast is shown without checking that the
                    // fragment is still attached.
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }
            }));
        } else {
            // Dismissing here covers the case of an earlier dialog still being shown while
            // offline.
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }
}
