/*
 * Resolves a stored location into its reference id, a testable input and a file hash, either from
 * given values, from stored properties or from XML attributes.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.common.locations.IRepositoriesReferences;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.locations.LocationsException;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ReadLocation {

  private final String _sLocationRef;
  private final ITestableInput _testableInput;
  private final long _locationHash;

  ReadLocation( String sLocationRef, ITestableInput testableInput, long locationHash ) {
    _sLocationRef = sLocationRef;
    _testableInput = testableInput;
    _locationHash = locationHash;
  }

  /**
   * A LocationsException is wrapped in a SAXException so that the failure aborts the running SAX
   * parse.
   */
  ReadLocation( String sLocationRef, Properties storedLocation ) throws SAXException {
    _sLocationRef = sLocationRef;
    try {
      _testableInput = LocationUtil.createTestableInput( storedLocation );
    } catch( LocationsException le ) {
      throw new SAXException( le );
    }
    _locationHash = LocationUtil.getFileHash( storedLocation );
  }

  public ReadLocation( IModifiableLocationsReferences locReferences, Attributes attributes,
                       Properties storedRepository ) throws SAXException {
    IRepositoriesReferences repRefs = locReferences.getRepositoriesReferences();

    String sRepRef = null;
    // check and update repository if not null
    if( null != storedRepository ) {
      // The repository is registered or looked up first, so its reference id is ready to write
      // into the location properties.
      sRepRef = repRefs.getReferenceId( storedRepository );
    }

    // read/store location data
    Properties storedLocation = LocationUtil.readStoredLocation( attributes );
    
    // The property is either removed or set to the id resolved here, so a "repRef" read from the
    // attributes never survives unchanged.
    if( null == sRepRef ) {
      storedLocation.remove( "repRef" );
    } else {
      storedLocation.setProperty( "repRef", sRepRef );
    }

    // update references
    _sLocationRef = locReferences.updateLocation( storedLocation );
    try {
      _testableInput = LocationUtil.createTestableInput( storedLocation );
    } catch( LocationsException le ) {
      throw new SAXException( le );
    }
    _locationHash = LocationUtil.getFileHash( storedLocation );
  }
  
  public String getLocationRef() {
    return _sLocationRef;
  }

  public ITestableInput getTestableInput() {
    return _testableInput;
  }
  
  public long getLocationHash() {
    return _locationHash;
  }
  
}
