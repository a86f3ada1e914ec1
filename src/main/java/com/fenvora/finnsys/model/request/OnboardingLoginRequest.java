/*
 * Holds login or sign-up details plus a nested captcha object built with the request. The nested
 * object has no setter, so its id and text are filled through its getter.
 */
package com.fenvora.finnsys.model.request;

public class OnboardingLoginRequest {

    /**
     * All eight strings are set independently; nothing requires email or userName, so either may
     * stay null.
     */
    private String email, userName, password, name, channelId, phone, arn, investorId;
    private SignzyCaptchaResponse signzyCaptchaResponse = new SignzyCaptchaResponse();

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public SignzyCaptchaResponse getSignzyCaptchaResponse() {
        return signzyCaptchaResponse;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }

    public static class SignzyCaptchaResponse {
        /**
         * Both start null; they are set separately and nothing checks that they arrive together.
         */
        private String id, text;

        public void setId(String id) {
            this.id = id;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
