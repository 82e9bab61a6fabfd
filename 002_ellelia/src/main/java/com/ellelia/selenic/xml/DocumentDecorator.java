/*
 * Wraps another DOM Document and forwards every Document and Node method to it unchanged, so a
 * subclass can override only the calls it wants to alter and inherit the rest. All state lives in
 * the wrapped document. Nodes created, inserted, imported or adopted through the wrapper belong to
 * that inner document. Reads such as getDocumentElement or getChildNodes return the inner
 * document's nodes directly, not wrapped ones, so callers that need the wrapper again must keep
 * their own reference to it.
 */
package com.ellelia.selenic.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

public abstract class DocumentDecorator implements Document {

    /**
     * Target of every forwarded call; it is protected and not final, so subclasses can use it
     * directly or replace it. The constructor does not check it, so a null here makes each
     * forwarded method throw NullPointerException when first called.
     */
    protected Document decorated;

    /**
     * Stores the reference as given, so changes made through the wrapper or through the inner
     * document are seen through both.
     */
    public DocumentDecorator(Document decorated) {
        this.decorated = decorated;
    }

    @Override
    public String getNodeName() {
        return decorated.getNodeName();
    }

    @Override
    public String getNodeValue() throws DOMException {
        return decorated.getNodeValue();
    }

    @Override
    public void setNodeValue(String nodeValue) throws DOMException {
        decorated.setNodeValue(nodeValue);
    }

    @Override
    public short getNodeType() {
        return decorated.getNodeType();
    }

    @Override
    public Node getParentNode() {
        // Under DOM rules a Document has no parent, so this forwards to a call that returns null.
        return decorated.getParentNode();
    }

    @Override
    public NodeList getChildNodes() {
        return decorated.getChildNodes();
    }

    @Override
    public Node getFirstChild() {
        return decorated.getFirstChild();
    }

    @Override
    public Node getLastChild() {
        return decorated.getLastChild();
    }

    @Override
    public Node getPreviousSibling() {
        return decorated.getPreviousSibling();
    }

    @Override
    public Node getNextSibling() {
        return decorated.getNextSibling();
    }

    @Override
    public NamedNodeMap getAttributes() {
        return decorated.getAttributes();
    }

    @Override
    public Document getOwnerDocument() {
        // Under DOM rules a Document has no owner document, so this gives null. Nodes created
        // through this wrapper report the inner document as their owner, not the wrapper.
        return decorated.getOwnerDocument();
    }

    @Override
    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        return decorated.insertBefore(newChild, refChild);
    }

    @Override
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        return decorated.replaceChild(newChild, oldChild);
    }

    @Override
    public Node removeChild(Node oldChild) throws DOMException {
        return decorated.removeChild(oldChild);
    }

    @Override
    public Node appendChild(Node newChild) throws DOMException {
        // The new child must belong to the wrapped document, for example one created through this
        // wrapper; under DOM rules a node from another document makes the inner implementation
        // throw WRONG_DOCUMENT_ERR.
        return decorated.appendChild(newChild);
    }

    @Override
    public boolean hasChildNodes() {
        return decorated.hasChildNodes();
    }

    @Override
    public Node cloneNode(boolean deep) {
        // The copy is made by the wrapped document and is not wrapped, so overrides in a subclass
        // do not apply to the clone.
        return decorated.cloneNode(deep);
    }

    @Override
    public void normalize() {
        decorated.normalize();
    }

    @Override
    public boolean isSupported(String feature, String version) {
        return decorated.isSupported(feature, version);
    }

    @Override
    public String getNamespaceURI() {
        return decorated.getNamespaceURI();
    }

    @Override
    public String getPrefix() {
        return decorated.getPrefix();
    }

    @Override
    public void setPrefix(String prefix) throws DOMException {
        decorated.setPrefix(prefix);
    }

    @Override
    public String getLocalName() {
        return decorated.getLocalName();
    }

    @Override
    public boolean hasAttributes() {
        return decorated.hasAttributes();
    }

    @Override
    public String getBaseURI() {
        return decorated.getBaseURI();
    }

    @Override
    public short compareDocumentPosition(Node other) throws DOMException {
        return decorated.compareDocumentPosition(other);
    }

    @Override
    public String getTextContent() throws DOMException {
        return decorated.getTextContent();
    }

    @Override
    public void setTextContent(String textContent) throws DOMException {
        decorated.setTextContent(textContent);
    }

    @Override
    public boolean isSameNode(Node other) {
        // Identity is checked against the wrapped document, not against this wrapper, so two
        // wrappers around the same document compare as the same node.
        return decorated.isSameNode(other);
    }

    @Override
    public String lookupPrefix(String namespaceURI) {
        return decorated.lookupPrefix(namespaceURI);
    }

    @Override
    public boolean isDefaultNamespace(String namespaceURI) {
        return decorated.isDefaultNamespace(namespaceURI);
    }

    @Override
    public String lookupNamespaceURI(String prefix) {
        return decorated.lookupNamespaceURI(prefix);
    }

    @Override
    public boolean isEqualNode(Node arg) {
        return decorated.isEqualNode(arg);
    }

    @Override
    public Object getFeature(String feature, String version) {
        return decorated.getFeature(feature, version);
    }

    @Override
    public Object setUserData(String key, Object data, UserDataHandler handler) {
        // User data is stored on the wrapped document, so it is shared with every other reference
        // to that document and with any other wrapper around it.
        return decorated.setUserData(key, data, handler);
    }

    @Override
    public Object getUserData(String key) {
        return decorated.getUserData(key);
    }

    @Override
    public DocumentType getDoctype() {
        return decorated.getDoctype();
    }

    @Override
    public DOMImplementation getImplementation() {
        return decorated.getImplementation();
    }

    @Override
    public Element getDocumentElement() {
        // Returns the inner root element itself, so calls made on it or its descendants do not
        // pass through this wrapper.
        return decorated.getDocumentElement();
    }

    @Override
    public Element createElement(String tagName) throws DOMException {
        // The element is owned by the wrapped document and can be appended to it or to its
        // descendants without a WRONG_DOCUMENT_ERR.
        return decorated.createElement(tagName);
    }

    @Override
    public DocumentFragment createDocumentFragment() {
        return decorated.createDocumentFragment();
    }

    @Override
    public Text createTextNode(String data) {
        return decorated.createTextNode(data);
    }

    @Override
    public Comment createComment(String data) {
        return decorated.createComment(data);
    }

    @Override
    public CDATASection createCDATASection(String data) throws DOMException {
        return decorated.createCDATASection(data);
    }

    @Override
    public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
        return decorated.createProcessingInstruction(target, data);
    }

    @Override
    public Attr createAttribute(String name) throws DOMException {
        return decorated.createAttribute(name);
    }

    @Override
    public EntityReference createEntityReference(String name) throws DOMException {
        return decorated.createEntityReference(name);
    }

    @Override
    public NodeList getElementsByTagName(String tagname) {
        return decorated.getElementsByTagName(tagname);
    }

    @Override
    public Node importNode(Node importedNode, boolean deep) throws DOMException {
        // Under DOM import rules, the copy is owned by the wrapped document and the source node
        // and its own document are left unchanged.
        return decorated.importNode(importedNode, deep);
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
        // Forwarded with its namespace; Level1Document in JsoupUtil overrides this method and
        // createAttributeNS to drop the namespace.
        return decorated.createElementNS(namespaceURI, qualifiedName);
    }

    @Override
    public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
        return decorated.createAttributeNS(namespaceURI, qualifiedName);
    }

    @Override
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return decorated.getElementsByTagNameNS(namespaceURI, localName);
    }

    @Override
    public Element getElementById(String elementId) {
        return decorated.getElementById(elementId);
    }

    @Override
    public String getInputEncoding() {
        return decorated.getInputEncoding();
    }

    @Override
    public String getXmlEncoding() {
        return decorated.getXmlEncoding();
    }

    @Override
    public boolean getXmlStandalone() {
        return decorated.getXmlStandalone();
    }

    @Override
    public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
        decorated.setXmlStandalone(xmlStandalone);
    }

    @Override
    public String getXmlVersion() {
        return decorated.getXmlVersion();
    }

    @Override
    public void setXmlVersion(String xmlVersion) throws DOMException {
        decorated.setXmlVersion(xmlVersion);
    }

    @Override
    public boolean getStrictErrorChecking() {
        return decorated.getStrictErrorChecking();
    }

    @Override
    public void setStrictErrorChecking(boolean strictErrorChecking) {
        decorated.setStrictErrorChecking(strictErrorChecking);
    }

    @Override
    public String getDocumentURI() {
        return decorated.getDocumentURI();
    }

    @Override
    public void setDocumentURI(String documentURI) {
        decorated.setDocumentURI(documentURI);
    }

    @Override
    public Node adoptNode(Node source) throws DOMException {
        // Unlike importNode, adoption moves the source node itself into the wrapped document and
        // detaches it from its old parent, per DOM rules. The result may be null if the
        // implementation cannot adopt the node.
        return decorated.adoptNode(source);
    }

    @Override
    public DOMConfiguration getDomConfig() {
        return decorated.getDomConfig();
    }

    @Override
    public void normalizeDocument() {
        // Follows the wrapped document's own DOMConfiguration from getDomConfig, so parameters set
        // there govern this call.
        decorated.normalizeDocument();
    }

    @Override
    public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
        // The node must belong to the wrapped document. Under DOM rules it may be renamed in place
        // or replaced by a new node, so callers should use the returned value.
        return decorated.renameNode(n, namespaceURI, qualifiedName);
    }
}
