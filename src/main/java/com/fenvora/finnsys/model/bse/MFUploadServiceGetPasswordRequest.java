/*
 * Envelope for getPassword in the bses namespace shared with MFUploadServiceRequest and the
 * mandate envelopes. It differs from MFOrderGetPasswordRequest by that namespace and by a MemberId
 * element between UserId and Password. The header, aUserId, bMemberId and cPassword must be set
 * before serialization, since every element is required.
 */
package com.fenvora.finnsys.model.bse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "soap:Envelope")
@NamespaceList({
        @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope", prefix = "soap"),
        @Namespace(reference = "http://www.bsestarmf.in/2016/01/", prefix = "bses")
})
public class MFUploadServiceGetPasswordRequest {

    @NamespaceList({
            @Namespace(reference = "http://www.w3.org/2005/08/addressing", prefix = "wsa")
    })
    @Element(name = "soap:Header")
    public Header aHeader = new Header();

    @Element(name = "soap:Body")
    public GetPasswordBody body = new GetPasswordBody();

    public static class GetPassword {
        @Element(name = "bses:UserId")
        public String aUserId;
        @Element(name = "bses:MemberId")
        public String bMemberId;
        @Element(name = "bses:Password")
        public String cPassword;
        /**
         * Fixed PassKey, identical to the one sent by the order-service password request.
         */
        @Element(name = "bses:PassKey")
        private String dPassKey = "abcd1234";
    }

    public static class GetPasswordBody {
        @Element(name = "bses:getPassword")
        public GetPassword object = new GetPassword();
    }

}
