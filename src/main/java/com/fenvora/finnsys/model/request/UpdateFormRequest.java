/*
 * Generic envelope that pairs identifiers and save and type values with a payload of any type T,
 * set through setData; T fixes at compile time what the payload may be.
 */
package com.fenvora.finnsys.model.request;

public class UpdateFormRequest<T> {

    private String merchantId, save, type, arn, investorId;
    private T data;

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }
}
