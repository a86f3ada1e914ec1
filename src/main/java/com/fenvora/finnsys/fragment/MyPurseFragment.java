/*
 * Shows one investment scheme's summary, fetched from the network, and lets the user go on to
 * choose an account for it. onCreateView picks a layout from two Config flags, and onViewCreated
 * then calls init, which binds the views, wires the proceed button, fills the shared header and
 * finally calls getPurseInfo. getPurseInfo posts to "master.scheme.php" and, on success, stores
 * the first result object in schemeMasterResult and writes its fields into the views. The proceed
 * click handler serializes that same object for the next screen, so it depends on a successful
 * response having assigned it first.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MyPurseFragment extends Fragment {
    private TextView tvSchemeName;
    private TextView tvAbsoluteReturns;
    private TextView tvYearLabel;
    private TextView tvLatestNav;
    private TextView tvRiskScore;
    private RelativeLayout rlProceed;
    private RelativeLayout rlMain;
    /**
     * First object of the response's "result" array; assigned only in the success path of
     * getPurseInfo and handed on as JSON text when proceeding.
     */
    private JSONObject schemeMasterResult;
    /**
     * AMC_ID of the loaded scheme, used to build the logo URL; it stays empty until a result
     * arrives.
     */
    private String amcId = "";

    /**
     * Takes no arguments, so everything shown comes from the network call.
     */
    public static MyPurseFragment newInstance() {
        MyPurseFragment myPurseFragment = new MyPurseFragment();
        return myPurseFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The custom layout is used only when both flags are false; if either flag is true the
        // common layout is inflated, so both layouts must supply every id looked up in init.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.custom_fragment_my_purse, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_my_purse, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs here rather than in onCreateView because it finds views through getView(),
        // which returns the inflated view only after onCreateView has returned.
        init();
    }

    private void init() {
        rlMain = (RelativeLayout) getView().findViewById(R.id.rlMain);

        tvSchemeName = (TextView) getView().findViewById(R.id.tvSchemeName);
        tvAbsoluteReturns = (TextView) getView().findViewById(R.id.tvAbsoluteReturns);
        tvYearLabel = (TextView) getView().findViewById(R.id.tvYearLabel);
        tvLatestNav = (TextView) getView().findViewById(R.id.tvLatestNav);
        tvRiskScore = (TextView) getView().findViewById(R.id.tvRiskScore);

        rlProceed = (RelativeLayout) getView().findViewById(R.id.rlProceed);

        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyPurseSelectAccountFragment purseSelectAccountFragment = MyPurseSelectAccountFragment.newInstance(schemeMasterResult.toString());
                // add (not replace) keeps this fragment underneath, and the back-stack entry lets
                // Back pop the account screen and show this one again.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, purseSelectAccountFragment).addToBackStack(getString(R.string.my_purse)).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
            }
        });

        TextView tvGroupHeadName = (TextView) getView().findViewById(R.id.tvGroupHeadName);
        TextView tvGroupHeadEmail = (TextView) getView().findViewById(R.id.tvGroupHeadEmail);
        TextView tvAdvisor = (TextView) getView().findViewById(R.id.tvAdvisor);
        Utility.setHeader(getActivity(), tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);

        // The request starts last so every view its callback writes to is already bound.
        getPurseInfo();
    }

    private void getPurseInfo() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            params.put("sid", "15587");
            params.put("gwname", SessionUtil.getValueForKey(getActivity(), "GWNAME"));
            Utility.showProgressDialog(getActivity());
            RestClient.callFinnsysParent("master.scheme.php", params, new GenericCallBackWrapper<String>(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // The callback can arrive after the fragment has been detached; getString and
                    // getResources need an attached activity, so nothing is touched without one.
                    if (getActivity() != null) {
                        Utility.dismissProgressDialog();
                        if (response.body() != null) {

                            try {
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                // Only code 0 counts as success; any other code leaves the screen
                                // unchanged, with no message.
                                if (jsonObject.getInt("code") == 0) {
                                    JSONArray result = jsonObject.getJSONArray("result");
                                    if (result.length() > 0) {
                                        rlMain.setVisibility(View.VISIBLE);
                                        rlProceed.setVisibility(View.VISIBLE);
                                        // Only index 0 is used: a result of three schemes still
                                        // shows just the first.
                                        schemeMasterResult = result.getJSONObject(0);
                                        tvSchemeName.setText(schemeMasterResult.optString("SCHEME_NAME"));

                                        tvAbsoluteReturns.setText("Absolute Returns ( as on " + DateUtils.changeDateFormat(schemeMasterResult.optString("NAV_DATE"), "yyyy-MM-dd hh:mm:ss.000", "dd MMM, yyyy") + " )");
                                        // isNull is true for a missing key or a JSON null, giving
                                        // "-% P.A."; a value of 12.5 gives "12.5% P.A.".
                                        tvYearLabel.setText((schemeMasterResult.isNull("ONE_YEAR_RETURN") ? "-" : schemeMasterResult.optString("ONE_YEAR_RETURN")) + "% P.A.");
                                        tvLatestNav.setText(schemeMasterResult.optString("NAV"));
                                        tvRiskScore.setText(schemeMasterResult.optString("RISK_NAME"));

                                        amcId = schemeMasterResult.optString("AMC_ID");
                                        // The risk label is matched case-insensitively against
                                        // five names; any other value keeps the layout's default
                                        // text color.
                                        if ("low".equalsIgnoreCase(schemeMasterResult.optString("RISK_NAME"))) {
                                            tvRiskScore.setTextColor(getResources().getColor(R.color.color_008C45));
                                        } else if ("moderately low".equalsIgnoreCase(schemeMasterResult.optString("RISK_NAME"))) {
                                            tvRiskScore.setTextColor(getResources().getColor(R.color.ADBD1B));
                                        } else if ("moderate".equalsIgnoreCase(schemeMasterResult.optString("RISK_NAME"))) {
                                            tvRiskScore.setTextColor(getResources().getColor(R.color.F0C600));
                                        } else if ("moderately high".equalsIgnoreCase(schemeMasterResult.optString("RISK_NAME"))) {
                                            tvRiskScore.setTextColor(getResources().getColor(R.color.FF9600));
                                        } else if ("high".equalsIgnoreCase(schemeMasterResult.optString("RISK_NAME"))) {
                                            tvRiskScore.setTextColor(getResources().getColor(R.color.FF000B));
                                        }
                                        // Picasso loads the logo asynchronously from a URL derived
                                        // from amcId.
                                        Picasso.with(getActivity())
                                                .load(Utility.getImageUrl(amcId))
                                                .into(((ImageView) getView().findViewById(R.id.imgMyPurseLogo)));
                                    } else {
                                        // Code 0 with an empty result array is reported as a
                                        // generic error.
                                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (JSONException e) {
                                // Malformed JSON or a missing "code" field ends here, leaving the
                                // views as they were.
                                e.printStackTrace();
                            }


                        }
                    }
                }

                @Override
                public void onResponseError() {
                    if (getActivity() != null) {
                        // A response error closes the whole hosting activity, not only this
                        // fragment.
                        getActivity().finish();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        // On transport failure the user sees the toast and the hosting activity is
                        // then closed.
                        getActivity().finish();
                    }
                }
            }));
        } else {
            // Offline, no request is made, so only the dialog is dismissed and a short message
            // shown.
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }
}
