/*
 * Finds the StarTeam repository behind a local path by reading sync info from the file, or from a
 * directory's first few non-directory entries. The repository ID from that info is mapped to a
 * server host and port, and a repository configured in preferences is then matched. If none
 * matches but the server is known, a new description is built that needs user input. Host lookup
 * tries configured repositories first, then the default server list, connecting to each candidate
 * server to compare repository IDs. Results are cached in static collections shared by every
 * instance, and the shown code never clears them.
 */
package com.ellelia.xtest.scontrol.internal.starteam;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.UnrecoverableSourceControlException;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.starteam.api.IElementsFactory;
import com.ellelia.xtest.scontrol.internal.starteam.api.IFileSyncInfo;
import com.ellelia.xtest.scontrol.internal.starteam.api.IGUID;
import com.ellelia.xtest.scontrol.internal.starteam.api.IRevisionIdentifier;
import com.ellelia.xtest.scontrol.internal.starteam.api.IServer;
import com.ellelia.xtest.scontrol.internal.starteam.api.IServerInfo;
import com.ellelia.xtest.scontrol.internal.starteam.api.IServerList;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class STRepositoryRecognizer extends AbstractRepositoryRecognizer {

  /**
   * Keeps the port as text because server-list endpoints arrive as strings; it is parsed only when
   * requested.
   */
  private static final class Info {
    final String _sHost;
    final String _sPort;

    private Info( String sHost, String sPort ) {
      _sHost = sHost;
      _sPort = sPort;
    }

    private String getHost() {
      return _sHost;
    }

    /**
     * Falls back to 49201 when the stored port is not a number, or is null, since parseInt throws
     * NumberFormatException for both; for example "abc" is logged and gives 49201.
     */
    private int getPort() {
      try {
        return Integer.parseInt( _sPort );
      }
      catch( NumberFormatException nfe ) {
        Logger.getLogger().warn( nfe );
      }
      return 49201;
    }
  }
  
  /** Map containing repository ID and host and port numbers. */
  private static final Map<String, Info> SERVERS_MAP = new HashMap<String, Info>();
  /** Set containing unknown servers. */
  private static final Set<String> UNKNOWN_SERVERS_MAP = new HashSet<String>();
  
  /** STElements factory. */
  private final IElementsFactory _elementsFactory;
  
  //////////////////////////////////////////////////////////////////////////////////////////////////
  
  protected STRepositoryRecognizer( IScmPreferences preferences, IElementsFactory elementsFactory ) {
    super( preferences );
    _elementsFactory = elementsFactory;
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected RepositoryDescription recognizeRepository( String sPath ) throws SourceControlException {
    RepositoryDescription desc = null;
    try {
      IFileSyncInfo fileSyncInfo = getSyncInfo( sPath );
      Logger.getLogger().debug( "StarTeam FileSyncInfo[" + sPath + "]: " + fileSyncInfo ); //$NON-NLS-1$ //$NON-NLS-2$
      String sHost = null;
      // A port of -1 with a null host marks that no server could be derived from the sync info.
      int port = -1;
      if( fileSyncInfo != null ) {
        final IRevisionIdentifier revisionId = fileSyncInfo.getRevisionIdentifier();
        final String sRepositoryID = revisionId.getRepositoryID();
        final Info serverInfo = findServerInfo( sRepositoryID );
        if( serverInfo != null ) {
          sHost = serverInfo.getHost();
          port = serverInfo.getPort();
        }
      }
      // With a null host, only configured repositories whose working directory contains the path
      // are considered.
      desc = findDefinedRepository( sPath, sHost, port );
      // A new description is created only when the server is known; its credentials are empty and
      // setUserInputRequired asks for them.
      if( (desc == null) && (sHost != null) ) {
        final STRepositoryProperties props = new STRepositoryProperties( sHost, port );
        final STRepositoryCredentials creds = new STRepositoryCredentials( "", "" );  //$NON-NLS-1$//$NON-NLS-2$
        desc = new RepositoryDescription( props, creds );
        desc.setUserInputRequired( true );
      }
    }
    catch( IOException e ) {
      // An I/O failure is logged rather than thrown, so the method returns whatever description
      // was found before it, normally null.
      Logger.getLogger().warn( e );
    }
    Logger.getLogger().info( "recognizeSTRepository(" + sPath + "): " + desc ); //$NON-NLS-1$ //$NON-NLS-2$
    return desc;
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * If the path is not a file, it tries the first few non-directory children.
   */
  private IFileSyncInfo getSyncInfo( String sLocalPath ) throws IOException {
    final File file = new File( sLocalPath );
    if( file.isFile() ) {
      return SDKUtils.getFileSyncInfo( sLocalPath, _elementsFactory );
    }
    // list returns null when the path is not a directory or cannot be read; the recognizer then
    // gives up.
    final String[] asChildren = file.list();
    if( asChildren == null ) {
      return null;
    }
    // The limit counts every entry in list order, directories included, so a folder whose first
    // ten entries are subdirectories yields no sync info.
    int filesLimit = 10;
    for( int i = 0; (i < asChildren.length) && (i < filesLimit); ++i ) {
      File child = new File( file, asChildren[i] );
      if( !child.isDirectory() ) {
        IFileSyncInfo syncInfo = SDKUtils.getFileSyncInfo( child.getAbsolutePath(), _elementsFactory );
        if( syncInfo != null ) {
          return syncInfo;
        }
      }
    }
    return null;
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////////////

  private RepositoryDescription findDefinedRepository( String sLocalPath, String sHost, int port ) {
    final File file = new File( sLocalPath );
    RepositoryDescription[] aDescriptions = getPreferences().getRepositoryDescriptions( "starteam" );
    for( RepositoryDescription desc : aDescriptions ) {
      STRepositoryProperties props = (STRepositoryProperties)desc.getRepositoryProperties();
      // Without a host, every configured StarTeam repository is a candidate; otherwise the port
      // must be equal and the host names must match.
      if( sHost == null || (port == props.getPort() && SourceControlUtil.compareHostNames( sHost, props.getHost() )) ) {
        final String sReposPath = props.getReposPath();
        // Descriptions without a repository path are skipped entirely.
        if( !UString.isEmptyTrimmed( sReposPath ) ) {
          final String sWorkDir = props.getWorkingDir();
          if( UString.isNonEmptyTrimmed( sWorkDir ) ) {
            File workDir = new File( sWorkDir );
            if( !FileUtil.isParentOrSelf( workDir, file ) ) {
              continue; // a specific work directory has been provided but the local path doesn't seems to be relative to it
            }
          }
          else if( sHost == null ) {
            // With neither a working directory nor a known host there is nothing to narrow the
            // search, so the entry is skipped instead of probing the server.
            continue; // cannot investigate blindly if we were unable to get some efficient & supplementary information
          }
          try {
            // A description is accepted only when a source control built from it reports the file
            // as controlled; a SourceControlException moves on to the next description.
            STSourceControl scontrol = new STSourceControl( desc, getPreferences(), _elementsFactory );
            if( scontrol.getStatus( file ).isControlled() ) {
              return desc;
            }
          }
          catch( SourceControlException e ) {
            /* Could not determine source control for given parameters */
          }
        }
      }
    }
    return null;
  }
  
  private Info findServerInfo( String sRepositoryID ) throws SourceControlException {
    // Cache order: a known host first, then a repository ID already marked unknown, and only then
    // the expensive server probes.
    Info info = SERVERS_MAP.get( sRepositoryID );
    if( info != null ) {
      return info;
    }
    if( UNKNOWN_SERVERS_MAP.contains( sRepositoryID ) ) {
      return null;
    }
    // If a probe throws, the exception leaves this method before either cache is updated, so the
    // same ID is probed again next time.
    info = findServerInPreferences( sRepositoryID );
    if( info == null ) {
      info = findServerInServerList( sRepositoryID );
    }
    if( info != null ) {
      SERVERS_MAP.put( sRepositoryID, info );
    }
    else {
      // A failed lookup is remembered, so that repository ID is not probed again while the class
      // stays loaded.
      UNKNOWN_SERVERS_MAP.add( sRepositoryID );
    }
    return info;
  }

  private Info findServerInPreferences( String sRepositoryID ) throws SourceControlException {
    RepositoryDescription[] aDescriptions = getPreferences().getRepositoryDescriptions( "starteam" );
    for( RepositoryDescription aDescription : aDescriptions ) {
      STRepositoryProperties props = (STRepositoryProperties)aDescription.getRepositoryProperties();
      // Each configured repository is probed by connecting to it; the first whose repository ID
      // matches wins.
      IServer server = _elementsFactory.createServer( props.getHost(), props.getPort() );
      if( equalsRepositoryID( server, sRepositoryID ) ) {
        return new Info( props.getHost(), String.valueOf( props.getPort() ) );
      }
    }
    return null;
  }

  private Info findServerInServerList( String sRepositoryID ) throws SourceControlException {
    final IServerList list = _elementsFactory.createServerList();
    try {
      list.loadFromDefault();
    }
    catch( IOException e ) {
      // An unreadable server list counts as not found, and findServerInfo then caches the ID as
      // unknown.
      Logger.getLogger().warn( "Cannot load StarTeam servers list: " + e );
      return null;
    }
    IServerInfo[] aServerInfos = list.getServers();
    if( UArrays.isEmpty( aServerInfos ) ) {
      return null;
    }
    Set<String> checked = new HashSet<String>();
    for( IServerInfo aServerInfo : aServerInfos ) {
      // Host and endpoint form a key, so duplicate list entries are connected to only once.
      final String sKey = aServerInfo.getHost() + ':' + aServerInfo.getEndpoint();
      if( checked.contains( sKey ) ) {
        continue;
      }
      checked.add( sKey );
      IServer server = _elementsFactory.createServer( aServerInfo );
      if( equalsRepositoryID( server, sRepositoryID ) ) {
        // The endpoint is stored as the port text; Info.getPort later turns a non-numeric endpoint
        // into 49201.
        return new Info( aServerInfo.getHost(), aServerInfo.getEndpoint() );
      }
    }
    return null;
  }

  private boolean equalsRepositoryID( IServer server, String sRepositoryID ) throws SourceControlException {
    try {
      server.connect();
    }
    catch( Throwable thr ) {
      String sMessage = thr.getMessage();
      Logger.getLogger().warn( sMessage );
      if( sMessage != null ) {
        sMessage = sMessage.toLowerCase();
        // Version mismatch and unreachable server abort recognition with an unrecoverable
        // exception; any other connection error just means this server does not match.
        if( sMessage.contains( "incompatible" ) ) { // NOPARSE //$NON-NLS-1$
          throw new UnrecoverableSourceControlException( Messages.STARTEAM_INCOMPATIBLE_VERSION, thr );
        }
        if( sMessage.contains( "problem opening connection" ) ) { // NOPARSE //$NON-NLS-1$
          String sMsg = NLS.getFormatted( Messages.CANNOT_CONNECT_TO_SERVER_1,
                                          server.getAddress(), String.valueOf( server.getPort() ) );
          throw new UnrecoverableSourceControlException( sMsg, thr );
        }
      }
      // This early return happens before the try that disconnects, so a server that failed to
      // connect is not disconnected here.
      return false;
    }

    try {
      IGUID guid = server.getRepositoryID();
      // A server that reports no repository ID cannot match.
      if( guid == null ) {
        return false;
      }
      return guid.equalsRepositoryID( _elementsFactory.createGUID( sRepositoryID ) );
    }
    catch( Throwable thr ) {
      Logger.getLogger().warn( thr.toString() );
    }
    finally {
      // Runs after every attempt that connected, whatever the result, and only logs disconnect
      // errors so the comparison result is kept.
      try {
        server.disconnect();
      }
      catch( Throwable thr ) {
        Logger.getLogger().warn( thr.toString() );
      }
    }
    return false;
  }
}
