/*
 * Holds one investment holding as a plain mutable bean: scheme, asset and risk labels, folio and
 * joint-holder names, dates, NAV and unit figures, and the SIP, STP and expanded flags. Each
 * accessor only reads or writes its own field. Nothing is validated, rounded or derived here, and
 * any object field stays null until a caller sets it. Instances can be written with Java
 * serialization, which carries every non-transient field, including the expanded flag.
 */
package com.fenvora.finnsys.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape. Adding, removing
 * or retyping a field changes that value, and older serialized instances then fail to read back.
 */
public class InvestmentBean implements Serializable {

    /**
     * Dates, currentNav, changeFromYesterday and xirr are kept as raw text. Nothing here parses
     * them, so a caller doing arithmetic or date comparison must parse them itself and handle
     * null.
     */
    private String investorName, schemeName, schemeType, assetType, schemeObjective, riskCategory,
            startDate, lastTransactionDate, materialiseDate, mappedGoalName,
            currentNav, currentNavDate, changeFromYesterday, xirr,
            folioNumber, amcId, actualFolio, joint_name1, joint_name2;
    /**
     * These ids are boxed and start as null. Unboxing an unset id, for example comparing
     * getSchemeId() with == against an int, throws NullPointerException.
     */
    private Integer schemeId, assetTypeId, schemeTypeId;
    /**
     * Each figure is set on its own. The bean never computes currentValue from nav times
     * balanceUnits, or profiltLoss from currentValue minus costValue, so keeping them consistent
     * is up to whoever fills it.
     */
    private Double nav, balanceUnits, currentValue, costValue, profiltLoss, highValue, lowValue;
    private boolean isSIP, isSTP;
    /**
     * The explicit false matches the default, and only setExpanded changes it. It is serialized
     * along with the financial fields.
     */
    private boolean isExpanded = false;

    public String getInvestorName() {
        return investorName;
    }

    public void setInvestorName(String investorName) {
        this.investorName = investorName;
    }

    public String getFolioNumber() {
        return folioNumber;
    }

    public void setFolioNumber(String folioNumber) {
        this.folioNumber = folioNumber;
    }

    public Integer getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Integer schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getSchemeType() {
        return schemeType;
    }

    public void setSchemeType(String schemeType) {
        this.schemeType = schemeType;
    }

    public String getAssetType() {
        return assetType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public String getRiskCategory() {
        return riskCategory;
    }

    public void setRiskCategory(String riskCategory) {
        this.riskCategory = riskCategory;
    }

    public Double getNav() {
        return nav;
    }

    public void setNav(Double nav) {
        this.nav = nav;
    }

    public Double getBalanceUnits() {
        return balanceUnits;
    }

    public void setBalanceUnits(Double balanceUnits) {
        this.balanceUnits = balanceUnits;
    }

    public String getXirr() {
        return xirr;
    }

    public void setXirr(String xirr) {
        this.xirr = xirr;
    }

    public Double getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Double currentValue) {
        this.currentValue = currentValue;
    }

    public String getLastTransactionDate() {
        return lastTransactionDate;
    }

    public void setLastTransactionDate(String lastTransactionDate) {
        this.lastTransactionDate = lastTransactionDate;
    }

    /**
     * With the is-prefix, JavaBeans introspection names this property SIP, not isSIP, because a
     * name whose first two letters are capitals keeps its case.
     */
    public boolean isSIP() {
        return isSIP;
    }

    public void setSIP(boolean SIP) {
        isSIP = SIP;
    }

    /**
     * The same naming rule as isSIP applies, so the property is STP.
     */
    public boolean isSTP() {
        return isSTP;
    }

    public void setSTP(boolean STP) {
        isSTP = STP;
    }

    public String getMappedGoalName() {
        return mappedGoalName;
    }

    public void setMappedGoalName(String mappedGoalName) {
        this.mappedGoalName = mappedGoalName;
    }

    public Double getHighValue() {
        return highValue;
    }

    public void setHighValue(Double highValue) {
        this.highValue = highValue;
    }

    public Double getLowValue() {
        return lowValue;
    }

    public void setLowValue(Double lowValue) {
        this.lowValue = lowValue;
    }

    public Double getCostValue() {
        return costValue;
    }

    public void setCostValue(Double costValue) {
        this.costValue = costValue;
    }

    public Integer getSchemeTypeId() {
        return schemeTypeId;
    }

    public void setSchemeTypeId(Integer schemeTypeId) {
        this.schemeTypeId = schemeTypeId;
    }

    public Integer getAssetTypeId() {
        return assetTypeId;
    }

    public void setAssetTypeId(Integer assetTypeId) {
        this.assetTypeId = assetTypeId;
    }

    public String getMaterialiseDate() {
        return materialiseDate;
    }

    public void setMaterialiseDate(String materialiseDate) {
        this.materialiseDate = materialiseDate;
    }

    public String getCurrentNavDate() {
        return currentNavDate;
    }

    public void setCurrentNavDate(String currentNavDate) {
        this.currentNavDate = currentNavDate;
    }

    public String getChangeFromYesterday() {
        return changeFromYesterday;
    }

    public void setChangeFromYesterday(String changeFromYesterday) {
        this.changeFromYesterday = changeFromYesterday;
    }

    public String getSchemeObjective() {
        return schemeObjective;
    }

    public void setSchemeObjective(String schemeObjective) {
        this.schemeObjective = schemeObjective;
    }

    public String getCurrentNav() {
        return currentNav;
    }

    public void setCurrentNav(String currentNav) {
        this.currentNav = currentNav;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public Double getProfiltLoss() {
        return profiltLoss;
    }

    public void setProfiltLoss(Double profiltLoss) {
        this.profiltLoss = profiltLoss;
    }

    public String getAmcId() {
        return amcId;
    }

    public void setAmcId(String amcId) {
        this.amcId = amcId;
    }

    public String getActualFolio() {
        return actualFolio;
    }

    public void setActualFolio(String actualFolio) {
        this.actualFolio = actualFolio;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    /**
     * The underscored names carry into the accessors, so bean tools see properties joint_name1 and
     * joint_name2. Renaming the field alone leaves these method names unchanged.
     */
    public String getJoint_name1() {
        return joint_name1;
    }

    public void setJoint_name1(String joint_name1) {
        this.joint_name1 = joint_name1;
    }

    public String getJoint_name2() {
        return joint_name2;
    }

    public void setJoint_name2(String joint_name2) {
        this.joint_name2 = joint_name2;
    }
}
