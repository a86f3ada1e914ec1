/*
 * Maps an xsip order entry onto a SOAP 1.2 envelope for the Simple XML framework. The root
 * declares the soap and bses prefixes, the header carries the wsa namespace, and the body wraps a
 * single SipOrder. Callers fill the public fields of body.object before serializing. The private
 * fields have no setters here, so they are written with their initial values.
 */
package com.fenvora.finnsys.model.bse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "soap:Envelope")
@NamespaceList({
        @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope", prefix = "soap"),
        @Namespace(reference = "http://bsestarmf.in/", prefix = "bses")
})
public class SipOrderRequest {

    // The wsa prefix is declared on the header element only, so it is in scope there and in its
    // children but not in the body.
    @NamespaceList({
            @Namespace(reference = "http://www.w3.org/2005/08/addressing", prefix = "wsa")
    })
    @Element(name = "soap:Header")
    public Header aHeader = new Header();

    @Element(name = "soap:Body")
    public SipOrderBody body = new SipOrderBody();

    // The letter prefixes of the field names keep the elements in the order the service expects.
    public static class SipOrder {
        @Element(name = "bses:UniqueRefNo")
        public String bUniqueRefNo;
        @Element(name = "bses:SchemeCode")
        public String cSchemeCode;
        @Element(name = "bses:MemberCode")
        public String dMemberCode;
        @Element(name = "bses:ClientCode")
        public String eClientCode;
        @Element(name = "bses:UserId")
        public String fUserId;
        @Element(name = "bses:StartDate")
        public String jStartDate;
        @Element(name = "bses:FrequencyType")
        public String kFrequencyType;
        @Element(name = "bses:InstallmentAmount")
        public String mInstallmentAmount;
        @Element(name = "bses:NoOfInstallment")
        public long nNoOfInstallment;
        @Element(name = "bses:FolioNo")
        public String pFolioNo;
        @Element(name = "bses:Euin")
        public String uEuin;
        @Element(name = "bses:Password")
        public String zPassword;
        @Element(name = "bses:MandateID")
        public String sMandateID = "";
        @Element(name = "bses:Param2")
        public String zzzParam2 = "";
        @Element(name = "bses:FrequencyAllowed")
        private String lFrequencyAllowed = "1";
        @Element(name = "bses:EuinVal")
        private String vEuinVal = "Y";
        @Element(name = "bses:DPC")
        private String wDPC = "N";
        @Element(name = "bses:XsipRegID")
        private String xXsipRegID = "";
        @Element(name = "bses:IPAdd")
        private String yIPAdd = "";
        @Element(name = "bses:PassKey")
        private String zzPassKey = "abcd1234";
        @Element(name = "bses:SubberCode")
        private String tSubberCode = "";
        @Element(name = "bses:Remarks")
        private String oRemarks = "";
        @Element(name = "bses:FirstOrderFlag")
        private String qFirstOrderFlag = "Y";
        @Element(name = "bses:Brokerage")
        private String rBrokerage = "";
        @Element(name = "bses:InternalRefNo")
        private String gInternalRefNo = "";
        @Element(name = "bses:TransMode")
        private String hTransMode = "P";
        @Element(name = "bses:DpTxnMode")
        private String iDpTxnMode = "P";
        /**
         * The a prefix sorts first, so TransactionCode is written before UniqueRefNo even though
         * it is declared near the end. Likewise zPassword precedes zzPassKey, which precedes
         * zzzParam1 to zzzParam3. A new field needs a prefix that sorts it into the position the
         * service expects.
         */
        @Element(name = "bses:TransactionCode")
        private String aTransactionCode = "NEW";
        @Element(name = "bses:Param1")
        private String zzzParam1 = "";
        @Element(name = "bses:Param3")
        private String zzzParam3 = "";
    }

    public static class SipOrderBody {
        @Element(name = "bses:xsipOrderEntryParam")
        public SipOrder object = new SipOrder();
    }

}
