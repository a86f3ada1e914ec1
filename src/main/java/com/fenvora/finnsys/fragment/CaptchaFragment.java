/*
 * Handles the captcha step of an onboarding flow hosted by VideoKYCActivity. When the view is
 * created, a captcha is fetched from the server and its image loaded with Picasso; the reload
 * control fetches a new one. Proceed sends the typed text with the id of the last fetched captcha.
 * A non-empty reply starts onboardingLogin, which builds a login request from session values, the
 * fragment arguments and the captcha, then saves the returned ids and adds POIFragment on top.
 * captchaResponse is the state that links these calls: it is written by each successful fetch and
 * read by verification and login. Each network call shows the shared progress dialog before it
 * starts and dismisses it in its callbacks.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.OnboardingLoginRequest;
import com.fenvora.finnsys.model.response.CaptchaResponse;
import com.fenvora.finnsys.model.response.OnboardingLoginResponse;
import com.kofigyan.stateprogressbar.StateProgressBar;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class CaptchaFragment extends Fragment implements IFragmentVisibleListener {

    private ImageView imgCaptcha;
    private RelativeLayout rlMain, rlProceed;
    private ProgressBar progressBar;
    private LinearLayout llReload;
    private EditText etCaptcha;
    /**
     * Replaced on every fetch whose response has a body, even when its file URL is empty; its id
     * is what both verifyCaptcha and onboardingLogin send.
     */
    private CaptchaResponse captchaResponse;

    /**
     * "id" becomes the first argument of the login call, and "userId" is sent as the channel id
     * inside the login request.
     */
    public static CaptchaFragment newInstance(String id, String userId) {
        CaptchaFragment captchaFragment = new CaptchaFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("userId", userId);
        captchaFragment.setArguments(bundle);
        return captchaFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Either layout must contain the ids looked up in init, including the progress bar and
        // main container that are bound but not used further.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_captcha, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_captcha, container, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        rlMain = getView().findViewById(R.id.rlMain);
        progressBar = getView().findViewById(R.id.progress_bar);
        rlProceed = getView().findViewById(R.id.rlProceed);
        llReload = getView().findViewById(R.id.llReload);
        imgCaptcha = getView().findViewById(R.id.imgCaptcha);
        etCaptcha = getView().findViewById(R.id.etCaptcha);

        // A captcha is requested as soon as the view exists, so the user normally sees an image
        // before tapping proceed.
        createCaptcha();

        llReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createCaptcha();
            }
        });

        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCaptcha();
            }
        });
    }

    /**
     * Offline, nothing is requested and captchaResponse keeps its previous value.
     */
    private void createCaptcha() {

        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Utility.showProgressDialog(getActivity());
            RestClient.createCaptcha(new GenericCallBackWrapper<CaptchaResponse>(getActivity(),
                    new GenericResponseInterface<CaptchaResponse>() {
                        @Override
                        public void onResponse(Call<CaptchaResponse> call, Response<CaptchaResponse> response) {
                            // The dialog is dismissed before the activity check, so it is closed
                            // even if the fragment has already been detached.
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                // A null body leaves both the stored captcha and the displayed
                                // image as they were.
                                if (response.body() != null) {
                                    captchaResponse = response.body();
                                    // When the URL is empty the response is still stored, but no
                                    // image is loaded into imgCaptcha.
                                    if (!TextUtils.isEmpty(captchaResponse.getFileURL())) {
                                        Picasso.with(getActivity())
                                                .load(captchaResponse.getFileURL())
                                                .into(imgCaptcha);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onResponseError() {
                            if (getActivity() != null) {
                                Utility.dismissProgressDialog();
                            }
                        }

                        @Override
                        public void onFailure(Call<CaptchaResponse> call, Throwable t) {
                            if (getActivity() != null) {
                                Utility.dismissProgressDialog();
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }));
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in this order: the typed text must be non-empty, the device must be online, and a
     * captcha must have been fetched. Only then is the verify request sent.
     */
    private void verifyCaptcha() {
        if (!TextUtils.isEmpty(etCaptcha.getText().toString())) {
            if (NetworkUtil.isConnectedToInternet(getActivity())) {
                if (captchaResponse == null) {
                    // no captcha has loaded yet, so fetch one before verifying
                    createCaptcha();
                    return;
                }
                // This dialog is closed in every callback of the verify call; onboardingLogin then
                // opens its own.
                Utility.showProgressDialog(getActivity());
                // captchaResponse holds the last captcha that was fetched successfully.
                RestClient.verifyCaptcha(etCaptcha.getText().toString(), captchaResponse.getId(),
                        new GenericCallBackWrapper<List<CaptchaResponse>>(getActivity(),
                                new GenericResponseInterface<List<CaptchaResponse>>() {
                                    @Override
                                    public void onResponse(Call<List<CaptchaResponse>> call,
                                                           Response<List<CaptchaResponse>> response) {
                                        Utility.dismissProgressDialog();
                                        if (getActivity() != null) {
                                            if (response.body() != null) {
                                                // an empty result means the entered text did not match
                                                if (response.body().size() == 0) {
                                                    // A fresh captcha is fetched so that the next
                                                    // attempt uses a new id and image. The text the user
                                                    // typed stays in the field and has to be replaced by
                                                    // hand.
                                                    createCaptcha();
                                                    DialogUtil.showDialog(getActivity(),
                                                            "", "Captcha Verification Failed. Please try again.");
                                                } else {
                                                    // Any non-empty list counts as a match; its contents
                                                    // are not inspected.
                                                    onboardingLogin();
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onResponseError() {
                                        Utility.dismissProgressDialog();
                                    }

                                    @Override
                                    public void onFailure(Call<List<CaptchaResponse>> call, Throwable t) {
                                        Utility.dismissProgressDialog();
                                        if (getActivity() != null) {
                                            Toast.makeText(getActivity(), getString(R.string.generic_error),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }));
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "Please enter Captcha", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must run only after a successful verification, because it reads captchaResponse without a
     * null check and resends the same id and typed text inside the login request.
     */
    private void onboardingLogin() {

        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Utility.showProgressDialog(getActivity());

            OnboardingLoginRequest onboardingLoginRequest = new OnboardingLoginRequest();
            // All profile fields come from values saved earlier in the session under these keys;
            // nothing is checked here before sending.
            onboardingLoginRequest.setEmail(SessionUtil.getValueForKey(getActivity(),
                    "investorEmail"));
            onboardingLoginRequest.setUserName(SessionUtil.getValueForKey(getActivity(),
                    "username"));
            onboardingLoginRequest.setPassword(SessionUtil.getValueForKey(getActivity(),
                    "password"));
            onboardingLoginRequest.setName(SessionUtil.getValueForKey(getActivity(), "investorName"));
            onboardingLoginRequest.setChannelId(getArguments().getString("userId"));
            onboardingLoginRequest.setPhone(SessionUtil.getValueForKey(getActivity(),
                    "mobile"));
            // The captcha id and the text from the field are nested in the request's own captcha
            // object, so the login carries the same pair that was just verified.
            onboardingLoginRequest.getSignzyCaptchaResponse().setId(captchaResponse.getId());
            onboardingLoginRequest.getSignzyCaptchaResponse().setText(etCaptcha.getText().toString());
            // The ARN comes from Config rather than from the session.
            onboardingLoginRequest.setArn(Config.getArn(getActivity()));
            onboardingLoginRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(),
                    "investorId"));

            RestClient.onboardingLogin(getArguments().getString("id"),
                    onboardingLoginRequest,
                    new GenericCallBackWrapper<OnboardingLoginResponse>(getActivity(),
                            new GenericResponseInterface<OnboardingLoginResponse>() {
                                @Override
                                public void onResponse(Call<OnboardingLoginResponse> call, Response<OnboardingLoginResponse> response) {
                                    Utility.dismissProgressDialog();
                                    if (getActivity() != null) {
                                        if (response.body() != null) {
                                            OnboardingLoginResponse onboardingLoginResponse = response.body();
                                            // Login counts as successful when either id is
                                            // non-empty, and both are saved regardless. For
                                            // example, id "abc" with an empty userId stores "abc"
                                            // as authorization_token and an empty merchantId.
                                            if (!TextUtils.isEmpty(onboardingLoginResponse.getId()) ||
                                                    !TextUtils.isEmpty(onboardingLoginResponse.getUserId())) {
                                                SessionUtil.saveValueForKey(getActivity(), "authorization_token", onboardingLoginResponse.getId());
                                                SessionUtil.saveValueForKey(getActivity(), "merchantId", onboardingLoginResponse.getUserId());

                                                POIFragment panFragment = POIFragment.newInstance();
                                                // add with addToBackStack keeps this fragment
                                                // underneath POIFragment, so pressing back returns
                                                // to the captcha screen with its current state.
                                                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, panFragment)
                                                        .addToBackStack(POIFragment.class.getName())
                                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                                            } else {
                                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }

                                @Override
                                public void onResponseError() {
                                    // Only the dialog is closed here; no message is shown from
                                    // this fragment for this path.
                                    Utility.dismissProgressDialog();
                                }

                                @Override
                                public void onFailure(Call<OnboardingLoginResponse> call, Throwable t) {
                                    Utility.dismissProgressDialog();
                                    if (getActivity() != null) {
                                        // A throwable whose message equals "502", ignoring case,
                                        // gets a message asking the user to check their profile
                                        // details; any other failure gets the generic error.
                                        if (!TextUtils.isEmpty(t.getMessage()) && t.getMessage().equalsIgnoreCase("502")) {
                                            Toast.makeText(getActivity(), "Your profile details are not correct. Please be accurate and try again.",
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getActivity(), getString(R.string.generic_error),
                                                    Toast.LENGTH_LONG).show();

                                        }
                                    }
                                }
                            }));

        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Casts the host to VideoKYCActivity, so this fragment can only be shown inside that activity.
     * It marks step three on the activity's state progress bar and passes false to showHideState.
     */
    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.THREE);

        ((VideoKYCActivity) getActivity()).showHideState(false);
    }
}
