/*
 * Envelope for a lump-sum order, serialized with Simple XML. The root declares the soap and bses
 * prefixes, the header field adds wsa, and the body nests LumpSumOrderBody and then LumpSumOrder.
 * A caller sets aHeader's action and to, then the public order fields, and serializes the whole
 * object. The private fields have no setters, so their initial values go out on every order.
 */
package com.fenvora.finnsys.model.bse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * SOAP 1.2 envelope of orderEntryParam, a lump-sum purchase or a redemption.
 */
@Root(name = "soap:Envelope")
@NamespaceList({
        // This bses URI is shared with SwitchOrderRequest and MFOrderGetPasswordRequest, and
        // differs from the one used by the MFAPI and mandate envelopes.
        @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope", prefix = "soap"),
        @Namespace(reference = "http://bsestarmf.in/", prefix = "bses")
})
public class LumpSumOrderRequest {

    @NamespaceList({
            @Namespace(reference = "http://www.w3.org/2005/08/addressing", prefix = "wsa")
    })
    @Element(name = "soap:Header")
    public Header aHeader = new Header();

    // Body and order are created with the envelope, so callers write straight into body.object
    // without null checks.
    @Element(name = "soap:Body")
    public LumpSumOrderBody body = new LumpSumOrderBody();

    // Fields are declared in the order of their letter prefixes, which is the order of the elements.
    public static class LumpSumOrder {
        @Element(name = "bses:TransCode")
        private String aTransCode = "NEW";
        /**
         * Each element is required by default, so any public field still null when written, such
         * as bTransNo, dUserId, eMemberId, fClientCode, gSchemeCode, hBuySell, nFolioNo, sEUIN or
         * xPassword, makes serialization fail.
         */
        @Element(name = "bses:TransNo")
        public String bTransNo;
        @Element(name = "bses:OrderId")
        private String cOrderId = "";
        @Element(name = "bses:UserID")
        public String dUserId;
        @Element(name = "bses:MemberId")
        public String eMemberId;
        @Element(name = "bses:ClientCode")
        public String fClientCode;
        @Element(name = "bses:SchemeCd")
        public String gSchemeCode;
        @Element(name = "bses:BuySell")
        public String hBuySell;
        /**
         * Public with a default of FRESH, so a caller may override it; if it is left alone, the
         * order goes out as FRESH.
         */
        @Element(name = "bses:BuySellType")
        public String iBuySellType = "FRESH";
        @Element(name = "bses:DPTxn")
        private String jDPTxn = "P";
        /**
         * Amount and quantity start empty, so the one the caller does not set goes out empty.
         */
        @Element(name = "bses:OrderVal")
        public String kOrderVal = "";
        @Element(name = "bses:Qty")
        public String lQty = "";
        /**
         * Sent as N unless the caller replaces it; the string is passed through unchecked.
         */
        @Element(name = "bses:AllRedeem")
        public String mAllRedeem = "N";
        @Element(name = "bses:FolioNo")
        public String nFolioNo;
        @Element(name = "bses:Remarks")
        private String oRemarks = "";
        @Element(name = "bses:KYCStatus")
        private String pKYCStatus = "Y";
        @Element(name = "bses:RefNo")
        private String qRefNo = "";
        @Element(name = "bses:SubBrCode")
        private String rSubBrCode = "";
        @Element(name = "bses:EUIN")
        public String sEUIN;
        @Element(name = "bses:EUINVal")
        private String tEUINVal = "Y";
        @Element(name = "bses:MinRedeem")
        private String uMinRedeem = "N";
        @Element(name = "bses:DPC")
        private String vDPC = "N";
        @Element(name = "bses:IPAdd")
        private String wIPAdd = "";
        @Element(name = "bses:Password")
        public String xPassword;
        /**
         * Fixed PassKey; every envelope in this package that has a PassKey uses the same value.
         */
        @Element(name = "bses:PassKey")
        private String yPassKey = "abcd1234";
        @Element(name = "bses:Parma1")
        private String zParma1 = "";
        @Element(name = "bses:Param2")
        private String zzParam2 = "";
        @Element(name = "bses:Param3")
        private String zzzParam3 = "";
    }

    public static class LumpSumOrderBody {
        @Element(name = "bses:orderEntryParam")
        public LumpSumOrder object = new LumpSumOrder();
    }

}
