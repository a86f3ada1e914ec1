/*
 * Shows the goal categories and, on a tap, starts GoalsActivity with a goal type chosen by the
 * tapped card. onCreateView picks one of two layouts from the Config flags, onViewCreated wires
 * the five cards to onClick and fills the header texts, and onClick builds and starts the Intent.
 * Whichever layout is inflated must contain every id that onViewCreated looks up, or
 * setOnClickListener is called on null.
 */
package com.fenvora.finnsys.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.GoalsActivity;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.Utility;

/**
 * Goals tab of HomeActivity: the goal categories of CreateGoalFragment, each opening GoalsActivity
 * on a new goal of that type.
 */
public class GoalsFragment extends Fragment implements View.OnClickListener {

    /**
     * Takes no arguments and sets no Bundle, so every instance behaves the same.
     */
    public static GoalsFragment newInstance() {
        return new GoalsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The custom layout is used only when both flags are false; if either flag is true the
        // common layout is shown.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.custom_fragment_create_goal, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_create_goal, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.rlCrorepati).setOnClickListener(this);
        view.findViewById(R.id.rlRetirement).setOnClickListener(this);
        view.findViewById(R.id.rlEducationPlan).setOnClickListener(this);
        view.findViewById(R.id.rlMarriagePlan).setOnClickListener(this);
        view.findViewById(R.id.rlMiscellaneous).setOnClickListener(this);
        Utility.setHeader(getActivity(), (TextView) view.findViewById(R.id.tvGroupHeadName),
                (TextView) view.findViewById(R.id.tvGroupHeadEmail), (TextView) view.findViewById(R.id.tvAdvisor));
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(getActivity(), GoalsActivity.class);
        // The crorepati and miscellaneous cards both send goalType 4; only the extra "goal" value
        // "crorepati" tells GoalsActivity which one was tapped. A view id with no case still
        // starts GoalsActivity, with no extras.
        switch (view.getId()) {
            case R.id.rlCrorepati:
                intent.putExtra("goalType", 4);
                intent.putExtra("goal", "crorepati");
                break;
            case R.id.rlRetirement:
                intent.putExtra("goalType", 3);
                break;
            case R.id.rlEducationPlan:
                intent.putExtra("goalType", 1);
                break;
            case R.id.rlMarriagePlan:
                intent.putExtra("goalType", 2);
                break;
            case R.id.rlMiscellaneous:
                intent.putExtra("goalType", 4);
                break;
        }
        startActivity(intent);
    }
}
