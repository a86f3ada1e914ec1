/*
 * Converts org.json arrays and objects into Java lists and InvestmentBean or InvestorIinBean
 * objects. Each list method walks its array by index. An element that cannot be read as a
 * JSONObject is logged and skipped without stopping the loop, so a result can be shorter than its
 * input. convertToInvestmentList builds every entry through convertToInvestmentBean and then keeps
 * or drops it according to its balance units.
 */
package com.fenvora.finnsys.common;

import com.fenvora.finnsys.model.InvestmentBean;
import com.fenvora.finnsys.model.InvestorIinBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversionHelper {

    public static List<JSONObject> convertToGoalsList(JSONArray goalsArray) {

        List<JSONObject> goalsList = new ArrayList<>();

        for (int i = 0; i < goalsArray.length(); i++) {
            try {
                JSONObject jsonObject = goalsArray.getJSONObject(i);
                goalsList.add(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return goalsList;
    }

    //Redeemed investments have no balance units left
    public static List<InvestmentBean> convertToInvestmentList(JSONArray array, boolean isRedeemed) {
        List<InvestmentBean> investmentList = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            try {
                InvestmentBean investmentBean = convertToInvestmentBean(array.getJSONObject(i));
                // Example: a balance of 0 is kept only when isRedeemed is true, and a balance of
                // 12.5 only when it is false. A negative balance is dropped in both modes.
                if (isRedeemed) {
                    if (investmentBean.getBalanceUnits() == 0) {
                        investmentList.add(investmentBean);
                    }
                } else {
                    if (investmentBean.getBalanceUnits() > 0) {
                        investmentList.add(investmentBean);
                    }
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        return investmentList;
    }

    /**
     * Each absent key falls back to a default, "-" for text and 0 for numbers. The three money
     * fields are parsed from text separately below.
     */
    public static InvestmentBean convertToInvestmentBean(JSONObject jsonObject) {
        InvestmentBean investmentBean = new InvestmentBean();

        investmentBean.setInvestorName(jsonObject.optString("invname", "-"));
        investmentBean.setFolioNumber(jsonObject.optString("folio", "-"));
        investmentBean.setSchemeName(jsonObject.optString("schemename", "-"));
        investmentBean.setNav(jsonObject.optDouble("currnav", 0));
        investmentBean.setSchemeId(jsonObject.optInt("schemeid", 0));
        investmentBean.setAssetType(jsonObject.optString("assettype", "-"));
        investmentBean.setAssetTypeId(jsonObject.optInt("assettypeid", 0));
        investmentBean.setBalanceUnits(jsonObject.optDouble("balunits", 0));
        investmentBean.setSchemeType(jsonObject.optString("schemetype", "-"));
        investmentBean.setSchemeTypeId(jsonObject.optInt("schemetypeid", 0));
        investmentBean.setCurrentNavDate(jsonObject.optString("currnavdate", "-"));
        // Reads "lasttxndate" first, then "lasttxndt", then "-", so either key spelling fills the
        // same field.
        investmentBean.setLastTransactionDate(jsonObject.optString("lasttxndate", jsonObject.optString("lasttxndt", "-")));
        investmentBean.setStartDate(jsonObject.optString("stdt", "-"));
        investmentBean.setMaterialiseDate(jsonObject.optString("matdate", "-"));
        investmentBean.setXirr(jsonObject.optString("xirr", "-"));

        // Commas are stripped before parsing, so "1,25,000.50" becomes 125000.5. If parsing fails,
        // the setter is skipped and the bean keeps its existing value.
        String costValue = jsonObject.optString("purcost", "0").replace(",", "");
        try {
            double value = Double.parseDouble(costValue);
            investmentBean.setCostValue(value);
        } catch (Exception exception) {

        }

        // A missing "currval" gives "-", which fails to parse, so the current value is left unset
        // rather than set to zero. A missing "purcost" gives "0", which parses to 0.
        String currentValue = jsonObject.optString("currval", "-").replace(",", "");
        try {
            double value = Double.parseDouble(currentValue);
            investmentBean.setCurrentValue(value);
        } catch (Exception exception) {

        }

        // With no fallback given, optBoolean returns false when "issip" is absent or cannot be
        // read as a boolean.
        investmentBean.setSIP(jsonObject.optBoolean("issip"));
        investmentBean.setMappedGoalName(jsonObject.optString("gname", "-"));
        investmentBean.setAmcId(jsonObject.optString("amc_id", "-"));

        String profitLoss = jsonObject.optString("pl", "-").replace(",", "");
        try {
            double value = Double.parseDouble(profitLoss);
            investmentBean.setProfiltLoss(value);
        } catch (Exception exception) {

        }

        investmentBean.setActualFolio(jsonObject.optString("actualfolio", "-"));

        // The value is set only when the key is present and not JSON null; otherwise the bean
        // keeps its existing value.
        if(jsonObject.has("change") && !jsonObject.isNull("change")) {
            investmentBean.setChangeFromYesterday(jsonObject.optString("change", "-"));
        }

        // Unlike "change", this key is checked only for presence, so a JSON null here still
        // reaches the setter.
        if(jsonObject.has("schemeobj")) {
            investmentBean.setSchemeObjective(jsonObject.optString("schemeobj", "-"));
        }

        return investmentBean;
    }

    /**
     * The same investorName is passed to every bean built from the array.
     */
    public static List<InvestorIinBean> convertToInvestorIinList(String investorName, JSONArray array) {
        List<InvestorIinBean> investorIinBeans = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            try {
                InvestorIinBean investorIinBean = new InvestorIinBean(investorName, array.getJSONObject(i));
                investorIinBeans.add(investorIinBean);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return investorIinBeans;
    }
}
