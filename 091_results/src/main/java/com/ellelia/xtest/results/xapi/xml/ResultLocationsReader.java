package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.locations.ITestableInputLocationMatcher;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.locations.LocationsException;
import com.ellelia.xtest.common.locations.LocationsReader;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.ResultLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * SAX handler of the <code>Locations</code> section of a results file. Stored locations are turned
 * into testable inputs by the location matcher when one is given, otherwise directly from the
 * stored data.
 */
public class ResultLocationsReader extends LocationsReader implements IResultLocationsReader {

  private final ITestableInputLocationMatcher _locationMatcher;
  /**
   * Matched inputs by location reference. Only successful matches are stored.
   */
  private final Map<String, ITestableInput> _inputs = new HashMap<String, ITestableInput>();

  /**
   * @param locationMatcher matcher of the stored locations, may be <code>null</code>
   */
  public ResultLocationsReader( ITestableInputLocationMatcher locationMatcher ) {
    super( null );
    _locationMatcher = locationMatcher;
  }

  /**
   * Synchronized because the cache of inputs is shared by all callers.
   */
  @Override
  public synchronized IResultLocation getResultLocation( String sLocRef, ISourceRange sourceRange,
    boolean bAcceptModified ) throws LocationsException {
    // A cached input is reused whatever bAcceptModified is passed later. The flag only affects the
    // first match of a reference.
    ITestableInput input = _inputs.get( sLocRef );
    if( input == null ) {
      Properties storedLocation = getStoredLocation( sLocRef );
      if( storedLocation == null ) {
        return null;
      }
      input = _locationMatcher != null ? _locationMatcher.matchLocation( storedLocation, bAcceptModified )
                                       : LocationUtil.createTestableInput( storedLocation );
      // A failed match is not cached, so it is tried again on the next call.
      if( input == null ) {
        return null;
      }
      _inputs.put( sLocRef, input );
    }
    // A new location is made per call, since each violation has its own range.
    return new ResultLocation( input, sourceRange );
  }

}
