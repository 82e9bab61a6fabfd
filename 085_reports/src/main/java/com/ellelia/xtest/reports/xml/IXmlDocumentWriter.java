package com.ellelia.xtest.reports.xml;

import org.w3c.dom.Document;

/**
 * <p><b>[Early Access] This API might change!</b></p>
 * <p>Provides the ability to write XML document elements directly to a generated <i>XML report</i>.</p>
 */
public interface IXmlDocumentWriter {

  /**
   * <p><b>[Early Access] This API might change!</b></p>
   * Use the writeDocument() method for the <i>XML report</i> to insert a custom XML tag. The provided
   * XML tag will be inserted in the XML report inside the <i>Results</i> parent element. 
   * @param doc Custom XML tag to insert inside the <i>Results</i> parent element.
   */
  void writeDocument( Document doc );
}
