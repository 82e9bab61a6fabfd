/*
 * Describes a CVS repository by its parsed CVSROOT and extended connection properties, and
 * converts it to and from a Properties map. load accepts either a "root" key or a legacy set of
 * connection type, host and repository. toProperties writes the root with its user removed and
 * adds extended properties only for roots that are neither pserver nor local. Equality compares
 * connection type, port, repository path and host, and ignores the user. format writes a
 * credentials' user into the stored root, so later string forms include that user.
 */
package com.ellelia.xtest.scontrol.internal.ccvs;

import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;
import com.ellelia.xtest.scontrol.internal.ccvs.ext.CVSExtProperties;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.Serializable;
import java.util.Properties;
import java.util.Set;

/**
   <p> CVS repository properties implementation. </p>
*/
public class CVSRepositoryProperties implements IRepositoryProperties, Serializable 
{
  private static final long serialVersionUID = 1L;

  /**
   * setCvsRoot falls back to an empty pserver root when the given string is missing or rejected.
   */
  private CVSRoot _cvsRoot = null;
  private CVSExtProperties _cvsExtProperties = new CVSExtProperties();

  /**
   * Property keys. CONNECTION_TYPE and REPOSITORY are read only by the legacy format in loadOld.
   */
  final static String CVSROOT = "root";
  final static String REPOSITORY = "repository";
  final static String CONNECTION_TYPE = "connectionType";

  public CVSRepositoryProperties( String sCvsRoot ) {
    setCvsRoot( sCvsRoot );
  } // CVSRepositoryProperties
  
  public CVSRepositoryProperties( CVSRoot root ) {
    _cvsRoot = root;
  } // CVSRepositoryProperties

  public String getVendorId() {
    return "cvs";
  } // getVendorId

  public void load( Properties properties ) 
    throws IllegalKeysException 
  {
    // The legacy keys are tried only when "root" is absent. If they are incomplete too, the root
    // branch runs and verifyProperties checks the map for "root".
    if( !properties.containsKey( CVSROOT ) && loadOld( properties ) ) {
      // Nothing to do. We have a valid repository at this point.
    } else {
      SourceControlUtil.verifyProperties( properties, CVSROOT );
      String sRoot = properties.getProperty( CVSROOT );
      _cvsRoot = new CVSRoot( sRoot );
      _cvsExtProperties = CVSExtProperties.load( properties, "" );
    }
  } // load
    
  public Properties toProperties()
  {
    return toProperties( ExportOptions.Full );
  } // toProperties

  public Properties toProperties( ExportOptions options )
  {
    Properties properties = new Properties();
    // The root is re-parsed into a copy, so clearing the copy's user leaves the stored root
    // unchanged.
    CVSRoot rootAbsolute = new CVSRoot( _cvsRoot.toString() );
    rootAbsolute.setUser( "" );
    properties.setProperty( CVSROOT, rootAbsolute.toString() );
    // Extended properties are skipped for pserver and local roots, and when none are set.
    if( !_cvsRoot.isPServer() && !_cvsRoot.isLocal() && _cvsExtProperties != null ) {
      _cvsExtProperties.toProperties( properties, "" );        
    } // if
    return properties;
  } // toProperties

  public boolean equalsRepository( IRepositoryProperties properties )
  {
    return equalsRepository( properties, RepositoryComparison.Full );
  } // equalsRepository

  public boolean equalsRepository( IRepositoryProperties properties, RepositoryComparison comparison )
  {
    if( !(properties instanceof CVSRepositoryProperties) ) {
      return false;
    } // if
    CVSRepositoryProperties props = (CVSRepositoryProperties)properties;
    // The user is not compared, so roots that differ only in login count as the same repository.
    if( _cvsRoot.getConnectionType().equals( props.getRoot().getConnectionType() ) 
        && _cvsRoot.getPort() == props.getRoot().getPort()
        && _cvsRoot.getRepository().equals( props.getRoot().getRepository() ) 
        && equalsHost( props ) ) 
    {
      return true;
    }
    return false; 
  } // equalsRepository

  private boolean equalsHost( CVSRepositoryProperties props )
  {
    String sThisHost = _cvsRoot.getHost();
    String sThatHost = props.getRoot().getHost();
    // Two missing hosts match and one missing host does not. Otherwise the comparison is left to
    // compareHostNames.
    if( sThisHost == null && sThatHost == null ) {
      return true;
    } // if
    if( sThisHost == null || sThatHost == null ) {
      return false;
    } // if
    return SourceControlUtil.compareHostNames( sThisHost, sThatHost );
  } // equalsHost

  public CVSRoot getRoot() {
    return _cvsRoot;
  } // getRoot

  public String getCvsRoot() {
    return _cvsRoot.toString();
  } // getCvsRoot

  public void setCvsRoot( String sCvsRoot ) 
  {
    // An empty or unparsable string leaves any existing root in place, and the logged warning is
    // the only sign that a string was rejected.
    if( sCvsRoot != null && sCvsRoot.length() > 0 ) {
      try {
        _cvsRoot = new CVSRoot( sCvsRoot );
      } catch( IllegalArgumentException ix ) {
        Logger.getLogger().warn( "Illegal CVSROOT: " + sCvsRoot );
      } // catch
    } // if
    synchronized( this ) {
      // An empty pserver root is created only when no root exists yet, so the getters and toString
      // can dereference _cvsRoot.
      if( _cvsRoot == null ) {
        _cvsRoot = new CVSRoot( "pserver", "", "", "", "" );
      } // if
    }
  } // setCvsRoot

  @Override
  public int hashCode()
  {
    try {
      // The user is cleared before hashing because equals ignores the user too.
      CVSRoot root = new CVSRoot( _cvsRoot.toString() );
      root.setUser( "" );
      return root.toString().hashCode();
    } catch( IllegalArgumentException ix ) {
      Logger.getLogger().warn( "Cannot calculate hashcode from invalid CVSRoot" );
      // Zero is returned for a root whose string form cannot be parsed again.
      return 0;
    }
  } // hashCode

  @Override
  public boolean equals( Object object )
  {
    // Any IRepositoryProperties is accepted here, but equalsRepository returns false unless it is
    // a CVSRepositoryProperties.
    if( object instanceof IRepositoryProperties ) {
      return equalsRepository( (IRepositoryProperties)object );
    } // if
    return false;
  } // equals

  public CVSExtProperties getCVSExtProperties() {
    return this._cvsExtProperties;
  } // getCVSExtProperties

  public void setCVSExtProperties( CVSExtProperties extProperties ) {
    this._cvsExtProperties = extProperties;
  } // setCVSExtProperties

  public String toString()
  {
    return _cvsRoot.toString();
  } // toString

  public String format( IRepositoryCredentials credentials )
  {
    if( !(credentials instanceof CVSRepositoryCredentials) ) {
      Logger.getLogger().warn( "Wrong credentials instance: " + credentials );
      return toString();
    } else {
      // This changes the stored root itself, so the user also appears in later toString and
      // getCvsRoot results, while toProperties still strips it.
      _cvsRoot.setUser( ((CVSRepositoryCredentials)credentials).getUser() );
      return _cvsRoot.toString();
    } // if
  } // format

  private boolean loadOld( Properties properties ) 
  {
    Set<Object> keySet = properties.keySet();
    if( keySet.contains( CONNECTION_TYPE ) && keySet.contains( "host" ) && keySet.contains( REPOSITORY ) ) 
    {
      // Legacy maps carry no user, and the port defaults to 2401 when "port" is absent.
      _cvsRoot = new CVSRoot( 
        properties.getProperty( CONNECTION_TYPE ),
        "",
        properties.getProperty( "host" ),
        properties.getProperty( "port" ) != null ? 
        properties.getProperty( "port" ) : String.valueOf( 2401 ),
        properties.getProperty( REPOSITORY ) 
     );

      _cvsExtProperties = CVSExtProperties.load( properties, "" );
      return true;
    } // if
    return false;
  } // loadOld

} // CVSRepositoryProperties
