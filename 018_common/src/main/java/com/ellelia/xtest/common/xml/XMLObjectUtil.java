package com.ellelia.xtest.common.xml;

import com.ellelia.xtest.common.text.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utilities used for managing objects during storing data to a XML file.
 *
 *
 * @see XMLUtil
 */
public final class XMLObjectUtil
{
  // FINAL FIELDS
  
  /**
   * The <code>otype</code> atribute indicates a class of
   * a text data. Possible values are
   * "string", "int" and "bool".
   */
  public final static String TYPE_ATTR = "otype"; //$NON-NLS-1$

  private final static String STRING_TYPE_ATTR = "string"; //$NON-NLS-1$

  private final static String BOOLEAN_TYPE_ATTR = "bool"; //$NON-NLS-1$

  // CONSTRUCTORS
  
  /**
   * Private constructor to hide the implicit public one.
   * Since we have only static methods there does not exist any reason
   * for a public one.
   */
  private XMLObjectUtil() 
  {
    // nothing to do, since there is no state and we have only
    // static members.
  }
  
  // STATIC METHODS
  
  /**
   * Reads a simple object stored in a XML file.
   * 
   * @param element an <code>Element</code> containing an object.
   * The value of type attribute <code>otype</code> of this element can be
   * one of the following: 
   *   <ul>
   *     <li><code>"string"</code> - object is a <code>String</code>,
   *     <li><code>"int"</code> - object is a value of type
   *     <code>Integer</code>,
   *     <li><code>"bool"</code> - object is a value of type
   *     <code>Boolean</code>
   *   </ul>
   * If <code>element</code> does not contain <code>otype</code> attribute
   * <code>null</code> is returned.
   * @return an object depending on the element content and parameters
   */
  public static Object readObject(Element element) 
    throws XMLException
  {
    // A missing otype attribute or element text makes constructObject return null.
    String sAttribute = XMLUtil.getAttribute(element, TYPE_ATTR);
    String sValue = XMLUtil.getStringNodeValue(element);
    return constructObject(sAttribute, sValue);
  }

  /**
   * Writes an object depending on its type.
   * <p> More about supported types see in {@link #readObject(Element)}.
   * 
   * @param doc document to write object to
   * @param parent parent element to which data will be written
   * @param sTagName tag name used at saving of an element
   * @param object an object to save
   */
  public static void writeObject(Document doc,
                                 Element parent,
                                 String sTagName, 
                                 Object object) 
    throws XMLException, XMLWriteException
  {
    // Strings are entity-escaped before storing, so reading back needs decodeSpecialChars to get
    // the original text.
    if (object instanceof String) {
      Element strElem = XMLUtil.setString(doc, 
                                          parent, 
                                          sTagName, 
                                          convertSpecialChars((String)object));
      XMLUtil.setAttribute(strElem, TYPE_ATTR, STRING_TYPE_ATTR);
    } else
    if (object instanceof Boolean) {
      Element boolElem = XMLUtil.setBoolean(doc, 
                                            parent, 
                                            sTagName, 
                                            ((Boolean)object).booleanValue());
      XMLUtil.setAttribute(boolElem, TYPE_ATTR, BOOLEAN_TYPE_ATTR);
    } else
    if (object instanceof Integer) {
      Element intElem = XMLUtil.setInt(doc, 
                                       parent, 
                                       sTagName, 
                                       ((Integer)object).intValue());
      XMLUtil.setAttribute(intElem, TYPE_ATTR, "int"); //$NON-NLS-1$
    } else {
      // A null object also reaches this branch, where getClass() throws NullPointerException
      // instead of XMLException.
      throw new XMLException("Unknown object instance: " + 
                             object.getClass().getName());
    }
  }    

  /**
   * Evaluates an object depending on its type.
   * The possible objects types are: String, Integer, and Boolean.
   * Returns <code>null</code> if the type or the value is <code>null</code>.
   * 
   * @param sType of object
   * @param sValue as string
   * @return an object (String, Integer, or Boolean)
   */
  public static Object constructObject(String sType, String sValue)
    throws XMLException
  {
    // Null type or value returns null before the type name is checked, so an unknown type with
    // null value does not throw.
    if (sType == null || sValue == null) {
      return null;
    }
    Object object = null;
    try {
      if (STRING_TYPE_ATTR.equals(sType)) {
        object = sValue;
      }
      else if ("int".equals(sType)) { //$NON-NLS-1$
        // Text like "12a" is logged and null is returned instead of throwing.
        object = Integer.valueOf(sValue);
      }
      else if (BOOLEAN_TYPE_ATTR.equals(sType)) {
        // Any text other than "true", ignoring case, gives Boolean.FALSE.
        object = Boolean.valueOf(sValue);
      }
      else {
        // Thrown for any otype other than "string", "int" and "bool".
        throw new XMLException("Unknown object instance: " + sType);
      }
    } catch (NumberFormatException nfe) {
      Logger.getLogger().error(nfe);
    }
    return object;
  }
  
  /**
   * Returns a type of object.
   * @param object an object to check
   * @return type of object (String, Integer, or Booelan)
   */
  public static String getTypeAttribute(Object object) 
    throws XMLException
  {
    // Type names here must match those accepted by constructObject, or written values cannot be
    // read back.
    if (object instanceof String) {
      return STRING_TYPE_ATTR;
    } else
    if (object instanceof Integer) {
      return "int"; //$NON-NLS-1$
    } else
    if (object instanceof Boolean) {
      return BOOLEAN_TYPE_ATTR;
    } else {
      throw new XMLException("Unknown object instance: " + 
                             object.getClass().getName());
    }
  }
  /**
   * Returns an object value as a string.
   * @param object an object to check
   * @return value of object as a string
   */
  public static String getObjectValue(Object object) 
    throws XMLException
  {
    if (object instanceof String) {
      return convertSpecialChars(object.toString());
    } else
    if (object instanceof Integer) {
      return String.valueOf(((Integer)object).intValue());
    } else
    if (object instanceof Boolean) {
      return String.valueOf(((Boolean)object).booleanValue());
    } else {
      throw new XMLException("Unknown object instance: " + 
                             object.getClass().getName());
    }
  }

  /**
   * @param sInput to convert
   * @return string
   * Method is used for replacing some specified in
   * {@link #decodeSpecialChars(String)} method characters with corresponding
   * entity replacements
   */
  public static String convertSpecialChars(String sInput) 
  {
    if (sInput == null) {
      return ""; //$NON-NLS-1$
    }
    // Capacity is doubled as a guess at entity growth; for example "<a>" of length 3 becomes
    // "&lt;a&gt;" of length 9, and the buffer grows as needed.
    StringBuffer sb = new StringBuffer(sInput.length() * 2);
    for (int i = 0, m = sInput.length(); i < m; i++) {
      switch (sInput.charAt(i)) {
        case '"'  : sb.append("&quot;"); break; //$NON-NLS-1$
        case '&'  : sb.append("&amp;"); break; //$NON-NLS-1$
        case '\'' : sb.append("&apos;"); break; //$NON-NLS-1$
        case '<'  : sb.append("&lt;"); break; //$NON-NLS-1$
        case '>'  : sb.append("&gt;"); break; //$NON-NLS-1$
        default   : sb.append(sInput.charAt(i));
      }
    }
    return sb.toString();
  }
  
  /**
   * @param sInput to decode
   * @return string
   * Method is used for replacing the following characters,
   * which is equivalent with preceding text formula
   *   < equivalent &lt;
   *   > equivalent &gt;
   *   " equivalent &quot;
   *   ' equivalent &apos;
   *   & equivalent &amp;
   */
  public static String decodeSpecialChars(String sInput) 
  {
    // Both null and empty input return "", so a null string does not survive a round trip.
    if (sInput == null || sInput.length() <= 0) {
      return ""; //$NON-NLS-1$
    }
    String sToReturn = sInput;
    sToReturn = StringUtil.replaceAll(sToReturn, "&lt;", "<"); //$NON-NLS-1$ //$NON-NLS-2$
    sToReturn = StringUtil.replaceAll(sToReturn, "&gt;", ">"); //$NON-NLS-1$ //$NON-NLS-2$
    sToReturn = StringUtil.replaceAll(sToReturn, "&quot;", "\""); //$NON-NLS-1$ //$NON-NLS-2$
    sToReturn = StringUtil.replaceAll(sToReturn, "&apos;", "\'"); //$NON-NLS-1$ //$NON-NLS-2$
    // "&amp;" is decoded last so that text like "&amp;lt;" becomes "&lt;" and not "<".
    sToReturn = StringUtil.replaceAll(sToReturn, "&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$
    return sToReturn;
  }
}
