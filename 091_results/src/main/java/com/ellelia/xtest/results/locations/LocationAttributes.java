package com.ellelia.xtest.results.locations;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.common.path.SimplePathContext;

import java.util.Properties;

/**
 * Location attributes holder - used to calculate attributes common to all locations of a resource.
 */
public final class LocationAttributes implements ILocationAttributes {

  /**
   * Construct a <code>LocationAttributes</code> from attributes of provided location owner.
   * 
   * @param locationOwner object holding resource location attributes in its attributes.
   */
  LocationAttributes( ILocationOwner locationOwner ) {
    // The path context is derived before the attributes are read, and the stored location is
    // captured last from the owner's current attributes.
    _locationOwner = locationOwner;

    initPathContext( locationOwner.getTestableInput() );

    try {
      // A malformed number is only logged at debug level. If the hash fails to parse, the line
      // number is skipped too, and both keep their -1 defaults.
      String sHash = locationOwner.getAttribute( "locHash" );
      if( sHash != null ) {
        _locationHash = Long.parseLong( sHash );
      }

      String sLineNum = locationOwner.getAttribute( "loc_ln" );
      if( sLineNum != null ) {
        _lineNumber = Integer.parseInt( sLineNum );
      }
    }
    catch( NumberFormatException e ) {
      Logger.getLogger().debug( e );
    }
    _sName = locationOwner.getAttribute( "loc_name" );
    _sProjectName = locationOwner.getAttribute( "loc_project" );
    _sUri = locationOwner.getAttribute( "uri" );
    _sProjectId = locationOwner.getAttribute( "projId" );
    _sWSPath = locationOwner.getAttribute( "resProjPath" );

    ResultLocationStorage locationStorage = new ResultLocationStorage( locationOwner );
    _storedLocation = locationStorage.storeFullLocation();
  }

  /**
   * Creates and initializes this result path context.
   * 
   * @param input result file
   */
  private void initPathContext( ITestableInput input ) {
    // Only project file inputs get a path context; any other input, including null, leaves it
    // null.
    if( input instanceof IProjectFileTestableInput ) {
      _pathContext = new SimplePathContext( TestableInputUtil.getPath( input ) );
    }
    else {
      _pathContext = null;
    }
  }

  /*
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    // Only the four identity fields (URI, project name, project ID and workspace path) count,
    // matching equals; hash, line and name are ignored. Null fields are skipped rather than
    // hashed.
    int iResult = 1;
    if( _sUri != null ) {
      iResult = (31 * iResult) + _sUri.hashCode();
    }
    if( _sProjectName != null ) {
      iResult = (31 * iResult) + _sProjectName.hashCode();
    }
    if( _sProjectId != null ) {
      iResult = (31 * iResult) + _sProjectId.hashCode();
    }
    if( _sWSPath != null ) {
      iResult = (31 * iResult) + _sWSPath.hashCode();
    }

    return iResult;
  }

  /*
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals( Object o ) {
    // Two attribute sets are equal when all four identity fields match, with null equal to null.
    if( !(o instanceof LocationAttributes) ) {
      return false;
    }
    LocationAttributes compareLocation = (LocationAttributes)o;
    if( !UObject.equals( _sUri, compareLocation._sUri ) ) {
      return false;
    }
    if( !UObject.equals( _sProjectId, compareLocation._sProjectId ) ) {
      return false;
    }
    if( !UObject.equals( _sProjectName, compareLocation._sProjectName ) ) {
      return false;
    }
    if( !UObject.equals( _sWSPath, compareLocation._sWSPath ) ) {
      return false;
    }
    return true;
  }

  /**
   * Returns file context for path related results.
   * 
   * @return file context for path related results or <code>null</code> if results does not have path to deal with
   */
  public IPathContext getPathContext() {
    return _pathContext;
  }

  /*
   * @see com.ellelia.xtest.common.locations.ILocationAttributes#storeLocation()
   */
  public Properties storeLocation() {
    return _storedLocation;
  }

  //
  // define static information about result location
  //

  /**
   * Return name of a location.
   */
  public String getName() {
    return _sName;
  }

  /**
   * Return name of the project being a source for a result.
   */
  public String getProjectName() {
    return _sProjectName;
  }

  /**
   * Return ID of the project being a source for a result.
   */
  public String getProjectId() {
    return _sProjectId;
  }

  /**
   * @return line number of a location within a source range.
   */
  public int getLineNumber() {
    return _lineNumber;
  }

  /**
   * Get location hash.
   */
  public long getLocationHash() {
    return _locationHash;
  }

  /**
   * Return URI of the location.
   */
  public String getUri() {
    return _sUri;
  }

  public ILocationOwner getLocationOwner() {
    return _locationOwner;
  }

  private final ILocationOwner _locationOwner;
  private IPathContext _pathContext = null;

  private final String _sName;
  private final String _sProjectName;

  /**
   * -1 means the attribute was absent or could not be parsed.
   */
  private int _lineNumber = -1;
  private long _locationHash = -1;
  private final String _sUri;
  private final String _sProjectId;
  private final String _sWSPath;
  private final Properties _storedLocation;

}
