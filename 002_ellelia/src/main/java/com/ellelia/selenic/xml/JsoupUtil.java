/*
 * Parses HTML with jsoup, from a string or from a UTF-8 file, and turns the result into a W3C DOM
 * built on a non-namespace-aware document from XMLUtil. The conversion writes through
 * Level1Document, so namespace-qualified element and attribute creation becomes plain creation. A
 * DOMException thrown during conversion is rethrown as IOException. Afterwards fixup visits each
 * element once, marks its id attribute as a DOM ID and strips its xmlns attribute.
 */
package com.ellelia.selenic.xml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class JsoupUtil {

    private static final W3CDom W3C_DOM = new W3CDom();

    private JsoupUtil() {
    }

    public static Document createDocument(String html) throws IOException {
        return fromJsoup(Jsoup.parse(html));
    }

    public static Document createDocument(File htmlFile) throws IOException {
        return fromJsoup(Jsoup.parse(htmlFile, StandardCharsets.UTF_8.name()));
    }

    private static Document fromJsoup(org.jsoup.nodes.Document in) throws IOException {
        Document out = XMLUtil.newDocumentNotNamespaceAware();
        try {
            // The wrapper only redirects creation calls; the converted nodes land in out itself,
            // which is the document returned.
            W3C_DOM.convert(in, new Level1Document(out));
        } catch (DOMException e) {
            throw new IOException(e);
        }
        fixup(out.getDocumentElement());

        return out;
    }

    private static void fixup(Element element) {
        // With an explicit stack, tree depth adds no Java call frames. Children are popped in
        // reverse order, which does not matter because each element is handled on its own.
        Deque<Element> stack = new ArrayDeque<>();
        stack.push(element);
        while (!stack.isEmpty()) {
            element = stack.pop();
            Attr idAttr = element.getAttributeNode("id");
            if (idAttr != null) {
                // Registering the attribute as an ID lets getElementById on the returned document
                // find this element.
                element.setIdAttributeNode(idAttr, true);
            }
            // Drop any "xmlns" attribute left on the element
            Attr xmlns = element.getAttributeNode("xmlns");
            if (xmlns != null) {
                element.removeAttributeNode(xmlns);
            }

            NodeList childNodes = element.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node child = childNodes.item(i);
                if (child instanceof Element) {
                    stack.push((Element) child);
                }
            }
        }
    }

    /**
     * Downgrades a DOM Level 2 {@link Document} to DOM Level 1 by ignoring namespaces.
     */
    protected static class Level1Document extends DocumentDecorator {

        public Level1Document(Document decorated) {
            super(decorated);
        }

        @Override
        public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
            return createElement(qualifiedName);
        }

        @Override
        public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
            return createAttribute(qualifiedName);
        }
    }

}
