/*
 * Shows a risk-profile screen that compares suggested asset-allocation percentages with the
 * investor's actual allocation, one row per asset type. init() parses the suggested percentages
 * from the fragment arguments into assetClassMap, wires the buttons and then calls
 * loadDashboard(). loadDashboard() requests the portfolio from the service; on a success code,
 * showAssets() sums current values per asset type and writes percentages into the same map. The
 * adapter reads that shared map directly, so rows follow the map's insertion order, and each row
 * falls back to "0%" for whichever side is missing.
 */
package com.fenvora.finnsys.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateUpdateRiskProfileActivity;
import com.fenvora.finnsys.activity.WebViewActivity;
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
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Hosts both halves of the comparison. assetClassMap is the single shared store that init(),
 * showAssets() and the adapter all read or write.
 */
public class RiskProfileFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener {

    /**
     * The list that shows one row per entry of assetClassMap; it is set up in init() before any
     * data arrives.
     */
    private RecyclerView rvAssetAllocation;
    /**
     * Replaced in init() by the array parsed from the "asset_allocation" argument; it stays empty
     * when there are no arguments.
     */
    private JSONArray assetAllocationArray = new JSONArray();
    private AssetAllocationAdapter assetAllocationAdapter;

    public static RiskProfileFragment newInstance() {
        return new RiskProfileFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen from Config flags; the adapter uses the same condition for its row
        // layout, so the two stay matched.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_risk_profile, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_risk_profile, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init() calls getView(), so it must run here, after onCreateView has produced the view,
        // and not earlier.
        init();
    }

    private void init() {
        rvAssetAllocation = (RecyclerView) getView().findViewById(R.id.rvAssetAllocation);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rvAssetAllocation.setLayoutManager(llm);
        this.assetAllocationAdapter = new AssetAllocationAdapter();
        rvAssetAllocation.setAdapter(this.assetAllocationAdapter);

        // Arguments are optional; without them the map is filled only by showAssets(), so every
        // suggested column shows "0%".
        if (getArguments() != null) {
            try {
                // Collect the suggested percentage for each asset type
                assetAllocationArray = new JSONArray((getArguments().getString("asset_allocation")));
                AssetClassModel assetClassModel;
                JSONObject assetAllocationObject;
                // Each element is expected to be an object with "asset_type" and "perc";
                // non-object elements are skipped by the null check below.
                for (int i = 0; i < assetAllocationArray.length(); i++) {
                    assetAllocationObject = assetAllocationArray.optJSONObject(i);
                    if (assetAllocationObject != null) {
                        assetClassModel = null;
                        // An existing model for the same asset type is reused, so a repeated
                        // asset_type overwrites the earlier suggested value in place instead of
                        // adding a second row.
                        if (assetClassMap.containsKey(assetAllocationObject.optString("asset_type"))) {
                            assetClassModel = assetClassMap.get(assetAllocationObject.optString("asset_type"));
                        }
                        if (assetClassModel == null) {
                            assetClassModel = new AssetClassModel();
                        }
                        // The percent sign is added here, so the stored value is display-ready;
                        // for example, {"asset_type":"Equity","perc":"60"} becomes "60%".
                        assetClassModel.setSuggestValuePerc(assetAllocationObject.optString("perc") + "%");
                        // Re-putting an existing key in a LinkedHashMap keeps its original
                        // position, so rows keep the order of first appearance in the argument
                        // array.
                        assetClassMap.put(assetAllocationObject.optString("asset_type"), assetClassModel);

                    }
                }
            } catch (Exception ex) {
                // Any parse error ends the loop; entries added before the error remain in the map
                // and are still shown.
                ex.printStackTrace();
            }
        }

        getView().findViewById(R.id.rlChangeProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the activity for creating or updating the risk profile; this fragment does
                // not wait for a result from it.
                startActivity(new Intent(getActivity(), CreateUpdateRiskProfileActivity.class));
            }
        });

        getView().findViewById(R.id.rlProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RiskProfileCalculatorFragment riskProfileCalculatorFragment = RiskProfileCalculatorFragment.newInstance();
                // The calculator fragment is added on top of this one in fragment_container rather
                // than replacing it. Placing it on the back stack lets Back remove it and show
                // this screen again.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, riskProfileCalculatorFragment)
                        .addToBackStack(CreateClientBankDetailsFragment.class.getName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commit();
            }
        });

        TextView tvLearn = (TextView) getView().findViewById(R.id.tvLearn);
        tvLearn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a web view titled "Article" and passes the whole page as an inline HTML
                // string under "web_view_html", so no page address is loaded for the content
                // itself.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("activity_title", "Article");
                intent.putExtra("web_view_html", "<!doctype html>\n" +
                        "<html lang='en'>\n" +
                        "   <head>\n" +
                        "   \n" +
                        "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />\n" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n" +
                        "      <link rel='stylesheet' href='https://maxcdn.bootstrapcdn.com/bootstrap/3.4.0/css/bootstrap.min.css'>\n" +
                        "      <script src='https://ajax.googleapis.com/ajax/libs/jquery/3.4.1/jquery.min.js'></script><script src='https://maxcdn.bootstrapcdn.com/bootstrap/3.4.0/js/bootstrap.min.js'></script>\n" +
                        "      <style>\n\t   " +
                        "@media (max-width: 600px)\n\t\t" +
                        "{\n\t\t  body, p{\n\t\t    font-size:16.5px;\n\t\t  }\n\t\t}\n\t  " +
                        "</style>\n" +
                        "   </head>\n" +
                        "   <body>\n" +
                        "   <section>\n" +
                        "      <div class='container-fluid'>\n" +
                        "         <div class='row'>\n" +
                        "            <div class='col-xs-12 col-sm-12 col-md-12 col-lg-12'>\n" +
                        "               <div class='panel panel-default'>\n" +
                        "                  <div class='panel-heading' style='text-align:center'>\n" +
                        "                     <h4>Why Risk profiling is so important ?</h4>\n" +
                        "                  </div>\n" +
                        "                  <div class='panel-body text-justify'>\n" +
                        "                  <p>When you go to a doctor, they do some preliminary diagnosis before starting any medication ! And when you go to a chemist they ask you for a doctor’s prescription before providing any medicine. Isn’t it ?</p>\n" +
                        "                  <p>Similarly in the world of Financial services, whether you visit a Financial Advisor or you visit a Financial product distributor, you need to get a minimum diagnosis done for proper medication. Such process of diagnosis is called as RISK Profiling !</p>\n" +
                        "                    <center> <img src='data:image/jpeg;base64,/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQECAgICAgICAgICAgMDAwMDAwMDAwP/2wBDAQEBAQEBAQEBAQECAgECAgMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwP/wAARCADDAYYDAREAAhEBAxEB/8QAHwAAAAYDAQEBAAAAAAAAAAAABAUGBwgJAgMKAQsA/8QAUxAAAQMCBAQDBAcFAwkECAcAAQIDBAURAAYSIQcTMUEIUWEUInGBCRUjMpGh8BYzQrHBJNHhFzQ1Q1JicoLxCiU3RBgZJjZTY5OyRVRzg4SSov/EABwBAAAHAQEAAAAAAAAAAAAAAAECAwQFBgcACP/EAEgRAAEDAgQDBQUFBgQFAwQDAAEAAgMEEQUSITEGQVETImFxgRQykaGxByNCwdEVM1Ji4fAkNHKCFkOisvElU6M1Y5LCRHTS/9oADAMBAAIRAxEAPwDvjPpinOPdAT1hvvuscJgnZHWhey/l/hgjhcWSrfdWB/X4YBtxYckYLWdRv5Dbt27nyvhYFBYAoMsb3+B/phIXDrkpTdh8CsexGHcZ3CTKDlJUD/PyP44c2zNbdcTayAOIFyLfrv8ALBHAC3VcdgUAfY+zKu9j+jhfJePxsi32AO6rW8YMEcmSve5hOWFrg/eGMF+0+MNcDzy/mr7wq7vMFvxKmQMENVZHQgP3t/xHtjDcJNhOPE/Va3VAfdHkoXZsj6a1JFv/ADC/Tck2/nhhC61Wf9X5pSUDswm9znGAjs3HUDf5H1xdI3XazyUE+/fCd3w/RkPDklKU2cb94W1bavUXBOLTh7rmnF+aiqwAxG45q1Xh9To3s8ZDbaFKASVrIBuR6741XCYYwG5BqqRiDbk3GikrBa1RkMpQ3osAoEAk/LYG22LrC0BjRZV9+UAgjREEikpcqbdmGyhshSjoT2JBsn+uHLYyXi3upu9jLEgBDDRRUDIdeiRlMMApTdI1Xt2KdhYDvh+0B2uUZQm8hYA0DdIyflpcx5DLKEojFQ5iiSQTfcWAA06Dg3ZgkW0CSIYb3GqOIlDpcRxqMzAQVKKUJXyta3XFHSm2xUtxxSrAAbnYYdMa0C1k2eAL22T5yPCFm+o0X68rD9Ayi4tj2mJSaw485Vn2tOtKpEOEhxNNGnezqg5c2KAdsBO6KFjnP6bJekoTVvyMZvpexsgXB3LHhmoVYeHFGVFzTxCpUhTcXJ+Y6SuLlOCtpZ5MlMWYFR80vuaQpJf/ALOm9uUpQ1YgI+LcGdLLSNe5lSzQte0j1HIg9bq5xcAY4II6oZHUrrHMx1/iNx8LqSGbc1OZrbRSaSinxYEBvlU+HTmER6fDhtDloZiQY5ajMMpFwlCQEgfMYTqKl1deMEWHRS1Hh8eD5ZXA2Isb9VQj47vBN+03Fqh8cKE0lnMrMd9uqsKUhMKuhiOpTcSrKIS3GqSkCzEu2lsp0Lu37yDcM8S1PBmLhlY102ATvzFu7onkauZ4HdzRod263u74g4epOMsJE1HlixynblB2bKzk13iNmu3A0dptzbcTM/1R3jFm2hT8u/Uoocx6izcu1JpDcpSoqilzn2KkGUsHU24glDiCFJJBBO+U2KU+IhlbRSNfSPbdpGxadj59eh0KwCro5qCaaiq4nMqYjZwOhB/vY8xrsiXiFQIcLhhUcxQ5DyYE1orYiLQUrjOaSHmHL7HlqHXuMPqhjRRulae6eSZR6PtysoQ5YSGclw3Pupmz5sx1VrFQLx0nzOwxCw2bSsdfcko7B93e6XlIejqp5kvraYj7oQ44QlSlHpp6E3w+heMl9ghB0CajiVQ25UQy4pS4poh0LT+ICSPTDerjBAeEWRtxfmsOG1f5bJbdNltoKSFH7thv374UopLtc0ordbI7okCXnHNMmLAb1R2dTkyQoWjRWB992Q4fdQhI/HDiL72Y290b9Fx10Ts0qdlrh/Fq37Ksrfq9VbcgzK8pakuFi4C2oDKSEtNL0n3jckdPPEmzJC13ZNsTuefokhGb66aoBT63Lly/anGVlS0WU4u+ohIsAVK69B64Ad4I5Y0typRuzXnmVOukLUthbRHYFKelx0xxJukRfOPNdWv/AF+O+LEeiq55LOG4GXyFH3FCygelj8fLAtNnC+yTtq4IPJok+RWGmqZGckuStK9LafdHTUtavuoTbucFkppHzt7JpOZdrmFhqnpomUYFHjom5ieaffQApENCv7Okix0uKJHNPp0xLRUkULQ6odc9OSXazm/dEGcs5Lkp9hhOJjxEp5aWGLIbsNtkJsP5YRqqkvsxujeiMXE6DZM+8+PeJOpauu+9/Xc2xGvfbzRECUVKN1Hbb0HS/wAsN0Hisbgbd7bb27X/ABGOsgJ6rwr6b2Gw+PlgbIC4brWVD9fC/wCeOOgJQE31WtSx5/4/LDYm6KXcgsFLtcdT/L445EJWpSiep9NsFcbDxQLFKFOEIQNS3CG0DzWs6Uj5qOCxtubod9BuujvMfFHhrTvDpw88EeXZsCTJr/BeuP8AEHMiygQ6dmCJkCt51odEYX0VMk5tp8NpfkVAdcMWtcZZK3KWsEg5au7wb/8AiBz6+CvL3xhsWH9oCTEW+De4T8SdF9MNSioE9tgB+f53xn0hLtSNlYB56rEKAG+Cs03RXAEaleFVx0NvywdwNgUm02JA2WkK1XsLYM0HZC5wuNFod2HvbE/yH9NsGIs0X3SYtcXOi0Fz3dje1unptv6XwYHQE30Ry1g2cixxxRWq1up/XfywQ6nZEWXPFrXv5bjvhw11kS2t0DffFiL9j3/VsKF4IQHcIkMhZCgB06n8++OaNjfdc7kUjc3ynPqScR94MOAW2/gNvxwjVk+zyW3sgjtnG+65u/GJLWrMCw4br9qWCb+Tjnz6Y84cVNLqiQO3zfmVqfDJsJLbWUA89ytVGYTf7qEj47fzxXK5v+EiAHJWkOs+6Y1ExCWJCdYTcEJBUBf4C++D4Uy0Twd03mdqLpUcM8icRszVcycqZFzfmBpKk/b0jL1VmRgoKuAqS1GLANvNeJuikhhk+9ka3zNv6poWyOuWsJHlorOuCfBTjH7VG+sMmVHLqkqSp13MAEBCUmxutB5ju3onE62tpRLHlmv5Nd+ij56WZ4dZg+IVkdByHmakMMMuyKDIdLaOYUVBY0kj/ZWwgqxdqTHKSGNjA1z3W8APn+irsuFSyOJc4NA8ylqxRq600UKTHcJ6FgpdQnpsCFr1H5Yff8ST2PYULSfF36JIYHTE/fVLvQfqiqRSc3rCktVFlhvoppyLpUBvbS6LdfMDDR3EmPO0YyFn+0n6lO2YLhLLZnSOHn+gSTqNLzEhKkqkB9IPvIZmklXmnSs6cNH49xGQR7UAP5Q0fkn0eFYNcf4fXxum9nuVWIlSjCrIAJuGOW9sL7kBzVpwydjONuvnr5gPO30TxuG4W0jLSRn0/VNlWqnHIWqZBnLvf35VMlK09zdSQ4CCTiNmxCvffPVyuPi536p7HSUbQMtNGPJo/RM1mbMWX48Z1pyPGKfeVpWt1jc7EJbeShBIHY4gquWocx4dM+55ZifzUnSxwtLT2LPgEyczMNKBWmMIpSpQBSgRgUXuP9WkkkjEAaeV7iTmA9VNxPDQdrIodm01wBJjx3STv+4J3PkpIOFRE4bud80d7ydrW8kpciCC3m/KkoM+zJjZjpklS2mw682GZTbhU00lRStwabgWODS5gwnNqBundBb2mAOFwXBRV41/R75CpkrMtbyfxZzPXalLem5kXS63l6lRIqF1mbIfVBXIp6XJj/LecOq8dK7lN9zfFmp+OJ2SU8MtAzsbBpcCQRYdCbfNTJ4ajkErvajnGuUgW8iQPyVaWcODNBoMoUSXVqo/UY7LL7yXGIXIK5hHL5Oqn+40wdtKkh3cbb4ulJi1TUM7dsTRESQN76ddefhooWr4coGgRSVEjngX1Dba9Lttp6FNevgGurPy0tz3ocSM8tHtbjUfq2phCwmnsx2ZAsXxYE303NvdOJZuMiJrLsu8jYevMm3JVybg6mlfIG1Lmxg72b4fhDQefVbqz4S6QuNKDfECsQ5TAihl5ihxpsaUp8J9oCUPKjezoiqWnUoq02JJNwL9DxNJnZfDmuab3u+xFttr3vrom1X9ntHLG/LjMrJBa3ca4Hr0tbz80zdT8JWaozTjkLiFQ5i0qZJiVGI/SJAZeUhIddIjzmmyhSiFddITvYEXm4+KKRzgDQvbvqO8NOQ1F1UZ/s0xQBxhxaF4voHAsNvHRwCQEzwvcTUlJZozlXZU5obfo9Rg1BLqyQChAaQlwlN9wU7beYw+j4jouc4YejgR9VB1H2fcQRG3s3aNHNjg4H5BNrmrh07kF4wM0sVmk1d1ClM0mQ0uLUXUA6ebyZUVHKjki2s2B7XxI02Jmrbngex8Y5jUfEFQtdgT8KsyuD2TO2bs4+Oo0HirB/o//Crwp8SeS+K0viHRRWZGVs0Zep9BlvOSW5kGJU6JLlTIofhvxdSOfFSoXSSCTvvik8Z8X47w5V4cMKnEbJI3F4sCCQ4AHW/IlWrg/hvBMeosQOLUoldHI0MJJBaC03FwRzCllXfoleA89RTTIlXphXsVxq9VWy0TeykpfTLQduxFsV+D7XuJ4/3wY+3Vjfysp6b7L+E5vciezykdp8bphMyfQ6UFyYtvLWf67EKVXbaniBMaUN/cU6tuGs2/HE/R/bVWANNZhLHdcpLf1UJVfZBg5J9kxWZmnMNd+TUhK39FbxqoURSMn5ky1UwkaEpkxpESSsAban2XJaVH8sW2j+3LBXBrKvDJYvEEOH5FQNV9kWIMB9hxWGT/AFNLfmLqLPEDwB+L2iBwryR+0EdoElVFqcZ079LNvqYXfbFhp/tU4SrrD9qZD0e0j9VWqv7N+LKfajbK3+Rw/OyiFmvw/wDHXKanBmLhXnam6CdTqqLKkNWSdyHo6XkEeoOJun4hwetF6XFIHX6PF/mq7VcO47R3FRhE7R/oJHxF0zUynz6c6pqowpkB5JspubGfirCr23S8hBFsSLXNeLscCPA3UQ9j4yWyMLXeII+qAEhR2It6G/e+1u2DJMrWT5k+R6b/ANRjuaTK1H0JO9798AXAEAoCbc151Pe9/wDrgkjr6BAV+IPp+Z7W/HCSKtZ236Htb/Am1rfngCQBqh1WHXCWriuR7l+IZVZpbCU3KpjKyOvutq5iifQBOF27hKRDNIweKliHphdVV1LeEgLBbe1q1kmzajqvqsGiR8MHJ1DLqZGa5lPvXX2Kx93+L5f19cZY791+qvTvfavB0PXqetv18cIBcdjssj9z+Lr2tbv074Xd7g80iPeWpHXv09Lde+Ah3KPJuFrf6Dp/XvhZ23L1SSAL6fL+D44KPdNkKK1feV+86np064AbndcgI+8v95/y29Ot++DN3KA7IG5e6v3vz0+X44MPVF5DZBW/ur/r179cLMQO3SNzh/oed/8Aoudf+BXl3wnVfuJfJJx+8N91zT+Mu/7TO/vv86ctbR/8RX3bf1x5z4o/zMv+v8ytU4Z91/koYNfUmuD9ffsh7LrTf/KB/lA+obX29r/ya/8Ae/Jv1tviu1H+Xivt4/0VoHvOVjnhh/Zv2k/UH/q6NGljV9R/5V/2n6C3O/ylfbc7/g/i64Up+xyC/ZZvHtcvy0TeXtP/ALlvDJ/5VrtE0+xx9X7J30J/91ed9XfdH+b8r3NHlgWZPaB/lv8Abmuiuvl/53+6yVi7cpdud9w31a9P3e+ve3wxe6a3YaX28fzUFP8AvNUl5WvSq3sWmxtz+T//AJ1faW+OHcV7C2W3jZEPNImdyvf1+w31H/MPa9f/AC8n3L/lfCzeXu38P7subvzt4/3/AGEBOvR7n7T+nI5Fu/8A+Y20/wDFgR4dp6f1R+X4PVF6vbNC9f1jpuf9IfUfmfvcj7bB+/rftLX55Py1QDJm0yX8M356JEV3l6XNXsl7fw+06+g/+F7mEH7C+ydx2uNvmm2qv+b+77b/APxelvXnb6fzwyl2dun8fJR5z9zvZHf8006V/wCmfYeT3+//AK38MQVXbKdt/FSNPe43+SibV9HNPM/yd2/+bztXTt7N9p8MModtO39Nvmn/AC/B6ojjewc5y/7N6tJ/0Z+0mv8A5dH2d/LB5M9hbtN/xZUdnun3fTZC0W58fkfXun2hv/R+vm9f9R9Y/ac7/ZwV3uuzdntz/ol4v3sVu03Hu7+l+adKtfWGl3R/lR0+wuav2v8A2X5On2Vm/tvP+09h09dPvW5fe2GH3eRv7i2bln+XO/norVT9t2untvu/i7K3rfl81Wzxt9n/AGuk6v2M1e3ydPL+tPrH/Mmb8jl/Za7W1av922+rF4wPN7G23b2yjfLl3PXX+ylK/LeO/ZXud75th008/RI6Ty+VIt9V2+sHdPO9q9qtdd9F/e9ov9/Vvq6bYkWXuz3vd8Lf+PJMHfj933j/AH5/mijNOv2F3/SWjkvfvvZ/ZdXsrd7/APmOTptzf4OVe2+rDmly9oPcvcdb7/C/Tnf0TeqzZD+8tr0t+tuvgmZ9y+9tOs/6Q5/Tlu316ftOR8d9Wq2Js+l7fh/vf+ij475fxWvzt4/L+qcjI/s3Mh/6I186Nq9g+tfaLcyNfn/6nRovbRvpvb3rYisRzd739jvl8dv6/RSNNsNuSgP4+OV/lhy5ydFv2Dpd+V7ZfV9Z1b957d7/ADNNtNvc0W73xcODM37JqM1/3x3t0HTl87rF/tQ/+vUP/wDVH/e/5qyv6Fn/AMN+Pf8AmX/iBlC/tXX/AN2J1uu+nyt3v6YqH2lf5zCtv3L9/wDUE7+z7/J4nv8Avm7f6Vc05y+bv9S9T9z2q/f72nbGXn81oPwRLM0b/wChOh+57Rr6fw99fxwk/fmjBJBH75y3Jtc9enXvf3vwwsPdC480FqNuUq1+37nXo7ff1bWwk/ltujt577JE1W/K/wDwO+/+fadPb95/BbzwvHuPf9EkeeyhTxz5fsz/AD//AEPNHKX/AOLPtPmu/M+rv7Ro87+uLzw/muzL+3b3/wD49rembS6rONfiv+y9j/mf72VMvGv/ACf65v1l/wCrg9o9637C/wDpN/W19/3f7J/92c34+7jaMH/admdn/wAR5P8A7/sFvXP3ljeNewXk7X/hrNb/AJPtmb/4+7dVx5n+qfbnfqn9m+TzTp/Zj9tfYLXP7r9tf7fp8tW+L3BnyN7TNm/myX/+Pu/BZ7VdjmPY9nl/k7TL/wDL3kmex69D1t5nrbCzt0xPLZeHr3/R9MFRCvB0P6HTtftjly0n5/PCT/eRivUdR0+f664MzZAl5w/t+1EK/K/dv25urrpH3NO2v47WwoOac0n74eSleu/srX3LaFdLcn7iuv8AFbBenmpr8AX/2Q==' class=\"img-responsive\" /><br></center><p>There is no defined measurement process or level for various Risk profiles, but as a standard practice, customer can be divided into – Low Risk, Moderate Risk, Aggressive or Very Aggressive kind of segmentations. IN Mutual Funds, SEBI has defined a standard process to assign a RISK category to every schemes, and thus the whole investment game became simpler – align your RISK with the scheme RISK and invest safely !<p>\n" +
                        "                     <b>So does this means that a Client under AGGRESSIVE RISK Category should invest only in AGGRESSIVE Kind if Schemes ?</b><p> No – a RISK Category of a client only defines the maximum level of suggested exposure. Generally we define an Asset Allocation plan to every client, once they complete their RISK profile – this includes Debt and Equity both</p>\n" +
                        "\n" +
                        "                  </div>\n" +
                        "               </div>\n" +
                        "            </div>\n" +
                        "         </div>\n" +
                        "      </div>\n" +
                        "      </section>\n" +
                        "   </body>\n" +
                        "</html>");
                startActivity(intent);
            }
        });

        // Underlines the full text of tvLearn so it looks like a link; the span covers index 0 to
        // the text length.
        SpannableString content = new SpannableString(tvLearn.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, tvLearn.getText().toString().length(), 0);
        tvLearn.setText(content);

        // Runs last, because showAssets() writes into assetClassMap and notifies the adapter, and
        // both must already exist.
        loadDashboard();
    }

    /**
     * Limits numbers to at most two decimals. English symbols force '.' as the separator, so
     * Double.parseDouble can read the text back in any device locale; for example, 33.3333 formats
     * to "33.33".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    /**
     * A LinkedHashMap keeps insertion order, which the adapter uses as row order. Suggested asset
     * types come first, then any types that appear only in the portfolio. It is initialised when
     * the fragment is constructed, so init() can use it even though it is declared further down.
     */
    private Map<String, AssetClassModel> assetClassMap = new LinkedHashMap<>();

    /**
     * Holds the two display strings for one asset type, each already ending in "%". A null value
     * means that source had no figure, and the adapter shows "0%" for it.
     */
    private class AssetClassModel {
        private String suggestValuePerc;
        private String actualValuePerc;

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

    @Override
    public void onFragmentVisible() {
        // Sets the same title as onResume, for when the host reports that this fragment has become
        // visible.
        getActivity().setTitle("Risk Profile");

    }


    @Override
    public void onResume() {
        // Resets the title on each resume, because other screens shown in the same activity may
        // have changed it.
        getActivity().setTitle("Risk Profile");
        super.onResume();
    }

    /**
     * Load User Dashboard
     */
    private void loadDashboard() {

        // With no connection, no request is made and only the dialog is shown; suggested values
        // parsed in init() are still displayed.
        if (NetworkUtil.isConnectedToInternet(getActivity())) {

            Map<String, Object> params = new HashMap();

            // Stored credentials are sent under "log" and "pwd" only when the session holds them.
            if (SessionUtil.hasKey(getActivity(), "username")) {
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }

            if (SessionUtil.hasKey(getActivity(), "password")) {
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }

            // These fixed request values are sent exactly as written for every portfolio request.
            params.put("svc", "portfolio");
            params.put("tojson", "1");
            params.put("rep", "f");
            params.put("retperc", 0);

            // Boolean.parseBoolean yields false for a missing value or anything other than "true",
            // so group view is the default.
            boolean isIndividualView = Boolean.parseBoolean(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"));

            // Long.parseLong throws if "currentInvestorId" is missing or not numeric. That happens
            // before the progress dialog appears and before any request is made.
            Long currentInvestorId = Long.parseLong(SessionUtil.getValueForKey(getActivity(), "currentInvestorId"));

            // Individual view asks for one investor's portfolio by "invid"; otherwise the stored
            // "groupId" is sent as "group_id".
            if (isIndividualView) {
                params.put("invid", currentInvestorId);
            } else {
                params.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
            }

            // Every callback path below dismisses this dialog, so it closes on success, on an
            // error response and on failure.
            Utility.showProgressDialog(getActivity());

            // 120 is passed through to RestClient.callService as it stands. The callback is
            // wrapped in GenericCallBackWrapper, which receives the activity as well.
            RestClient.callService(getActivity(), 120, params, new GenericCallBackWrapper(getActivity(), new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    // The dialog is dismissed before parsing, so it closes even when the body is
                    // null or the JSON is malformed.
                    Utility.dismissProgressDialog();

                    if (response.body() != null) {

                        try {
                            JSONObject resultJsonObject = new JSONObject(response.body().toString());

                            // getInt throws JSONException when "code" is missing, and that
                            // exception is caught below; codes other than 1 are ignored without a
                            // message.
                            int code = resultJsonObject.getInt("code");

                            if (code == 1) { // handle success response

                                JSONArray jsonArray = resultJsonObject.getJSONArray("results");
                                // Only the first element of "results" is used; an empty array
                                // throws JSONException, which is caught below.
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

                    // An error response only closes the dialog and shows no message from this
                    // fragment.
                    Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    // getActivity() is null once the fragment is detached, so the toast is shown
                    // only while it is still attached.
                    if (getActivity() != null)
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

            // Collects total current value per asset type across every group's "subdata" entries,
            // since one asset type can appear under several groups.
            Map<String, Double> mapAsset = new HashMap();

            JSONArray jsonArray = jsonObject.getJSONArray("data");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                JSONArray jsonArray1 = jsonObject1.getJSONArray("subdata");

                for (int j = 0;j < jsonArray1.length(); j++) {

                    JSONObject data = jsonArray1.getJSONObject(j);

                    // Thousands separators are removed before parsing; for example, "1,25,000.50"
                    // becomes 125000.5.
                    double cval = Double.parseDouble(data.getString("cval").replace(",",""));

                    String assetType = data.getString("assettype");

                    // The first value for an asset type starts from 0.0, and later ones add to the
                    // running sum.
                    double sum = mapAsset.containsKey(assetType) ? mapAsset.get(assetType) : 0.0;

                    mapAsset.put(assetType, (sum + cval));
                }
            }

            // The grand total across all asset types is the denominator for every percentage
            // below.
            Double totalAmount = 0.0;

            for (String key : mapAsset.keySet()) {
                totalAmount += mapAsset.get(key);
            }

            //Finds asset allocation in percentage
            for (String key : mapAsset.keySet()) {

                // For example, Equity 150000 and Debt 50000 give a total of 200000, so Equity is
                // 75.0 and Debt is 25.0.
                double d = (mapAsset.get(key) / totalAmount) * 100;
                AssetClassModel assetClassModel = null;

                // An existing model is reused so the suggested value parsed in init() stays on the
                // same row.
                if (assetClassMap.containsKey(key)) {
                    assetClassModel = assetClassMap.get(key);
                }

                if (assetClassModel == null) {
                    assetClassModel = new AssetClassModel();
                }

                // Rounding goes through the formatter and back to a double; for example, 1/3 of
                // the total gives 33.333..., which becomes 33.33.
                double percentage = Double.parseDouble(decimalFormat.format(d));

                if (percentage > 0.0) {
                    // Appending "%" to a double shows whole numbers with ".0", so 75 is shown as
                    // "75.0%" while 33.33 is shown as "33.33%".
                    assetClassModel.setActualValuePerc(Double.parseDouble(decimalFormat.format(percentage)) + "%");
                } else {
                    // Zero and negative results are shown as a plain "0%".
                    assetClassModel.setActualValuePerc("0%");
                }

                // Asset types that were not in the suggested list are added at the end of the map,
                // after all suggested rows.
                assetClassMap.put(key, assetClassModel);
            }

            // The whole list is refreshed, because rows may have been added as well as changed.
            assetAllocationAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean backPressed() {
        // Returns false on every call; the fragment does no back handling of its own.
        return false;
    }


    /**
     * Reads assetClassMap from the enclosing fragment instead of keeping its own copy, so it shows
     * whatever the map holds when the list is next laid out.
     */
    private class AssetAllocationAdapter extends RecyclerView.Adapter<AssetAllocationAdapter.AssetAllocationItemHolder> {

        private static final int HEADER_VIEW = 0;
        private static final int ITEM_VIEW = 1;

        @Override
        public AssetAllocationItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v;

            // Uses the same Config condition as onCreateView, so row layouts match the screen
            // layout.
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

                // The entry set is copied into a list on each bind so it can be indexed by
                // position. Iteration order of the LinkedHashMap gives the row order.
                Set<Map.Entry<String, AssetClassModel>> entrySet = assetClassMap.entrySet();
                Map.Entry<String, AssetClassModel> entry = new ArrayList<Map.Entry<String, AssetClassModel>>(entrySet).get(position);

                holder.tvAssetType.setText(entry.getKey());

                // A null suggested value means the asset type came only from the portfolio data.
                if (entry.getValue().getSuggestValuePerc() == null) {
                    holder.tvSuggested.setText("0%");
                } else {
                    holder.tvSuggested.setText(entry.getValue().getSuggestValuePerc());
                }

                // A null actual value means the asset type was only in the suggested list, or the
                // portfolio response has not been processed yet.
                if (entry.getValue().getActualValuePerc() == null) {
                    holder.tvActual.setText("0%");
                } else {
                    holder.tvActual.setText(entry.getValue().getActualValuePerc());
                }
            } catch (Exception  e) { }
        }

        @Override
        public int getItemCount() {

            // One row per map entry, with no separate header row.
            if (assetClassMap != null) {
                return assetClassMap.size();
            } else {
                return 0;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets its own view type, so RecyclerView never reuses a holder made
            // for one position at another position.
            return position;
        }

        private class AssetAllocationItemHolder extends RecyclerView.ViewHolder {

            private TextView tvAssetType, tvSuggested, tvActual;

            /**
             * Looks up the three text views once per holder so onBindViewHolder only sets their
             * text.
             */
            private AssetAllocationItemHolder(View itemView) {
                super(itemView);
                tvAssetType = (TextView) itemView.findViewById(R.id.tvAssetType);
                tvActual = (TextView) itemView.findViewById(R.id.tvActual);
                tvSuggested = (TextView) itemView.findViewById(R.id.tvSuggested);
            }
        }
    }

}
