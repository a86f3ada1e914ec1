package com.fenvora.finnsys.fragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class RiskProfileFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener{

    private AssetAllocationAdapter assetAllocationAdapter;
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");

    private Map<String, AssetClassModel> assetClassMap = new LinkedHashMap<>();


    @Override
    public void onFragmentVisible() {
        getActivity().setTitle("Risk Profile");

    }


    @Override
    public void onResume() {
        getActivity().setTitle("Risk Profile");
        super.onResume();
    }

    /**
     * Load User Dashboard
     */
    private void loadDashboard() {

        if (NetworkUtil.isConnectedToInternet(getActivity())) {

            Map<String, Object> params = new HashMap();

            if (SessionUtil.hasKey(getActivity(), "username")) {
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }

            if (SessionUtil.hasKey(getActivity(), "password")) {
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }

            params.put("svc", "portfolio");
            params.put("tojson", "1");
            params.put("rep", "f");
            params.put("retperc", 0);

            boolean isIndividualView = Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"));

            Long currentInvestorId = Long.parseLong(SessionUtil.getValueForKey(getActivity(), "currentInvestorId"));

            if (isIndividualView) {
                params.put("invid", currentInvestorId);
            } else {
                params.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
            }

            Utility.showProgressDialog(getActivity());

            RestClient.callService(getActivity(), 120, params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    Utility.dismissProgressDialog();

                    if (response.body() != null) {

                        try {
                            JSONObject resultJsonObject = new JSONObject(response.body().toString());

                            int code = resultJsonObject.getInt("code");

                            if (code == 1) { // handle success response

                                JSONArray jsonArray = resultJsonObject.getJSONArray("results");
                                JSONObject jsonObject = jsonArray.getJSONObject(0);

                                showAssets(jsonObject);

                            }

                        } catch (JSONException e) {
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
                    Utility.dismissProgressDialog();
                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                }
            }));


        }
        else {
            DialogUtil.showNoInternetConnectionDialog(getActivity());
        }
    }


    /**
     * Shows received asset allocation data
     *
     * @param jsonObject
     */
    private void showAssets(JSONObject jsonObject) {

        try {

            Map<String, Double> mapAsset = new HashMap();

            JSONArray jsonArray = jsonObject.getJSONArray("data");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                JSONArray jsonArray1 = jsonObject1.getJSONArray("subdata");

                for (int j = 0;j < jsonArray1.length(); j++) {

                    JSONObject data = jsonArray1.getJSONObject(j);

                    double cval = Double.parseDouble(data.getString("cval").replace(",",""));

                    String assetType = data.getString("assettype");

                    double sum = mapAsset.containsKey(assetType) ? mapAsset.get(assetType) : 0.0;

                    mapAsset.put(assetType, (sum + cval));
                }
            }

            Double totalAmount = 0.0;

            for (String key : mapAsset.keySet()) {
                totalAmount += mapAsset.get(key);
            }

            //Finds asset allocation in percentage
            for (String key : mapAsset.keySet()) {

                double d = (mapAsset.get(key) / totalAmount) * 100;
                AssetClassModel assetClassModel = null;

                if (assetClassMap.containsKey(key)) {
                    assetClassModel = assetClassMap.get(key);
                }

                if (assetClassModel == null) {
                    assetClassModel = new AssetClassModel();
                }

                double percentage = Double.parseDouble(decimalFormat.format(d));

                if (percentage > 0.0) {
                    assetClassModel.setActualValuePerc(Double.parseDouble(decimalFormat.format(percentage)) + "%");
                } else {
                    assetClassModel.setActualValuePerc("0%");
                }

                assetClassMap.put(key, assetClassModel);
            }

            assetAllocationAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean backPressed() {
        return false;
    }


    private class AssetAllocationAdapter extends RecyclerView.Adapter<AssetAllocationAdapter.AssetAllocationItemHolder> {

        private static final int HEADER_VIEW = 0;
        private static final int ITEM_VIEW = 1;

        @Override
        public AssetAllocationItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v;

            if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_allocation, viewGroup, false);
            }
            else {
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_item_allocation, viewGroup, false);
            }

            return new AssetAllocationItemHolder(v);
        }

        @Override
        public void onBindViewHolder(AssetAllocationItemHolder holder, int position) {
            try {

                Set<Map.Entry<String, AssetClassModel>> entrySet = assetClassMap.entrySet();
                Map.Entry<String, AssetClassModel> entry = new ArrayList<Map.Entry<String, AssetClassModel>>(entrySet).get(position);

                holder.tvAssetType.setText(entry.getKey());

                if (entry.getValue().getSuggestValuePerc() == null) {
                    holder.tvSuggested.setText("0%");
                } else {
                    holder.tvSuggested.setText(entry.getValue().getSuggestValuePerc());
                }

                if (entry.getValue().getActualValuePerc() == null) {
                    holder.tvActual.setText("0%");
                } else {
                    holder.tvActual.setText(entry.getValue().getActualValuePerc());
                }
            } catch (Exception  e) { }
        }

        @Override
        public int getItemCount() {

            if (assetClassMap != null) {
                return assetClassMap.size();
            } else {
                return 0;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        private class AssetAllocationItemHolder extends RecyclerView.ViewHolder {

            private TextView tvAssetType, tvSuggested, tvActual;

            private AssetAllocationItemHolder(View itemView) {
                super(itemView);
                tvAssetType = (TextView) itemView.findViewById(R.id.tvAssetType);
                tvActual = (TextView) itemView.findViewById(R.id.tvActual);
                tvSuggested = (TextView) itemView.findViewById(R.id.tvSuggested);
            }
        }
    }


    private class AssetClassModel {

        private String actualValuePerc;
        private String suggestValuePerc;

        public String getSuggestValuePerc() {
            return suggestValuePerc;
        }

        public void setSuggestValuePerc(String suggestValuePerc) {
            this.suggestValuePerc = suggestValuePerc;
        }

        public String getActualValuePerc() {
            return actualValuePerc;
        }

        public void setActualValuePerc(String actualValuePerc) {
            this.actualValuePerc = actualValuePerc;
        }
    }


}
