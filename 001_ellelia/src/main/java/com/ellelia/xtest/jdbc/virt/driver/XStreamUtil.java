/*
 * Converts between objects and XML, creating a new UTF-8, DOM-based XStream instance on each call.
 * In either direction, an XStreamException is logged at debug level through the given provider and
 * null is returned. A null result can therefore mean failure.
 */
package com.ellelia.xtest.jdbc.virt.driver;

import com.ellelia.shaded.thoughtworks.xstream.XStream;
import com.ellelia.shaded.thoughtworks.xstream.XStreamException;
import com.ellelia.shaded.thoughtworks.xstream.io.xml.DomDriver;
import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

/**
 * Utility methods for XStream
 */
public final class XStreamUtil {
    private XStreamUtil() {
    }

    /**
     * The result's type is whatever the XML describes, so callers must check for null and cast.
     */
    public static Object getObject( String xml, IConfigurationProvider provider ) {
        XStream xstream = new XStream( new DomDriver( "UTF-8" ) );
        try {
            return xstream.fromXML( xml );
        } catch (XStreamException e) {
            provider.debug( "Unable to deserialize string.", "getObject", XStreamUtil.class, xml );
            return null;
        }
    }

    /**
     * The object is passed along with the failure message so it appears in the debug log.
     */
    public static String getXml( Object object, IConfigurationProvider provider ) {
        XStream xstream = new XStream( new DomDriver( "UTF-8" ) );
        try {
            return xstream.toXML( object );
        } catch (XStreamException e) {
            provider.debug( "Unable to serialize object.", "getObject", XStreamUtil.class, object );
            return null;
        }
    }
}
