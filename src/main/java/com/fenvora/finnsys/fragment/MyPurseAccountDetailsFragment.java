/*
 * Shows one purse folio's scheme name, NAV, risk, XIRR, units and balance, and offers add-money,
 * withdraw and passbook actions. The arguments from newInstance are read in init only after the
 * views and click listeners are wired. A non-empty folio starts a two-step load:
 * getMyInvestmentsDetails fills the scheme fields, then calls fetchMyBalance, which fills units
 * and balance and closes the progress dialog the first call opened. An empty folio or an empty
 * result goes to showEmptyFolio, which shows placeholders. The withdraw dialog copies the text of
 * tvProfitLoss, so it shows whatever the balance step or showEmptyFolio last wrote there.
 */
package com.fenvora.finnsys.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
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

public class MyPurseAccountDetailsFragment extends Fragment {
    /**
     * These start as empty strings, so the TextUtils.isEmpty checks and the request maps see a
     * non-null value until the arguments overwrite them.
     */
    private String folio = "", investorId = "", investorName = "", schemeName = "";
    private TextView tvSchemeName, tvAccountHolderName, tvFolioNumber, tvLatestNav, tvRiskScore, tvUnits, tvXIRR, tvProfitLoss, tvPassbook, tvViewPassbook;
    private RelativeLayout rlAdd, rlWithdraw, rlMain;
    /**
     * Parsed from the argument string in init; the add-money order takes AMC_CODE, AMC_NAME,
     * NSE_SCHEME_CODE or BSE_SCHEME_CODE, SCHEME_NAME and REINVEST_TAG from it, and showEmptyFolio
     * reads SCHEME_NAME.
     */
    private JSONObject schemeMasterResult;
    private CardView cvPassbook;
    private ImageView imgPassbook, imgViewPassbook;

    public MyPurseAccountDetailsFragment() {
    }

    /**
     * Packs the scheme master JSON (as text), folio and investor id into the fragment arguments;
     * init reads them back under the same three keys.
     */
    public static MyPurseAccountDetailsFragment newInstance(String schemeMasterResult,
                                                            String folio,
                                                            String investorId) {
        MyPurseAccountDetailsFragment myPurseAccountDetailsFragment = new MyPurseAccountDetailsFragment();
        Bundle args = new Bundle();
        args.putString("schemeMasterResult", schemeMasterResult);
        args.putString("folio", folio);
        args.putString("investorId", investorId);
        myPurseAccountDetailsFragment.setArguments(args);
        return myPurseAccountDetailsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared layout is used when either Config flag is set; the custom layout is used only
        // when both are false.
        return Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI ? inflater.inflate(R.layout.fragment_my_purse_account_details, container, false) : inflater.inflate(R.layout.custom_fragment_my_purse_account_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * The listeners are attached before the arguments are read, but they read folio and
     * schemeMasterResult when clicked, so they see the values loaded at the end of this method.
     */
    private void init() {
        tvSchemeName = getView().findViewById(R.id.tvSchemeName);
        tvAccountHolderName = getView().findViewById(R.id.tvAccountHolderName);
        tvFolioNumber = getView().findViewById(R.id.tvFolioNumber);
        tvLatestNav = getView().findViewById(R.id.tvLatestNav);
        tvRiskScore = getView().findViewById(R.id.tvRiskScore);
        tvUnits = getView().findViewById(R.id.tvUnits);
        tvXIRR = getView().findViewById(R.id.tvXIRR);
        tvProfitLoss = getView().findViewById(R.id.tvProfitLoss);
        rlAdd = getView().findViewById(R.id.rlAdd);
        rlWithdraw = getView().findViewById(R.id.rlWithdraw);
        cvPassbook = getView().findViewById(R.id.cvPassbook);
        rlMain = getView().findViewById(R.id.rlMain);
        imgPassbook = getView().findViewById(R.id.imgPassbook);
        tvPassbook = getView().findViewById(R.id.tvPassbook);
        tvViewPassbook = getView().findViewById(R.id.tvViewPassbook);
        imgViewPassbook = getView().findViewById(R.id.imgViewPassbook);

        TextView tvGroupHeadName = getView().findViewById(R.id.tvGroupHeadName);
        TextView tvGroupHeadEmail = getView().findViewById(R.id.tvGroupHeadEmail);
        TextView tvAdvisor = getView().findViewById(R.id.tvAdvisor);

        Utility.setHeader(getActivity(), tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        // Opens a dialog that asks for an amount to add to this scheme.
        rlAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alertD = new AlertDialog.Builder(getActivity()).create();
                View addMoneyView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_my_purse_add_money, null);
                addMoneyView.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertD.dismiss();
                    }
                });
                final EditText etAmount = addMoneyView.findViewById(R.id.etAmount);
                TextView tvAddNow = addMoneyView.findViewById(R.id.tvAddNow);
                tvAddNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only emptiness is checked; the typed text goes into txn_amount
                        // unchanged.
                        if (!TextUtils.isEmpty(etAmount.getText().toString())) {
                            //Call add money to purse
                            try {
                                // The dialog is closed first, so it is already gone whether the
                                // order is built or the catch shows a toast.
                                alertD.dismiss();
                                JSONArray jsonArray = new JSONArray();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("amc_code", schemeMasterResult.get("AMC_CODE"));
                                jsonObject.put("amc_name", schemeMasterResult.get("AMC_NAME"));
                                // The gateway name in the session picks the scheme code column:
                                // "NSE" in any letter case uses NSE_SCHEME_CODE, and any other
                                // value, or no value, uses BSE_SCHEME_CODE.
                                if ("NSE".equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "GWNAME"))) {
                                    jsonObject.put("prod_code", schemeMasterResult.getString("NSE_SCHEME_CODE"));
                                } else {
                                    jsonObject.put("prod_code", schemeMasterResult.getString("BSE_SCHEME_CODE"));
                                }
                                jsonObject.put("prod_name", schemeMasterResult.get("SCHEME_NAME"));
                                jsonObject.put("reinv_flag", schemeMasterResult.get("REINVEST_TAG"));
                                jsonObject.put("folio", folio);
                                jsonObject.put("txn_amount", etAmount.getText().toString());
                                // MyPurseAddFragment builds an order with the same keys and
                                // values, so the two should be changed together.
                                jsonObject.put("sub_txn_type", "N");
                                jsonObject.put("id", "-1");
                                jsonArray.put(jsonObject);
                                Intent intent = new Intent(getActivity(), SelectInvestorActivity.class);
                                intent.putExtra("selectedProducts", jsonArray.toString());
                                intent.putExtra("subTxnType", "N");
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Unable to add this scheme", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Please enter amount", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alertD.setView(addMoneyView);
                alertD.show();
            }
        });

        rlWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alertD = new AlertDialog.Builder(getActivity()).create();
                View withdrawMoneyView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_my_purse_withdraw_money, null);
                withdrawMoneyView.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertD.dismiss();
                    }
                });
                final EditText etAmount = withdrawMoneyView.findViewById(R.id.etAmount);
                TextView tvWithdrawableAmount = withdrawMoneyView.findViewById(R.id.tvWithdrawableAmount);
                // Copies the balance text, for example the formatted amount, "0" or the "₹ 00"
                // placeholder, rather than a number kept in a field.
                tvWithdrawableAmount.setText(tvProfitLoss.getText().toString());
                TextView tvWithdrawNow = withdrawMoneyView.findViewById(R.id.tvWithdrawNow);
                tvWithdrawNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // As with adding money, only emptiness is checked; withdrawMoney receives
                        // the raw text.
                        if (!TextUtils.isEmpty(etAmount.getText().toString())) {
                            alertD.dismiss();
                            //Call withdrawal API
                            withdrawMoney(etAmount.getText().toString());
                        } else {
                            Toast.makeText(getActivity(), "Please enter amount to withdraw", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alertD.setView(withdrawMoneyView);
                alertD.show();
            }
        });

        cvPassbook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds the passbook on top of this fragment and records it on the back stack, so
                // Back returns here. showEmptyFolio removes this listener.
                Fragment fragment = MyPursePassbookFragment.newInstance(folio);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, fragment).addToBackStack(MyPursePassbookFragment.class.getName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
            }
        });
        // The JSON is parsed before folio and investorId are read. If parsing throws, both reads
        // are skipped, both fields stay "", and the check below goes to showEmptyFolio.
        if (getArguments() != null) {
            try {
                schemeMasterResult = new JSONObject(getArguments().getString("schemeMasterResult"));
                folio = getArguments().getString("folio");
                investorId = getArguments().getString("investorId");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // TextUtils.isEmpty is true for both null and "", so a missing folio argument also takes
        // the placeholder path.
        if (TextUtils.isEmpty(folio)) {
            showEmptyFolio();
        } else {
            getMyInvestmentsDetails();
        }
    }

    /**
     * Loads the scheme details for the folio. On success it hands off to fetchMyBalance, which
     * closes the progress dialog. Every other branch closes the dialog itself.
     */
    private void getMyInvestmentsDetails() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> requestMap = new HashMap<String, Object>();
            // Credentials are added only if the session holds them; the request is sent without
            // them otherwise.
            if (SessionUtil.hasKey(getActivity(), "username")) {
                requestMap.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                requestMap.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            requestMap.put("svc", "myinvestments");
            requestMap.put("tojson", 1);
            requestMap.put("schemeid", "15587");
            requestMap.put("folio", folio);
            // A known investor is queried by invid. Without one, the session's groupId is sent
            // instead.
            if (!TextUtils.isEmpty(investorId)) {
                requestMap.put("invid", investorId);
            } else {
                requestMap.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
            }
            // Stays open through both network calls on the success path; fetchMyBalance's
            // callbacks close it.
            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), requestMap, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Skips all handling when there is no body or the fragment is no longer
                    // attached, because getString and the Toast calls need an activity.
                    if (response.body() != null && getActivity() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            // code 1 with at least one result fills the screen. code 0, or code 1
                            // with an empty "results" array, shows placeholders. Any other code
                            // shows an error and goes back.
                            if (jsonObject.getInt("code") == 1) {
                                JSONArray jsonArray = jsonObject.getJSONArray("results");
                                if (jsonArray.length() > 0) {
                                    // The balance request starts before the fields below are set.
                                    // Both run on this callback, so the fields are filled before
                                    // the balance response is handled.
                                    fetchMyBalance();
                                    JSONObject result = jsonArray.getJSONObject(0);
                                    schemeName = result.optString("schemename");
                                    tvSchemeName.setText(schemeName);
                                    investorName = result.optString("invname");
                                    // The holder name comes from the session's selected user, not
                                    // from the response's invname.
                                    tvAccountHolderName.setText(SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
                                    tvFolioNumber.setText("Folio Number: " + folio);
                                    tvLatestNav.setText("\u20B9" + result.optString("currnav"));
                                    tvRiskScore.setText(result.optString("riskname"));
                                    tvXIRR.setText(result.optString("xirr") + " P.A");
                                } else {
                                    Utility.dismissProgressDialog();
                                    showEmptyFolio();
                                }
                            } else if (jsonObject.getInt("code") == 0) {
                                Utility.dismissProgressDialog();
                                showEmptyFolio();
                            } else {
                                Utility.dismissProgressDialog();
                                DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", getString(R.string.generic_error));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utility.dismissProgressDialog();
                            DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", getString(R.string.generic_error));
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    // Only closes the progress dialog; no message is shown here.
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            // Offline: the progress dialog has not been shown yet, and only a toast is shown.
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the folio's units and balance from a separate service and closes the progress dialog
     * left open by getMyInvestmentsDetails.
     */
    private void fetchMyBalance() {
        Map<String, String> params = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username")) {
            params.put("user", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            params.put("pass", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        // The app path "/finnsys/app/" is removed from the configured base URL, so a base ending
        // in that path is sent as its host part alone. String.replace removes every occurrence,
        // not just a trailing one.
        params.put("baseUrl", URLConstants.getBaseUrl(getActivity()).replace("/finnsys/app/", ""));
        params.put("folio", folio);
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            RestClient.fetchMyBalance(params, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Closed on every response, including a null body or a detached fragment.
                    Utility.dismissProgressDialog();
                    if (response.body() != null && getActivity() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            // The main layout becomes visible only after a successful balance
                            // response.
                            if (jsonObject.getBoolean("success")) {
                                rlMain.setVisibility(View.VISIBLE);
                                tvUnits.setText(jsonObject.optString("balanceUnits"));
                                // optDouble with a fallback of 0 treats a missing or non-numeric
                                // balanceAmount as zero. For example, a balanceAmount of 0 shows
                                // "0" and hides withdraw, while 1500.5 shows the rupee sign
                                // followed by Utility.currencyFormat(1500.5).
                                if (jsonObject.optDouble("balanceAmount", 0) != 0) {
                                    tvProfitLoss.setText("\u20B9 " + Utility.currencyFormat(jsonObject.optDouble("balanceAmount")));
                                } else {
                                    tvProfitLoss.setText("0");
                                    rlWithdraw.setVisibility(View.GONE);
                                }
                            } else {
                                // The server's message is shown and the screen is closed. If
                                // "message" is missing, getString throws, and the catch below
                                // shows the generic error instead.
                                DialogUtil.showErrorDialogAndPressBack(getActivity(), "Error", jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            // Covers both a body that is not JSON and a missing "success" or
                            // "message" key.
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
     * Sends a redemption of the typed amount for this folio and shows the server's reply.
     */
    private void withdrawMoney(String withdrawNavuAmount) {
        HashMap<String, String> params = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username")) {
            params.put("user", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            params.put("pass", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        params.put("baseUrl", URLConstants.getBaseUrl(getActivity()).replace("/finnsys/app/", ""));
        params.put("folio", folio);
        // Sent as typed in the withdraw dialog, with no number parsing here.
        params.put("amount", withdrawNavuAmount);
        // An email is added only if the session has one stored.
        if (SessionUtil.hasKey(getActivity(), "investorEmail")) {
            params.put("email", SessionUtil.getValueForKey(getActivity(), "investorEmail"));
        }
        params.put("mobile", "9999999999");

        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Utility.showProgressDialog(getActivity());
            // The main layout is hidden while the request runs and is shown again in onResponse.
            rlMain.setVisibility(View.GONE);
            RestClient.redeemBalance(params, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // Everything here needs a live activity, so a response that arrives after the
                    // fragment is detached is ignored.
                    if (getActivity() != null) {
                        Utility.dismissProgressDialog();
                        rlMain.setVisibility(View.VISIBLE);
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body());
                                // The server message is shown whether success is true or false;
                                // only a missing key or bad JSON leads to the toast.
                                if (jsonObject.getBoolean("success")) {
                                    Utility.dismissProgressDialog();
                                }
                                DialogUtil.showDialog(getActivity(), "", jsonObject.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    // Closes the progress dialog only; the main layout stays hidden.
                    if (getActivity() != null) {
                        Utility.dismissProgressDialog();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // Closes the progress dialog and shows a generic error toast if still
                    // attached; the main layout also stays hidden on this path.
                    if (getActivity() != null) {
                        Utility.dismissProgressDialog();
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            }));
        } else {
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the screen with placeholder values for a folio with no holdings, greys out the
     * passbook card and removes the actions that need a balance.
     */
    private void showEmptyFolio() {
        tvLatestNav.setText("\u20B9 00");
        tvRiskScore.setText("Low");
        tvUnits.setText("0.0");
        tvXIRR.setText("0.00% P.A");
        tvProfitLoss.setText("\u20B9 00");
        // The card icon and text are greyed out to match the click listener being removed below.
        imgPassbook.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_999));
        tvPassbook.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_999));
        tvViewPassbook.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_999));
        imgViewPassbook.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_999), PorterDuff.Mode.MULTIPLY);

        // Hiding withdraw and clearing the passbook listener leaves add money as the only action.
        rlWithdraw.setVisibility(View.GONE);
        cvPassbook.setOnClickListener(null);

        // optString with a "" fallback keeps the name empty when SCHEME_NAME is absent.
        tvSchemeName.setText(schemeMasterResult.optString("SCHEME_NAME", ""));
        tvAccountHolderName.setText(SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
    }
}
