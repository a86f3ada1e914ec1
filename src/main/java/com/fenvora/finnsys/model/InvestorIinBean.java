/*
 * Builds an investor record from one JSON object whose keys depend on the exchange. A second
 * key-value source then fills in the holding, tax, nominee and bank details. The constructor sets
 * the identity fields, while setAdditionalData sets the rest and overwrites pan and bankAccount.
 * Whichever of the two runs last therefore decides those two values.
 */
package com.fenvora.finnsys.model;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InvestorIinBean {

    private Long investorId;
    private String investorName, iin, holding, pan, taxStatus, nominee, bankAccount, branchCity, iinTag, codeTag;
    private boolean isIinActive;
    private boolean isExpanded;

    /**
     * A missing required key (INV_ID, INV_NAME, IIN, IS_IIN_ACTIVE or CODE) throws JSONException,
     * which is caught and printed. Every field read after that point stays null or false,
     * including the tags, while isExpanded is still set to false after the catch.
     */
    public InvestorIinBean(String exchange, JSONObject jsonObject) {
        try {
            investorId = jsonObject.getLong("INV_ID");
            investorName = jsonObject.getString("INV_NAME");
            // The comparison ignores case, so "nse" also takes this branch. Any other value, null
            // included, takes the else branch.
            if ("NSE".equalsIgnoreCase(exchange)) {
                iin = jsonObject.getString("IIN");
                // Only an exact "Y" counts as active, so "y" or "N" gives false.
                isIinActive = "Y".equals(jsonObject.getString("IS_IIN_ACTIVE"));
            } else {
                // These are read before CODE, so they survive even if CODE is missing and the read
                // below throws.
                setBankAccount(jsonObject.optString("BANK_AC_NO", ""));
                setPan(jsonObject.optString("PAN_NO", ""));
                iin = jsonObject.getString("CODE");
                isIinActive = true;
            }
            iinTag = jsonObject.optString("IIN_TAG", "");
            codeTag = jsonObject.optString("CODE_TAG", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        isExpanded = false;
    }

    public Long getInvestorId() {
        return investorId;
    }

    public void setInvestorId(Long investorId) {
        this.investorId = investorId;
    }

    public String getInvestorName() {
        return investorName;
    }

    public void setInvestorName(String investorName) {
        this.investorName = investorName;
    }

    public String getIin() {
        return iin;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }

    public boolean isIinActive() {
        return isIinActive;
    }

    public void setIinActive(boolean iinActive) {
        isIinActive = iinActive;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public String getHolding() {
        return holding;
    }

    public void setHolding(String holding) {
        this.holding = holding;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getTaxStatus() {
        return taxStatus;
    }

    public void setTaxStatus(String taxStatus) {
        this.taxStatus = taxStatus;
    }

    public String getNominee() {
        return nominee;
    }

    public void setNominee(String nominee) {
        this.nominee = nominee;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getBranchCity() {
        return branchCity;
    }

    public void setBranchCity(String branchCity) {
        this.branchCity = branchCity;
    }

    public String getIinTag() {
        return iinTag;
    }

    public void setIinTag(String iinTag) {
        this.iinTag = iinTag;
    }

    public String getCodeTag() {
        return codeTag;
    }

    public void setCodeTag(String codeTag) {
        this.codeTag = codeTag;
    }

    /**
     * A missing key yields null, and bankAccount reads "null - null" when both BANK_NAME and AC_NO
     * are absent. The nominee is chosen by key presence, not value. With NOM1_NAME and NOM2_NAME
     * present it becomes "2 (Multiple)", and a NOM3_NAME key mapped to null still gives "3
     * (Multiple)".
     */
    public void setAdditionalData(Map<String, String> data) {
        holding = data.get("HOLD_NATURE_DESC");
        pan = data.get("FH_PAN_NO");
        taxStatus = data.get("TAX_STATUS_DESC");
        bankAccount = data.get("BANK_NAME") + " - " + data.get("AC_NO");
        branchCity = data.get("BRANCH_CITY");
        if (data.containsKey("NOM3_NAME")) {
            nominee = "3 (Multiple)";
        } else if (data.containsKey("NOM2_NAME")) {
            nominee = "2 (Multiple)";
        } else {
            nominee = data.get("NOM1_NAME");
        }
    }
}
