/*
 * Base for fragments that show an investor's holdings as a list: it keeps the filtered, sorted
 * list, the active sort label and which investor or group is shown. Subclasses supply the
 * filtering, the redraw and the label updates, and this class calls them in that order. A list
 * arrives from the fragment arguments in onCreate or from reloadFragment, and each time it is
 * filtered by the subclass and then sorted by currentSorting. The investor and sort dialogs change
 * this state; an investor change is passed to the host through onInvestorChange, while a sort
 * change is re-sorted and redrawn locally. Two network fetches send a JSON reply with code 1 to
 * the host's data listener under the tag "high_low" or "cost", and onAttach requires the host to
 * implement both listener interfaces.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;

import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.listener.OnInvestmentDataUpdateListener;
import com.fenvora.finnsys.listener.OnInvestmentFragmentInteractionListener;
import com.fenvora.finnsys.listener.OnInvestmentFragmentReloadListener;
import com.fenvora.finnsys.model.InvestmentBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public abstract class AbstractInvestmentFragment extends Fragment implements OnInvestmentFragmentReloadListener {
    /**
     * Bundle key for the starting list; onCreate reads it back as an ArrayList of InvestmentBean.
     */
    protected static final String ARG_PARAM1 = "param1";
    protected List<InvestmentBean> investmentList;
    /**
     * Must be one of the five labels built in showSortByDialog, since sortInvestments matches
     * these exact strings; the default sorts by descending current value.
     */
    protected String currentSorting = "Current Value";


    /**
     * Only meaningful while individualPortfolioView is true; the investor dialog compares against
     * it to skip a change when the same investor is picked again.
     */
    protected long currentInvestorId;
    /**
     * True while one investor's holdings are shown, false for the "All Members" group view.
     */
    protected boolean individualPortfolioView = true;


    /**
     * Both listeners are the host activity, set in onAttach and cleared in onDetach.
     */
    private OnInvestmentFragmentInteractionListener mListener;
    private OnInvestmentDataUpdateListener mDataListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If no arguments were given, investmentList stays null until reloadFragment supplies
            // a list.
            investmentList = filterInvestments((ArrayList<InvestmentBean>) getArguments().getSerializable(ARG_PARAM1));
            sortInvestments();
        }

    }


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Each listener interface is checked separately, so a host missing either one fails at
        // attach time with a RuntimeException.
        if (context instanceof OnInvestmentFragmentInteractionListener) {
            mListener = (OnInvestmentFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnInvestmentFragmentInteractionListener");
        }
        if (context instanceof OnInvestmentDataUpdateListener) {
            mDataListener = (OnInvestmentDataUpdateListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnInvestmentDataUpdateListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The fetch callbacks check mDataListener for null because a reply can arrive after the
        // fragment has been detached.
        mListener = null;
        mDataListener = null;
    }

    @Override
    public void reloadFragment(boolean isIndividualInvestor, Long captionId, List<InvestmentBean> investments) {
        this.individualPortfolioView = isIndividualInvestor;
        if (isIndividualInvestor) {
            this.currentInvestorId = captionId;
        }
        this.investmentList = filterInvestments(investments);
        sortInvestments();
        // Filter, then sort, then redraw, so reloadScreen always draws the list in the current
        // sort order.
        reloadScreen();
    }

    /**
     * Returns the subset to display; the result is sorted in place by Collections.sort, so it must
     * be a mutable list.
     */
    protected abstract List<InvestmentBean> filterInvestments(List<InvestmentBean> investments);

    /**
     * Redraws the screen from investmentList.
     */
    protected abstract void reloadScreen();

    /**
     * Matches five risk labels ignoring case, e.g. "MODERATE" gives "Principal at Moderate risk";
     * any other value shows the dialog with an empty message.
     */
    protected void showRiskCategoryDialog(String riskCategory) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = "";
        if ("low".equalsIgnoreCase(riskCategory)) {
            message = "Principal at Low risk";
        } else if ("moderately low".equalsIgnoreCase(riskCategory)) {
            message = "Principal at Moderately Low risk";
        } else if ("moderate".equalsIgnoreCase(riskCategory)) {
            message = "Principal at Moderate risk";
        } else if ("moderately high".equalsIgnoreCase(riskCategory)) {
            message = "Principal at Moderately High risk";
        } else if ("high".equalsIgnoreCase(riskCategory)) {
            message = "Principal at High risk";
        }
        builder.setMessage(message);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Rows are built as position 0 for the primary investor, then one row per secondary investor
     * in session JSON order, then "All Members" last when a group exists; the click handler relies
     * on this layout to map a position back to an id.
     */
    protected void showInvestorSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Investor");

        final ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1);

        String primaryInvName = SessionUtil.getValueForKey(getActivity(), "investorName");
        // The "(Group Head)" suffix is added only when the session holds a groupId.
        if (SessionUtil.hasKey(getActivity(), "groupId")) {
            primaryInvName = primaryInvName + " (Group Head)";
        }
        arrayAdapter.add(primaryInvName);

        if (SessionUtil.hasKey(getActivity(), "secondaryInvestors")) {
            JSONArray secondaryInvJsonArray = null;
            try {
                secondaryInvJsonArray = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));
                for (int i = 0; i < secondaryInvJsonArray.length(); i++) {
                    JSONObject secondaryInvestorJSON = secondaryInvJsonArray.getJSONObject(i);
                    arrayAdapter.add(secondaryInvestorJSON.getString("invname"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (SessionUtil.hasKey(getActivity(), "groupId")) {
            arrayAdapter.add("All Members");
        }

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // The subclass label is updated on every pick, even when the checks below decide
                // that nothing changed.
                updateInvestorSelection((String) arrayAdapter.getItem(i));
                if (((String) arrayAdapter.getItem(i)).equals("All Members")) {
                    //Change flag only if not alredy in that view
                    if (individualPortfolioView) {
                        individualPortfolioView = false;
                        mListener.onInvestorChange(individualPortfolioView, Long.parseLong(SessionUtil.getValueForKey(getActivity(),
                                "groupId")));
                    }
                } else {
                    // Position 0 is the primary investor; a change is reported when coming from
                    // the group view or when a different investor was shown.
                    if (i == 0) {
                        //Check if user selected a different investor, then only make WS call
                        if (!individualPortfolioView || currentInvestorId != Long.parseLong(SessionUtil.getValueForKey(getActivity(),
                                "investorId"))) {
                            individualPortfolioView = true;
                            mListener.onInvestorChange(individualPortfolioView, Long.parseLong(SessionUtil.getValueForKey(getActivity(),
                                    "investorId")));
                        }
                    } else {
                        try {
                            // The session array is parsed again and indexed with i - 1 because
                            // position 0 holds the primary investor, e.g. position 2 reads the
                            // second secondary investor.
                            JSONArray secondaryInvJsonArray = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));
                            JSONObject secondaryInvestorJSON = secondaryInvJsonArray.getJSONObject(i - 1);

                            //Check if user selected a different investor, then only make WS call
                            if (!individualPortfolioView || currentInvestorId != secondaryInvestorJSON.getLong("invid")) {
                                individualPortfolioView = true;
                                mListener.onInvestorChange(individualPortfolioView, secondaryInvestorJSON.getLong("invid"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Receives the display text of the chosen row.
     */
    protected abstract void updateInvestorSelection(String arrayAdapter);

    public void showSortByDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Sort By");

        final ArrayList list = new ArrayList();

        // The order of this list defines the positions that onItemSelected returns, and each label
        // must match a branch in sortInvestments.
        list.add("Current Value");
        list.add("Scheme Name");
        list.add("Asset Type");
        list.add("Scheme Type");
        list.add("Risk Category");


        ListDialogFragment dialog = ListDialogFragment.newInstance(
                "Sort By",
                "Sort by the folio list according to below options", list
        );

        dialog.setListDialogListener(new ListDialogFragment.ListDialogListener() {
            @Override
            public void onItemSelected(int position) {
                String text = (String) list.get(position);

                // Picking the active option again does nothing; otherwise the subclass label is
                // updated, the list is re-sorted and the screen is redrawn.
                if (!currentSorting.equals(text)) {
                    currentSorting = text;
                    updateSortingSelection(text);
                    sortInvestments();
                    reloadScreen();
                }
            }
        });
        dialog.show(getActivity().getFragmentManager(), "ListDialog");
    }


    protected abstract void updateSortingSelection(String sortType);

    /**
     * Sorts investmentList in place by the comparator chosen for currentSorting.
     */
    private void sortInvestments() {
        Comparator<InvestmentBean> sorter = null;

        if ("Current Value".equals(currentSorting)) {

            // Highest current value first
            sorter = new Comparator<InvestmentBean>() {
                @Override
                public int compare(InvestmentBean o1, InvestmentBean o2) {
                    // The arguments are swapped to give descending order, e.g. values 500, 1200,
                    // 800 become 1200, 800, 500.
                    return Double.compare(o2.getCurrentValue().doubleValue(), o1.getCurrentValue().doubleValue());
                }
            };
        } else if ("Scheme Name".equals(currentSorting)) {
            sorter = new Comparator<InvestmentBean>() {
                @Override
                public int compare(InvestmentBean o1, InvestmentBean o2) {
                    // This and the other text keys sort ascending by the natural order of the
                    // field.
                    return o1.getSchemeName().compareTo(o2.getSchemeName());
                }
            };
        } else if ("Asset Type".equals(currentSorting)) {
            sorter = new Comparator<InvestmentBean>() {
                @Override
                public int compare(InvestmentBean o1, InvestmentBean o2) {
                    return o1.getAssetType().compareTo(o2.getAssetType());
                }
            };
        } else if ("Scheme Type".equals(currentSorting)) {
            sorter = new Comparator<InvestmentBean>() {
                @Override
                public int compare(InvestmentBean o1, InvestmentBean o2) {
                    return o1.getSchemeType().compareTo(o2.getSchemeType());
                }
            };
        } else if ("Risk Category".equals(currentSorting)) {
            sorter = new Comparator<InvestmentBean>() {
                @Override
                public int compare(InvestmentBean o1, InvestmentBean o2) {
                    return o1.getRiskCategory().compareTo(o2.getRiskCategory());
                }
            };

        }
        Collections.sort(investmentList, sorter);
    }

    /**
     * Does nothing when offline. It sends the scheme id and, on a code 1 reply, adds sid and folio
     * to the JSON so the listener can tell which row the result belongs to; error and failure
     * callbacks are empty.
     */
    protected void fetchHighLowForScheme(final String sid, final String folioNum) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("sid", sid);

            RestClient.callFinnsysParent("finnsysnav.asp",
                    paramsMap,
                    new GenericCallBackWrapper<String>(getActivity(), new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            if (response.body() != null) {
                                try {
                                    // A body that is not a JSON object, or one with no "code" key,
                                    // is caught here and only logged.
                                    JSONObject jsonObject = new JSONObject(response.body().toString());
                                    if (jsonObject.getInt("code") == 1) {
                                        jsonObject.put("sid", sid);
                                        jsonObject.put("folio", folioNum);

                                        if (mDataListener != null) {
                                            mDataListener.updateData("high_low", jsonObject);
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onResponseError() {

                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {

                        }
                    }));
        }
    }

    /**
     * Does nothing when offline. Stored login values are added only if present, together with
     * fixed svc and tojson values and the folio and scheme id; a code 1 reply is tagged with the
     * folio and delivered as "cost".
     */
    protected void fetchCostValueForScheme(final String sid, final String folioNum) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> paramsMap = new HashMap<String, Object>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                paramsMap.put("log", (String) SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                paramsMap.put("pwd", (String) SessionUtil.getValueForKey(getActivity(), "password"));
            }

            paramsMap.put("svc", "soa");
            paramsMap.put("tojson", "1");
            paramsMap.put("folio", folioNum);
            paramsMap.put("sid", sid);

            RestClient.callService(getActivity(), paramsMap, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            if (jsonObject.getInt("code") == 1) {
                                jsonObject.put("folio", folioNum);
                                if (mDataListener != null) {
                                    mDataListener.updateData("cost", jsonObject);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onResponseError() {

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            }));
        }
    }


    /**
     * Shared click handler that subclasses attach to controls for features that are not enabled;
     * it shows the standard notice dialog.
     */
    protected View.OnClickListener featureNotActive = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogUtil.showFeatureNotEnabledDialog(getActivity());
        }
    };
}
