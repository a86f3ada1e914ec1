/*
 * Runs the address-proof step inside VideoKYCActivity: a spinner offers three proof types, and
 * each selection swaps a new matching child fragment into fragment_child_container. Each child
 * gets this fragment as its IAddressKYCListener so it can show or hide the selection card. Back
 * presses are forwarded to the current child. On resume, and when the fragment becomes visible,
 * the host's progress bar is set to step two, so the host must be a VideoKYCActivity or the cast
 * fails.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.IAddressKYCListener;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.kofigyan.stateprogressbar.StateProgressBar;

public class AddressKYCFragment extends Fragment implements IFragmentBackPressedListener, IAddressKYCListener, IFragmentVisibleListener {
    private LinearLayout llSpinAddressProof;
    private Spinner spinAddressProof;
    /**
     * The child now shown; it stays null until the spinner first reports a selection, and
     * backPressed reads it.
     */
    private Fragment currentFragment;
    private CardView cvSelection;

    public static AddressKYCFragment newInstance() {
        AddressKYCFragment fragment = new AddressKYCFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        return Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI ? inflater.inflate(R.layout.fragment_address_kyc, container, false)
                : inflater.inflate(R.layout.custom_fragment_address_kyc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init looks views up through getView, so it can only run after onCreateView has returned
        // the layout.
        init();
    }

    private void init() {

        llSpinAddressProof = getView().findViewById(R.id.llSpinAddressProof);
        spinAddressProof = getView().findViewById(R.id.spinAddressProof);
        cvSelection = getView().findViewById(R.id.cvSelection);

        String[] addressProofSpinItems = {"Aadhar", "Driving Licence", "Passport"};
        ArrayAdapter<String> adapterAddressProof = new ArrayAdapter<>(getActivity(), R.layout.item_spinner,
                addressProofSpinItems);

        adapterAddressProof.setDropDownViewResource(R.layout.item_spinner);
        spinAddressProof.setAdapter(adapterAddressProof);

        // Android also calls this for the spinner's initial selection, so the first item's child
        // fragment loads without any user action.
        spinAddressProof.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Switches on the item text, so the case labels must match addressProofSpinItems
                // exactly; each pick creates a fresh child and replaces the old one, so its state
                // is not kept across switches.
                switch (spinAddressProof.getSelectedItem().toString()) {
                    case "Aadhar": {
                        currentFragment = AadhaarKYCFragment.newInstance();
                        ((AadhaarKYCFragment) currentFragment).setAddressKYCListener(AddressKYCFragment.this);
                        getChildFragmentManager().beginTransaction()
                                .replace(R.id.fragment_child_container, currentFragment)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit();
                        break;
                    }
                    case "Driving Licence": {
                        currentFragment = DLKYCFragment.newInstance();
                        ((DLKYCFragment) currentFragment).setAddressKYCListener(AddressKYCFragment.this);
                        getChildFragmentManager().beginTransaction()
                                .replace(R.id.fragment_child_container, currentFragment)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit();
                        break;
                    }
                    case "Passport": {
                        currentFragment = PassportKYCFragment.newInstance();
                        ((PassportKYCFragment) currentFragment).setAddressKYCListener(AddressKYCFragment.this);
                        getChildFragmentManager().beginTransaction()
                                .replace(R.id.fragment_child_container, currentFragment)
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .commit();
                        break;
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The empty listener makes the root view clickable, so taps on empty space are consumed
        // here rather than reaching views underneath.
        getView().findViewById(R.id.rlMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public boolean backPressed() {
        if (currentFragment != null && currentFragment instanceof IFragmentBackPressedListener) {
            return ((IFragmentBackPressedListener) currentFragment).backPressed();
        } else {
            return false;
        }
    }

    @Override
    public void showHideDropdown(boolean isShow) {
        if (isShow) {
            cvSelection.setVisibility(View.VISIBLE);
        } else {
            cvSelection.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.TWO);
    }


    @Override
    public void onResume() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.TWO);
        super.onResume();
    }

}
