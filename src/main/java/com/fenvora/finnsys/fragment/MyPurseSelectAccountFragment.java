/*
 * Shows the folios a user holds for one scheme and lets them pick one before opening the account
 * details screen. init parses the scheme JSON passed through newInstance, takes its AMC_ID and
 * calls getAccountList, which loads schemeAccounts from the server and refreshes
 * SchemeAccountsAdapter. Each bound row asks for its own balance through fetchMyBalance. When a
 * row's radio button is checked, it writes folioNumber, actualFolio, investorId and
 * selectedFolioPosition, the state read by the proceed button, makeDefault and
 * goToMyPurseAccountDetails. With more than one folio, proceeding first asks to make the pick the
 * default; an empty list, a non-1 code or a single folio goes straight to
 * MyPurseAccountDetailsFragment.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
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
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MyPurseSelectAccountFragment extends Fragment {

    /**
     * Scheme record parsed from the newInstance argument in init; it stays null if the argument is
     * absent or cannot be parsed, and goToMyPurseAccountDetails passes its toString on.
     */
    private JSONObject schemeMasterResult;

    /**
     * AMC_ID of the scheme, or an empty string when the key is absent; sent as amcid by both
     * getAccountList and makeDefault.
     */
    private String amcId;

    private TextView tvSchemeName;

    private RecyclerView rvAccount;

    private RelativeLayout rlProceed;

    private RelativeLayout rlMain;

    private SchemeAccountsAdapter schemeAccountsAdapter;

    /**
     * Starts as an empty array so getItemCount returns 0 before the list arrives; getAccountList
     * replaces the whole array rather than adding to it.
     */
    private JSONArray schemeAccounts = new JSONArray();

    /**
     * Folio text of the selected row as displayed, passed to the details screen; stays empty until
     * a row is selected.
     */
    private String folioNumber = "";

    /**
     * investor_id of the selected row as a string, passed to the details screen; unrelated to the
     * long invid that the requests read from the session.
     */
    private String investorId = "";

    /**
     * Index of the chosen row; -1 means nothing is chosen, and the proceed button and the adapter
     * both compare against it.
     */
    private int selectedFolioPosition = -1;

    /**
     * actualfolio value of the selected row, which makeDefault sends as folio instead of the
     * displayed folio number.
     */
    private String actualFolio = "";

    /**
     * The scheme travels as a JSON string in the arguments, because a Bundle cannot hold a
     * JSONObject; init parses it back.
     */
    public static MyPurseSelectAccountFragment newInstance(String schemeMasterResult) {
        MyPurseSelectAccountFragment myPurseSelectAccountFragment = new MyPurseSelectAccountFragment();
        Bundle args = new Bundle();
        args.putString("schemeMasterResult", schemeMasterResult);
        myPurseSelectAccountFragment.setArguments(args);
        return myPurseSelectAccountFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Config flags choose between the common and custom layouts, so both must define every
        // view id that init looks up.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_my_purse_select_account, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_my_purse_select_account, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init calls getView(), which only returns the view after onCreateView has returned, so
        // setup runs here rather than in onCreate.
        init();
    }

    private void init() {
        tvSchemeName = (TextView) getView().findViewById(R.id.tvSchemeName);
        rvAccount = (RecyclerView) getView().findViewById(R.id.rvAccount);
        rlProceed = (RelativeLayout) getView().findViewById(R.id.rlProceed);
        rlMain = (RelativeLayout) getView().findViewById(R.id.rlMain);

        TextView tvGroupHeadName = (TextView) getView().findViewById(R.id.tvGroupHeadName);
        TextView tvGroupHeadEmail = (TextView) getView().findViewById(R.id.tvGroupHeadEmail);
        TextView tvAdvisor = (TextView) getView().findViewById(R.id.tvAdvisor);

        // Fills the group head name, email and advisor views of the shared header.
        Utility.setHeader(getActivity(), tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvAccount.setLayoutManager(layoutManager);

        // The adapter reads schemeAccounts directly from the fragment, so it can be created before
        // any data exists and only needs notifying when getAccountList replaces the array.
        schemeAccountsAdapter = new SchemeAccountsAdapter();
        rvAccount.setAdapter(schemeAccountsAdapter);

        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The default question is only asked when a folio is chosen and there is more than
                // one. Example: with 3 folios and row 1 picked, the dialog appears; with 1 folio
                // and position 0 selected, the else branch opens details directly.
                if (selectedFolioPosition != -1 && schemeAccounts != null && schemeAccounts.length() > 1) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    // Both the builder and the created dialog are made non-cancelable, so the user
                    // has to choose PROCEED or CANCEL.
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("Make Default");
                    alertDialog.setMessage("Are you sure you want to make this folio default?");
                    alertDialog
                            .setPositiveButton("PROCEED", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // makeDefault only opens the details screen if the server
                                    // answers with code 1; CANCEL leaves the user on this list.
                                    makeDefault();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = alertDialog.create();
                    alert.setCanceledOnTouchOutside(false);
                    alert.setCancelable(false);
                    alert.show();
                } else {
                    // A Toast is shown only when no row is selected; otherwise the list has at
                    // most one entry and no default question is needed.
                    if (selectedFolioPosition == -1) {
                        Toast.makeText(getActivity(), "Please select Folio", Toast.LENGTH_LONG).show();
                    } else {
                        MyPurseAccountDetailsFragment myPurseAccountDetailsFragment = MyPurseAccountDetailsFragment.newInstance(schemeMasterResult.toString(), folioNumber, investorId);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.fragment_container, myPurseAccountDetailsFragment)
                                .addToBackStack("Select Account")
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit();
                    }
                }
            }
        });

        // Without arguments, amcId stays null and the list request still goes out with that value.
        if (getArguments() != null) {
            try {
                schemeMasterResult = new JSONObject(getArguments().getString("schemeMasterResult"));
                tvSchemeName.setText(schemeMasterResult.optString("SCHEME_NAME", ""));
                amcId = schemeMasterResult.optString("AMC_ID", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The load starts only after the adapter and the click handler exist, so the reply always
        // has an adapter to notify.
        getAccountList();
    }

    /**
     * Posts the folio-list request and routes on the reply: code 1 with rows shows the list, code
     * 1 with no rows or any other code skips to the details screen, and JSON that cannot be parsed
     * shows an error dialog that also presses back.
     */
    private void getAccountList() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> map = new HashMap<String, Object>();
            // Credentials are added only when they are stored in the session, so the request can
            // go out without log or pwd.
            if (SessionUtil.hasKey(getActivity(), "username")) {
                map.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                map.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }

            map.put("svc", "mypursefoliomaster");

            map.put("amcid", amcId);
            map.put("tojson", "1");
            // In single-investor view the request is narrowed to the current investor;
            // parseBoolean treats a null value as false, but parseLong throws
            // NumberFormatException when currentInvestorId is not a number.
            if (Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
                long investorId = Long.parseLong(SessionUtil.getValueForKey(getActivity(), "currentInvestorId"));
                map.put("invid", investorId);
            }

            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(),
                    map,
                    new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {

                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            Utility.dismissProgressDialog();
                            // getActivity() is null once the fragment is detached, so a late reply
                            // is dropped instead of touching views or the fragment manager.
                            if (response.body() != null && getActivity() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().toString());
                                    // getInt and getJSONArray throw JSONException when code or
                                    // results are missing, which leads to the error dialog below.
                                    if (jsonObject.getInt("code") == 1) {
                                        // The list layout is revealed only on code 1.
                                        rlMain.setVisibility(View.VISIBLE);
                                        schemeAccounts = jsonObject.getJSONArray("results");
                                        if (schemeAccounts != null && schemeAccounts.length() > 0) {
                                            schemeAccountsAdapter.notifyDataSetChanged();
                                        } else {
                                            // Empty list: the top back stack entry is popped
                                            // before the details screen is added.
                                            getActivity().getSupportFragmentManager().popBackStack();
                                            goToMyPurseAccountDetails();
                                        }
                                    } else {
                                        goToMyPurseAccountDetails();
                                    }
                                } catch (JSONException e) {
                                    DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", getString(R.string.generic_error));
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
                                DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", getString(R.string.generic_error));
                        }
                    }));
        } else {
            // Closes any progress dialog still open before the no-connection dialog appears.
            Utility.dismissProgressDialog();
            DialogUtil.showNoInternetConnectionDialog(getActivity());
        }
    }

    /**
     * Sends the same request as getAccountList plus folio=actualFolio; on code 1 it opens the
     * details screen for the selected folio, while any other code leaves the user on this screen
     * with no message.
     */
    private void makeDefault() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> map = new HashMap<String, Object>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                map.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                map.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }

            map.put("svc", "mypursefoliomaster");

            map.put("amcid", amcId);
            map.put("tojson", "1");
            // actualFolio, not the displayed folioNumber, identifies the folio to the server.
            map.put("folio", actualFolio);
            if (Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
                long investorId = Long.parseLong(SessionUtil.getValueForKey(getActivity(), "currentInvestorId"));
                map.put("invid", investorId);
            }

            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(),
                    map,
                    new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {

                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            Utility.dismissProgressDialog();
                            if (response.body() != null && getActivity() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().toString());
                                    if (jsonObject.getInt("code") == 1) {
                                        goToMyPurseAccountDetails();
                                    }
                                } catch (JSONException e) {
                                    DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", getString(R.string.generic_error));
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
                                DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", getString(R.string.generic_error));
                        }
                    }));
        } else {
            Utility.dismissProgressDialog();
            DialogUtil.showNoInternetConnectionDialog(getActivity());
        }
    }

    /**
     * Adds the details fragment on top of this one under the back stack name "Select Account", so
     * back returns here. It uses the current folioNumber and investorId, which are still empty
     * when this runs before any row was selected.
     */
    private void goToMyPurseAccountDetails() {
        MyPurseAccountDetailsFragment myPurseAccountDetailsFragment = MyPurseAccountDetailsFragment.newInstance(schemeMasterResult.toString(), folioNumber, investorId);
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, myPurseAccountDetailsFragment)
                .addToBackStack("Select Account")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    /**
     * Renders rows straight from the fragment's schemeAccounts and keeps the selection in the
     * fragment's fields, so each notifyDataSetChanged redraws every radio button from
     * selectedFolioPosition.
     */
    private class SchemeAccountsAdapter extends RecyclerView.Adapter<SchemeAccountsAdapter.AccountViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Giving each position its own view type means a holder is only reused for the same
            // position, so a row's listeners and balance views stay tied to one folio.
            return position;
        }

        @Override
        public int getItemCount() {
            return schemeAccounts.length();
        }

        @Override
        public SchemeAccountsAdapter.AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_info, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_account_info, parent, false);
            }
            return new SchemeAccountsAdapter.AccountViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SchemeAccountsAdapter.AccountViewHolder holder, final int position) {
            try {
                // getJSONObject throws JSONException for a non-object entry; the catch at the end
                // then leaves the row unbound.
                final JSONObject obj = schemeAccounts.getJSONObject(position);
                holder.tvAccountHolderName.setText(obj.optString("investor_name"));
                holder.tvFolioNumber.setText(obj.optString("folio"));

                // The listener is removed before setChecked so restoring the checked state does
                // not re-enter the selection logic and call notifyDataSetChanged during a bind.
                holder.rbAccount.setOnCheckedChangeListener(null);

                if (selectedFolioPosition == position) {
                    holder.llImageCheck.setVisibility(View.VISIBLE);
                    holder.tvMakeDefault.setVisibility(View.VISIBLE);
                    holder.rbAccount.setChecked(true);
                } else {
                    holder.llImageCheck.setVisibility(View.GONE);
                    holder.tvMakeDefault.setVisibility(View.GONE);
                    holder.rbAccount.setChecked(false);
                }

                // A single folio is selected automatically and the details screen is opened directly
                if (schemeAccounts.length() == 1) {
                    // The selection fields are filled from this row before navigating, so the
                    // details screen receives its folio and investor id.
                    holder.rbAccount.setChecked(true);
                    holder.tvMakeDefault.setVisibility(View.GONE);
                    actualFolio = obj.optString("actualfolio");
                    folioNumber = holder.tvFolioNumber.getText().toString();
                    investorId = obj.optString("investor_id");
                    selectedFolioPosition = position;
                    getActivity().getSupportFragmentManager().popBackStack();
                    goToMyPurseAccountDetails();
                } else {
                    // Tapping anywhere on the row checks its radio button, which fires the
                    // listener attached below.
                    holder.rlAccount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            holder.rbAccount.setChecked(true);
                        }
                    });
                }

                // Runs on every bind, including each notifyDataSetChanged after a selection, so
                // balances are requested again every time the list redraws.
                fetchMyBalance(holder.tvCurrentValue, holder.tvBalanceUnits, holder.progressCurrentValue, holder.progressBalanceUnits, holder.tvFolioNumber.getText().toString());

                // Attached after the checked state is restored. A check records this row as the
                // selection and redraws all rows so the previous choice is unchecked; an uncheck
                // does nothing.
                holder.rbAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            try {
                                actualFolio = obj.optString("actualfolio");
                                folioNumber = holder.tvFolioNumber.getText().toString();
                                // investor_id is read through getAdapterPosition, which is -1 when
                                // the holder is detached; getJSONObject then throws and the catch
                                // below only logs it.
                                investorId = schemeAccounts.getJSONObject(holder.getAdapterPosition()).optString("investor_id");
                                selectedFolioPosition = position;
                                schemeAccountsAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks up the row views once per inflation; both item layouts must provide all ten ids.
         */
        public class AccountViewHolder extends RecyclerView.ViewHolder {
            private TextView tvAccountHolderName;
            private TextView tvFolioNumber;
            private TextView tvCurrentValue;
            private TextView tvBalanceUnits;
            private TextView tvMakeDefault;
            private LinearLayout llImageCheck;
            private RadioButton rbAccount;
            private RelativeLayout rlAccount;

            private ProgressBar progressCurrentValue;
            private ProgressBar progressBalanceUnits;

            public AccountViewHolder(View view) {
                super(view);
                tvAccountHolderName = (TextView) view.findViewById(R.id.tvAccountHolderName);
                tvFolioNumber = (TextView) view.findViewById(R.id.tvFolioNumber);
                tvCurrentValue = (TextView) view.findViewById(R.id.tvCurrentValue);
                tvBalanceUnits = (TextView) view.findViewById(R.id.tvBalanceUnits);
                tvMakeDefault = (TextView) view.findViewById(R.id.tvMakeDefault);
                llImageCheck = (LinearLayout) view.findViewById(R.id.llImageCheck);
                rbAccount = (RadioButton) view.findViewById(R.id.rbAccount);
                rlAccount = (RelativeLayout) view.findViewById(R.id.rlAccount);
                progressCurrentValue = (ProgressBar) view.findViewById(R.id.progressCurrentValue);
                progressBalanceUnits = (ProgressBar) view.findViewById(R.id.progressBalanceUnits);
            }
        }

        /**
         * Requests the balance of one folio and writes it into that row's views. Every reply or
         * failure hides both progress bars, but with no connection the request is skipped and the
         * bars are left untouched.
         */
        private void fetchMyBalance(final TextView tvCurrentValue, final TextView tvBalanceUnits, final ProgressBar progressCurrentValue, final ProgressBar progressBalanceUnits, String folioNo) {
            Map<String, String> fetchMyBalanceMap = new HashMap<>();
            if (SessionUtil.hasKey(getActivity(), "username")) {
                fetchMyBalanceMap.put("user", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                fetchMyBalanceMap.put("pass", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            // replace removes every occurrence of /finnsys/app/ from the base URL, not just a
            // trailing one.
            fetchMyBalanceMap.put("baseUrl", URLConstants.getBaseUrl(getActivity()).replace("/finnsys/app/", ""));
            // The balance lookup uses the displayed folio text, not actualfolio.
            fetchMyBalanceMap.put("folio", folioNo);

            if (NetworkUtil.isConnectedToInternet(getActivity())) {
                RestClient.fetchMyBalance(fetchMyBalanceMap,
                        new GenericCallBackWrapper<String>(getActivity(), new GenericResponseInterface<String>() {
                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {
                                progressCurrentValue.setVisibility(View.GONE);
                                progressBalanceUnits.setVisibility(View.GONE);
                                if (response.body() != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.body());
                                        // getBoolean throws when success is missing, and the empty
                                        // catch then leaves the values blank.
                                        if (jsonObject.getBoolean("success")) {
                                            // A successful balance also reveals the main layout,
                                            // in addition to the reveal done in getAccountList.
                                            rlMain.setVisibility(View.VISIBLE);
                                            tvBalanceUnits.setText(jsonObject.optString("balanceUnits"));
                                            // optDouble returns NaN when balanceAmount is missing,
                                            // and that NaN is passed to currencyFormat.
                                            tvCurrentValue.setText("Rs. " + Utility.currencyFormat(jsonObject.optDouble("balanceAmount")));
                                        } else {
                                            // When success is false, both fields show a dash
                                            // instead of staying blank.
                                            tvBalanceUnits.setText("-");
                                            tvCurrentValue.setText("-");
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            }

                            @Override
                            public void onResponseError() {
                                progressCurrentValue.setVisibility(View.GONE);
                                progressBalanceUnits.setVisibility(View.GONE);
                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable t) {
                                progressCurrentValue.setVisibility(View.GONE);
                                progressBalanceUnits.setVisibility(View.GONE);
                            }
                        }));
            }
        }
    }
}
