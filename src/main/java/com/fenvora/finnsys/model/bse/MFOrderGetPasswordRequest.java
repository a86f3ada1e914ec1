/*
 * Envelope for getPassword in the same bses namespace as LumpSumOrderRequest and
 * SwitchOrderRequest, with body and payload created on construction. A caller sets the header,
 * aUserId and bPassword, and the PassKey stays fixed. Every element is required, so these values
 * must be non-null before serialization.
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
public class MFOrderGetPasswordRequest {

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
        @Element(name = "bses:Password")
        public String bPassword;
        @Element(name = "bses:PassKey")
        private String cPassKey = "abcd1234";
    }

    public static class GetPasswordBody {
        @Element(name = "bses:getPassword")
        public GetPassword object = new GetPassword();
    }

}
