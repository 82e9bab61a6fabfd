package com.ellelia.xtest.common.xml;

import com.ctc.wstx.stax.WstxEventFactory;
import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Works as an exchangeable layer between application and STaX library.
 * If the actual STaX library specific classes are needed use methods
 * from design pattern class Factory Method.
 */
public final class STAXUtil {
    /**
     * These are Woodstox-specific property names and apply only to WstxInputFactory.
     */
    private static final String _MAX_SIZE_ATTRIBUTE = "com.ctc.wstx.maxAttributeSize"; //$NON-NLS-1$

    private static final String _MAX_TEXT_LENGTH_ATTRIBUTE = "com.ctc.wstx.maxTextLength"; //$NON-NLS-1$

    /**
     * Unlimited by default; setters change the limit for factories created afterwards only.
     */
    private static int _maxAttributeSize = Integer.MAX_VALUE;

    private static int _maxTextLength = Integer.MAX_VALUE;

    // Factory Method

    /**
     * This method is an "overriding method" for the default JDK implementation
     * of the XMLIntputFactory. See
     * {@link XMLInputFactory#newInstance()} .
     * 
     * @return implementation of the <code>XMLIntputFactory</code> factory.
     * Default implementation returned by this method forces security settings
     * for the factory such as {@link XMLUtil#shouldDisallowDTD()}.
     * 
     * Never returns <code>null</code>.
     * 
     * @see XMLInputFactory#newInstance()
     */
    public static XMLInputFactory getInputFactory() {
        // Woodstox is always used regardless of the JDK-configured StAX provider, so that the
        // settings below are applied.
        WstxInputFactory factory = new WstxInputFactory();
        // All properties share one try block. If one is rejected, the properties after it are left
        // unset; an unsupported DTD setting would also skip the size limits.
        try {
            if (XMLUtil.shouldDisallowDTD()) {
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            }
            // External entities are always disabled, even when DTDs are allowed.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            factory.setProperty(_MAX_SIZE_ATTRIBUTE, _maxAttributeSize);
            factory.setProperty(_MAX_TEXT_LENGTH_ATTRIBUTE, _maxTextLength);
        } catch (IllegalArgumentException iae) {
            // some STAX implementations do not support these props
            Logger.getLogger().debug("Unable to configure maxAttributeSize and maxTextLength."); //$NON-NLS-1$
        }
        return factory;
    }

    /**
     * This method is an "overriding method" for the default JDK
     * implementation of the XMLOutputFactory. See
     * {@link XMLOutputFactory#newInstance()} .
     * 
     * @return implementation of the <code>XMLOutputFactory</code> factory.
     * 
     * Never returns <code>null</code>.
     * 
     * @see XMLOutputFactory#newInstance()
     */
    public static XMLOutputFactory getOutputFactory() {
        return new WstxOutputFactory();
    }

    /**
     * This method is an "overriding method" for the default JDK
     * implementation of the XMLEventFactory. See
     * {@link XMLEventFactory#newInstance()} .
     * 
     * @return implementation of the <code>XMLEventFactory</code> factory.
     * 
     * Never returns <code>null</code>.
     * 
     * @see XMLEventFactory#newFactory()
     */
    public static XMLEventFactory getEventFactory() {
        return new WstxEventFactory();
    }

    // close methods

    public static void close(XMLStreamWriter writer) {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (XMLStreamException xmlse) {
            Logger.getLogger().error("error while closing xml stream writer", xmlse); //$NON-NLS-1$
        }
    }

    /**
     * Closes quietly; a null writer is ignored and close errors are only logged.
     */
    public static void close(XMLEventWriter writer) {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (XMLStreamException xmlse) {
            Logger.getLogger().error("error while closing xml stream writer", xmlse); //$NON-NLS-1$
        }
    }

    /**
     * A null reader is ignored; close failures are logged as warnings and not rethrown.
     */
    public static void close(XMLEventReader eventReader) {
        if (eventReader != null) {
            try {
                eventReader.close();
            } catch (XMLStreamException xmlse) {
                Logger.getLogger().warn(xmlse);
            }
        }
    }

    /**
     * The value is a static setting shared by all callers and is not synchronized. It affects only
     * input factories created later by getInputFactory.
     */
    public static void setMaxAttributeSize(int maxValue) {
        _maxAttributeSize = maxValue;
    }

    public static void setMaxTextLength(int maxValue) {
        _maxTextLength = maxValue;
    }

    // private constructor to prevent instantiation
    private STAXUtil() {
    }

}
