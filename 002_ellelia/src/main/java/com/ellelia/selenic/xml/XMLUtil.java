/*
 * Hands out empty DOM documents from Xerces builders, one namespace-aware and one not. Each thread
 * gets its own builder of each kind.
 */
package com.ellelia.selenic.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;

public final class XMLUtil {
 
    public static final String NL_LOAD_EXTERNAL_DTD_FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
 
    private static final DocumentBuilderFactory NAMESPACE_AWARE_FACTORY = new DocumentBuilderFactoryImpl();
    private static final DocumentBuilderFactory NOT_NAMESPACE_AWARE_FACTORY = new DocumentBuilderFactoryImpl();
    static {
        NAMESPACE_AWARE_FACTORY.setNamespaceAware(true);
        try {
            NAMESPACE_AWARE_FACTORY.setFeature(NL_LOAD_EXTERNAL_DTD_FEATURE, false);
            NOT_NAMESPACE_AWARE_FACTORY.setFeature(NL_LOAD_EXTERNAL_DTD_FEATURE, false);
        } catch (ParserConfigurationException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * JAXP does not guarantee that a DocumentBuilder is thread-safe, so each thread lazily builds
     * its own from the shared, already configured factory.
     */
    private static final ThreadLocal<DocumentBuilder> LOCAL_NAMESPACE_AWARE_DOCUMENT_BUILDER = ThreadLocal.withInitial(() -> getNewDocumentBuilder(NAMESPACE_AWARE_FACTORY));

    private static final ThreadLocal<DocumentBuilder> LOCAL_NOT_NAMESPACE_AWARE_DOCUMENT_BUILDER = ThreadLocal.withInitial(() -> getNewDocumentBuilder(NOT_NAMESPACE_AWARE_FACTORY));

    private XMLUtil() {
    }

    public static Document newDocument() {
        return LOCAL_NAMESPACE_AWARE_DOCUMENT_BUILDER.get().newDocument();
    }

    public static Document newDocumentNotNamespaceAware() {
        return LOCAL_NOT_NAMESPACE_AWARE_DOCUMENT_BUILDER.get().newDocument();
    }

    /**
     * Turns a configuration failure into an unchecked IllegalStateException, raised on a thread's
     * first get().
     */
    private static DocumentBuilder getNewDocumentBuilder(DocumentBuilderFactory dbf) {
        try {
            return dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
