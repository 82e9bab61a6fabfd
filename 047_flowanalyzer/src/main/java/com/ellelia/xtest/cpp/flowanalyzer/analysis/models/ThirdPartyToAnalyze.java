/*
 * Loads a list of third-party method descriptions from an XML resource next to this class, parses
 * it with SAX and caches the result for the life of the process. While parsing, the handler
 * remembers the enclosing Namespace and Class names; each Method element becomes an Item that
 * copies that context together with its own attributes. Each item renders itself as
 * space-separated key=value text for the analysis engine. If the read or parse fails, the
 * exception is swallowed and whatever items were already collected, possibly none, are what gets
 * cached.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.models;

import com.ellelia.xtest.cpp.util.xml.XMLUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ThirdPartyToAnalyze {

  public static class Item {
    private Item(String sNamespace, String sClass, String sMethod,
      String sParams, String sInSubClasses) {
      _sNamespace = sNamespace;
      _sClass = sClass;
      _sMethod = sMethod;
      _sParams = sParams;
      _sInSubClasses = sInSubClasses;
    }

    /**
     * returns the string with the text representation of the object that is interpreted
     * by the engine
     */
    public String getEngineRepresentation() {
      // Null fields are skipped, and the order is fixed: namespace, class, method, inSubclasses,
      // then params count. Each pair ends with a space, so namespace "std", method "lock" and
      // params "0" give "namespace.name=std method.name=lock method.params.count=0 " with a
      // trailing space.
      final StringBuilder sbResult = new StringBuilder();

      if (_sNamespace != null) {
        sbResult.append("namespace.name=").append(_sNamespace).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (_sClass != null) {
        sbResult.append("class.name=").append(_sClass).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (_sMethod != null) {
        sbResult.append("method.name=").append(_sMethod).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (_sInSubClasses != null) {
        sbResult.append("method.inSubclasses=").append(_sInSubClasses).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (_sParams != null) {
        sbResult.append("method.params.count=").append(_sParams).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
      }

      return sbResult.toString();
    }

    private final String _sNamespace;
    private final String _sClass;
    private final String _sMethod;
    private final String _sParams;
    private final String _sInSubClasses;
  }


  private static class ThirdPartyHandler extends DefaultHandler {
    public ThirdPartyHandler(List<Item> items) {
      _items = items;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    // Namespace and Class only set context for later Method elements. A missing name attribute
    // stores null.
    if (_TAG_CLASS.equals(qName)) {
        _sClass = attributes.getValue(_ATTR_NAME);
      }
      else if (_TAG_NAMESPACE.equals(qName)) {
        _sNamespace = attributes.getValue(_ATTR_NAME);
      }
      else if (_TAG_METHOD.equals(qName)) {
        // The item takes the namespace and class that are current at this point. Absent attributes
        // come back as null and are left out of the engine text.
        Item item = new Item(_sNamespace, _sClass,
          attributes.getValue(_ATTR_NAME), attributes.getValue(_ATTR_PARAM_COUNT),
          attributes.getValue(_ATTR_IN_SUBCLASSES));
        _items.add(item);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // Closing a Class or Namespace clears it, so a Method that comes after the close gets null
      // for that part.
      if (_TAG_CLASS.equals(qName)) {
        _sClass = null;
      }
      else if (_TAG_NAMESPACE.equals(qName)) {
        _sNamespace = null;
      }
    }

    private final List<Item> _items;
    private String _sNamespace = null;
    private String _sClass = null;

    private static final String _TAG_NAMESPACE = "Namespace"; //$NON-NLS-1$
    private static final String _TAG_CLASS = "Class"; //$NON-NLS-1$
    private static final String _TAG_METHOD = "Method"; //$NON-NLS-1$
    private static final String _ATTR_NAME = "name"; //$NON-NLS-1$
    private static final String _ATTR_IN_SUBCLASSES = "isSubclasses"; //$NON-NLS-1$
    private static final String _ATTR_PARAM_COUNT = "paramCount"; //$NON-NLS-1$
  }

  /**
   * Synchronization makes concurrent first calls read the resource once. Every caller gets the
   * same list instance.
   */
  public synchronized static List<Item> getItems() {
    if (_ITEMS == null) {
      _ITEMS = readItems();
    }
    return _ITEMS;
  }

  private static List<Item> readItems() {
    return readItems("3rd_party_to_analyze.xml"); //$NON-NLS-1$
  }

  /**
   * The relative name is resolved against this class's package.
   */
  static List<Item> readItems(String sResourceName) {
    final List<Item> items = new ArrayList<>();
    // A missing resource makes the stream null, and SAXParser.parse then throws
    // IllegalArgumentException. That exception is caught here like the I/O and parse errors, so an
    // empty list is returned.
    try {
      try (final InputStream istream = ThirdPartyToAnalyze.class
          .getResourceAsStream(sResourceName)) {
        SAXParser saxParser = XMLUtil.getSaxParserFactory().newSAXParser();
        saxParser.parse(istream, new ThirdPartyHandler(items));
      }
    } catch (Exception e) {
      // ignore
      // IOException, SAXException, ParserConfigurationException
    }
    return items;
  }

  /**
   * Stays null until the first getItems call. An empty result is cached as well, so a failed load
   * is never retried.
   */
  private static List<Item> _ITEMS = null;
}
