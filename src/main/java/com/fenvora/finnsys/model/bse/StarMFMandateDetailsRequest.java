/*
 * Envelope of MandateDetails that nests MandateDetailsBody, MandateDetails and
 * MandateDetailsParam, all created on construction. A caller sets the header, client code,
 * password, member code and end date. FromDate and MandateId are private and start empty, so they
 * are always sent empty. Every element is required, so the public fields must be non-null at
 * serialization.
 */
package com.fenvora.finnsys.model.bse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * SOAP 1.2 envelope of MandateDetails. The members of Param are in the star namespace; the
 * password is the token from GetAccessToken.
 */
@Root(name = "soap:Envelope")
@NamespaceList({
        @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope", prefix = "soap"),
        @Namespace(reference = "http://www.bsestarmf.in/2016/01/", prefix = "bses"),
        @Namespace(reference = "http://schemas.datacontract.org/2004/07/StarMFWebService", prefix = "star")
})
public class StarMFMandateDetailsRequest {

    @NamespaceList({
            @Namespace(reference = "http://www.w3.org/2005/08/addressing", prefix = "wsa")
    })
    @Element(name = "soap:Header")
    public Header aHeader = new Header();

    @Element(name = "soap:Body")
    public MandateDetailsBody body = new MandateDetailsBody();

    public static class MandateDetailsParam {
        @Element(name = "star:ClientCode")
        public String aClientCode;
        @Element(name = "star:EncryptedPassword")
        public String bPassword;
        @Element(name = "star:FromDate")
        private String cFromDate = "";
        @Element(name = "star:MandateId")
        private String dMandateId = "";
        @Element(name = "star:MemberCode")
        public String eMemberCode;
        /**
         * Only the end of the range is settable; cFromDate stays empty.
         */
        @Element(name = "star:ToDate")
        public String fToDate;
    }

    public static class MandateDetails {
        /**
         * Param itself is in bses while its children are in star, which is why the root declares
         * both prefixes.
         */
        @Element(name = "bses:Param")
        public MandateDetailsParam param = new MandateDetailsParam();
    }

    public static class MandateDetailsBody {
        @Element(name = "bses:MandateDetails")
        public MandateDetails object = new MandateDetails();
    }

}
