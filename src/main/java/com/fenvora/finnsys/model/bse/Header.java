package com.fenvora.finnsys.model.bse;

import org.simpleframework.xml.Element;

/**
 * WS-Addressing header of the SOAP envelopes. The wsa prefix is declared on the field that
 * holds the header.
 */
public class Header {
    @Element(name = "wsa:Action")
    public String action;
    @Element(name = "wsa:To")
    public String to;
}
