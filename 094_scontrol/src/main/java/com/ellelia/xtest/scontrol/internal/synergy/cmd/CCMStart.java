/*
 * Builds and runs a ccm start command from the repository properties and credentials, returning
 * trimmed standard output, or null if there is none. prepareCommand picks options by mode: web
 * mode passes the host with -s and omits project, remote-client and local database options, while
 * other modes pass it with -h. getMaskedCommand replaces the password in the command form it
 * returns.
 */
package com.ellelia.xtest.scontrol.internal.synergy.cmd;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyRepositoryCredentials;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.synergy.SynergySourceControl;

import java.util.ArrayList;
import java.util.List;

public class CCMStart extends CCMCommand {

  public CCMStart( SynergySourceControl scontrol ) {
    super( scontrol.getPreferences() );
    _asCommand = prepareCommand( scontrol );
  }

  public String startSession() throws SourceControlException {
    super.executeCommand();
    String sCcmAddr = getStdOut();
    return sCcmAddr != null ? sCcmAddr.trim() : null;
  }

  private static String[] prepareCommand( SynergySourceControl scontrol ) {
    RepositoryDescription desc = scontrol.getRepositoryDescription();
    SynergyRepositoryProperties props = (SynergyRepositoryProperties) desc
        .getRepositoryProperties();
    SynergyRepositoryCredentials creds = (SynergyRepositoryCredentials) desc
        .getRepositoryCredentials();

    String sHome = System.getProperty( "user.home" );
    String sHost = props.getServerHost();
    // A blank configured host falls back to the local host name, so the host option is normally
    // present.
    if ( UString.isEmptyTrimmed( sHost ) ) {
      sHost = SystemInfoUtil.getHostName();
    }

    List<String> cmd = new ArrayList<String>( 20 );
    cmd.add( getCCMExe( scontrol.getPreferences() ) );
    cmd.add( "start" );
    cmd.add( "-nogui" );
    cmd.add( "-q" );
    cmd.add( "-m" );
    cmd.add( "-d" );
    cmd.add( props.getDatabasePath() );

    // Project spec is passed only outside web mode and only when it has non-blank text.
    if( !props.isWebMode() && UString.isNonEmptyTrimmed( props.getProjectSpec() ) ) {
      cmd.add( "-p" );
      cmd.add( props.getProjectSpec() );
    }

    if ( UString.isNonEmptyTrimmed( sHome ) ) {
      cmd.add( "-home" );
      cmd.add( sHome );
    }
    if ( UString.isNonEmptyTrimmed( sHost ) ) {
      if( props.isWebMode() ) {
        cmd.add( "-s" );
      } else {
        cmd.add( "-h" );
      }
      cmd.add( sHost );
    }

    cmd.add( "-pw" );
    cmd.add( creds.getPassword() );

    // The user name is added with -n only on Windows and only when it is non-empty.
    if( SystemInfoUtil.isWindowsOS() && UString.isNonEmpty( creds.getUser() ) ) {
      cmd.add( "-n" );
      cmd.add( creds.getUser() );
    }

    // -rc applies only outside web mode; -u is added only when a local database path is configured
    // as well.
    if ( !props.isWebMode() && props.isUseRemoteClient() ) {
      cmd.add( "-rc" );

      if( UString.isNonEmptyTrimmed( props.getLocalDbPath() ) ) {
        cmd.add( "-u" );
        cmd.add( props.getLocalDbPath() );
      }
    }

    return cmd.toArray( new String[cmd.size()] );
  }

  @Override
  protected String[] getMaskedCommand( String[] asCommand ) {
    List<String> cmd = new ArrayList<String>( asCommand.length );
    boolean bPassword = false;
    for( String element : asCommand ) {
      if ( bPassword ) {
        cmd.add( "********" );
        bPassword = false;
      } else {
        cmd.add( element );
      }

      if( "-pw".equals( element ) ) {
        bPassword = true;
      }
    }
    return cmd.toArray( new String[cmd.size()] );
  }
}
