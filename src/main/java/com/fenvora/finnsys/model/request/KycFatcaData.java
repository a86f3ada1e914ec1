/*
 * Wraps a type tag and a block of four declaration strings; unlike KYCFormData, the block can be
 * replaced through setKycData as well as filled in place through getKycData.
 */
package com.fenvora.finnsys.model.request;

public class KycFatcaData {

    private String type;
    private KycData kycData = new KycData();

    public void setType(String type) {
        this.type = type;
    }

    public KycData getKycData() {
        return kycData;
    }

    public void setKycData(KycData kycData) {
        this.kycData = kycData;
    }

    public static class KycData {
        /**
         * Plain strings, so the accepted values are whatever the caller writes; nothing here
         * limits them.
         */
        private String pep, rpep, residentForTaxInIndia, relatedPerson;

        public void setPep(String pep) {
            this.pep = pep;
        }

        public void setRpep(String rpep) {
            this.rpep = rpep;
        }

        public void setResidentForTaxInIndia(String residentForTaxInIndia) {
            this.residentForTaxInIndia = residentForTaxInIndia;
        }

        public void setRelatedPerson(String relatedPerson) {
            this.relatedPerson = relatedPerson;
        }
    }
}
