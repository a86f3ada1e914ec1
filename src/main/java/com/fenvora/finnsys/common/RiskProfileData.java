/*
 * Each getter builds a new label-to-code map on every call through getMap. Because a LinkedHashMap
 * sits behind the HashMap type, iterating the map yields the labels in the order they were passed.
 * One RequestParams holder is kept per instance.
 */
package com.fenvora.finnsys.common;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Answers offered by the risk profile questionnaire, each mapped from its label to the code sent
 * to riskprofiling.basic/detail. Codes run from 1 in the order shown; in the second page a higher
 * code means a greater appetite for risk.
 */
public class RiskProfileData {

    /**
     * getRequestParams returns this same object on every call, so anything set on it persists for
     * the life of this RiskProfileData.
     */
    private RequestParams requestParams = new RequestParams();

    public static class RequestParams {
    }

    /**
     * Each label maps to its one-based position as text. For example, getMap("No", "Yes, with a
     * home loan", "Yes, without a loan") maps them to "1", "2" and "3". A repeated label would
     * keep its first position but take the later code.
     */
    private static HashMap<String, String> getMap(String... labels) {
        // The declared type is HashMap, but the insertion order still holds for iteration because
        // the object is a LinkedHashMap.
        HashMap<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < labels.length; i++) {
            map.put(labels[i], String.valueOf(i + 1));
        }
        return map;
    }

    public RequestParams getRequestParams() {
        return requestParams;
    }

    public HashMap<String, String> getQualificationMap() {
        return getMap("Under Graduate", "Graduate", "Post Graduate", "Professional");
    }

    public HashMap<String, String> getOccupationMap() {
        return getMap("Salaried", "Business", "Professional", "Retired", "Others");
    }

    public HashMap<String, String> getEmploymentLevelMap() {
        return getMap("Junior", "Middle", "Senior", "Top");
    }

    public HashMap<String, String> getEarningMembersMap() {
        // Here the labels are digits too, and they differ from the codes only at the last entry:
        // "More than 3" sends "4".
        return getMap("1", "2", "3", "More than 3");
    }

    public HashMap<String, String> getDependentMembersMap() {
        return getMap("None", "1 - 2", "3 - 4", "More than 4");
    }

    public HashMap<String, String> getIssHavingOwnHomeMap() {
        return getMap("No", "Yes, with a home loan", "Yes, without a loan");
    }

    public HashMap<String, String> getHowMuchSaveMap() {
        return getMap("Less than 10% of income", "10% - 20% of income", "20% - 30% of income", "More than 30% of income");
    }

    public HashMap<String, String> getHowMuchSavingsMap() {
        return getMap("Less than 3 months of expenses", "3 - 6 months of expenses", "6 - 12 months of expenses", "More than 12 months of expenses");
    }

    public HashMap<String, String> getExpectationsMap() {
        return getMap("Keep my capital safe", "Regular income with low risk", "Balanced growth", "Maximum growth");
    }

    public HashMap<String, String> getInvestmentDecisionsMap() {
        return getMap("Sell all if the market falls 20%", "Sell some", "Hold", "Buy more");
    }

    public HashMap<String, String> getDefineRiskMap() {
        return getMap("Loss", "Uncertainty", "Opportunity", "Thrill");
    }
}
