/*
 * Holds the credentials and client details for a channel login as plain strings set through
 * setters.
 */
package com.fenvora.finnsys.model.request;

public class ChannelLoginRequest {

    /**
     * With no getters, these are read only by reflection; nothing here requires any field, so an
     * unset one stays null.
     */
    private String userName, password, arn, investorId, platform, appName, appVersion;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
