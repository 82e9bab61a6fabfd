package com.ellelia.xtest.common.xml;

import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Simple helper methods for serializing test parameters information
 * into plain XML.
 */
public final class TestParametersXmlUtil {

  public static final String TEST_PARAMETRES_TAG = "TestParameters"; //$NON-NLS-1$
  public static final String TEST_PARAMETERS_CMDLINE_ATTR = "cmdLn"; //$NON-NLS-1$

//------------------------------------------------------------------------------
// constructor
//------------------------------------------------------------------------------
  
  /** 
   *  Hide the default constructor as this class implements only static
   * methods.
   */
  private TestParametersXmlUtil () 
  {
    // nothing here
  }

//------------------------------------------------------------------------------
// public methods
//------------------------------------------------------------------------------
    
  /**
   * Find the parameters with which the current Test Configuration was run.
   * @param c  the service context
   * @return the command line - may be null
   */
  public static String getRuntimeCommandLine (final IParasoftServiceContext c)
  {
    // A null context yields null rather than failing, which callers treat as "no command line".
    if (c == null) {
      return null;
    }
    
    // the command line is read from the context preferences
    Properties preferences = c.getPreferences();
    // Returns null when the "runtime.command_line" preference is not set.
    return preferences.getProperty("runtime.command_line"); //$NON-NLS-1$
  }
  
  
  /**
   * Serialize the parameters with which the Test Configuration run 
   * in a given DOM {@link Document}.
   * @param c  the service context
   * @param doc  the root document
   * @param rootElement  the root element
   */
  public static void storeParametresInfo ( final IParasoftServiceContext c,
                                           final Document doc,
                                           final Element rootElement )
  {    
    // Exactly one TestParameters element is appended per call, holding only the cmdLn attribute.
    Map<String,String> configAttrMap = buildTestParametersXmlAttributes(c);
    Element testConfigElement = XMLUtil.createElement(doc, TEST_PARAMETRES_TAG, configAttrMap);
    rootElement.appendChild(testConfigElement);        
  }
  
  /**
   * Serialize the Test Configuration properties in a {@link XMLEventWriter}
   * @param context
   * @param writer
   * @param eventFactory
   * @throws XMLStreamException
   */
  public static void storeParametresInfo(IParasoftServiceContext context, XMLEventWriter writer, XMLEventFactory eventFactory)
    throws XMLStreamException
  {
    // Attributes are added straight after the start element so the writer binds them to it.
    writer.add(eventFactory.createStartElement("", "", TEST_PARAMETRES_TAG)); //$NON-NLS-1$ //$NON-NLS-2$
    Map<String, String> configAttrMap = buildTestParametersXmlAttributes(context);
    Iterator<Map.Entry<String, String>> iterator = configAttrMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> entry = iterator.next();
      // Each value goes through XMLUtil.resolveAttribute with false before being written; the
      // configuration serializer has no such step.
      String value = XMLUtil.resolveAttribute(entry.getKey(), entry.getValue(), false);
      writer.add(eventFactory.createAttribute(entry.getKey(), value));
    }
    writer.add(eventFactory.createEndElement("", "", TEST_PARAMETRES_TAG)); //$NON-NLS-1$ //$NON-NLS-2$
  }
  
  /**
   * Always returns a single cmdLn entry, never an empty map.
   */
  private static Map<String, String> buildTestParametersXmlAttributes(IParasoftServiceContext context)
  {
    Map<String, String> configAttrMap = new HashMap<String,String>();
      
    // store the command line the test configuration was run with, or an empty value
    String sCommandLine = getRuntimeCommandLine(context);
    // Null, empty and whitespace-only command lines all collapse to "", so the attribute is always
    // present; a non-blank line is kept untrimmed.
    if (sCommandLine != null && sCommandLine.trim().length() > 0) {
       configAttrMap.put ( TEST_PARAMETERS_CMDLINE_ATTR, 
                           sCommandLine );
    }
    else {
       configAttrMap.put ( TEST_PARAMETERS_CMDLINE_ATTR, "" ); //$NON-NLS-1$
    } 
    return configAttrMap;
  }
}
