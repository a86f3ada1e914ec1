/*
 * Shows the computed result of a goal and lets the user change its assumptions and recalculate.
 * init takes the request map from the serializable params argument, sets up the retirement-age bar
 * for goal type 3, wires two ROI dialogs and two navigation links, and calls getGoalResult. Each
 * adjustment writes a key into the shared params map (C_LIFE_EXP_1, C_RET_1 or C_RET_POST_1) and
 * calls getGoalResult again. getGoalResult sends the whole map through RestClient and fills the
 * result views from the first result returned. The gid from each success is put back into params,
 * so later requests carry it.
 */
package com.fenvora.finnsys.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.GoalsActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class GoalResultFragment extends Fragment implements IFragmentVisibleListener {
    /**
     * Request map shared by every listener and the response handler, so each edit stays in effect
     * for all later requests.
     */
    private Map<String, Object> params;

    public static GoalResultFragment newInstance() {
        return new GoalResultFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.custom_fragment_goal_result, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_goal_result, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        // Unchecked cast: the caller must put a Map<String, Object> under "params". C_RET_1 must
        // hold an Integer, because getGoalResult casts it.
        params = (Map<String, Object>) getArguments().getSerializable("params");

        // For retirement goals the year bar runs from one year past the retirement age up to 100.
        // With retirementAge 60, the minimum label is 61, the max is 100 - 61 = 39, and progress i
        // shows 61 + i years.
        if (getArguments().getInt("goalType", 0) == 3) {
            final int retirementAge = getArguments().getInt("retirementAge", 0);
            ((TextView) getView().findViewById(R.id.years_seekbar_min_label)).setText((retirementAge + 1) + "");
            getView().findViewById(R.id.retirement_roi_container).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.vwRetirementROI).setVisibility(View.VISIBLE);

            SeekBar retirementYearSeekbar = (SeekBar) getView().findViewById(R.id.years_seekbar);
            int maxYears = 100 - (retirementAge + 1);
            retirementYearSeekbar.setMax(maxYears);
            retirementYearSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    ((TextView) getView().findViewById(R.id.years_value)).setText((retirementAge + 1 + i) + " years");
                    // Each move updates the request map; releasing the bar posts a new
                    // request.
                    params.put("C_LIFE_EXP_1", retirementAge + 1 + i);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    getGoalResult();
                }
            });
            // Starts the bar at age 80; with retirementAge 60 that is progress 80 - 61 = 19.
            // Moving progress away from 0 fires onProgressChanged, which puts C_LIFE_EXP_1 = 80
            // into params before the first request. The label is then set explicitly.
            retirementYearSeekbar.setProgress(80 - (retirementAge + 1));
            ((TextView) getView().findViewById(R.id.years_value)).setText("80 years");
        }

        // First calculation, using the arguments as given plus any retirement-age default set
        // above.
        getGoalResult();

        final TextView assumedROIValue = (TextView) getView().findViewById(R.id.assumed_roi);
        getView().findViewById(R.id.assumed_roi_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(GoalResultFragment.this.getActivity()).create();
                View alertDialogView = LayoutInflater.from(GoalResultFragment.this.getActivity()).inflate(R.layout.goal_dialog_view, null);
                alertDialog.setTitle("Assumed ROI");

                // When both flags are false, the custom dialog layout replaces the common one
                // inflated just above.
                if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
                    alertDialogView = LayoutInflater.from(GoalResultFragment.this.getActivity()).inflate(R.layout.custom_goal_dialog_view, null);
                }

                final SeekBar roiSeekbar = (SeekBar) alertDialogView.findViewById(R.id.roi_seekbar);
                roiSeekbar.setMax(12);
                // The dialog bar covers 8–20% as progress 0–12, so "12%" becomes progress 4. The
                // current value is parsed back from the on-screen label, which must hold a plain
                // integer followed by %.
                int selectedProgress = Integer.parseInt(assumedROIValue.getText().toString().replace("%", "")) - 8;
                roiSeekbar.setProgress(selectedProgress);
                final TextView roiValueTV = (TextView) alertDialogView.findViewById(R.id.roi_value);
                roiValueTV.setText(assumedROIValue.getText().toString());
                roiSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        roiValueTV.setText((progress + 8) + "%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                alertDialog.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, "Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Changes take effect only on Update: progress 4 becomes roi 12, which
                        // updates the risk label, the ROI text and C_RET_1, then triggers a new
                        // request. Moving the bar alone changes only the dialog's own label.
                        int roi = roiSeekbar.getProgress() + 8;
                        updateRiskApproachValue(roi);
                        assumedROIValue.setText(roi + "%");
                        params.put("C_RET_1", roi);
                        getGoalResult();
                    }
                });

                alertDialog.setButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setView(alertDialogView);

                alertDialog.show();
            }
        });

        final TextView retirementROIValue = (TextView) getView().findViewById(R.id.retirement_roi);
        getView().findViewById(R.id.retirement_roi_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(GoalResultFragment.this.getActivity()).create();
                View alertDialogView = LayoutInflater.from(GoalResultFragment.this.getActivity()).inflate(R.layout.goal_dialog_view, null);
                alertDialog.setTitle("Assumed ROI after Retirement");

                if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
                    alertDialogView = LayoutInflater.from(GoalResultFragment.this.getActivity()).inflate(R.layout.custom_goal_dialog_view, null);
                }

                // The post-retirement bar uses progress directly as the percentage, 0–15 with no
                // offset, so "7%" maps to progress 7.
                final SeekBar roiSeekbar = (SeekBar) alertDialogView.findViewById(R.id.roi_seekbar);
                roiSeekbar.setMax(15);
                int selectedProgress = Integer.parseInt(retirementROIValue.getText().toString().replace("%", ""));
                roiSeekbar.setProgress(selectedProgress);
                final TextView roiValueTV = (TextView) alertDialogView.findViewById(R.id.roi_value);
                roiValueTV.setText(retirementROIValue.getText().toString());
                ((TextView) alertDialogView.findViewById(R.id.roi_seekbar_min_label)).setText("0");
                ((TextView) alertDialogView.findViewById(R.id.roi_seekbar_max_label)).setText("15");
                roiSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        roiValueTV.setText(progress + "%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                alertDialog.setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, "Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int roi = roiSeekbar.getProgress();
                        retirementROIValue.setText(roi + "%");
                        params.put("C_RET_POST_1", roi);
                        // Hides the result while the new request runs; each callback of
                        // getGoalResult makes it visible again.
                        getView().findViewById(R.id.goal_result_scroll).setVisibility(View.GONE);
                        getGoalResult();
                    }
                });

                alertDialog.setButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setView(alertDialogView);

                alertDialog.show();
            }
        });

        getView().findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Proceed opens GoalsActivity with show_goal_list set and finishes this host. The
                // My Goals link below does the same without that extra.
                Intent intent = new Intent(GoalResultFragment.this.getActivity(), GoalsActivity.class);
                intent.putExtra("show_goal_list", true);
                startActivity(intent);
                GoalResultFragment.this.getActivity().finish();
            }
        });

        View.OnClickListener myGoalsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GoalResultFragment.this.getActivity(), GoalsActivity.class));
                GoalResultFragment.this.getActivity().finish();
            }
        };

        getView().findViewById(R.id.tvMyGoals).setOnClickListener(myGoalsClickListener);
    }

    private void getGoalResult() {
        // Shows a progress dialog, which every callback dismisses, then sends the whole params
        // map.
        Utility.showProgressDialog(getActivity());
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Utility.dismissProgressDialog();
                if (response.body() != null) {
                    try {
                        JSONObject responseJSON = new JSONObject(response.body().toString());
                        // Code 1 means success. Code 0 carries an errmsg array, which is shown as
                        // a toast. Any other code changes nothing except the scroll visibility.
                        if (responseJSON.getInt("code") == 1) {
                            JSONObject resultObject = responseJSON.getJSONArray("results").getJSONObject(0);
                            // Putting gid into params makes every later recalculation send it
                            // along with the other keys. The goal total from gtot is saved to the
                            // session as goalCount.
                            params.put("gid", resultObject.getString("gid"));
                            SessionUtil.saveValueForKey(getActivity(), "goalCount", responseJSON.getString("gtot"));
                            ((TextView) getView().findViewById(R.id.goal_name)).setText(resultObject.getString("goal_name"));
                            ((TextView) getView().findViewById(R.id.goal_creation_date)).setText("Created on " + resultObject.getString("start_date"));
                            ((TextView) getView().findViewById(R.id.goal_target_date)).setText(resultObject.getString("target_date"));

                            double goalCost = resultObject.getDouble("net_future_value");
                            goalCost = goalCost * Utility.ONE_LAKH;
                            String goalCostText = "Rs " + Utility.currencySuffixFormat(goalCost);
                            ((TextView) getView().findViewById(R.id.goal_cost)).setText(goalCostText);

                            // Each amount is multiplied by 100000, so annual_invest 0.6 becomes
                            // 60000. lumpsum_invest is read with getDouble, so a missing or null
                            // value throws and control jumps to the catch.
                            double monthlyInvestment = resultObject.getDouble("monthly_invest");
                            monthlyInvestment *= 100000d;
                            double yearlyInvestment = resultObject.getDouble("annual_invest");
                            yearlyInvestment *= 100000d;
                            double lumpsumInvestment = resultObject.getDouble("lumpsum_invest");
                            lumpsumInvestment *= 100000d;
                            ((TextView) getView().findViewById(R.id.required_yearly_savings)).setText(Utility.currencyFormat(yearlyInvestment));
                            ((TextView) getView().findViewById(R.id.required_monthly_savings)).setText(Utility.currencyFormat(monthlyInvestment));
                            ((TextView) getView().findViewById(R.id.required_lumpsum_savings)).setText(Utility.currencyFormat(lumpsumInvestment));

                            ((TextView) getView().findViewById(R.id.assumed_roi)).setText(params.get("C_RET_1").toString() + "%");
                            // Both ROI labels echo params rather than the response. The
                            // post-retirement label updates only once C_RET_POST_1 has been put
                            // there by its dialog.
                            if (params.containsKey("C_RET_POST_1")) {
                                ((TextView) getView().findViewById(R.id.retirement_roi)).setText(params.get("C_RET_POST_1").toString() + "%");
                            }
                            // The cast needs C_RET_1 to be an Integer; the ROI dialog stores an
                            // int, which is boxed to one.
                            updateRiskApproachValue((Integer) params.get("C_RET_1"));
                        } else if (responseJSON.getInt("code") == 0) {
                            Toast.makeText(getActivity(), responseJSON.getJSONArray("errmsg").toString(), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // Malformed JSON or a missing key shows the generic error, and views
                        // already filled keep their new values.
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
                // Runs on every outcome of this callback, so the result hidden before a
                // post-retirement change reappears.
                getView().findViewById(R.id.goal_result_scroll).setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponseError() {
                // A response error only restores the dialog state and visibility; no message is
                // shown here.
                Utility.dismissProgressDialog();
                getView().findViewById(R.id.goal_result_scroll).setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                Utility.dismissProgressDialog();
                getView().findViewById(R.id.goal_result_scroll).setVisibility(View.VISIBLE);
            }
        }));
    }

    /**
     * Uses the same bands as displayGoal: 8–10 LOW, 11–15 MODERATE, 16–20 HIGH, and other values
     * leave the label unchanged. Every value the ROI dialog can produce (8–20) falls in a band.
     */
    private void updateRiskApproachValue(Integer roi) {
        TextView riskApproachTV = (TextView) getView().findViewById(R.id.risk_approach);
        if (roi >= 8 && roi <= 10) {
            riskApproachTV.setText("LOW");
            riskApproachTV.setTextColor(getResources().getColor(R.color.FCC163));
        } else if (roi >= 11 && roi <= 15) {
            riskApproachTV.setText("MODERATE");
            riskApproachTV.setTextColor(getResources().getColor(R.color.F18233));
        } else if (roi >= 16 && roi <= 20) {
            riskApproachTV.setText("HIGH");
            riskApproachTV.setTextColor(getResources().getColor(R.color.F03233));
        }
    }

    @Override
    public void onFragmentVisible() {
        // The title is set here and in onResume, and the subtitle is cleared only when the host is
        // a GoalsActivity.
        getActivity().setTitle("Goal Result");
        if (getActivity() instanceof GoalsActivity) {
            ((GoalsActivity) getActivity()).getSupportActionBar().setSubtitle("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("Goal Result");
        if (getActivity() instanceof GoalsActivity) {
            ((GoalsActivity) getActivity()).getSupportActionBar().setSubtitle("");
        }
    }
}
