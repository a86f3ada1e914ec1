/*
 * Shows the invest cards and opens a screen for the tapped one. onViewCreated registers five
 * containers with onClick, which starts from a SearchActivity Intent and either replaces it or
 * adds extras to it, depending on the card.
 */
package com.fenvora.finnsys.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.InvestForEmergencyFundsActivity;
import com.fenvora.finnsys.activity.MyInvestmentsActivity;
import com.fenvora.finnsys.activity.SearchActivity;

/**
 * Invest tab of HomeActivity: the investment cards of InvestActivity, opening the same screens.
 */
public class InvestFragment extends Fragment implements View.OnClickListener {

    public static InvestFragment newInstance() {
        return new InvestFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invest, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.choose_container).setOnClickListener(this);
        view.findViewById(R.id.invest_existing_container).setOnClickListener(this);
        view.findViewById(R.id.invest_liquid_container).setOnClickListener(this);
        view.findViewById(R.id.invest_fd_container).setOnClickListener(this);
        view.findViewById(R.id.invest_elss_container).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // SearchActivity is the default. choose_container has no case, so it opens search with no
        // extras, and the fd and elss cards keep this Intent and only add extras to it.
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        switch (view.getId()) {
            case R.id.invest_existing_container:
                // Replaces the default Intent, so MyInvestmentsActivity receives no extras.
                intent = new Intent(getActivity(), MyInvestmentsActivity.class);
                break;
            case R.id.invest_liquid_container:
                // The new Intent is created before putExtra, since extras on the discarded default
                // would be lost.
                intent = new Intent(getActivity(), InvestForEmergencyFundsActivity.class);
                intent.putExtra("assetId", 7);
                break;
            case R.id.invest_fd_container:
                intent.putExtra("assetId", 2);
                break;
            case R.id.invest_elss_container:
                // ELSS narrows the search with subCategoryId on top of assetId, while fd sends
                // assetId alone.
                intent.putExtra("assetId", 1);
                intent.putExtra("subCategoryId", 28);
                break;
        }
        startActivity(intent);
    }
}
