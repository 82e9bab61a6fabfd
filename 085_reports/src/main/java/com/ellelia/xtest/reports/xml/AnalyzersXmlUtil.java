package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.common.xml.XMLUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles XML generation for the <code>Analyzers</code> tag.
 */
public final class AnalyzersXmlUtil {

  /**
   * Tag and attribute names shared by the DOM and the streaming writers below, so both produce the
   * same markup.
   */
  public static final String ANALYZERS_TAG = "Analyzers"; //NON-NLS-1$
  public static final String ANALYZER_TAG = "Analyzer"; //NON-NLS-1$
  public static final String ANALYZER_ID_ATTR = "id"; //NON-NLS-1$
  public static final String ANALYZER_NAME_ATTR = "name"; //NON-NLS-1$
  public static final String ANALYZER_VERSION_ATTR = "ver"; //NON-NLS-1$

  private AnalyzersXmlUtil() {}

  /**
   * Creates a DOM representation for the Analyzers section, containing information about all active
   * analyzers.
   * @param doc Destination DOM document.
   * @param sessionData Session data.
   * @return DOM element created for Analyzers. 
   */
  public static Element createAnalyzersElement(Document doc, ResultsSessionData sessionData) {
    // An empty array yields an Analyzers element with no children, never a missing element.
    IAnalyzerInfo[] aAnalyzers = sessionData.getAnalyzers();
    Element analyzersElement = XMLUtil.createElement(doc, ANALYZERS_TAG, Collections.<String, String>emptyMap());
    for (IAnalyzerInfo analyzer : aAnalyzers) {
      // A fresh map per analyzer keeps attributes from one analyzer out of the next element.
      Map<String, String> analyzerAttrMap = new HashMap<String, String>();
      analyzerAttrMap.put(ANALYZER_ID_ATTR, analyzer.getId());
      analyzerAttrMap.put(ANALYZER_NAME_ATTR, analyzer.getName());
      analyzerAttrMap.put(ANALYZER_VERSION_ATTR, analyzer.getVersion());
      Element analyzerElement = XMLUtil.createElement(doc, ANALYZER_TAG, analyzerAttrMap);
      analyzersElement.appendChild(analyzerElement);
    }
    return analyzersElement;
  }

  /**
   * Generates the xml fragment:
   * <pre>
   * 	&lt;Analyzers&gt;
   *		&lt;Analyzer id='' name='' ver='' /&gt;
   *	&lt;/Analyzers&gt;
   * </pre>
   * @param writer Destination XML writer.
   * @param sessionData Session data.
   * @param aff Factory to create XML events.
   * @throws XMLStreamException When unable to write to the result file.
   */
  public static void writeAnalyzers( XMLEventWriter writer, ResultsSessionData sessionData,
      XMLEventFactory aff ) throws XMLStreamException {
    // Both writers read the same session data, so streamed output matches the DOM form for the
    // same session.
    IAnalyzerInfo[] aAnalyzers = sessionData.getAnalyzers();

    // <Analyzers>
    writer.add( aff.createStartElement( "", "", ANALYZERS_TAG ) );

    // <Analyzer>
    for( IAnalyzerInfo analyzer : aAnalyzers ) {
      String sId = analyzer.getId();
      String sName = analyzer.getName();
      String sVersion = analyzer.getVersion();

      // The attributes must be added after the start element and before its end element, or they
      // would attach to the wrong element or fail.
      writer.add( aff.createStartElement( "", "", ANALYZER_TAG ) );
      writer.add( aff.createAttribute( ANALYZER_ID_ATTR, sId ) );
      writer.add( aff.createAttribute( ANALYZER_NAME_ATTR, sName ) );
      writer.add( aff.createAttribute( ANALYZER_VERSION_ATTR, sVersion ) );
      writer.add( aff.createEndElement( "", "", ANALYZER_TAG ) );
    }

    // </Analyzers>
    writer.add( aff.createEndElement( "", "", ANALYZERS_TAG ) );
  }

}
