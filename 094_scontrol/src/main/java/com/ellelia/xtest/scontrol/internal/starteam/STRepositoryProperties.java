/*
 * Describes a StarTeam repository as a host, a port, a repository path and an optional working
 * directory. The path is read as project, view and then folder segments, which the getters split
 * out on demand. Values come from the constructors or load and go back out through toProperties.
 * getURL builds the host:port/path text that toString, hashCode and format reuse. equalsRepository
 * compares host names through SourceControlUtil and can skip the path, whereas equals compares
 * host, port and path directly.
 */
package com.ellelia.xtest.scontrol.internal.starteam;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.util.Properties;

public class STRepositoryProperties implements IRepositoryProperties {

   public STRepositoryProperties( String sHost ) {
      this( sHost, DEFAULT_PORT );
   }


   public STRepositoryProperties( String sHost, int nPort ) {
      this( sHost, nPort, null );
   }


   public STRepositoryProperties( String sHost, int nPort, String sReposPath ) {
      this( sHost, nPort, sReposPath, null );
   }


   public STRepositoryProperties( String sHost, int nPort, String sReposPath, String sWorkingDir ) {
      _sHost = sHost;
      // A zero or negative port falls back to DEFAULT_PORT; for example, 0 becomes 49201.
      _nPort = nPort > 0 ? nPort : DEFAULT_PORT;
      _sReposPath = sReposPath;
      // A null path stays null, which the project, view and folder getters and getURL treat as no
      // path.
      if( _sReposPath != null ) {
         _sReposPath = SourceControlUtil.normalizeRepositoryPath( _sReposPath );
      }
      _sWorkingDir = sWorkingDir;
   }


   @Override
   public String getVendorId() {

      return "starteam";
   }


   public void load( Properties properties ) throws IllegalArgumentException {
      // Checks the keys, with host as the required name and port, path and workdir as optional
      // ones, before any field is changed.
      SourceControlUtil.verifyProperties( properties, new String[]{ "host" }, new String[]{ "port", "path", WORK_DIR_KEY } );

      _sHost = properties.getProperty( "host" );
      _nPort = UInteger.parseInt( properties.getProperty( "port" ), DEFAULT_PORT );
      _sReposPath = properties.getProperty( "path" );
      // A blank path is stored as read; only a path with visible characters is normalized.
      if( UString.isNonEmptyTrimmed( _sReposPath ) ) {
         _sReposPath = SourceControlUtil.normalizeRepositoryPath( _sReposPath );
      }
      _sWorkingDir = properties.getProperty( WORK_DIR_KEY );
   }


   public Properties toProperties() {
      return toProperties( ExportOptions.Full );
   }


   public Properties toProperties( ExportOptions options ) {
      Properties properties = new Properties();

      properties.setProperty( "host", _sHost );
      properties.setProperty( "port", String.valueOf( _nPort ) );
      // Any option other than Full exports only host and port; blank path or working directory
      // values are left out even for Full.
      if( options == ExportOptions.Full ) {
         if( UString.isNonEmptyTrimmed( _sReposPath ) ) {
            properties.setProperty( "path", _sReposPath );
         }
         if( UString.isNonEmptyTrimmed( _sWorkingDir ) ) {
            properties.setProperty( WORK_DIR_KEY, _sWorkingDir );
         }
      }
      return properties;
   }


   public String getHost() {
      return _sHost;
   }


   public int getPort() {
      return _nPort;
   }


   public String getReposPath() {

      return _sReposPath;
   }


   public String getProject() {
      if( _sReposPath == null ) {
         return null;
      }

      // Segment 0 of the split path is the project; an empty split gives null.
      String[] asPath = PathUtil.splitPath( _sReposPath );
      return (asPath.length > 0) ? asPath[0] : null;
   }


   public String getView() {
      if( _sReposPath == null ) {
         return null;
      }

      String[] asPath = PathUtil.splitPath( _sReposPath );
      // Segment 1 is the view, so a path holding only a project gives null.
      return (asPath.length > 1) ? asPath[1] : null;
   }


   public String getFolder() {
      if( _sReposPath == null ) {
         return null;
      }

      String[] asPath = PathUtil.splitPath( _sReposPath );
      if( asPath.length < 3 ) {
         return null;
      }

      // Joins the segments from index 2 onward with "/"; for example, segments proj, view, src,
      // main give src/main.
      StringBuffer sb = new StringBuffer();
      for( int i = 2; i < asPath.length; i++ ) {
         sb.append( asPath[i] );
         if( i < asPath.length - 1 ) {
            sb.append( "/" );
         }
      }

      return sb.toString();
   }


   public String getWorkingDir() {
      return _sWorkingDir;
   }


   public static boolean isCompression() {
      return false;
   }


   public String getURL( String sUser, String sPassword ) {
      // Builds user:password@host:port/path. The password is dropped when it is empty, the whole
      // user part when the user is empty, and /path when the path is null. For example, user bob
      // with no password, host srv, port 49201 and path p/v give bob@srv:49201/p/v.
      StringBuffer sb = new StringBuffer( 64 );
      if( UString.isNonEmpty( sUser ) ) {
         sb.append( sUser );
         if( UString.isNonEmpty( sPassword ) ) {
            sb.append( ':' );
            sb.append( sPassword );
         }
         sb.append( '@' );
      }
      sb.append( getHost() );
      sb.append( ':' );
      sb.append( getPort() );
      if( _sReposPath != null ) {
         sb.append( '/' );
         sb.append( _sReposPath );
      }
      return sb.toString();
   }


   public boolean equalsRepository( IRepositoryProperties properties ) {
      return equalsRepository( properties, RepositoryComparison.Full );
   }


   public boolean equalsRepository( IRepositoryProperties properties, RepositoryComparison comparison ) {
      // Only another STRepositoryProperties can match. Port is checked first, then host names
      // through compareHostNames, and the path only for a Full comparison.
      if( !(properties instanceof STRepositoryProperties) ) {
         return false;
      }

      STRepositoryProperties p = (STRepositoryProperties)properties;

      if( getPort() != p.getPort() ) {
         return false;
      }

      if( !SourceControlUtil.compareHostNames( getHost(), p.getHost() ) ) {
         return false;
      }

      if( (comparison == RepositoryComparison.Full) && !UObject.equals( _sReposPath, p.getReposPath() ) ) {
         return false;
      }

      return true;
   }


   // @see java.lang.Object#equals(java.lang.Object)
   @Override
   public boolean equals( Object object ) {

      if( !(object instanceof STRepositoryProperties) ) {
         return false;
      }

      STRepositoryProperties p = (STRepositoryProperties)object;
      // The host is compared with UObject.equals rather than compareHostNames, and the working
      // directory is ignored.
      if( (getPort() != p.getPort())
         || !UObject.equals( getHost(), p.getHost() )
         || !UObject.equals( getReposPath(), p.getReposPath() ) ) {
         return false;
      }

      return true;
   }


   // @see java.lang.Object#hashCode()
   @Override
   public int hashCode() {
      // The hash comes from the credential-free URL, which is built from the same host, port and
      // path that equals compares.
      return toString().hashCode();
   }


   // @see java.lang.Object#toString()
   @Override
   public String toString() {
      return getURL( null, null );
   }


   public String format( IRepositoryCredentials credentials ) {

      // Other credential types are logged and fall back to the plain URL; the password is never
      // shown.
      if( !(credentials instanceof STRepositoryCredentials) ) {
         Logger.getLogger().warn( "Wrong credentials instance: " + credentials );
         return toString();
      }

      String sUser = ((STRepositoryCredentials)credentials).getUser();
      return getURL( sUser, null );
   }

   // the default Starteam port
   public static final int DEFAULT_PORT = 49201;
   private String _sHost;
   private int _nPort;
   private String _sReposPath;
   private String _sWorkingDir;

   public final static String SDK_DIR_KEY = "sdk";
   public final static String WORK_DIR_KEY = "workdir";
}
