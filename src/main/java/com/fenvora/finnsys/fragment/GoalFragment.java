/*
 * Displays one saved goal and offers a button to start a new one. The goal is taken from the host
 * activity's goal list at the index passed as section_number. newInstance stores the index, and
 * onCreateView inflates a layout, looks up that goal's JSON object and hands it with the root view
 * to displayGoal. displayGoal fills the text views, scales the money fields, shows or hides the
 * optional lumpsum and retirement sections and sets a risk label from the ROI.
 */
package com.fenvora.finnsys.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.GoalCategoriesActivity;
import com.fenvora.finnsys.activity.MyGoalsActivity;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class GoalFragment extends Fragment {

    public static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * The index travels in the arguments bundle, so it is still there when the fragment is
     * recreated. It must be a valid position in the host's goal list.
     */
    public static GoalFragment newInstance(int sectionNumber) {
        GoalFragment fragment = new GoalFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            rootView = inflater.inflate(R.layout.custom_fragment_goal, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_goal, container, false);
        }

        rootView.findViewById(R.id.create_new_goal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the category picker and finishes the host, so pressing back from the
                // picker does not return to this screen.
                startActivity(new Intent(getActivity(), GoalCategoriesActivity.class));
                getActivity().finish();
            }
        });

        // The host must be a MyGoalsActivity or this cast throws, and the list element at the
        // index must be a JSONObject.
        JSONObject goalData = (JSONObject) ((MyGoalsActivity) getActivity()).getGoalsList()
                .get(getArguments().getInt(ARG_SECTION_NUMBER));
        displayGoal(rootView, goalData);
        return rootView;
    }

    public void displayGoal(View container, JSONObject goalData) {
        try {
            ((TextView) container.findViewById(R.id.goal_name)).setText(goalData.getString("goal_name"));
            ((TextView) container.findViewById(R.id.goal_creation_date)).setText("Created on " + goalData.getString("start_date"));
            ((TextView) container.findViewById(R.id.goal_target_date)).setText(goalData.getString("target_date"));

            // Money values are scaled before display. net_future_value is multiplied by
            // Utility.ONE_LAKH and shown with a suffix format; the others are multiplied by
            // 100000, so monthly_invest 0.05 becomes 5000 before currencyFormat.
            double goalCost = goalData.getDouble("net_future_value");
            goalCost = goalCost * Utility.ONE_LAKH;
            String goalCostText = "Rs " + Utility.currencySuffixFormat(goalCost);
            ((TextView) container.findViewById(R.id.goal_cost)).setText(goalCostText);

            double monthlyInvestment = goalData.getDouble("monthly_invest");
            monthlyInvestment *= 100000d;
            ((TextView) container.findViewById(R.id.required_monthly_savings)).setText(Utility.currencyFormat(monthlyInvestment));

            double annualInvestment = goalData.getDouble("annual_invest");
            annualInvestment *= 100000d;
            ((TextView) container.findViewById(R.id.required_yearly_savings)).setText(Utility.currencyFormat(annualInvestment));

            // The lumpsum row and its "or" separator appear only when the key exists and is not
            // JSON null; otherwise both are hidden together.
            if (goalData.has("lumpsum_invest") && !goalData.isNull("lumpsum_invest")) {
                container.findViewById(R.id.lumpsum_container).setVisibility(View.VISIBLE);
                container.findViewById(R.id.second_or_container).setVisibility(View.VISIBLE);
                double lumpsumInvestment = goalData.getDouble("lumpsum_invest");
                lumpsumInvestment *= 100000d;
                ((TextView) container.findViewById(R.id.required_lumpsum_savings)).setText(Utility.currencyFormat(lumpsumInvestment));
            } else {
                container.findViewById(R.id.lumpsum_container).setVisibility(View.GONE);
                container.findViewById(R.id.second_or_container).setVisibility(View.GONE);
            }

            int roi = goalData.getInt("roi");
            ((TextView) container.findViewById(R.id.assumed_roi)).setText(roi + "%");

            TextView riskApproachTV = (TextView) container.findViewById(R.id.risk_approach);
            // ROI bands are 8–10 LOW, 11–15 MODERATE and 16–20 HIGH, so roi 12 gives MODERATE. A
            // value outside 8–20 leaves the label's text and colour as the layout set them.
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

            // Only goal type 3 shows the post-retirement ROI row, whose value comes from
            // roi_post_retirement.
            if (goalData.getInt("goal_type") == 3) {
                ((TextView) container.findViewById(R.id.retirement_roi)).setText(goalData.getInt("roi_post_retirement") + "%");
                container.findViewById(R.id.retirement_roi_container).setVisibility(View.VISIBLE);
            } else {
                container.findViewById(R.id.retirement_roi_container).setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // A missing or mistyped key stops filling at that point. Views set before it keep
            // their new values, and later ones keep their layout defaults.
            e.printStackTrace();
        }
    }
}
