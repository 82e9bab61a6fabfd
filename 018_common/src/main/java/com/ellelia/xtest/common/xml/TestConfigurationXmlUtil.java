package com.ellelia.xtest.common.xml;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.common.preferences.IGeneralPreferences;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Simple helper methods for serializing test configuration information
 * into plain XML.
 * 
 */

final public class TestConfigurationXmlUtil {

  public static final String TEST_CONFIG_TAG = "TestConfig"; //$NON-NLS-1$
  public static final String TEST_CONFIG_PSEUDO_URL_ATTR = "pseudoUrl"; //$NON-NLS-1$
  public static final String TEST_CONFIG_NAME_ATTR = "name";//$NON-NLS-1$
  public static final String TEST_CONFIG_MACHINE_ATTR = "machine";//$NON-NLS-1$
  public static final String TEST_CONFIG_USER_ATTR = "user";//$NON-NLS-1$
  
  
//------------------------------------------------------------------------------
// constructor
//------------------------------------------------------------------------------
  
  /** 
   *  Hide the default constructor as this class implements only static
   * methods.
   */
  private TestConfigurationXmlUtil () 
  {
    // nothing here
  }

//------------------------------------------------------------------------------
// public methods
//------------------------------------------------------------------------------

  /**
   * Serialize the Test Configuration attributes in a given DOM
   * {@link Document}, as children of a given {@link Element}.
   * @param c  the service context containing the Test Configuration
   * @param doc  the root document
   * @param rootElement  the root element
   */
  public static void storeConfigurationInfo( IParasoftServiceContext c,
                                             Document doc,
                                             Element rootElement )
  {
    // The DOM and StAX overloads share this builder, so both always emit the same four attribute
    // names; order in the DOM case depends on XMLUtil.createElement.
    Map<String,String> configAttrMap = buildTestConfigurationXmlAttributes(c);
    Element testConfigElement = XMLUtil.createElement(doc, TEST_CONFIG_TAG,
                                                      configAttrMap);
    rootElement.appendChild(testConfigElement);
  }
  
  /**
   * Serialize the Test Configuration attributes in a {@link XMLEventWriter}
   * @param context
   * @param writer
   * @param eventFactory
   * @throws XMLStreamException
   */
  public static void storeConfigurationInfo(IParasoftServiceContext context, XMLEventWriter writer, XMLEventFactory eventFactory)
    throws XMLStreamException
  {
    // The start element is written with no prefix or namespace, and the attributes must be added
    // before any other event, or the writer cannot attach them to it.
    writer.add(eventFactory.createStartElement("", "", TEST_CONFIG_TAG)); //$NON-NLS-1$ //$NON-NLS-2$
    Map<String, String> configAttrMap = buildTestConfigurationXmlAttributes(context);
    // Iteration follows HashMap order, so attribute order in the output is not fixed and readers
    // must not rely on it.
    Iterator<Map.Entry<String, String>> iterator = configAttrMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> entry = iterator.next();
      // Values are passed through as they are; unlike the parameters serializer, no
      // XMLUtil.resolveAttribute step is applied here.
      writer.add(eventFactory.createAttribute(entry.getKey(), entry.getValue()));
    }
    writer.add(eventFactory.createEndElement("", "", TEST_CONFIG_TAG)); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Builds map containing test configuration info attributes.
   * 
   * @param context the context
   * @return map of test configuration info attributes
   */
  private static Map<String, String> buildTestConfigurationXmlAttributes(IParasoftServiceContext context)
  {
    // The map always receives the same four keys on both branches, so consumers can expect
    // pseudoUrl, name, machine and user to be present.
    Map<String, String> configAttrMap = new HashMap<String,String>();
    
    // Only a context that exposes a test configuration yields real url and name; any other
    // context, including null, falls to the "unknown" branch.
    if (context instanceof ITestConfigurationServiceContext) {
      ITestConfigurationServiceContext tcContext =
        (ITestConfigurationServiceContext)context;
      ITestConfiguration testConfiguration =
        tcContext.getTestConfiguration();
      // A null configuration url is replaced with "unknown" so the attribute is never missing; the
      // name is stored as returned and may be null.
      String sConfigurationUrl = testConfiguration.getConfigurationUrl();
      configAttrMap.put ( TEST_CONFIG_PSEUDO_URL_ATTR, 
                          sConfigurationUrl == null ? "unknown" : testConfiguration.getConfigurationUrl() ); //$NON-NLS-1$
      
      configAttrMap.put ( TEST_CONFIG_NAME_ATTR, 
                          testConfiguration.getName() );
      
      // "localhost" is the fallback handed to SystemInfoUtil when the host name cannot be
      // determined.
      configAttrMap.put ( TEST_CONFIG_MACHINE_ATTR, 
                          SystemInfoUtil.getHostName("localhost") );//$NON-NLS-1$
      
      // In a configuration context the user comes from the general preferences; otherwise it comes
      // from USystem.
      IGeneralPreferences generalPreferences = GeneralPreferences.get(context);
      configAttrMap.put( TEST_CONFIG_USER_ATTR, generalPreferences.getUserName());

    }
    else {
      // Placeholder values keep the attribute set identical to the configuration-context branch.
      configAttrMap.put ( TEST_CONFIG_PSEUDO_URL_ATTR,
                          "unknown" ); //$NON-NLS-1$
      
      configAttrMap.put ( TEST_CONFIG_NAME_ATTR, 
                          "unknown" ); //$NON-NLS-1$
      
      configAttrMap.put ( TEST_CONFIG_MACHINE_ATTR, 
                          SystemInfoUtil.getHostName("localhost"));//$NON-NLS-1$
      configAttrMap.put( TEST_CONFIG_USER_ATTR, USystem.getUserName());

    }
    return configAttrMap;
  }
}
