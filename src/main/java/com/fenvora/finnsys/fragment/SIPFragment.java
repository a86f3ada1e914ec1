/*
 * Shows one SIP record per page. The factory stores a record index in the arguments; when the view
 * is created, the fragment takes the JSON object at that index from the host MySipActivity's SIP
 * array and fills the layout's text views from named fields. Money fields get a "Rs " prefix and
 * go through Utility.currencyFormat.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.MySipActivity;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display details for different SIP.
 */
public class SIPFragment extends Fragment {

    /**
     * Arguments key for the zero-based position of this page's record in the host's SIP array.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * sectionNumber is used directly as the array index, so 0 shows the first record and the
     * largest valid value is the array length minus one.
     */
    public static SIPFragment newInstance(int sectionNumber) {
        SIPFragment fragment = new SIPFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        // The same Config flags as the other screens pick the layout; both layouts must define
        // every id that displaySip looks up.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            rootView = inflater.inflate(R.layout.fragment_sip, container, false);
        } else {
            rootView = inflater.inflate(R.layout.custom_fragment_sip, container, false);
        }
        // The cast throws ClassCastException if the host is not a MySipActivity. An index out of
        // range or a missing field throws JSONException, which is caught: views filled before the
        // failure keep their new text, and the rest keep the layout's defaults.
        try {
            displaySip(rootView, ((MySipActivity) getActivity()).
                    getSipArray().
                    getJSONObject(getArguments().getInt(ARG_SECTION_NUMBER)));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The view is returned even when filling it failed, so the page still appears, though
        // partly filled.
        return rootView;
    }

    /**
     * Displays all SIP data.
     */
    private void displaySip(View rootView, JSONObject jsonObject) throws JSONException {
        ((TextView) rootView.findViewById(R.id.investor_name)).setText((jsonObject.getString("invname")));
        ((TextView) rootView.findViewById(R.id.folio)).setText("Folio - "
                + jsonObject.getString("folio"));
        ((TextView) rootView.findViewById(R.id.scheme_name)).setText(
                jsonObject.getString("scheme_name"));
        ((TextView) rootView.findViewById(R.id.asset_scheme_type)).setText(
                jsonObject.getString("asset_type") + " - " + jsonObject.getString("scheme_type"));
        ((TextView) rootView.findViewById(R.id.sip_status)).setText(jsonObject.getString("status"));
        ((TextView) rootView.findViewById(R.id.bank_ac_no)).setText(jsonObject.getString("bank_ac_no"));
        ((TextView) rootView.findViewById(R.id.bank_name)).setText("(" + jsonObject.getString("bank_name") + ")" );
        ((TextView) rootView.findViewById(R.id.start_date)).setText(jsonObject.getString("start_date"));
        ((TextView) rootView.findViewById(R.id.installment_amount)).setText("Rs " +
                Utility.currencyFormat(jsonObject.getDouble("installment")));
        ((TextView) rootView.findViewById(R.id.debit_day)).setText(jsonObject.getString("debit_day"));
        ((TextView) rootView.findViewById(R.id.installments_paid)).setText(jsonObject.getString("tot_inst"));
        ((TextView) rootView.findViewById(R.id.xirr)).setText(jsonObject.getString("xirr"));
        ((TextView) rootView.findViewById(R.id.current_value)).setText("Rs " +
                Utility.currencyFormat(jsonObject.getDouble("currval")));
    }
}
