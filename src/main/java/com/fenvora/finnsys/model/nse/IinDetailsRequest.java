/*
 * Same four optional elements as AdditionalBankMandateRequest: applicationId, brokerCode, password
 * and iin, named after the fields, with null ones omitted. Values are set only through the
 * setters.
 */
package com.fenvora.finnsys.model.nse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class IinDetailsRequest {

    @Element(required = false)
    private String applicationId, brokerCode, password, iin;

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setBrokerCode(String brokerCode) {
        this.brokerCode = brokerCode;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }
}
