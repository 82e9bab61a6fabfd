/*
 * Builds an EMF Ecore metamodel for DOM trees and converts a DOM Document into dynamic EObjects of
 * that metamodel for matching with EMF Compare. The static initializer creates the package,
 * classes and features once and registers a DomPostProcessor under the package namespace URI.
 * buildDataModel walks the document element breadth-first, creating element, attribute and text
 * objects and recording each DOM node and its EObject in the supplied ModelMapping. Each distinct
 * attribute name also becomes an EAttribute added to the shared element class the first time it is
 * seen, so the static metamodel grows as documents are converted; the nested EObject subclass
 * enlarges its settings array to keep up.
 */
package com.ellelia.selenic.match.emf;

import com.ellelia.selenic.util.Pair;
import com.ellelia.selenic.util.USystemProperties;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public final class DomMetaModel {

  private static final String NL_PACKAGE_NS_NAME = "ParasoftDOM";
  private static final String NL_PACKAGE_NS_PREFIX = "pdom";
  /**
   * The namespace URI identifies the package and is also the key under which the post-processor is
   * registered in the static initializer.
   */
  private static final String NL_PACKAGE_NS_URI = "urn:parasoft:datamodel:dom:1.0";

  private static final String NL_NODE = "node";
  private static final String NL_ATTRIBUTE = "attribute";
  private static final String NL_CHARACTER_DATA = "characterData";
  private static final String NL_TEXT = "text";
  private static final String NL_ELEMENT = "element";

  private static final String NL_LOCAL_NAME = "localName";
  private static final String NL_NAMESPACE = "namespace";
  private static final String NL_TEXT_CONTENT = "textContent";

  private static final String NL_NAME = "name";
  private static final String NL_VALUE = "value";
  private static final String NL_DATA = "data";

  private static final String NL_TAG_NAME = "tagName";

  /**
   * Text children of these tags are dropped by skipTag unless EMF_MODEL_USE_ALL_TAGS is set;
   * iframe content is handled through its attributes instead.
   */
  private static final String NL_TAG_STYLE = "style";
  private static final String NL_TAG_SCRIPT = "script";
  private static final String NL_TAG_NOSCRIPT = "noscript";
  private static final String NL_TAG_META = "meta";
  private static final String NL_TAG_LINK = "link";
  private static final String NL_TAG_IFRAME = "iframe";

  /**
   * Iframe attributes dropped by skipAttribute; src is dropped only when its value begins with
   * data: or DATA:.
   */
  private static final String NL_ATTR_SRCDOC = "srcdoc";
  private static final String NL_ATTR_DATA_SRCDOC = "data-srcdoc";
  private static final String NL_ATTR_SRC = "src";
  private static final String NL_ATTR_SRC_DATA = "data:";

  /**
   * Classifier and feature IDs handed to EmfUtil; isElement relies on the element class reporting
   * ID_ELEMENT as its classifier ID.
   */
  private static final int ID_NODE = 1001;
  private static final int ID_ATTRIBUTE = 1002;
  private static final int ID_CHARACTER_DATA = 1003;
  private static final int ID_TEXT = 1004;
  private static final int ID_ELEMENT = 1005;

  private static final int ID_NODE_LOCALNAME = 1006;
  private static final int ID_NODE_NAMESPACE = 1007;
  private static final int ID_NODE_TEXTCONTENT = 1008;

  private static final int ID_ATTRIBUTE_ATTR_NAME = 1009;
  private static final int ID_ATTRIBUTE_ATTR_VALUE = 1010;

  private static final int ID_CHARACTER_DATA_VALUE = 1011;

  private static final int ID_ELEMENT_TAG_NAME = 1012;
  private static final int ID_ELEMENT_ATTRIBUTE_NODES = 1013;
  private static final int ID_ELEMENT_BODY = 1014;

  /**
   * Base ID for attribute features created on the fly: each new name takes 2001 plus the number
   * already cached, so the first is 2001 and the second 2002.
   */
  private static final int ID_ELEMENT_ATTRIBUTES = 2001;

  private static EPackage _domPackage;
  private static EClass _nodeClass;
  private static EClass _attributeClass;
  private static EClass _characterData;
  private static EClass _textClass;

  private static EClass _elementClass;

  private static EAttribute _nodeLocalName;
  private static EAttribute _nodeNamespace;
  private static EAttribute _nodeTextContent;

  private static EAttribute _attributeName;
  private static EAttribute _attributeValue;

  private static EAttribute _characterDataValue;

  private static EAttribute _elementTagName;
  /**
   * Maps an attribute's local name to its EAttribute on the element class; it fills across every
   * conversion and is emptied only by initMetaModel.
   */
  private static Map<String, EAttribute> _elementAttributes = new HashMap<>();
  private static EReference _elementAttributeNodes;
  private static EReference _elementBody;

  static {
    // The metamodel must exist before the post-processor is registered or any converter reads the
    // static fields.
    initMetaModel();
    EmfCompareUtil.addPostProcessor(new DomPostProcessor(),
                                    DomPostProcessor.class.getName(),
                                    NL_PACKAGE_NS_URI);
  }

  private DomMetaModel() {}

  /**
   * Creates a fresh package and rebinds every static class and feature field to it. Calling it
   * again replaces the package, so EObjects built earlier keep referring to the old classes.
   */
  protected static void initMetaModel() {
    _domPackage = EmfUtil.createPackage(NL_PACKAGE_NS_NAME,
                                        NL_PACKAGE_NS_PREFIX,
                                        NL_PACKAGE_NS_URI);

    _nodeClass = EmfUtil.createClass(_domPackage, NL_NODE, ID_NODE);
    // Only attribute, text and element objects are ever instantiated, so node serves purely as the
    // common supertype.
    _nodeClass.setAbstract(true);

    _attributeClass =
      EmfUtil.createClass(_domPackage, NL_ATTRIBUTE, ID_ATTRIBUTE, _nodeClass);
    _characterData = EmfUtil.createClass(_domPackage,
                                         NL_CHARACTER_DATA,
                                         ID_CHARACTER_DATA,
                                         _nodeClass);

    _textClass =
      EmfUtil.createClass(_domPackage, NL_TEXT, ID_TEXT, _characterData);

    _elementClass =
      EmfUtil.createClass(_domPackage, NL_ELEMENT, ID_ELEMENT, _nodeClass);

    _nodeLocalName = EmfUtil.createAttribute(_nodeClass,
                                             NL_LOCAL_NAME,
                                             ID_NODE_LOCALNAME,
                                             EcorePackage.Literals.ESTRING);
    // Lower bound 0 makes the three node attributes optional, because configureNode sets them only
    // when the DOM returns a non-null local name or namespace, or the element has exactly one
    // character-data child.
    _nodeLocalName.setLowerBound(0);

    _nodeNamespace = EmfUtil.createAttribute(_nodeClass,
                                             NL_NAMESPACE,
                                             ID_NODE_NAMESPACE,
                                             EcorePackage.Literals.ESTRING);
    _nodeNamespace.setLowerBound(0);

    _nodeTextContent = EmfUtil.createAttribute(_nodeClass,
                                               NL_TEXT_CONTENT,
                                               ID_NODE_TEXTCONTENT,
                                               EcorePackage.Literals.ESTRING);
    _nodeTextContent.setLowerBound(0);

    _attributeName = EmfUtil.createAttribute(_attributeClass,
                                             NL_NAME,
                                             ID_ATTRIBUTE_ATTR_NAME,
                                             EcorePackage.Literals.ESTRING);
    _attributeValue = EmfUtil.createAttribute(_attributeClass,
                                              NL_VALUE,
                                              ID_ATTRIBUTE_ATTR_VALUE,
                                              EcorePackage.Literals.ESTRING);

    _characterDataValue =
      EmfUtil.createAttribute(_characterData,
                              NL_DATA,
                              ID_CHARACTER_DATA_VALUE,
                              EcorePackage.Literals.ESTRING);

    _elementTagName = EmfUtil.createAttribute(_elementClass,
                                              NL_TAG_NAME,
                                              ID_ELEMENT_TAG_NAME,
                                              EcorePackage.Literals.ESTRING);
    // Cached features belong to the element class of any previous package, so the cache is emptied
    // along with the rebuild.
    _elementAttributes.clear();

    _elementAttributeNodes =
      EmfUtil.createReference(_elementClass,
                              NL_ATTRIBUTE,
                              ID_ELEMENT_ATTRIBUTE_NODES,
                              _attributeClass);
    // Attribute nodes are owned by their element, unbounded (-1) and unordered, whereas the body
    // reference below keeps its default ordering.
    _elementAttributeNodes.setContainment(true);
    _elementAttributeNodes.setLowerBound(0);
    _elementAttributeNodes.setUpperBound(-1);
    _elementAttributeNodes.setOrdered(false);

    _elementBody = EmfUtil.createReference(_elementClass,
                                           NL_NODE,
                                           ID_ELEMENT_BODY,
                                           _nodeClass);
    // Holds child elements and text nodes in document order.
    _elementBody.setContainment(true);
    _elementBody.setLowerBound(0);
    _elementBody.setUpperBound(-1);
  }

  public static EPackage getPackage() {
    return _domPackage;
  }

  /**
   * Compares classifier IDs rather than class identity, so objects built before a rerun of
   * initMetaModel still count as elements.
   */
  public static boolean isElement(EObject eObject) {
    return eObject.eClass().getClassifierID() == ID_ELEMENT;
  }

  /**
   * Meaningful only for element objects; callers check isElement first.
   */
  public static String getTagName(EObject eObject) {
    return (String) eObject.eGet(_elementTagName);
  }

  /**
   * Converts only the document element and its subtree; nodes outside it at document level are not
   * included. Validation runs only when debug logging is on.
   */
  public static EObject buildDataModel(Monitor monitor,
                                       Document dom,
                                       ModelMapping<Node> mapping) {

    EObject ret = buildElement(monitor, dom.getDocumentElement(), mapping);

    org.slf4j.Logger logger = Logger.getLogger();
    if (logger.isDebugEnabled()) {
      EmfUtil.validate(ret, logger);
    }

    return ret;
  }


  /**
   * Breadth-first walk with a FIFO queue of (DOM node, parent body list) pairs. The root is paired
   * with null, and that null is how the loop recognizes the element to return. Children are queued
   * in DOM order together with their parent's body list and append themselves when dequeued, so
   * each body list ends up in document order. If the monitor is canceled, the partly built tree is
   * returned, or null if the root was never processed.
   */
  private static EObject buildElement(Monitor monitor,
                                      Element rootElement,
                                      ModelMapping<Node> mapping) {

    EObject ret = null;

    Deque<Pair<Node, EList<EObject>>> queue = new ArrayDeque<>();
    queue.add(Pair.create(rootElement, null));

    while (!queue.isEmpty() && !monitor.isCanceled()) {

      Pair<Node, EList<EObject>> next = queue.remove();
      Node node = next.getFirst();
      EList<EObject> siblings = next.getSecond();

      if (node instanceof Element) {
        Element element = (Element) node;

        NamedNodeMap attributes = element.getAttributes();
        // Keyed by EAttribute, whose cache key is the local name, so two attributes sharing a
        // local name under different prefixes collapse into one entry and the later value wins.
        Map<EAttribute, String> attributeValueList = new LinkedHashMap<>();
        EList<EObject> attributeNodeList =
          new BasicEList<>(attributes.getLength());
        Node child;

        for (int i = 0; i < attributes.getLength(); i++) {
          child = attributes.item(i);

          if (child instanceof Attr) {
            Attr attr = (Attr) child;

            if (!skipAttribute(element, attr)) {
              attributeValueList.put(lookupEAttribute(attr),
                                     String.valueOf(attr.getValue()));
              attributeNodeList.add(buildAttribute(attr, mapping));
            } else {
              Logger.getLogger()
                .debug("skipping attribute {}", attr.getName());
            }
          }
        }

        // The subclass is needed because lookupEAttribute may have just added features to the
        // element class, and later elements may add more.
        EObject eElement = new FeatureDynamicEObjectImpl(_elementClass);
        mapping.addMapping(element, eElement);

        // Sets localName and namespace, plus textContent when the element has exactly one
        // character-data child.
        configureNode(eElement, element);

        NodeList childNodes = element.getChildNodes();
        EList<EObject> children =
          (EList<EObject>) eElement.eGet(_elementBody);

        for (int i = 0; i < childNodes.getLength(); i++) {
          Node childNode = childNodes.item(i);
          // Only text under style, script, noscript, meta and link is skipped here; other nodes
          // such as comments are queued and later ignored by the final else branch.
          if (!skipTag(element, childNode)) {
            queue.add(Pair.create(childNode, children));
          } else {
            Logger.getLogger()
              .debug("skipping text of node: {}", element.getTagName());
          }
        }

        // Setting the tag name after queuing the children is harmless, because the children are
        // processed only on later iterations.
        eElement.eSet(_elementTagName, String.valueOf(element.getTagName()));

        // Each kept attribute is stored twice: as a direct feature and as a contained attribute
        // node. For example, a div with data-x="1" gets the feature data_x set to "1" and an
        // attribute node with name data-x and value 1.
        for (Map.Entry<EAttribute, String> entry : attributeValueList
          .entrySet()) {
          eElement.eSet(entry.getKey(), entry.getValue());
        }

        // Leaves the reference unset when no attributes were kept.
        if (!attributeNodeList.isEmpty()) {
          eElement.eSet(_elementAttributeNodes, attributeNodeList);
        }

        // The list is still empty at this point; it fills as the queued children are dequeued.
        eElement.eSet(_elementBody, children);

        // siblings is null only for the root element.
        if (siblings != null) {
          siblings.add(eElement);
        } else {
          ret = eElement;
        }

      } else if (node instanceof Text) {

        // CDATA sections also reach this branch, since CDATASection extends Text.
        if (siblings != null) {
          siblings.add(buildText((Text) node, mapping));
        }

      } else {
        Logger.getLogger().debug("skipping node: {}", node);
      }
    }

    return ret;
  }


  /**
   * The cache key is the local name, so xlink:href and href share one feature. The model feature
   * name replaces hyphens with underscores, so data-id becomes data_id. A new feature is added to
   * the shared element class and so applies to every element object built afterwards.
   */
  private static EAttribute lookupEAttribute(Attr attr) {

    String name = getLocalName(attr);
    EAttribute ret = _elementAttributes.get(name);

    if (ret == null) {
      ret = EmfUtil.createAttribute(_elementClass,
                                    attributeNameToModelName(name),
                                    ID_ELEMENT_ATTRIBUTES +
                                      _elementAttributes.size(),
                                    EcorePackage.Literals.ESTRING);

      _elementAttributes.put(name, ret);
    }

    return ret;
  }

  private static String attributeNameToModelName(String name) {
    return name.replace('-', '_');
  }

  /**
   * True only for Text children (not comments) of style, script, noscript, meta or link, matched
   * case-insensitively on the local tag name, and only while EMF_MODEL_USE_ALL_TAGS is false.
   */
  private static boolean skipTag(Element element, Node childNode) {
    return !USystemProperties.EMF_MODEL_USE_ALL_TAGS.getValue() &&
           childNode instanceof Text &&
      (localTagNameEquals(element, NL_TAG_STYLE) ||
        localTagNameEquals(element, NL_TAG_SCRIPT) ||
        localTagNameEquals(element, NL_TAG_NOSCRIPT) ||
        localTagNameEquals(element, NL_TAG_META) ||
        localTagNameEquals(element, NL_TAG_LINK));
  }

  /**
   * Because && binds tighter than ||, schema and namespace-declaration attributes are always
   * skipped, and the property check guards only the three iframe cases. For example, an iframe
   * with src="data:text/html,x" is skipped, while one with src="page.html" is kept.
   */
  private static boolean skipAttribute(Element element, Attr attr) {
    return isXMLAttribute(attr) || !USystemProperties.EMF_MODEL_USE_ALL_TAGS
      .getValue() && (
      localTagNameEquals(element, NL_TAG_IFRAME) &&
        localAttrNameEquals(attr, NL_ATTR_SRCDOC) ||
        localTagNameEquals(element, NL_TAG_IFRAME) &&
          localAttrNameEquals(attr, NL_ATTR_DATA_SRCDOC) ||
        localTagNameEquals(element, NL_TAG_IFRAME) &&
          localAttrNameEquals(attr, NL_ATTR_SRC) &&
          (attr.getValue().startsWith(NL_ATTR_SRC_DATA) ||
            attr.getValue().startsWith(NL_ATTR_SRC_DATA.toUpperCase())));
  }

  /**
   * The namespace checks catch XML Schema and schema-instance attributes; the name check catches a
   * bare xmlns, and the prefix check catches declarations such as xmlns:svg.
   */
  private static boolean isXMLAttribute(Attr attr) {
    String attributeNs = attr.getNamespaceURI();
    return XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(attributeNs) ||
      XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(attributeNs) ||
      XMLConstants.XMLNS_ATTRIBUTE.equals(attr.getName()) ||
      XMLConstants.XMLNS_ATTRIBUTE.equals(attr.getPrefix());
  }

  private static boolean localTagNameEquals(Element elem, String tag) {
    // getTagName may carry a prefix, so it is stripped before comparing.
    return getLocalName(elem.getTagName()).equalsIgnoreCase(tag);
  }

  private static boolean localAttrNameEquals(Attr attr, String name) {
    return getLocalName(attr).equalsIgnoreCase(name);
  }

  /**
   * DOM returns a null local name for nodes created without namespace support, so the prefix is
   * then stripped from the qualified name.
   */
  private static String getLocalName(Attr attr) {
    String localName = attr.getLocalName();

    if (localName != null) {
      return localName;
    }

    return getLocalName(attr.getName());
  }

  /**
   * Splits at the first colon only: svg:rect gives rect, and a name without a colon is returned
   * unchanged.
   */
  private static String getLocalName(String name) {
    int colon = name.indexOf(':');

    if (colon < 0) {
      return name;
    }

    return name.substring(colon + 1);
  }

  /**
   * The name feature keeps the full qualified name, unlike the element feature key, which uses the
   * local name.
   */
  private static EObject buildAttribute(Attr attr,
                                        ModelMapping<Node> mapping) {

    EObject ret = new DynamicEObjectImpl(_attributeClass);
    mapping.addMapping(attr, ret);

    configureNode(ret, attr);
    ret.eSet(_attributeName, String.valueOf(attr.getName()));
    ret.eSet(_attributeValue, String.valueOf(attr.getValue()));

    return ret;
  }

  private static EObject buildText(Text text, ModelMapping<Node> mapping) {
    EObject ret = new DynamicEObjectImpl(_textClass);
    mapping.addMapping(text, ret);
    configureCharacterData(ret, text);
    return ret;
  }

  private static void configureCharacterData(EObject node,
                                             CharacterData characterData) {
    configureNode(node, characterData);
    node.eSet(_characterDataValue, String.valueOf(characterData.getData()));
  }

  /**
   * Sets localName and namespace only when the DOM supplies them. textContent is set only for an
   * element whose sole child is character data (text, CDATA or comment), unless skipTag drops it.
   * For example, a b element containing hi gets "hi", while a b element containing hi plus an i
   * element gets none.
   */
  private static void configureNode(EObject node, Node domNode) {

    String localName = domNode.getLocalName();

    if (localName != null) {
      node.eSet(_nodeLocalName, localName);
    }

    String namespaceUri = domNode.getNamespaceURI();

    if (namespaceUri != null) {
      node.eSet(_nodeNamespace, namespaceUri);
    }

    if (domNode instanceof Element) {
      Element element = (Element) domNode;
      NodeList childNodes = element.getChildNodes();

      if (childNodes.getLength() == 1) {
        Node child = childNodes.item(0);

        if (child instanceof CharacterData) {
          if (!skipTag(element, child)) {
            node.eSet(_nodeTextContent, ((CharacterData) child).getData());
          } else {
            Logger.getLogger()
              .debug("skipping character data of node: {}",
                     element.getTagName());
          }
        }
      }
    }
  }


  // Element attributes are added to the element class on the fly, so the
  // settings array may need to grow to cover newly created features.
  private static class FeatureDynamicEObjectImpl extends DynamicEObjectImpl {

    public FeatureDynamicEObjectImpl(EClass eClass) {
      super(eClass);
    }

    /**
     * The dynamic feature count is the class's total features minus its static ones; if the array
     * is already allocated and shorter, existing values are copied into a larger one. A null array
     * is left for the superclass to allocate. For example, an element created when the class had 7
     * features is grown to 8 after one attribute feature is added.
     */
    private void growESettingsIfNeeded() {
      if (eSettings != null) {
        int size = eClass().getFeatureCount() -
          eStaticFeatureCount();

        if (eSettings.length < size) {
          Object[] newESettings = new Object[size];
          System.arraycopy(eSettings, 0, newESettings, 0, eSettings.length);
          eSettings = newESettings;
        }
      }
    }

    /**
     * Every entry point that reads or writes settings grows the array first, so the index of a
     * feature added after construction never falls outside it.
     */
    @Override
    protected EStructuralFeature.Internal.DynamicValueHolder eSettings() {
      growESettingsIfNeeded();
      return super.eSettings();
    }

    @Override
    public Object dynamicGet(int dynamicFeatureID) {
      growESettingsIfNeeded();
      return super.dynamicGet(dynamicFeatureID);
    }

    @Override
    public void dynamicSet(int dynamicFeatureID, Object value) {
      growESettingsIfNeeded();
      super.dynamicSet(dynamicFeatureID, value);
    }

    @Override
    public void dynamicUnset(int dynamicFeatureID) {
      growESettingsIfNeeded();
      super.dynamicUnset(dynamicFeatureID);
    }
  }
}
