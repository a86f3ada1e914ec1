/*
 * Lists the transactions of one folio as a scrolling passbook. newInstance stores the folio in the
 * arguments; onViewCreated runs init, which binds the views and attaches an adapter, then reads
 * the folio and calls getPassbookDetails. On a code-1 response the fetched "sdata" array replaces
 * passbookEntries and the adapter is notified. The adapter reads that field on every call, so
 * swapping the reference is enough to show the new rows. Each callback hides the progress bar.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MyPursePassbookFragment extends Fragment {
    private RelativeLayout rlMain;
    private RecyclerView rvPassbook;
    private PassbookAdapter passbookAdapter;
    /**
     * Starts as an empty array so the list reports zero rows before any response; the response
     * replaces the reference instead of appending to it.
     */
    private JSONArray passbookEntries = new JSONArray();
    /**
     * Stays null when no arguments were supplied, and is then sent as is in the request map.
     */
    private String folio;
    private ProgressBar progressBar;

    /**
     * The folio goes through the argument Bundle so it is still available if the system recreates
     * the fragment.
     */
    public static MyPursePassbookFragment newInstance(String folio) {
        MyPursePassbookFragment myPursePassbookFragment = new MyPursePassbookFragment();
        Bundle bundle = new Bundle();
        bundle.putString("folio", folio);
        myPursePassbookFragment.setArguments(bundle);
        return myPursePassbookFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same rule as the scheme screen: the custom layout only when both flags are false.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.custom_fragment_my_purse_passbook, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_my_purse_passbook, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must come first because the response callback calls notifyDataSetChanged on the
        // adapter created there.
        init();
        if (getArguments() != null) {
            folio = getArguments().getString("folio");
        }
        getPassbookDetails();
    }

    private void init() {
        rvPassbook = (RecyclerView) getView().findViewById(R.id.rvPassbook);

        rlMain = (RelativeLayout) getView().findViewById(R.id.rlMain);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);

        TextView tvGroupHeadName = (TextView) getView().findViewById(R.id.tvGroupHeadName);
        TextView tvGroupHeadEmail = (TextView) getView().findViewById(R.id.tvGroupHeadEmail);
        TextView tvAdvisor = (TextView) getView().findViewById(R.id.tvAdvisor);
        Utility.setHeader(getActivity(), tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);


        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvPassbook.setLayoutManager(layoutManager);
        passbookAdapter = new PassbookAdapter();
        // PassbookAdapter is an inner class that reads the outer passbookEntries field, so no data
        // is passed in here.
        rvPassbook.setAdapter(passbookAdapter);
    }


    private void getPassbookDetails() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<String, Object>();
            // Stored credentials are added only when the session holds them; otherwise the keys
            // are left out of the request.
            if (SessionUtil.hasKey(getActivity(), "username")) {
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            params.put("svc", "soa");
            params.put("folio", folio);
            params.put("sid", "15587");
            params.put("detrep", "1");
            params.put("tojson", "1");

            RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {

                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    progressBar.setVisibility(View.GONE);
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            // Success for this service is code 1, unlike code 0 on the scheme
                            // screen.
                            if (jsonObject.getInt("code") == 1) {
                                rlMain.setVisibility(View.VISIBLE);
                                // The rows sit in the "sdata" array of the first "results" object;
                                // if "results" is absent, result is null and the resulting
                                // exception is caught below.
                                JSONArray result = jsonObject.optJSONArray("results");
                                // optJSONArray gives null when "sdata" is absent; getItemCount
                                // then reports zero rows.
                                passbookEntries = ((JSONObject) result.get(0)).optJSONArray("sdata");
                                if (passbookEntries != null) {
                                    passbookAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    // A response error only hides the spinner; the screen stays open.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();

                }
            }));
        } else {
            // Offline, a dialog is shown and no request is made.
            DialogUtil.showNoInternetConnectionDialog(getActivity());
        }
    }

    private class PassbookAdapter extends RecyclerView.Adapter<PassbookAdapter.ItemPassbookViewHolder> {
        @Override
        public int getItemCount() {
            // the response may carry no "sdata" array
            return passbookEntries == null ? 0 : passbookEntries.length();
        }

        @Override
        public PassbookAdapter.ItemPassbookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_passbook_entry, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_passbook_entry, parent, false);
            }
            return new ItemPassbookViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PassbookAdapter.ItemPassbookViewHolder holder, final int position) {
            try {
                // A non-object element throws JSONException, which is printed, and the row's text
                // is left unchanged.
                JSONObject jsonObject = passbookEntries.getJSONObject(position);
                holder.tvDate.setText(jsonObject.optString("txndate"));
                // The amount is prefixed with the rupee sign; optDouble yields NaN when "amount"
                // is missing or not numeric, and that value goes to currencyFormat.
                holder.tvAmount.setText("\u20B9 " + Utility.currencyFormat(jsonObject.optDouble("amount")));
                holder.tvType.setText(jsonObject.optString("txntype"));
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        /**
         * Looks up the three text views once per inflated row so that rebinding does not search
         * the layout again.
         */
        public class ItemPassbookViewHolder extends RecyclerView.ViewHolder {
            private TextView tvDate;
            private TextView tvAmount;
            private TextView tvType;

            public ItemPassbookViewHolder(View itemView) {
                super(itemView);
                tvDate = (TextView) itemView.findViewById(R.id.tvDate);
                tvAmount = (TextView) itemView.findViewById(R.id.tvAmount);
                tvType = (TextView) itemView.findViewById(R.id.tvType);
            }
        }
    }
}
