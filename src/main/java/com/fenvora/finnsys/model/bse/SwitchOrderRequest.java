/*
 * Envelope for a switch order from one scheme to another, serialized with Simple XML in the soap
 * and bses namespaces shared with LumpSumOrderRequest. SwitchOrderBody and SwitchOrder are created
 * on construction under the body. A caller sets the header and the public fields, and the private
 * fields go out with their initial values.
 */
package com.fenvora.finnsys.model.bse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * SOAP 1.2 envelope of switchOrderEntryParam.
 */
@Root(name = "soap:Envelope")
@NamespaceList({
        @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope", prefix = "soap"),
        @Namespace(reference = "http://bsestarmf.in/", prefix = "bses")
})
public class SwitchOrderRequest {

    @NamespaceList({
            @Namespace(reference = "http://www.w3.org/2005/08/addressing", prefix = "wsa")
    })
    @Element(name = "soap:Header")
    public Header aHeader = new Header();

    @Element(name = "soap:Body")
    public SwitchOrderBody body = new SwitchOrderBody();

    // Fields are declared in the order of their letter prefixes, which is the order of the elements.
    public static class SwitchOrder {
        @Element(name = "bses:TransCode")
        private String aTransCode = "NEW";
        /**
         * Every element is required, so bTransNo, dUserId, eMemberId, fClientCode, both scheme
         * codes, mAllUnitsFlag, nFolioNo, sEUIN and xPassword must all be non-null before writing,
         * or serialization fails.
         */
        @Element(name = "bses:TransNo")
        public String bTransNo;
        @Element(name = "bses:OrderId")
        private String cOrderId = "";
        @Element(name = "bses:UserId")
        public String dUserId;
        @Element(name = "bses:MemberId")
        public String eMemberId;
        @Element(name = "bses:ClientCode")
        public String fClientCode;
        @Element(name = "bses:FromSchemeCd")
        public String gFromSchemeCd;
        /**
         * Shares the g prefix with gFromSchemeCd and is declared after it, which keeps
         * FromSchemeCd ahead of ToSchemeCd in the output.
         */
        @Element(name = "bses:ToSchemeCd")
        public String gToSchemeCd;
        /**
         * Private, unlike hBuySell in the lump-sum order, so every request built from this class
         * is an SO order of type FRESH.
         */
        @Element(name = "bses:BuySell")
        private String hBuySell = "SO";
        @Element(name = "bses:BuySellType")
        private String iBuySellType = "FRESH";
        @Element(name = "bses:DPTxn")
        private String jDPTxn = "P";
        /**
         * Amount and units start empty, so the one the caller does not set goes out empty.
         */
        @Element(name = "bses:OrderVal")
        public String kOrderVal = "";
        @Element(name = "bses:SwitchUnits")
        public String lSwitchUnits = "";
        /**
         * Has no default, unlike mAllRedeem in the lump-sum order, so it must be set on every
         * switch.
         */
        @Element(name = "bses:AllUnitsFlag")
        public String mAllUnitsFlag;
        @Element(name = "bses:FolioNo")
        public String nFolioNo;
        @Element(name = "bses:Remarks")
        private String oRemarks = "";
        @Element(name = "bses:KYCStatus")
        private String pKYCStatus = "Y";
        @Element(name = "bses:SubBrCode")
        private String rSubBrCode = "";
        @Element(name = "bses:EUIN")
        public String sEUIN;
        @Element(name = "bses:EUINVal")
        private String tEUINVal = "Y";
        @Element(name = "bses:MinRedeem")
        private String uMinRedeem = "N";
        @Element(name = "bses:IPAdd")
        private String wIPAdd = "";
        @Element(name = "bses:Password")
        public String xPassword;
        /**
         * Fixed PassKey, the same value sent by the other envelopes in this package.
         */
        @Element(name = "bses:PassKey")
        private String yPassKey = "abcd1234";
        @Element(name = "bses:Param1")
        private String zParam1 = "";
        @Element(name = "bses:Param2")
        private String zzParam2 = "";
        @Element(name = "bses:Param3")
        private String zzzParam3 = "";
    }

    public static class SwitchOrderBody {
        @Element(name = "bses:switchOrderEntryParam")
        public SwitchOrder object = new SwitchOrder();
    }

}
