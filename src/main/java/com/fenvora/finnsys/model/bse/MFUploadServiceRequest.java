/*
 * Envelope whose header, body and MFApi are all created on construction, so a caller fills aHeader
 * and the four MFApi strings in place. Every element is required, so none of them may be null when
 * the object is serialized.
 */
package com.fenvora.finnsys.model.bse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * SOAP 1.2 envelope of MFAPI. The flag selects the operation and param carries its pipe-separated
 * values.
 */
@Root(name = "soap:Envelope")
@NamespaceList({
        @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope", prefix = "soap"),
        @Namespace(reference = "http://www.bsestarmf.in/2016/01/", prefix = "bses")
})
public class MFUploadServiceRequest {

    @NamespaceList({
            @Namespace(reference = "http://www.w3.org/2005/08/addressing", prefix = "wsa")
    })
    @Element(name = "soap:Header")
    public Header aHeader = new Header();

    @Element(name = "soap:Body")
    public MFApiBody body = new MFApiBody();

    public static class MFApi {
        @Element(name = "bses:Flag")
        public String aFlag;
        @Element(name = "bses:UserId")
        public String bUserId;
        /**
         * Written as the EncryptedPassword element, but the class applies no encryption; it sends
         * exactly the string the caller assigns.
         */
        @Element(name = "bses:EncryptedPassword")
        public String cPassword;
        @Element(name = "bses:param")
        public String param;
    }

    public static class MFApiBody {
        @Element(name = "bses:MFAPI")
        public MFApi object = new MFApi();
    }

}
