/*
 * Lets the user withdraw money from the redeemable balance of one folio by sending a request to
 * the server. newInstance stores the folio and the balance in the arguments. init binds the views,
 * shows the balance and keeps the folio. A click with a non-empty amount calls withdrawMoney. That
 * method builds a parameter map from session values and the input, swaps the form for a progress
 * bar and posts through RestClient.redeemBalance. Each callback restores the form only while the
 * fragment is still attached to an activity.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.fenvora.finnsys.common.URLConstants;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MyPurseWithdrawFragment extends Fragment {

    private TextView tvWithdrawbleAmount;
    private EditText etAmount;
    private Button btnWithdraw;
    private RelativeLayout rlMain;
    private ProgressBar progressBar;

    /**
     * Stays empty only when there are no arguments; if arguments exist without a folio key,
     * getString returns null and null is later put into the map.
     */
    private String folio = "";

    /**
     * Values go into the arguments Bundle rather than fields so the framework can restore them
     * when it recreates the fragment through the empty constructor.
     */
    public static MyPurseWithdrawFragment newInstance(String folio, String redeemableAmount) {
        MyPurseWithdrawFragment fragment = new MyPurseWithdrawFragment();
        Bundle args = new Bundle();
        args.putString("folio", folio);
        args.putString("redeemableAmount", redeemableAmount);
        fragment.setArguments(args);
        return fragment;
    }

    public MyPurseWithdrawFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Either flag selects the common layout, otherwise the custom one; both layouts must
        // contain every id that init looks up.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_my_purse_withdraw, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_my_purse_withdraw, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * getView() is only non-null after onCreateView has returned a view, so init must be called
     * from onViewCreated or later.
     */
    private void init() {
        tvWithdrawbleAmount = (TextView) getView().findViewById(R.id.tvWithdrawbleAmount);
        etAmount = (EditText) getView().findViewById(R.id.etAmount);
        btnWithdraw = (Button) getView().findViewById(R.id.btnWithdraw);
        rlMain = (RelativeLayout) getView().findViewById(R.id.rlMain);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);

        btnWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked, so any non-empty text such as "0" or "abc" is sent as
                // the amount unchanged.
                if (!TextUtils.isEmpty(etAmount.getText().toString())) {
                    withdrawMoney();
                } else {
                    Toast.makeText(getActivity(), "Please enter amount to withdraw", Toast.LENGTH_LONG).show();
                }
            }
        });

        if (getArguments() != null) {
            tvWithdrawbleAmount.setText(getArguments().getString("redeemableAmount"));
            folio = getArguments().getString("folio");
        }
    }

    private void withdrawMoney() {
        HashMap<String, String> params = new HashMap<>();

        // Session keys are added only when present, so a missing key leaves the entry out of the
        // map instead of sending an empty value.
        if (SessionUtil.hasKey(getActivity(), "username")) {
            params.put("user", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
            params.put("pass", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        // Removes the "/finnsys/app/" suffix, so a base URL ending in that path is sent as just
        // its scheme and host part.
        params.put("baseUrl", URLConstants.getBaseUrl(getActivity()).replace("/finnsys/app/", ""));
        params.put("folio", folio);
        params.put("amount", etAmount.getText().toString());
        if (SessionUtil.hasKey(getActivity(), "investorEmail")) {
            params.put("email", SessionUtil.getValueForKey(getActivity(), "investorEmail"));
        }
        // fixed placeholder mobile number
        params.put("mobile", "9999999999");

        // Offline, the form was never hidden, so only the progress bar is reset and a short toast
        // is shown.
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            progressBar.setVisibility(View.VISIBLE);
            rlMain.setVisibility(View.GONE);

            RestClient.redeemBalance(params, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // A reply can arrive after the fragment is detached; getActivity() is then
                    // null, and touching views or calling getString would fail.
                    if (getActivity() != null) {
                        progressBar.setVisibility(View.GONE);
                        rlMain.setVisibility(View.VISIBLE);
                        // With a null body the form is restored but no message or toast is shown.
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body());
                                // The amount is cleared only on success, while the server message
                                // is shown either way; a missing "success" or "message" key throws
                                // JSONException and leads to the generic error toast.
                                if (jsonObject.getBoolean("success")) {
                                    etAmount.setText("");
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
                    if (getActivity() != null) {
                        progressBar.setVisibility(View.GONE);
                        rlMain.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    if (getActivity() != null) {
                        progressBar.setVisibility(View.GONE);
                        rlMain.setVisibility(View.VISIBLE);
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            }));
        } else {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }
}
