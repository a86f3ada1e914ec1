/*
 * Collects an amount to put into a purse scheme and turns it into a one-item order that
 * SelectInvestorActivity receives as JSON text with sub-transaction type "N". The scheme master
 * JSON and folio come from the arguments set by newInstance. init reads them after attaching the
 * button listener, and the listener reads them when clicked. The order has the same shape as the
 * one built by the add-money dialog in MyPurseAccountDetailsFragment.
 */
package com.fenvora.finnsys.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.SessionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPurseAddFragment extends Fragment {
    private JSONObject schemeMasterResult;
    private String folio;
    private EditText etAmount;
    private Button btnAdd;

    public MyPurseAddFragment() {
    }

    /**
     * Stores the scheme master JSON as text along with the folio; init parses the text back into
     * schemeMasterResult.
     */
    public static MyPurseAddFragment newInstance(String schemeMasterResult, String folio) {
        MyPurseAddFragment myPurseAddFragment = new MyPurseAddFragment();
        Bundle args = new Bundle();
        args.putString("schemeMasterResult", schemeMasterResult);
        args.putString("folio", folio);
        myPurseAddFragment.setArguments(args);
        return myPurseAddFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The custom layout is used only when both Config flags are false; otherwise the shared
        // layout is used.
        return !Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI ?
                inflater.inflate(R.layout.custom_fragment_my_purse_add, container, false) :
                inflater.inflate(R.layout.fragment_my_purse_add, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        etAmount = getView().findViewById(R.id.etAmount);
        btnAdd = (Button) getView().findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty amount is rejected; any other text is sent unchanged as
                // txn_amount.
                if (!TextUtils.isEmpty(etAmount.getText().toString())) {
                    try {
                        JSONArray jsonArray = new JSONArray();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("amc_code", schemeMasterResult.get("AMC_CODE"));
                        jsonObject.put("amc_name", schemeMasterResult.get("AMC_NAME"));
                        // The session gateway picks the code column: "NSE" in any letter case uses
                        // NSE_SCHEME_CODE; anything else, including a missing value, uses
                        // BSE_SCHEME_CODE.
                        if ("NSE".equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "GWNAME"))) {
                            jsonObject.put("prod_code", schemeMasterResult.getString("NSE_SCHEME_CODE"));
                        } else {
                            jsonObject.put("prod_code", schemeMasterResult.getString("BSE_SCHEME_CODE"));
                        }
                        jsonObject.put("prod_name", schemeMasterResult.get("SCHEME_NAME"));
                        jsonObject.put("reinv_flag", schemeMasterResult.get("REINVEST_TAG"));
                        jsonObject.put("folio", folio);
                        jsonObject.put("txn_amount", etAmount.getText().toString());
                        jsonObject.put("sub_txn_type", "N");
                        jsonObject.put("id", "-1");
                        jsonArray.put(jsonObject);
                        Intent intent = new Intent(getActivity(), SelectInvestorActivity.class);
                        intent.putExtra("selectedProducts", jsonArray.toString());
                        intent.putExtra("subTxnType", "N");
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Unable to add this scheme", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please enter amount", Toast.LENGTH_LONG).show();
                }
            }
        });

        if (getArguments() != null) {
            try {
                // folio is read first, so it keeps its value even if the JSON parse below throws.
                // A missing schemeMasterResult argument becomes "", which fails to parse and
                // leaves the field null, so a later click ends in the catch above.
                folio = getArguments().getString("folio", "");
                schemeMasterResult = new JSONObject(getArguments().getString("schemeMasterResult", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
