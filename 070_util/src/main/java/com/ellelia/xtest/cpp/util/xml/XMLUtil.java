package com.ellelia.xtest.cpp.util.xml;

import java.io.OutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;

/**
 * XML helpers of the C/C++ plug-ins: the common XML helpers with this package's
 * {@link XMLException}.
 */
public final class XMLUtil {

  private XMLUtil() {
    // do nothing
  }

  /**
   * @return a new empty document
   * @throws XMLException if no document can be created
   */
  public static Document getCleanXmlDocument() throws XMLException {
    try {
      // The common exception is rewrapped with its message and cause, so callers catch only this
      // package's XMLException.
      return com.ellelia.xtest.common.xml.XMLUtil.getCleanXmlDocument();
    } catch( com.ellelia.xtest.common.xml.XMLException e ) {
      throw new XMLException( e.getMessage(), e );
    }
  }

  /**
   * Writes the document to the stream.
   * @throws XMLException if the document cannot be written
   */
  public static void writeXmlDocument( Document document, OutputStream out ) throws XMLException {
    try {
      // Failures are rewrapped here the same way as in getCleanXmlDocument.
      com.ellelia.xtest.common.xml.XMLUtil.writeXmlDocument( document, out );
    } catch( com.ellelia.xtest.common.xml.XMLException e ) {
      throw new XMLException( e.getMessage(), e );
    }
  }

  /**
   * @return the text with the characters that XML cannot hold replaced with '?', or
   *         <code>null</code> if the text holds none of them
   */
  public static String replaceIllegalCharsWithQuestionMarks( String sValue ) {
    return com.ellelia.xtest.common.xml.XMLUtil.replaceIllegalCharsWithQuestionMarks( sValue );
  }

  /**
   * @return the SAX parser factory to use (namespace and external entity settings of the common
   *         helpers)
   */
  public static SAXParserFactory getSaxParserFactory() {
    // The factory is passed through unchanged, so its settings are those of the common helpers.
    return com.ellelia.xtest.common.xml.XMLUtil.getSaxParserFactory();
  }
}
