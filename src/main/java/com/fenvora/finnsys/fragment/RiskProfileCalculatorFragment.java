/*
 * Runs a two-step risk-profile questionnaire in which every answer is picked from a dialog, never
 * typed. Picking an option puts the option's mapped value into one of two request maps and shows
 * its label in the field. The proceed button's current label chooses the step. "NEXT" checks the
 * first five answers and posts apiRequest1 to the basic service; a success code swaps to the
 * second panel and relabels the button. "CALCULATE RISK PROFILE" checks the other six answers,
 * posts apiRequest2 to the detailed service, and on success opens the profile editor and finishes
 * the host activity. A back press reverses the panel swap.
 */
package com.fenvora.finnsys.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.EditProfileActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.RiskProfileData;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Calculate user risk profile.
 */
public class RiskProfileCalculatorFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener {

    /**
     * The eleven pickers. The first five are checked by isValidBasicRiskProfile and write into
     * apiRequest1; the last six are checked by isValidDetailedRiskProfile and write into
     * apiRequest2.
     */
    private TextInputLayout inputQualification, inputOccupation, inputEmploymentLevel,
            inputEarningMembers, inputDependentMembers, inputOwnHome, inputSavings,
            inputAssets, inputExpectation, inputDecisions, inputDefineRisk;
    /**
     * rlProceed takes the click, while tvProceed's text acts as the step state that the click
     * handler switches on.
     */
    private RelativeLayout rlProceed;
    /**
     * Only one of these two panels is visible at a time; the basic success handler and backPressed
     * swap them.
     */
    private LinearLayout llFirst, llSecond;
    private TextView tvProceed;
    /**
     * Request bodies filled in across dialog picks and reused for every submit of their step, so a
     * repeated pick or submit overwrites the same keys rather than adding entries.
     */
    private Map<String, Object> apiRequest1;
    private Map<String, Object> apiRequest2;
    /**
     * Holds the label-to-value option maps that the pickers show.
     */
    private RiskProfileData riskProfileData;
    private RiskProfileData.RequestParams requestParams;

    /**
     * Takes no arguments, so nothing reaches the fragment through its arguments bundle.
     */
    public static RiskProfileCalculatorFragment newInstance() {
        return new RiskProfileCalculatorFragment();
    }

    /**
     * Config flags pick the common or the custom layout; both must define every id that init looks
     * up, or the lookups return null and later calls on those views throw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            rootView = inflater.inflate(R.layout.fragment_risk_profile_calculator, container, false);
        } else {
            rootView = inflater.inflate(R.layout.custom_fragment_risk_profile_calculator, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init reads views through getView(), which is set only after onCreateView has returned,
        // so it has to run here.
        init();
    }

    private void init() {
        // New maps each time the view is created, so answers picked in an earlier view are not
        // carried into new requests.
        apiRequest1 = new HashMap<>();
        apiRequest2 = new HashMap<>();
        riskProfileData = new RiskProfileData();
        requestParams = riskProfileData.getRequestParams();

        inputQualification = (TextInputLayout) getView().findViewById(R.id.inputQualification);
        inputOccupation = (TextInputLayout) getView().findViewById(R.id.inputOccupation);
        inputEmploymentLevel = (TextInputLayout) getView().findViewById(R.id.inputEmploymentLevel);
        inputEarningMembers = (TextInputLayout) getView().findViewById(R.id.inputEarningMembers);
        inputDependentMembers = (TextInputLayout) getView().findViewById(R.id.inputDependentMembers);
        inputOwnHome = (TextInputLayout) getView().findViewById(R.id.inputOwnHome);
        inputSavings = (TextInputLayout) getView().findViewById(R.id.inputSavings);
        inputAssets = (TextInputLayout) getView().findViewById(R.id.inputAssets);
        inputExpectation = (TextInputLayout) getView().findViewById(R.id.inputExpectation);
        inputDecisions = (TextInputLayout) getView().findViewById(R.id.inputDecisions);
        inputDefineRisk = (TextInputLayout) getView().findViewById(R.id.inputDefineRisk);
        rlProceed = (RelativeLayout) getView().findViewById(R.id.rlProceed);
        tvProceed = (TextView) getView().findViewById(R.id.tvProceed);
        llFirst = (LinearLayout) getView().findViewById(R.id.llFirst);
        llSecond = (LinearLayout) getView().findViewById(R.id.llSecond);

        // Each call binds a picker to its option map, the request parameter name the server
        // receives, and the map that parameter goes into.
        setClickListener(inputQualification, riskProfileData.getQualificationMap(), "qualification", apiRequest1);
        setClickListener(inputOccupation, riskProfileData.getOccupationMap(), "occupation", apiRequest1);
        setClickListener(inputEmploymentLevel, riskProfileData.getEmploymentLevelMap(), "emp_level", apiRequest1);
        setClickListener(inputEarningMembers, riskProfileData.getEarningMembersMap(), "earning_members", apiRequest1);
        setClickListener(inputDependentMembers, riskProfileData.getDependentMembersMap(), "dependent_members", apiRequest1);
        setClickListener(inputOwnHome, riskProfileData.getIssHavingOwnHomeMap(), "have_home", apiRequest2);
        setClickListener(inputSavings, riskProfileData.getHowMuchSaveMap(), "saving_perc", apiRequest2);
        setClickListener(inputAssets, riskProfileData.getHowMuchSavingsMap(), "savings_acc", apiRequest2);
        setClickListener(inputExpectation, riskProfileData.getExpectationsMap(), "investment_exp", apiRequest2);
        setClickListener(inputDecisions, riskProfileData.getInvestmentDecisionsMap(), "investment_dec", apiRequest2);
        setClickListener(inputDefineRisk, riskProfileData.getDefineRiskMap(), "define_risk", apiRequest2);

        // One button serves both steps; which step runs depends on the label that tvProceed shows
        // at the moment of the click.
        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact string match. Any other label does nothing, so the texts set in
                // backPressed and in the basic success handler must match these cases exactly.
                switch (tvProceed.getText().toString()) {
                    case "NEXT":
                        if (isValidBasicRiskProfile()) {
                            calculateRiskProfileBasic();
                        }
                        break;
                    case "CALCULATE RISK PROFILE":
                        if (isValidDetailedRiskProfile()) {
                            calculateRiskProfileDetailed();
                        }

                        break;

                }
            }
        });
    }

    /**
     * Returns true when the press is consumed. From the second panel it shows the first panel
     * again and resets the label, so the next click re-runs the basic step. On the first panel it
     * returns false so the host handles the press. Answers already in apiRequest2 are kept.
     */
    @Override
    public boolean backPressed() {
        if (llSecond.getVisibility() == View.VISIBLE) {
            llSecond.setVisibility(View.GONE);
            llFirst.setVisibility(View.VISIBLE);
            tvProceed.setText("NEXT");
            return true;
        }
        return false;
    }

    /**
     * Sets the title when the host reports the fragment as shown; onResume sets the same title, so
     * it is also right after returning from another screen.
     */
    @Override
    public void onFragmentVisible() {
        getActivity().setTitle("RISK PROFILE CALCULATOR");
    }

    @Override
    public void onResume() {
        getActivity().setTitle("RISK PROFILE CALCULATOR");
        super.onResume();
    }

    /**
     * The same listener goes on the layout and on its EditText, so a tap on either opens the
     * dialog. The dialog is titled with the field's hint and lists the keys of hashMap. The chosen
     * key is shown in the field, and its mapped value is stored under requestParam. For example,
     * choosing key K on the qualification field puts hashMap.get(K) into apiRequest1 under
     * "qualification"; choosing again replaces it.
     */
    private void setClickListener(final TextInputLayout inputLayout, final HashMap<String, String> hashMap,
                                  final String requestParam, final Map<String, Object> requestMap) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapDialogFragment mapDialogFragment = MapDialogFragment.newInstance(inputLayout.getHint().toString(),
                        "");
                mapDialogFragment.setData(hashMap);
                mapDialogFragment.setListDialogListener(new MapDialogFragment.ListDialogListener() {
                    @Override
                    public void onItemSelected(String key) {
                        // The stored value comes from the map lookup, not from the displayed text,
                        // so the server receives the option's value rather than its label.
                        requestMap.put(requestParam, hashMap.get(key));
                        inputLayout.getEditText().setText(key);
                    }
                });
                // Shown through the activity's framework fragment manager rather than through this
                // support fragment's managers.
                mapDialogFragment.show(getActivity().getFragmentManager(), "MapDialog");
            }
        };
        inputLayout.setOnClickListener(onClickListener);
        inputLayout.getEditText().setOnClickListener(onClickListener);
    }

    /**
     * Adds the session username and password as "log" and "pwd" only when those keys exist, then
     * adds the fixed service name and flags. After that it posts apiRequest1, which already holds
     * the five basic answers. Nothing is sent when the device reports no connection.
     */
    private void calculateRiskProfileBasic() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            if (SessionUtil.hasKey(getActivity(), "username")) {
                apiRequest1.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                apiRequest1.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            apiRequest1.put("svc", "riskprofiling.basic");
            apiRequest1.put("tojson", "1");
            apiRequest1.put("proceed.x", "1");
            // Boolean.parseBoolean returns true only for the text "true" in any letter case, and
            // false for null, so investor_id is added only when individual portfolio view is
            // switched on.
            if (Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
                apiRequest1.put("investor_id", SessionUtil.getValueForKey(getActivity(), "currentInvestorId"));
            }

            // The progress dialog is shown before the call, and each callback path below dismisses
            // it.
            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), apiRequest1, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    // The response can arrive after the fragment has been detached; getActivity()
                    // is then null and the result is dropped without any UI change.
                    if (response.body() != null && getActivity() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            // Only code 1 counts as success. A body that is not JSON, or one with
                            // no "code" field, throws JSONException and ends in the catch block's
                            // generic error.
                            if (jsonObject.getInt("code") == 1) {
                                // Moves to the second panel, and the new label makes the next
                                // click run the detailed step.
                                llFirst.setVisibility(View.GONE);
                                llSecond.setVisibility(View.VISIBLE);
                                tvProceed.setText("CALCULATE RISK PROFILE");
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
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
                    // Checks for a null activity first, because getString and the toast need an
                    // attached fragment.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    Utility.dismissProgressDialog();
                }
            }));
        } else {
            // Offline: no request is sent and no progress dialog is shown.
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as calculateRiskProfileBasic, but it sends apiRequest2, with the six detailed
     * answers, to the detailed service, and success leaves this screen instead of switching
     * panels.
     */
    private void calculateRiskProfileDetailed() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            if (SessionUtil.hasKey(getActivity(), "username")) {
                apiRequest2.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                apiRequest2.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }
            apiRequest2.put("svc", "riskprofiling.detail");
            apiRequest2.put("tojson", "1");
            apiRequest2.put("proceed.x", "1");
            if (Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
                apiRequest2.put("investor_id", SessionUtil.getValueForKey(getActivity(), "currentInvestorId"));
            }
            Utility.showProgressDialog(getActivity());
            RestClient.callService(getActivity(), apiRequest2, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Utility.dismissProgressDialog();
                    if (response.body() != null && getActivity() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            if (jsonObject.getInt("code") == 1) {
                                // Finishing the host after the new screen starts means back from
                                // the profile editor does not return to this calculator.
                                startActivity(new Intent(getActivity(), EditProfileActivity.class));
                                getActivity().finish();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onResponseError() {
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    Utility.dismissProgressDialog();
                }
            }));
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the five first-step fields in display order and stops at the first empty one, so at
     * most one toast appears, built from that field's hint. The fields are filled only through the
     * dialog, so an empty field means no option was picked.
     */
    private boolean isValidBasicRiskProfile() {
        if (TextUtils.isEmpty(inputQualification.getEditText().getText())) {
            Toast.makeText(getActivity(), inputQualification.getHint() + " is required.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty((inputOccupation.getEditText().getText()))) {
            Toast.makeText(getActivity(), inputOccupation.getHint() + " is required.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty((inputEmploymentLevel.getEditText().getText()))) {
            Toast.makeText(getActivity(), inputEmploymentLevel.getHint() + " is required.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(inputEarningMembers.getEditText().getText())) {
            Toast.makeText(getActivity(), inputEarningMembers.getHint() + " is required.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(inputDependentMembers.getEditText().getText())) {
            Toast.makeText(getActivity(), inputDependentMembers.getHint() + " is required.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Same check for the six second-step fields. The first-step fields are not checked again,
     * since the second panel is reached only after they passed.
     */
    private boolean isValidDetailedRiskProfile() {
        if (TextUtils.isEmpty(inputOwnHome.getEditText().getText())) {
            Toast.makeText(getActivity(), inputOwnHome.getHint() + " is required.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(inputSavings.getEditText().getText())) {
            Toast.makeText(getActivity(), inputSavings.getHint() + " is required.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(inputAssets.getEditText().getText())) {
            Toast.makeText(getActivity(), inputAssets.getHint() + " is required.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(inputExpectation.getEditText().getText())) {
            Toast.makeText(getActivity(), inputExpectation.getHint() + " is required.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(inputDecisions.getEditText().getText())) {
            Toast.makeText(getActivity(), inputDecisions.getHint() + " is required.", Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(inputDefineRisk.getEditText().getText())) {
            Toast.makeText(getActivity(), inputDefineRisk.getHint() + " is required.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
