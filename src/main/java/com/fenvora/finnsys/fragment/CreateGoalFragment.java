/*
 * Shows a menu of goal categories and, when one is tapped, opens a CreateNewGoalFragment for that
 * category. onCreateView picks a layout. onViewCreated wires the five category rows to this
 * fragment as their click listener and fills the header. onClick turns the tapped row's id into a
 * goalType argument and pushes the new fragment onto the activity's back stack.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.Utility;

public class CreateGoalFragment extends Fragment implements IFragmentVisibleListener, View.OnClickListener {
    public static CreateGoalFragment newInstance() {
        return new CreateGoalFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The custom layout is used only when both flags are false; any other combination uses the
        // common layout, so both layouts must define the view ids that init looks up.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.custom_fragment_create_goal, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_create_goal, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Runs from onViewCreated, so getView() already returns the inflated root; calling it earlier
     * would give a null view.
     */
    private void init() {
        getView().findViewById(R.id.rlCrorepati).setOnClickListener(this);
        getView().findViewById(R.id.rlRetirement).setOnClickListener(this);
        getView().findViewById(R.id.rlEducationPlan).setOnClickListener(this);
        getView().findViewById(R.id.rlMarriagePlan).setOnClickListener(this);
        getView().findViewById(R.id.rlMiscellaneous).setOnClickListener(this);

        TextView name = (TextView) getView().findViewById(R.id.tvGroupHeadName);
        TextView email = (TextView) getView().findViewById(R.id.tvGroupHeadEmail);
        TextView advisor = (TextView) getView().findViewById(R.id.tvAdvisor);
        Utility.setHeader(getActivity(), name, email, advisor);
    }

    @Override
    public void onClick(View view) {
        CreateNewGoalFragment newGoalFragment = CreateNewGoalFragment.newInstance();
        Bundle arguments = new Bundle();
        // Rows map to goalType as follows: crorepati 4 plus a goal string "crorepati", retirement
        // 3, education 1, marriage 2, miscellaneous 4. Crorepati and miscellaneous therefore
        // differ only by the extra string. A click from any other view leaves the bundle empty.
        switch (view.getId()) {
            case R.id.rlCrorepati:
                arguments.putInt("goalType", 4);
                arguments.putString("goal", "crorepati");
                break;
            case R.id.rlRetirement:
                arguments.putInt("goalType", 3);
                break;
            case R.id.rlEducationPlan:
                arguments.putInt("goalType", 1);
                break;
            case R.id.rlMarriagePlan:
                arguments.putInt("goalType", 2);
                break;
            case R.id.rlMiscellaneous:
                arguments.putInt("goalType", 4);
                break;
        }

        newGoalFragment.setArguments(arguments);
        // The new fragment is added over this one rather than replacing it, and the back-stack
        // entry lets the back button pop it and reveal this menu again.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, newGoalFragment)
                .addToBackStack(CreateNewGoalFragment.class.getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    @Override
    public void onFragmentVisible() {
        // The title is set both here and in onResume, so it is restored on either path.
        getActivity().setTitle("Create Goal");
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("Create Goal");
    }
}
