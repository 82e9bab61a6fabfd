/*
 * Reads execution violations from XML through SAX by extending the base violations reader. It
 * holds one test identifier adapter and one traffic reader, and passes them to each per-violation
 * reader during its initialization. Which objects a reader gets depends on the interfaces it
 * implements. Start tags from a TrafficData element up to its end tag are also sent to the traffic
 * reader.
 */
package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.xml.ResultTrafficReader;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ExecutionViolationsReader extends ViolationsReader implements IExecutionViolationsSAXReader {

  /**
   * Starts as the identity adapter and is copied into readers at initialization, so a later setter
   * call affects only readers initialized after it.
   */
  private ITestIdentifierService.ITestIdentifierAdapter _testIdentifierAdapter;
  /**
   * Non-null only between a TrafficData start tag and the next TrafficData end tag; it switches
   * forwarding on and off.
   */
  private ResultTrafficReader                      _currentTrafficReader;
  /**
   * A single instance, created once and shared by the forwarding below and by every functional
   * reader.
   */
  private ResultTrafficReader                      _trafficReader;

  public ExecutionViolationsReader( IViolationXmlStorage[] aStorages, int[] aVersions, String[] aViolationTags,
                                    IImportPreferences importPreferences, IParasoftServiceContext context ) {
    super( aStorages, aVersions, aViolationTags, importPreferences, context );
    _testIdentifierAdapter = ITestIdentifierService.IDENTITY_ADAPTER;
    _currentTrafficReader = null;
    _trafficReader = new ResultTrafficReader();
  }

  @Override
  public void setTestIdentifierAdapter( ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter ) {
    _testIdentifierAdapter = testIdentifierAdapter;
  }

  @Override
  protected void initializeCurrentReader( IViolationSAXReader currentReader ) {
    super.initializeCurrentReader( currentReader );
    // The two checks are independent, so a reader implementing both interfaces receives both
    // objects.
    if( currentReader instanceof IExecutionViolationSAXReader ) {
      ((IExecutionViolationSAXReader)currentReader).setTestIdentifierAdapter( _testIdentifierAdapter );
    }
    if( currentReader instanceof IFunctionalViolationSAXReader ) {
      ((IFunctionalViolationSAXReader)currentReader).setTrafficReader( _trafficReader );
    }
  }

  @Override
  public void startElement( String sUri, String sLocalName, String sQName, Attributes attributes ) throws SAXException {
    super.startElement( sUri, sLocalName, sQName, attributes );
    // elements inside TrafficData are forwarded to the traffic reader
    if( "TrafficData".equals( sQName ) ) {
      // Forwarding is switched on before the forward step, so the TrafficData start tag itself
      // also reaches the traffic reader.
      _currentTrafficReader = _trafficReader;
    }
    if( _currentTrafficReader != null ) {
      _currentTrafficReader.startElement( sUri, sLocalName, sQName, attributes );
    }
  }

  @Override
  public void endElement( String sUri, String sLocalName, String sQName ) throws SAXException {
    super.endElement( sUri, sLocalName, sQName );
    // Any TrafficData end tag turns forwarding off, so later start tags go only to the superclass
    // handler.
    if( "TrafficData".equals( sQName ) ) {
      _currentTrafficReader = null;
    }
  }

}
