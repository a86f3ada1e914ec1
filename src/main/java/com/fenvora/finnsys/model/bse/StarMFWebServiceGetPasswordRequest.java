/*
 * Builds the access-token request, with header, body and Param created on construction. A caller
 * sets the header, aMemberId, cPassword and eUserId, while PassKey and RequestType are fixed. The
 * letter prefixes order the Param children as MemberId, PassKey, Password, RequestType, UserId,
 * which is alphabetical by element name.
 */
package com.fenvora.finnsys.model.bse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * SOAP 1.2 envelope of GetAccessToken. The members of Param are in the star namespace.
 */
@Root(name = "soap:Envelope")
@NamespaceList({
        @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope", prefix = "soap"),
        @Namespace(reference = "http://www.bsestarmf.in/2016/01/", prefix = "bses"),
        @Namespace(reference = "http://schemas.datacontract.org/2004/07/StarMFWebService", prefix = "star")
})
public class StarMFWebServiceGetPasswordRequest {

    @NamespaceList({
            @Namespace(reference = "http://www.w3.org/2005/08/addressing", prefix = "wsa")
    })
    @Element(name = "soap:Header")
    public Header aHeader = new Header();

    @Element(name = "soap:Body")
    public AccessTokenBody body = new AccessTokenBody();

    public static class AccessTokenParam {
        @Element(name = "star:MemberId")
        public String aMemberId;
        @Element(name = "star:PassKey")
        private String bPassKey = "abcd1234";
        @Element(name = "star:Password")
        public String cPassword;
        /**
         * Fixed to MANDATE, so every token requested through this class has that request type.
         */
        @Element(name = "star:RequestType")
        private String dRequestType = "MANDATE";
        @Element(name = "star:UserId")
        public String eUserId;
    }

    public static class AccessToken {
        @Element(name = "bses:Param")
        public AccessTokenParam param = new AccessTokenParam();
    }

    public static class AccessTokenBody {
        @Element(name = "bses:GetAccessToken")
        public AccessToken object = new AccessToken();
    }

}
