/*
 * Creates StAX readers from one shared Woodstox factory that is configured once, when the class
 * loads.
 */
package com.ellelia.selenic.xml;

import com.ctc.wstx.stax.WstxInputFactory;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class StaxUtil {

    private static final XMLInputFactory STAX_INPUT_FACTORY = new WstxInputFactory();
    static {
        // With DTD support, entity replacement and external entities all off, readers report
        // entity references as events instead of expanding them and load nothing external.
        STAX_INPUT_FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        STAX_INPUT_FACTORY.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);
        STAX_INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    private StaxUtil() {
    }

    public static XMLStreamReader createXMLStreamReader(InputStream input) throws XMLStreamException {
        return STAX_INPUT_FACTORY.createXMLStreamReader(input);
    }

}
