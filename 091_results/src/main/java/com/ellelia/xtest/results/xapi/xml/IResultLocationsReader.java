package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.locations.LocationsException;
import com.ellelia.xtest.results.api.IResultLocation;

import java.util.Properties;

/**
 * Gives the locations read from the <code>Locations</code> section of a results file.
 */
public interface IResultLocationsReader {

  /**
   * @return the location stored under the reference, <code>null</code> if there is none
   */
  public Properties getStoredLocation( String sLocRef );

  /**
   * Creates the result location of the stored location with the given reference and range.
   * 
   * @param bAcceptModified <code>true</code> when a location whose file was modified may be
   *          returned
   * @return the location, <code>null</code> if the reference is unknown
   * @throws LocationsException when the stored location cannot be matched
   */
  public IResultLocation getResultLocation( String sLocRef, ISourceRange sourceRange, boolean bAcceptModified )
    throws LocationsException;

}
