/*
 * Greets the investor by name and, on Proceed, logs in to the channel service with credentials and
 * IDs from the session, then opens the captcha step. channelLogin shows a progress dialog, builds
 * the request and sends it through RestClient inside a GenericCallBackWrapper. A response with a
 * body adds CaptchaFragment on top with the returned id and user id. The error and failure
 * callbacks dismiss the dialog when the fragment is still attached.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.ChannelLoginRequest;
import com.fenvora.finnsys.model.response.ChannelLoginResponse;

import retrofit2.Call;
import retrofit2.Response;

public class KYCHomeFragment extends Fragment {
    private TextView tvInvestorName;
    private RelativeLayout rlProceed;
    private ProgressBar progressBar;
    private String kycStatus;

    public static KYCHomeFragment newInstance() {
        KYCHomeFragment fragment = new KYCHomeFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Either layout must contain the rlProceed, progress_bar and tvInvestorName IDs that init
        // looks up.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            return inflater.inflate(R.layout.fragment_kyc, container, false);
        else
            return inflater.inflate(R.layout.custom_fragment_kyc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        rlProceed = getView().findViewById(R.id.rlProceed);
        progressBar = getView().findViewById(R.id.progress_bar);
        tvInvestorName = getView().findViewById(R.id.tvInvestorName);
        tvInvestorName.setText("Hi " + SessionUtil.getValueForKey(getActivity(), "investorName"));
        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                channelLogin();
            }
        });
    }

    /**
     * The progress dialog is shown before the connectivity check. With no connection the dialog
     * is dismissed and a Toast is shown.
     */
    private void channelLogin() {
        Utility.showProgressDialog(getActivity());
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            ChannelLoginRequest channelLoginRequest = new ChannelLoginRequest();
            // The user name and password are read from the session, not asked for on this screen.
            channelLoginRequest.setUserName(SessionUtil.getValueForKey(getActivity(), "username"));
            channelLoginRequest.setPassword(SessionUtil.getValueForKey(getActivity(), "password"));
            channelLoginRequest.setArn(Config.getArn(getActivity()));
            channelLoginRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            // Sends a fixed platform name, the app-name resource and a fixed version string with
            // each login.
            channelLoginRequest.setPlatform("ANDROID");
            channelLoginRequest.setAppName(getString(R.string.app_name));
            channelLoginRequest.setAppVersion("6.1.8");
            RestClient.channelLogin(channelLoginRequest, new GenericCallBackWrapper<>(getActivity(), new GenericResponseInterface<ChannelLoginResponse>() {
                @Override
                public void onResponse(Call<ChannelLoginResponse> call, Response<ChannelLoginResponse> response) {
                    // The dialog is dismissed before the attach check, so it closes even if the
                    // fragment was detached during the call.
                    Utility.dismissProgressDialog();
                    if (getActivity() == null)
                        return;
                    // With a null body, nothing happens here beyond closing the dialog.
                    if (response.body() != null) {
                        rlProceed.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        ChannelLoginResponse channelLoginResponse = response.body();
                        // The captcha step gets the login response's id and user id. It is added
                        // over this fragment and put on the back stack, so Back returns here.
                        CaptchaFragment captchaFragment = CaptchaFragment.newInstance(channelLoginResponse.getId(), channelLoginResponse.getUserId());
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.fragment_container, captchaFragment)
                                .addToBackStack(CaptchaFragment.class.getName())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit();
                    }
                }

                @Override
                public void onResponseError() {
                    if (getActivity() == null)
                        return;
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<ChannelLoginResponse> call, Throwable t) {
                    if (getActivity() == null)
                        return;
                    // Dismisses the dialog and shows a generic error toast, leaving the user on
                    // this screen to retry.
                    Utility.dismissProgressDialog();
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));
        } else {
            // With no connection the request is never built; the dialog opened above is closed
            // before the toast.
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }
}
