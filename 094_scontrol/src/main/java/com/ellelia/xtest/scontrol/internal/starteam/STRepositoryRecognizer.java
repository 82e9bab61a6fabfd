/*
 * Works out which configured StarTeam repository, if any, controls a local path.
 * recognizeRepository reads sync info from the path or from a few files directly inside it. It
 * then maps the repository ID in that sync info to a host and port by connecting to candidate
 * servers. Finally it matches preference descriptions against that host and the path, falling back
 * to a new host-only description that asks for user input. Server lookups are cached in two static
 * collections shared by all instances, so each repository ID is resolved by network connections at
 * most once while it stays resolvable.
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
   * Repository ID to resolved host and port. Filled only by findServerInfo and never cleared, so
   * later calls for the same ID skip all server connections.
   */
  private static final Map<String, Info> SERVERS_MAP = new HashMap<String, Info>();
  /**
   * Repository IDs that no server matched, so later lookups return null without reconnecting. An
   * ID whose lookup threw an exception is put in neither collection and is retried next time.
   */
  private static final Set<String> UNKNOWN_SERVERS_MAP = new HashSet<String>();

  private final IElementsFactory _elementsFactory;

  protected STRepositoryRecognizer( IScmPreferences pref, IElementsFactory elementsFactory ) {
    super( pref );
    _elementsFactory = elementsFactory;
  }

  @Override
  protected RepositoryDescription recognizeRepository( String sPath ) throws SourceControlException {
    // Stays null if no sync info or matching description is found, or if reading sync info throws
    // IOException. The caller then gets null.
    RepositoryDescription desc = null;
    try {
      IFileSyncInfo fileSyncInfo = getSyncInfo( sPath );
      Logger.getLogger().debug( "StarTeam FileSyncInfo[" + sPath + "]: " + fileSyncInfo );

      String sHost = null;
      // -1 means no port is known. It is only passed on together with a null host, and
      // findDefinedRepository then skips the host and port check.
      int port = -1;
      if( null != fileSyncInfo ) {
        IRevisionIdentifier revisionId = fileSyncInfo.getRevisionIdentifier();
        // N.B. in fact the RevisionIdentifier is a repository identifier,
        // so RepositoryID is equal to the GUID of the repository
        //
        String sRepositoryID = revisionId.getRepositoryID();
        Info serverInfo = findServerInfo( sRepositoryID );
        if( null != serverInfo ) {
          sHost = serverInfo.getHost();
          port = serverInfo.getPort();
        }
      }

      // With a null host this still runs, but only descriptions with a working directory
      // containing the path can match.
      desc = findDefinedRepository( sPath, sHost, port );
      // A known host without a matching description yields a new description with empty, non-null
      // credentials. Without a host the result stays null.
      if( null == desc && null != sHost ) {
        // Create a new repository description with the host info,
        // prompt for user name and password.
        //
        STRepositoryProperties props = new STRepositoryProperties( sHost, port );
        STRepositoryCredentials creds = new STRepositoryCredentials( "", "" ); // non-null credentials
        desc = new RepositoryDescription( props, creds );
        desc.setUserInputRequired( true );
      }
    } catch( IOException e ) {
      Logger.getLogger().warn( e );
    }

    Logger.getLogger().info( "recognizeSTRepository(" + sPath + "): " + desc );

    return desc;
  }

  /**
   * Returns the sync info of the path itself if it is a file. For a directory, it returns the
   * first sync info found among the first 10 entries.
   */
  private IFileSyncInfo getSyncInfo( String sLocalPath ) throws IOException {
    // Go over files and load all sync infos until IFileSyncInfo is found.
    // Do not process more than certain number of files.
    //
    final int filesLimit = 10;

    File file = new File( sLocalPath );
    if( file.isFile() ) {
      return SDKUtils.getFileSyncInfo( sLocalPath, _elementsFactory );
    }

    String[] asChildren = file.list();
    if( null == asChildren ) {
      return null;
    }

    // The limit counts entries, not files. With three subdirectories listed first, only the next 7
    // entries are checked as files.
    for( int i = 0; i < asChildren.length && i < filesLimit; i++ ) {
      File child = new File( file, asChildren[i] );
      if( !child.isDirectory() ) {
        IFileSyncInfo syncInfo = SDKUtils.getFileSyncInfo( child.getAbsolutePath(), _elementsFactory );
        if( null != syncInfo ) {
          return syncInfo;
        }
      }
    }

    return null;
  }

  /**
   * Returns the first StarTeam description from preferences that passes the host, port, repository
   * path and working-directory filters and reports the path as controlled. Otherwise returns null.
   */
  private RepositoryDescription findDefinedRepository( String sLocalPath, String sHost, int port ) {
    // The local path that we are processing must be under the repository working dir.
    //
    File file = new File( sLocalPath );

    RepositoryDescription[] aDescriptions = getPreferences().getRepositoryDescriptions( STSourceControlService.KEY );
    for( RepositoryDescription desc : aDescriptions ) {
      STRepositoryProperties props = (STRepositoryProperties)desc.getRepositoryProperties();

      // A null host skips this check, so descriptions for any server stay candidates.
      if( null != sHost &&
          (port != props.getPort() || !SourceControlUtil.compareHostNames( sHost, props.getHost() )) ) {
        // The repository has different host than the parent dir of the checked-out file.
        //
        continue;
      }

      String sReposPath = props.getReposPath();
      if( UString.isEmptyTrimmed( sReposPath ) ) {
        // Incomplete repository info.
        //
        continue;
      }

      // When a working directory is set, the path must lie inside it or equal it, whether or not
      // the host is known.
      String sWorkDir = props.getWorkingDir();
      if( UString.isNonEmptyTrimmed( sWorkDir ) ) {
        File workDir = new File( sWorkDir );
        if( !FileUtil.isParentOrSelf( workDir, file ) ) {
          continue;
        }
      }
      else if( null == sHost ) {
        // Working dir is not defined in the repository description,
        // and the syncinfo-host is null -> skip it.
        //
        continue;
      }

      // A full source control instance is built per candidate, so each remaining description may
      // cost a server round trip.
      try {
        STSourceControl scontrol = new STSourceControl( desc, getPreferences(), _elementsFactory );
        if( scontrol.getStatus( file ).isControlled() ) {
          // The description works. We can send it back as a result.
          //
          return desc;
        }
      }
      catch( SourceControlException e ) {
        // Consume exception and try the next description.
      }
    }

    return null;
  }

  /**
   * Checks both caches first, then connects to servers from preferences, and only then to servers
   * from the default server list.
   */
  private Info findServerInfo( String sRepositoryID ) throws SourceControlException {
    Info info = SERVERS_MAP.get( sRepositoryID );
    if( null != info ) {
      return info;
    }
    if( UNKNOWN_SERVERS_MAP.contains( sRepositoryID ) ) {
      return null;
    }

    // An UnrecoverableSourceControlException from either search propagates out of
    // recognizeRepository, because that method only catches IOException.
    info = findServerInPreferences( sRepositoryID );
    if( null == info ) {
      info = findServerInServerList( sRepositoryID );
    }

    if( null != info ) {
      SERVERS_MAP.put( sRepositoryID, info );
    }
    else {
      UNKNOWN_SERVERS_MAP.add( sRepositoryID );
    }

    return info;
  }

  private Info findServerInPreferences( String sRepositoryID ) throws SourceControlException {
    // Connects to each server defined in the Preferences, which may be time-consuming.
    //
    RepositoryDescription[] aDescriptions = getPreferences().getRepositoryDescriptions( STSourceControlService.KEY );
    // Returns at the first server whose repository ID matches. Later descriptions are not
    // contacted.
    for( RepositoryDescription aDescription : aDescriptions ) {
      STRepositoryProperties props = (STRepositoryProperties)aDescription.getRepositoryProperties();

      IServer server = _elementsFactory.createServer( props.getHost(), props.getPort() );
      if( equalsRepositoryID( server, sRepositoryID ) ) {
        return new Info( props.getHost(), String.valueOf( props.getPort() ) );
      }
    }
    return null;
  }

  /**
   * Loads the default server list and probes each distinct host and endpoint pair once. A load
   * failure or empty list yields null.
   */
  private Info findServerInServerList( String sRepositoryID ) throws SourceControlException {
    IServerList list = _elementsFactory.createServerList();
    try {
      list.loadFromDefault();
    }
    catch( IOException e ) {
      Logger.getLogger().warn( "Cannot load StarTeam servers list: " + e );
      return null;
    }

    IServerInfo[] aServerInfos = list.getServers();
    if( UArrays.isEmpty( aServerInfos ) ) {
      return null;
    }

    Set<String> checked = new HashSet<String>();
    for( IServerInfo aServerInfo : aServerInfos ) {
      // The endpoint is kept as a string here. Info.getPort parses it later, so an endpoint that
      // is not a number ends up as the fallback port.
      String sKey = aServerInfo.getHost() + ":" + aServerInfo.getEndpoint();
      if( checked.contains( sKey ) ) {
        continue;
      }
      checked.add( sKey );

      IServer server = _elementsFactory.createServer( aServerInfo );
      if( equalsRepositoryID( server, sRepositoryID ) ) {
        return new Info( aServerInfo.getHost(), aServerInfo.getEndpoint() );
      }
    }
    return null;
  }

  /**
   * Connects, compares GUIDs and disconnects. It only returns true when the server reports a GUID
   * equal to the one created from sRepositoryID.
   */
  private boolean equalsRepositoryID( IServer server, String sRepositoryID ) throws SourceControlException {
    try {
      server.connect();
    }
    catch( Throwable thr ) {
      String sMessage = thr.getMessage();
      Logger.getLogger().warn( sMessage );

      // The message is lower-cased, so "Incompatible" and "INCOMPATIBLE" both match.
      sMessage = null != sMessage ? sMessage.toLowerCase() : null;
      if( null != sMessage ) {
        // These two message cases abort the whole lookup. Any other connect failure just rejects
        // this server and lets the search move on.
        if( sMessage.contains( "incompatible" ) ) {
          String sErrorMsg = Messages.STARTEAM_INCOMPATIBLE_VERSION;
          throw new UnrecoverableSourceControlException( sErrorMsg, thr );
        }
        if( sMessage.contains( "problem opening connection" ) ) {
          String sMsg = NLS.getFormatted( Messages.CANNOT_CONNECT_TO_SERVER_1,
                                          new Object[] {
                                            server.getAddress(),
                                            String.valueOf( server.getPort() )
                                          } );
          throw new UnrecoverableSourceControlException( sMsg, thr );
        }
      }

      // No disconnect is attempted here because the connection never opened.
      return false;
    }
    try {
      IGUID guid = server.getRepositoryID();
      if( null != guid ) {
        return guid.equalsRepositoryID( _elementsFactory.createGUID( sRepositoryID ) );
      }
    }
    catch( Throwable thr ) {
      Logger.getLogger().warn( thr.toString() );
    }
    finally {
      // Runs after a successful connect whatever the comparison outcome. A failure here is only
      // logged, so it cannot change the returned value.
      try {
        server.disconnect();
      }
      catch( Throwable thr ) {
        Logger.getLogger().warn( thr.toString() );
      }
    }

    return false;
  }

  /**
   * Immutable host and port pair stored in SERVERS_MAP. The port is kept as text because the
   * server-list path supplies it as an endpoint string.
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

    private int getPort() {
      try {
        return Integer.parseInt( _sPort );
      }
      catch( NumberFormatException nfe ) {
        Logger.getLogger().warn( nfe );
      }
      // Reached only when the stored port text is not an integer.
      return 49201;
    }

  }

}
