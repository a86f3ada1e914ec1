/*
 * Shows the plan the server computes for one goal and lets the user tune its assumptions. A single
 * params map, taken from the launching intent, is passed to every getGoalResult call and is edited
 * in place: C_LIFE_EXP_1 by the life-expectancy slider, C_RET_1 and C_RET_POST_1 by the two return
 * dialogs, and gid by each successful response. onCreate seeds the retirement values before the
 * first request, so that request already carries the starting life expectancy. Each success
 * refreshes the screen, saves the goal total and sets this activity's result.
 */
package com.fenvora.finnsys.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class GoalResultActivity extends AppCompatActivity {

    /**
     * Shared request map; every change made to it is sent with the next getGoalResult call, and
     * nothing resets it while the screen lives.
     */
    private Map<String, Object> params;
    private TextView tvGroupHeadName, tvGroupHeadEmail, tvAdvisor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isLookAlike = Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI;

        if (isLookAlike) {
            setContentView(R.layout.activity_goal_result);
        } else {
            setContentView(R.layout.custom_activity_goal_result);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow_white));
        tvGroupHeadName = (TextView) findViewById(R.id.tvGroupHeadName);
        tvGroupHeadEmail = (TextView) findViewById(R.id.tvGroupHeadEmail);
        tvAdvisor = (TextView) findViewById(R.id.tvAdvisor);
        Utility.setHeader(this, tvGroupHeadName, tvGroupHeadEmail, tvAdvisor);
        setTitle("Goal Result");

        // Expected to be a Serializable Map from the launcher. The cast is unchecked, and the
        // later casts of C_RET_1 and C_RET_POST_1 to Integer assume the launcher stored whole
        // numbers under those keys.
        params = (Map<String, Object>) getIntent().getSerializableExtra("params");

        // Declared final so the seek bar listener below can capture it.
        final int retirementAge;

        // goal type 3 is a retirement goal
        if (getIntent().getIntExtra("goalType", 0) == 3) {
            // A missing retirementAge extra reads as 0, giving a slider that runs from 1 to 100
            // years.
            retirementAge = getIntent().getIntExtra("retirementAge", 0);
            TextView tvYearsMin = (TextView) findViewById(R.id.years_seekbar_min_label);
            tvYearsMin.setText("" + (retirementAge + 1));
            findViewById(R.id.retirement_roi_container).setVisibility(View.VISIBLE);
            findViewById(R.id.vwRetirementROI).setVisibility(View.VISIBLE);

            SeekBar yearsSeekbarRetirement = (SeekBar) findViewById(R.id.years_seekbar);
            // The slider covers ages from retirementAge + 1 up to 100. With retirementAge 60 the
            // minimum label is 61 and max progress is 39, and progress 39 maps back to 61 + 39 =
            // 100 years.
            int max = 100 - (retirementAge + 1);
            yearsSeekbarRetirement.setMax(max);

            yearsSeekbarRetirement.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    TextView yearsValueRetirement = (TextView) findViewById(R.id.years_value);
                    // Progress is an offset from the minimum age: with retirementAge 60 and
                    // progress 19, the label shows 80 years and 80 is stored.
                    yearsValueRetirement.setText((retirementAge + 1 + progress) + " years");
                    params.put("C_LIFE_EXP_1", retirementAge + 1 + progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Runs only when a drag is released, so one drag produces one request however
                    // many progress steps it passes through.
                    getGoalResult();
                }
            });

            // The initial position aims at 80 years. If retirementAge is 79 or more the progress
            // is clamped, so the label and C_LIFE_EXP_1 are set below from the actual position
            // before the first request.
            yearsSeekbarRetirement.setProgress(80 - (retirementAge + 1));

            TextView yearsValueRetirement = (TextView) findViewById(R.id.years_value);
            yearsValueRetirement.setText((retirementAge + 1 + yearsSeekbarRetirement.getProgress()) + " years");
            params.put("C_LIFE_EXP_1", retirementAge + 1 + yearsSeekbarRetirement.getProgress());
        }

        // Runs for every goal type. For retirement goals it comes after C_LIFE_EXP_1 is set, so
        // the first result already uses the slider's starting age.
        getGoalResult();

        // Assumed ROI click listener
        final TextView assumedROIValue = (TextView) findViewById(R.id.assumed_roi);
        // The dialog slider is rebuilt on each tap from the label text, which getGoalResult and
        // the Update button keep as a whole number followed by %.
        findViewById(R.id.assumed_roi_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alertDialog = new AlertDialog.Builder(GoalResultActivity.this).create();
                alertDialog.setTitle("Assumed ROI");
                View dialogView = LayoutInflater.from(GoalResultActivity.this).inflate(R.layout.goal_dialog_view, null);

                // The custom dialog layout replaces the common one only when both flags are false,
                // matching the screen layout choice in onCreate; both layouts must supply the ids
                // read below.
                if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
                    dialogView = LayoutInflater.from(GoalResultActivity.this).inflate(R.layout.custom_goal_dialog_view, null);
                }

                final SeekBar roiSeekbar = (SeekBar) dialogView.findViewById(R.id.roi_seekbar);
                roiSeekbar.setMax(12); // going from 8 to 20

                // Progress is the rate minus 8, so a label of 12% opens the slider at 4. The label
                // must hold a whole number once % is removed, since Integer.parseInt throws
                // otherwise.
                int selectedROI = Integer.parseInt(assumedROIValue.getText().toString().replace("%", "")) - 8;
                roiSeekbar.setProgress(selectedROI);

                final TextView roiValueTV = (TextView) dialogView.findViewById(R.id.roi_value);
                roiValueTV.setText(assumedROIValue.getText().toString());

                roiSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only the dialog preview changes while dragging; params and the screen
                        // label stay untouched until Update is pressed.
                        roiValueTV.setText((progress + 8) + "%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Update converts back by adding 8, so progress 4 gives 12. It colours the
                        // risk label at once, stores C_RET_1, and hides the results behind the
                        // spinner until a response handler shows them again.
                        int roi = roiSeekbar.getProgress() + 8;
                        updateRiskApproachValue(roi);

                        assumedROIValue.setText(roi + "%");
                        params.put("C_RET_1", roi);

                        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                        findViewById(R.id.goal_result_scroll).setVisibility(View.GONE);

                        getGoalResult();

                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setView(dialogView);
                alertDialog.show();

            }
        });

        // For retirement ROI
        final TextView retirementROIValue = (TextView) findViewById(R.id.retirement_roi);
        findViewById(R.id.retirement_roi_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alertDialog = new AlertDialog.Builder(GoalResultActivity.this).create();
                alertDialog.setTitle("Assumed ROI after Retirement");
                View dialogView = LayoutInflater.from(GoalResultActivity.this).inflate(R.layout.goal_dialog_view, null);

                if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
                    dialogView = LayoutInflater.from(GoalResultActivity.this).inflate(R.layout.custom_goal_dialog_view, null);
                }

                final SeekBar roiSeekbar = (SeekBar) dialogView.findViewById(R.id.roi_seekbar);
                // Unlike the pre-retirement dialog, progress here equals the percentage itself,
                // from 0 to 15, and the range labels are set in code to match.
                roiSeekbar.setMax(15);

                // The label value is used directly as progress; a value above 15 is clamped by the
                // seek bar to its max.
                int selectedROI = Integer.parseInt(retirementROIValue.getText().toString().replace("%", ""));
                roiSeekbar.setProgress(selectedROI);

                final TextView roiValueTV = (TextView) dialogView.findViewById(R.id.roi_value);
                roiValueTV.setText(retirementROIValue.getText().toString());
                TextView roiSeekbarMin = (TextView) dialogView.findViewById(R.id.roi_seekbar_min_label);
                roiSeekbarMin.setText("0");
                TextView roiSeekbarMax = (TextView) dialogView.findViewById(R.id.roi_seekbar_max_label);
                roiSeekbarMax.setText("15");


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

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // There is no offset to undo, and the risk label is not updated because it
                        // follows C_RET_1 only.
                        int roi = roiSeekbar.getProgress();
                        retirementROIValue.setText(roi + "%");
                        params.put("C_RET_POST_1", roi);

                        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                        findViewById(R.id.goal_result_scroll).setVisibility(View.GONE);

                        getGoalResult();

                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setView(dialogView);
                alertDialog.show();

            }
        });

        // Proceed to create another Goal
        findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GoalResultActivity.this, GoalCategoriesActivity.class);
                // With CLEAR_TOP, if a GoalCategoriesActivity is already in the back stack, the
                // screens above it, including this one, are closed and it comes to the front;
                // otherwise a new one is started on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        View.OnClickListener navigationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.goToHome(GoalResultActivity.this);
            }
        };

        findViewById(R.id.tvMyGoals).setOnClickListener(navigationClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves as back, which returns whatever result the last successful
                // response set.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Sends the current params through RestClient and, on a code 1 reply, shows the first entry of
     * results on screen. onResponse, onResponseError and onFailure each end by hiding the spinner
     * and showing the scroll view, undoing the loading state that the Update buttons start.
     */
    private void getGoalResult() {

        RestClient.callService(GoalResultActivity.this, params, new GenericCallBackWrapper(GoalResultActivity.this, new GenericResponseInterface<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A null body skips parsing but still falls through to restoring the views below.
                if (response.body() != null) {
                    try {
                        JSONObject result = new JSONObject(response.body().toString());

                        // Code 1 is success and code 0 carries server messages in errmsg. Any
                        // other code changes nothing except the loading views.
                        if (result.getInt("code") == 1) {

                            JSONObject goal = result.getJSONArray("results").getJSONObject(0);
                            // The returned gid is written back into params, so later calls from
                            // this screen pass it along with the other values.
                            params.put("gid", goal.getString("gid"));
                            Intent intent = new Intent();
                            intent.putExtra("goalId", goal.getInt("gid"));
                            // The result intent is replaced on each success, so the caller sees
                            // the latest goal id and rates. retirement_roi is included only when
                            // params has C_RET_POST_1.
                            intent.putExtra("roi", (Integer) params.get("C_RET_1"));

                            if(params.containsKey("C_RET_POST_1")) {
                                intent.putExtra("retirement_roi", (Integer) params.get("C_RET_POST_1"));
                            }

                            setResult(Activity.RESULT_OK, intent);

                            // gtot is stored as goalCount, the value GoalCategoriesActivity shows
                            // in its goal badge.
                            SessionUtil.saveValueForKey(GoalResultActivity.this, "goalCount", result.getString("gtot"));

                            TextView tvGoalName = (TextView) findViewById(R.id.goal_name);
                            tvGoalName.setText(goal.getString("goal_name"));
                            TextView tvStartDate = (TextView) findViewById(R.id.goal_creation_date);
                            tvStartDate.setText("Created on " + goal.getString("start_date"));
                            TextView tvTargetDate = (TextView) findViewById(R.id.goal_target_date);
                            tvTargetDate.setText(goal.getString("target_date"));
                            TextView tvCost = (TextView) findViewById(R.id.goal_cost);
                            double futureCost = goal.getDouble("net_future_value");
                            // net_future_value is multiplied by Utility.ONE_LAKH before it is
                            // formatted with a suffix.
                            tvCost.setText("Rs " + Utility.currencySuffixFormat(futureCost * Utility.ONE_LAKH));


                            // The three savings figures are scaled by 100000, so a monthly_invest
                            // of 0.25 is shown as the formatted amount of 25000.
                            double monthlySavings = goal.getDouble("monthly_invest")*100000.0;
                            double yearlySavings = goal.getDouble("annual_invest")*100000.0;
                            double lumpSumSavings = goal.getDouble("lumpsum_invest")*100000.0;

                            TextView tvYearlySavings = (TextView) findViewById(R.id.required_yearly_savings);
                            tvYearlySavings.setText(Utility.currencyFormat(yearlySavings));

                            TextView tvMonthlySavings = (TextView) findViewById(R.id.required_monthly_savings);
                            tvMonthlySavings.setText(Utility.currencyFormat(monthlySavings));

                            TextView tvLumpSumSavings = (TextView) findViewById(R.id.required_lumpsum_savings);
                            tvLumpSumSavings.setText(Utility.currencyFormat(lumpSumSavings));

                            TextView tvROI = (TextView) findViewById(R.id.assumed_roi);
                            // The ROI labels are refreshed from params, not from the response,
                            // which keeps them in the whole-number-plus-% form that the dialogs
                            // parse.
                            tvROI.setText(params.get("C_RET_1").toString() + "%");

                            if(params.containsKey("C_RET_POST_1")) {
                                TextView tvRetirementROI = (TextView) findViewById(R.id.retirement_roi);
                                tvRetirementROI.setText(params.get("C_RET_POST_1").toString() + "%");
                            }

                            // Recolours the risk label for the current C_RET_1, which also covers
                            // the first load before either dialog is used.
                            updateRiskApproachValue((Integer) params.get("C_RET_1"));
                        } else if (result.getInt("code") == 0) {
                            // The whole errmsg array is shown as its JSON text.
                            Toast.makeText(GoalResultActivity.this, result.getJSONArray("errmsg").toString(), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // A malformed reply shows the generic error, then still restores the views
                        // below.
                        e.printStackTrace();
                        Toast.makeText(GoalResultActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }

                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                findViewById(R.id.goal_result_scroll).setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponseError() {
                // Unlike onFailure, no toast is shown here; only the loading views are restored.
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                findViewById(R.id.goal_result_scroll).setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(GoalResultActivity.this, getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                findViewById(R.id.goal_result_scroll).setVisibility(View.VISIBLE);
            }
        }));
    }

    /**
     * Maps a rate to a band: 8 to 10 is LOW, 11 to 15 is MODERATE and 16 to 20 is HIGH, so 12
     * gives MODERATE. A rate outside 8 to 20 leaves the text and colour unchanged, though the
     * pre-retirement dialog can only produce 8 to 20.
     */
    private void updateRiskApproachValue(Integer roi) {
        TextView riskApproach = (TextView) findViewById(R.id.risk_approach);
        if (roi >= 8 && roi <= 10) {
            riskApproach.setText("LOW");
            riskApproach.setTextColor(getResources().getColor(R.color.FCC163));
        } else if (roi >= 11 && roi <= 15) {
            riskApproach.setText("MODERATE");
            riskApproach.setTextColor(getResources().getColor(R.color.F18233));
        } else if (roi >= 16 && roi <= 20) {
            riskApproach.setText("HIGH");
            riskApproach.setTextColor(getResources().getColor(R.color.F03233));
        }
    }
}
