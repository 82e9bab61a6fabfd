/*
 * Works out which Perforce repository description, if any, a filesystem path belongs to.
 * recognizeRepository first looks for a P4CONFIG environment for the path, matching it against
 * stored descriptions by port, client and optional user, or else guessing from that environment.
 * Without P4CONFIG it asks each stored description's p4 info whether the path lies under its
 * client root, then falls back to guessing from the system environment. Synced p4 info results are
 * cached in a static map shared by all instances until resetCache clears it. Guessed descriptions
 * lacking a user or password are merged with a matching stored description or flagged as needing
 * user input.
 */
package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.Env;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.InfoEntry;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.P4Command;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PerforceRepositoryRecognizer extends AbstractRepositoryRecognizer {

  /**
   * Cache of synced p4 info keyed by "port:user:client" (see getInfoKey); only successful lookups
   * are put here, so a failed lookup is retried on the next call.
   */
  private static final Map<String,InfoEntry> INFO_ENTRIES = new HashMap<>();

  protected PerforceRepositoryRecognizer( IScmPreferences prefs ) {
    super( prefs );
  }

  public String checkAvailability() {
    // Probes by running the configured p4 executable with -h and returns whatever
    // SourceControlUtil reports for that command.
    return SourceControlUtil.isCommandAvailable( new String[] { P4Command.getP4Exe( getPreferences() ), "-h" }, false );
  }

  static void resetCache() {
    // After clearing, the next getInfo for any key runs the connection check and sync again.
    INFO_ENTRIES.clear();
  }

  @Override
  protected boolean isPathCacheable( String sPath ) {
    // A path is cacheable only when no P4CONFIG environment applies to it.
    Env p4ConfigEnv = P4Connection.envForP4Config( sPath );
    if( p4ConfigEnv == null ) {
      return true;
    }
    // path is perforce managed by specific P4CONFIG - do not cache to reuse fresh values every time
    return false;
  }

  @Override
  public RepositoryDescription recognizeRepository( String sPath ) {

    // Both branches below match against the descriptions stored in preferences under "perforce".
    RepositoryDescription[] aDescriptions = getPreferences().getRepositoryDescriptions( "perforce" );

    Env p4ConfigEnv = P4Connection.envForP4Config( sPath );
    if( p4ConfigEnv != null ) {
      // try to identify based on P4CONFIG info
      RepositoryDescription description = recognizeByP4Config( p4ConfigEnv, aDescriptions );
      if( description != null ) {
        Logger.getLogger().debug( "recognizePerforceRepository(" + sPath
            + ") recognized from P4CONFIG: "+description );
        return description;
      }
      // try to guess repositoryDescription
      description = guessFromEnv( sPath, p4ConfigEnv );
      Logger.getLogger().debug( "recognizePerforceRepository(" + sPath
          + ") guessed from P4CONFIG: "+description );
      return description;
    }

    RepositoryDescription description = null;
    // The first description whose client root contains the path wins, so the stored order decides
    // when several match.
    for( RepositoryDescription aDescription : aDescriptions ) {
      if( checkDescription( aDescription, sPath ) ) {
        description = aDescription;
        break;
      }
    }

    if( description == null ) {
      // try to guess it
      description = guessFromSystemEnv( sPath );
    }
    Logger.getLogger().debug( "recognizePerforceRepository("
        + sPath + "): " + description );
    return description;
  }

  private static RepositoryDescription recognizeByP4Config( Env p4ConfigEnv, RepositoryDescription[] aDescriptions ) {
    // Port and client must both be set and equal; the user matters only when P4CONFIG sets a
    // non-blank one. Example: P4CONFIG with port host:1666, client ws1 and no user returns the
    // first description with that port and client, whatever its user.
    for( RepositoryDescription desc : aDescriptions ) {
      Env descEnv = PerforceSourceControl.newEnvironment( desc );
      // host ip, client name
      if( descEnv.getPort() == null
          || p4ConfigEnv.getPort() == null
          || !descEnv.getPort().equals( p4ConfigEnv.getPort() ) ) {
        continue;//check next
      }
      // port matches - check client
      if( descEnv.getClient() == null
          || p4ConfigEnv.getClient() == null
          || !descEnv.getClient().equals( p4ConfigEnv.getClient() ) ) {
        continue;//check next
      }
      // check user if defined
      String sUser = p4ConfigEnv.getUser();
      if( !UString.isNonEmptyTrimmed( sUser ) || sUser.equals( descEnv.getUser() ) ) {
        return desc;
      }
    }
    return null;
  }

  private boolean checkDescription( RepositoryDescription rDesc, String sPath ) {
    Env env = PerforceSourceControl.newEnvironment( rDesc );
    // getInfo gives null when port, user or client is blank or the connection fails, so such
    // descriptions never match.
    InfoEntry info = getInfo( env );
    if( info == null ) {
      return false;
    }
    return isClientPath( sPath, info );
  }

  private RepositoryDescription guessFromSystemEnv( String sPath ) {
    Env env = new Env();
    P4Connection.patchWithSystemEnv( env, true );
    return guessFromEnv( sPath, env );
  }

  private RepositoryDescription guessFromEnv( String sPath, Env env ) {
    // Skips the p4 info call entirely when the environment has no P4 variables.
    if( !hasP4Properties( env.getEnvp() ) ) {
      // no p4 definitions - no sense to execute info
      return null;
    }

    // info may be null here; then the client-path check is skipped and only the environment's own
    // values are used.
    InfoEntry info = getInfo( env );
    if( info != null && !isClientPath( sPath, info ) ) {
      Logger.getLogger().warn( "Not a client path " + sPath + " for " + info.getEnv() );
      return null;
    }

    String sP4Port = env.getPort();
    // A blank port or client in the environment is filled from p4 info's server address or client.
    if( info != null && UString.isEmptyTrimmed( sP4Port ) ) {
      sP4Port = info.getServerAddr();
    }
    String sClient = env.getClient();
    if( info != null && UString.isEmptyTrimmed( sClient ) ) {
      sClient = info.getClient();
    }

    if( UString.isEmpty( sP4Port ) || UString.isEmpty( sClient ) ) {
      // not enough information to build the description
      Logger.getLogger().debug( "Not enough env information to build repo description for "
          + sPath + ": " + env );
      return null;
    }

    String sUser = env.getUser();
    if( info != null && UString.isEmptyTrimmed( sUser ) ) {
      sUser = info.getUserName(); // default user reported by p4 info
      Logger.getLogger().debug( "No user in input env to guess, using default from p4 info: "
          + sUser + " for env " + env );
    }
    // Null user and password become empty strings before the credentials are built.
    if( sUser == null ) {
      sUser = "";
    }
    String sPass = env.getPassword();
    if( sPass == null ) {
      sPass = "";
    }

    // Splits at the last colon: "host:1777" gives server "host", port 1777; "ssl:host:1777" gives
    // server "ssl:host", port 1777; with no colon, or only a leading one, the whole string is the
    // server and the port stays 1666. A non-numeric port keeps 1666 but still strips the suffix.
    String sServerName = sP4Port;
    int port = 1666;
    int idx = sP4Port.lastIndexOf( ':' );
    if( idx > 0 ) {
      sServerName = sP4Port.substring( 0, idx );
      String sPort = sP4Port.substring( idx + 1 );
      try {
        port = Integer.parseInt( sPort );
      } catch( NumberFormatException nfe ) {
        // leave default port
        Logger.getLogger().warn( nfe ); // if port is invalid make it visible
      }
    }
    PerforceRepositoryProperties props = new PerforceRepositoryProperties( sServerName, port );
    PerforceRepositoryCredentials creds = new PerforceRepositoryCredentials( sUser, sPass, sClient );
    RepositoryDescription description = new RepositoryDescription( props, creds );
    // A blank user or a blank password is enough to trigger the lookup of stored definitions.
    boolean bUserInputRequired = UString.isEmptyTrimmed( sUser ) || UString.isEmptyTrimmed( sPass );
    if( bUserInputRequired ) {
      // check if repository was already defined and use the first matching definition
      description = updateRepositoryDescription( description );
    }
    return description;
  }

  private InfoEntry getInfo( Env env ) {
    // A null key means neither a cache lookup nor a p4 call happens.
    String sKey = getInfoKey( env );
    if( sKey == null ) {
      return null;
    }
    InfoEntry info = INFO_ENTRIES.get( sKey );
    if( info != null ) {
      return info;
    }
    try {
      // Catching Throwable turns any failure in the check or the sync into null, and nothing is
      // cached for the key.
      P4Connection.checkConnection( env, getPreferences() );
      info = new InfoEntry( env, getPreferences() );
      info.sync();
      INFO_ENTRIES.put( sKey, info );
      return info;
    } catch( Throwable thr ) {
      Logger.getLogger().warn( "Failed to get perforce additional info guessing from env: "
          + env.toString(), thr );
      return null;
    }
  }

  private static String getInfoKey( Env env ) {
    if( UString.isAnyEmptyTrimmed( env.getPort(), env.getUser(), env.getClient() ) ) {
      return null;
    }
    // Example: port host:1666, user bob, client ws1 gives key "host:1666:bob:ws1".
    return env.getPort() + ':' + env.getUser() + ':' + env.getClient();
  }

  private static boolean isClientPath( String sPath, InfoEntry info ) {
    // check if path mapped
    if( info == null ) {
      return false;
    }
    String sClientRoot = info.getClientRoot();
    if( sClientRoot == null ) {
      return false;
    }
    File parentFile = new File( sClientRoot );
    File childFile = new File( sPath );
    // Both values are wrapped as File objects; the answer comes from FileUtil.isParentOrSelf, with
    // the client root as the parent.
    return FileUtil.isParentOrSelf( parentFile, childFile );
  }

  private static boolean hasP4Properties( String[] asEnv ) {
    for( int i = 0; i < asEnv.length; i++ ) {
      // Null entries and P4IGNORE entries do not count, so an environment holding only P4IGNORE
      // yields false.
      if( asEnv[ i ] == null || asEnv[ i ].startsWith( "P4IGNORE" ) ) {
        continue;
      }
      if( asEnv[ i ].startsWith( "P4" ) ) {
        return true;
      }
    }
    return false;
  }

  private RepositoryDescription updateRepositoryDescription( RepositoryDescription recognized ) {
    IRepositoryProperties props = recognized.getRepositoryProperties();
    PerforceRepositoryCredentials creds = (PerforceRepositoryCredentials)recognized.getRepositoryCredentials();
    RepositoryDescription[] allDesc = getPreferences().getRepositoryDescriptions( "perforce" );
    for( RepositoryDescription existingDesc : allDesc ) {
      IRepositoryProperties existingProps = existingDesc.getRepositoryProperties();
      PerforceRepositoryCredentials existingCreds = (PerforceRepositoryCredentials)existingDesc.getRepositoryCredentials();
      // Matches when the repository properties are equal and the guessed user is empty or equal to
      // the stored one. The stored user and password replace the guessed ones, while a non-empty
      // guessed client is kept.
      if( existingProps.equalsRepository( props ) && (!UString.isNonEmpty( creds.getUser() ) || UObject.equals( creds.getUser(), existingCreds.getUser() )) ) {
        PerforceRepositoryCredentials updatedCreds = new PerforceRepositoryCredentials(
            existingCreds.getUser(),
            existingCreds.getPassword(),
            UString.isNonEmpty( creds.getClient() )
                            ? creds.getClient()
                            : existingCreds.getClient() );  // otherwise use existing client
        return new RepositoryDescription( existingProps, updatedCreds );
      }
    }
    // With no stored match, the guessed description itself is flagged for user input and returned.
    recognized.setUserInputRequired( true );
    return recognized;
  }

}
