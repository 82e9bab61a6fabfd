package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.common.api.ILocationDescriptor;
import com.ellelia.xtest.common.api.ILocationInfo;
import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.path.PathInput;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLStreamReader;

import org.xml.sax.Attributes;

/**
 * Helpers of stored locations: a location is kept as properties (uri, project, projId, projPath,
 * resProjPath, repRef, scPath, branch, hash, runtime, sym, symId, symHash, binHash, ...) and
 * written to XML as the attributes of a <code>Loc</code> element with a <code>locRef</code>;
 * repositories are <code>Rep</code> elements with a <code>repRef</code>.
 */
public final class LocationUtil {

  /** Attribute of the reference id of a location. */
  public static final String LOCATION_REF_ATTR = "locRef";
  /** Attribute of the reference id of a repository. */
  public static final String REPOSITORY_REF_ATTR = "repRef";

  private LocationUtil() {
    // static helpers only
  }

  /**
   * File input with the project it belongs to.
   */
  public static class ProjectFileTestableInput extends FileTestableInput implements IProjectFileTestableInput {

    private final String _sProjectId;
    private final String _sProjectName;
    private final String _sProjectPath;
    private final String _sProjectRelativePath;

    public ProjectFileTestableInput( File file, String sProjectId, String sProjectName, String sProjectPath,
                                     String sProjectRelativePath ) {
      super( file );
      _sProjectId = sProjectId;
      _sProjectName = sProjectName;
      _sProjectPath = sProjectPath;
      _sProjectRelativePath = sProjectRelativePath;
    }

    @Override
    public String getProjectId() {
      return _sProjectId;
    }

    @Override
    public String getProjectName() {
      return _sProjectName;
    }

    @Override
    public File getProjectLocation() {
      return (_sProjectPath == null) ? null : new File( _sProjectPath );
    }

    @Override
    public String getProjectPath() {
      return _sProjectPath;
    }

    @Override
    public String getProjectRelativePath() {
      return _sProjectRelativePath;
    }
  }

  /**
   * @return the locations manager of the session of the context
   */
  public static ILocationsManager getLocationsManager( IParasoftServiceContext context ) {
    return ServiceUtil.getService( ILocationsManager.class, context );
  }

  /**
   * @return the file hash of the location, -1 if it has none (also for <code>null</code>)
   */
  public static long getFileHash( Properties location ) {
    String sHash = (location == null) ? null : location.getProperty( "hash" );
    if( sHash == null ) {
      // -1 stands for "no hash", so a stored hash of -1 cannot be told apart from a missing one.
      return -1;
    }
    try {
      // Trimming lets " 42 " parse as 42; a value that is not a number is logged and treated as
      // missing instead of thrown.
      return Long.parseLong( sHash.trim() );
    } catch( NumberFormatException e ) {
      Logger.getLogger().warn( "Invalid location hash: " + sHash );
      return -1;
    }
  }

  /**
   * @return the URI of the location, <code>null</code> if it has none or it is not valid
   */
  public static URI getURI( Properties location ) {
    String sUri = (location == null) ? null : location.getProperty( "uri" );
    if( sUri == null ) {
      return null;
    }
    try {
      return new URI( sUri );
    } catch( URISyntaxException e ) {
      Logger.getLogger().warn( "Invalid location URI: " + sUri );
      return null;
    }
  }

  /**
   * @return the URI without its host (and user and port), e.g. file://host/a/b gives file:/a/b
   */
  public static URI removeHost( URI uri ) throws URISyntaxException {
    // A null URI or one without host is returned unchanged.
    if( (uri == null) || (uri.getHost() == null) ) {
      return uri;
    }
    // The five-argument constructor has no user info or port, so these go along with the host;
    // path, query and fragment are kept.
    return new URI( uri.getScheme(), null, uri.getPath(), uri.getQuery(), uri.getFragment() );
  }

  /**
   * @return whether the location is of binary data gathered at run time
   */
  public static boolean isRuntimeBinaryLocation( Properties location ) {
    // Only "true" in any case counts; a missing or other value gives false.
    return (location != null) && Boolean.parseBoolean( location.getProperty( "runtime" ) );
  }

  /**
   * @return the symbols of a "sym" value ("id:hash" pairs separated by ';', e.g. "A:10;B:20"), in their order, mapped
   *         to their hashes (<code>null</code> for a hash that is not a number)
   */
  public static Map<String, Long> parseSymbols( String sSymbols ) {
    Map<String, Long> result = new LinkedHashMap<String, Long>();
    if( sSymbols == null ) {
      return result;
    }
    // Empty pieces from ";;" or a trailing ';' are skipped.
    for( String sSymbol : sSymbols.split( ";" ) ) {
      sSymbol = sSymbol.trim();
      if( sSymbol.isEmpty() ) {
        continue;
      }
      // The last colon splits, so the id itself may hold colons: "a:b:10" gives id "a:b" with hash
      // 10.
      int iColon = sSymbol.lastIndexOf( ':' );
      if( iColon < 0 ) {
        // Without a colon the whole text is the id, with a null hash.
        result.put( sSymbol, null );
        continue;
      }
      Long hash = null;
      try {
        hash = Long.valueOf( sSymbol.substring( iColon + 1 ).trim() );
      } catch( NumberFormatException e ) {
        // A hash that is not a number still keeps its id, mapped to null: "A:x" gives A -> null.
        Logger.getLogger().debug( "Symbol without hash: " + sSymbol );
      }
      // A repeated id keeps its first position in the order but takes the last hash.
      result.put( sSymbol.substring( 0, iColon ), hash );
    }
    return result;
  }

  /**
   * Makes the testable input of a stored location: a (project) binary for a location with a symbol
   * or binary hash, a path input for a path without scheme outside projects, else a (project) file.
   * @throws LocationsException if the location has no usable URI
   */
  public static ITestableInput createTestableInput( Properties location ) throws LocationsException {
    // getURI is also null for a null location, so the getProperty calls below never see a null
    // location.
    URI uri = getURI( location );
    if( uri == null ) {
      throw new LocationsException( "Location without URI: " + location );
    }
    String sProjectId = location.getProperty( "projId" );
    String sProjectName = location.getProperty( "project" );
    String sProjectPath = location.getProperty( "projPath" );
    String sResProjPath = location.getProperty( "resProjPath" );
    // The binary check comes first: a location with symId or binHash is a binary even if its URI
    // is a file or it has a project.
    if( (location.getProperty( "symId" ) != null) || (location.getProperty( "binHash" ) != null) ) {
      // A missing or non-numeric symHash gives -1.
      long symbolHash = parseLong( location.getProperty( "symHash" ) );
      if( sProjectId != null ) {
        return new ProjectBinaryTestableInput( uri, getFileHash( location ), location.getProperty( "symId" ), symbolHash,
                                               sProjectId, sProjectName, sProjectPath, sResProjPath );
      }
      return new BinaryTestableInput( uri, getFileHash( location ), location.getProperty( "symId" ), symbolHash );
    }
    // A location with a project id is always made a file, even if its URI has no scheme.
    if( (uri.getScheme() == null) && (sProjectId == null) ) {
      // a relative path or one of a suite (no file of this machine)
      return new PathInput( uri.getPath() );
    }
    File file;
    try {
      // File(URI) rejects a URI with an authority, hence removeHost for file URIs; other schemes
      // use only the path.
      file = "file".equals( uri.getScheme() ) ? new File( removeHost( uri ) ) : new File( uri.getPath() );
    } catch( IllegalArgumentException | URISyntaxException e ) {
      throw new LocationsException( "Location URI is not a file: " + uri, e );
    }
    if( sProjectId != null ) {
      return new ProjectFileTestableInput( file, sProjectId, sProjectName, sProjectPath, sResProjPath );
    }
    return new FileTestableInput( file );
  }

  /**
   * Makes the testable input of a known location: the stored location behind a {@link LocationInfo}, else the
   * location given by the URI of the info.
   * @throws LocationsException if the location has no usable URI
   */
  public static ITestableInput createTestableInput( ILocationInfo locationInfo ) throws LocationsException {
    // A LocationInfo holds the full stored location, so it is used as is instead of being rebuilt
    // from URI and attributes.
    if( locationInfo instanceof LocationInfo ) {
      return createTestableInput( ((LocationInfo)locationInfo).getLocation() );
    }
    Properties location = new Properties();
    URI uri = locationInfo.getURI();
    if( uri != null ) {
      location.setProperty( "uri", uri.toString() );
    }
    // These are the attributes createTestableInput reads; other attributes of the info, such as
    // scPath or branch, are not copied.
    for( String sName : new String[] { "projId", "project", "projPath", "resProjPath", "symId", "symHash", "binHash", "hash" } ) {
      String sValue = locationInfo.getAttribute( sName );
      if( sValue != null ) {
        location.setProperty( sName, sValue );
      }
    }
    return createTestableInput( location );
  }

  /**
   * @return the location of the attributes of a <code>Loc</code> element (all but the locRef)
   */
  public static Properties readStoredLocation( Attributes attributes ) {
    // The locRef is the reference id, not part of the location, so it is left out.
    return readAttributes( attributes, LOCATION_REF_ATTR );
  }

  /**
   * @return the location of the attributes of the current <code>Loc</code> element of the reader
   */
  public static Properties readStoredLocation( XMLStreamReader reader ) {
    Properties result = new Properties();
    for( int i = 0; i < reader.getAttributeCount(); i++ ) {
      String sName = reader.getAttributeLocalName( i );
      if( !LOCATION_REF_ATTR.equals( sName ) ) {
        result.setProperty( sName, reader.getAttributeValue( i ) );
      }
    }
    return result;
  }

  /**
   * @return the repository of the attributes of a <code>Rep</code> element (all but the repRef)
   */
  public static Properties readStoredRepository( Attributes attributes ) {
    return readAttributes( attributes, REPOSITORY_REF_ATTR );
  }

  /**
   * @return the properties as one string (the properties file format without comments)
   */
  public static String storeToString( Properties properties ) {
    StringWriter writer = new StringWriter();
    try {
      properties.store( writer, null );
    } catch( IOException e ) {
      Logger.getLogger().error( e );
    }
    // the first line of the stored text is a date comment
    StringBuilder sb = new StringBuilder();
    // Blank lines and '#' lines, among them the date comment, are dropped. The text then does not
    // depend on when it was stored, which matters because LocationsManager uses it as a map key.
    for( String sLine : writer.toString().split( "\\R" ) ) {
      if( !sLine.startsWith( "#" ) && !sLine.isEmpty() ) {
        sb.append( sLine ).append( '\n' );
      }
    }
    return sb.toString();
  }

  /**
   * @return the properties of a string made by {@link #storeToString(Properties)}
   */
  public static Properties loadFromString( String sProperties ) {
    Properties result = new Properties();
    try {
      result.load( new StringReader( sProperties ) );
    } catch( IOException e ) {
      Logger.getLogger().error( e );
    }
    return result;
  }

  /**
   * @return a location info of the location of the id
   */
  public static ILocationInfo createLocationInfo( ILocationsReferences references, String sLocationRef ) {
    return new LocationInfo( references.getLocation( sLocationRef ), sLocationRef );
  }

  /**
   * @return a location info of the given location registered under the id
   */
  public static ILocationInfo createLocationInfo( Properties location, ILocationsReferences references,
                                                  String sLocationRef ) {
    return new LocationInfo( location, sLocationRef );
  }

  /**
   * @return the reference id of the location described: its own id for a {@link LocationInfo}, the
   * id of the registered location of the same URI otherwise (<code>null</code> if there is none)
   */
  public static String getLocationReference( ILocationsReferences references, ILocationDescriptor location ) {
    if( location == null ) {
      return null;
    }
    if( location instanceof LocationInfo ) {
      return ((LocationInfo)location).getLocRefId();
    }
    URI uri = location.getURI();
    // The first registered location with an equal URI wins; a descriptor without URI never matches
    // and gives null.
    for( Properties storedLocation : references.getLocations() ) {
      if( (uri != null) && uri.equals( getURI( storedLocation ) ) ) {
        return references.getReferenceId( storedLocation );
      }
    }
    return null;
  }

  /**
   * @return whether the location with its source control attributes is registered
   */
  public static boolean hasReferenceId( ILocationAttributes locationAttributes,
                                        ILocationSourceControlAttributes scAttributes,
                                        ILocationsReferences references ) {
    // This builds the stored location the same way as getReferenceId, so both use the same form of
    // the location.
    return references.hasReferenceId( storeLocation( locationAttributes, scAttributes, references ) );
  }

  /**
   * @return the reference id of the location with its source control attributes, which is
   * registered if it is new
   */
  public static String getReferenceId( ILocationAttributes locationAttributes,
                                       ILocationSourceControlAttributes scAttributes,
                                       ILocationsReferences references ) {
    return references.getReferenceId( storeLocation( locationAttributes, scAttributes, references ) );
  }

  /**
   * @return the stored location with the repository reference, repository path and branch of the
   * source control attributes (if any)
   */
  static Properties storeLocation( ILocationAttributes locationAttributes, ILocationSourceControlAttributes scAttributes,
                                   ILocationsReferences references ) {
    // The entries are copied into a new object, so adding repRef, scPath and branch leaves the
    // properties returned by storeLocation() unchanged.
    Properties location = new Properties();
    Properties stored = locationAttributes.storeLocation();
    if( stored != null ) {
      location.putAll( stored );
    }
    // Without a repository description, scPath and branch are left out even if they are set.
    if( (scAttributes != null) && (scAttributes.getRepositoryDescription() != null) ) {
      Properties repository = RepositoriesReferences.getRepositoryProperties( scAttributes.getRepositoryDescription() );
      String sRepRef = references.getRepositoriesReferences().getReferenceId( repository );
      // If the repository has no id, the location is stored without repRef but may still get
      // scPath and branch.
      if( sRepRef != null ) {
        location.setProperty( REPOSITORY_REF_ATTR, sRepRef );
      }
      if( scAttributes.getRepositoryPath() != null ) {
        location.setProperty( "scPath", scAttributes.getRepositoryPath() );
      }
      if( scAttributes.getBranchName() != null ) {
        location.setProperty( "branch", scAttributes.getBranchName() );
      }
    }
    return location;
  }

  private static Properties readAttributes( Attributes attributes, String sSkippedAttribute ) {
    Properties result = new Properties();
    for( int i = 0; i < attributes.getLength(); i++ ) {
      String sName = attributes.getQName( i );
      // Names are qualified names, so a prefixed attribute is stored with its prefix.
      if( !sSkippedAttribute.equals( sName ) ) {
        result.setProperty( sName, attributes.getValue( i ) );
      }
    }
    return result;
  }

  private static long parseLong( String sValue ) {
    // Like getFileHash, a missing or non-numeric value gives -1, but nothing is logged.
    if( sValue == null ) {
      return -1;
    }
    try {
      return Long.parseLong( sValue.trim() );
    } catch( NumberFormatException e ) {
      return -1;
    }
  }
}
