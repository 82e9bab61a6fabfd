package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.process.CommandLineUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.scontrol.UnrecoverableSourceControlException;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.ConcurrentDateFormat;
import com.ellelia.xtest.scontrol.internal.VCMCommand;
import com.ellelia.xtest.scontrol.internal.svn.SVNURL;
import com.ellelia.xtest.scontrol.internal.svn.SVNUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SVNCommand represents one command which can be executed using a console svn
 * executable.
 */
public abstract class SVNCommand extends VCMCommand {

  /**
   * Holds either a repository URL or a local path; an absolute local path is cut down to its last
   * name element, with the parent becoming the run directory.
   */
  private final String _sPath; // SVN path or URL

  protected final String _sUser;

  protected final String _sPassword;

  private final IScmPreferences _preferences;

  protected boolean _bSkipVersionCheck = false;

  /**
   * Looked up once and shared by every command; an empty string means no configuration directory
   * was found, and the config-dir option is then left out.
   */
  private static String _sConfigurationDir = null;

  //----------------------------------------------------------------------------

  protected SVNCommand( String sPath, String sUser, String sPassword, IScmPreferences prefs ) {
    _sUser = sUser;
    _sPassword = sPassword;
    _preferences = prefs;

    // The lookup runs on first construction only, so a directory created later in the process is
    // not picked up.
    if( _sConfigurationDir == null ) {
      _sConfigurationDir = findSVNConfigurationDir();
    }

    if( SVNURL.isURL( sPath ) ) {
      _sPath = sPath;
    }
    else {
      // if it is an absolute path set run directory to parent and use only the name as the path
      File file = new File( sPath );
      String sParent = file.getParent();

      // A root path such as "/" has no parent and is therefore passed through unchanged.
      if( file.isAbsolute() && sParent != null ) {
        setRunDirectory( sParent );
        _sPath = file.getName();
      }
      else {
        _sPath = sPath;
      }
    }
  }

  //----------------------------------------------------------------------------
  // Command implementation
  //----------------------------------------------------------------------------


  /**
   * Extended version of method executeCommand implemented in former classes.
   * @return <code>0</code> on successful command execution
   * @throws SourceControlException on internal error or when the command fails
   */
  @Override
  public int executeCommand() throws SourceControlException {
    int nExitCode = super.executeCommand();

    // Stderr is matched against several known failures in a fixed order; connection and
    // authentication errors win over the client-version check, which may run a second svn process.
    if( nExitCode != 0 ) {
      // checks for errors that can be identified by the error message
      String sError = getStdErr();

      Logger.getLogger().warn( "svn stderr: " + sError ); //$NON-NLS-1$
      SourceControlException originalException = new SourceControlException( getStdErr() );

      // Errors matched here are raised as unrecoverable, so callers should not retry them.
      if( isConnectionError( sError ) ) {
        throw new UnrecoverableSourceControlException( Messages.SVNCommand_ConnectionFailed,
                                                       originalException );
      }
      else if( isAuthenticateError( sError ) ) {
        throw new UnrecoverableSourceControlException( Messages.SVNCommand_ExplanationAuthenticationFailed,
                                                       originalException );
      }
      else if( isReposNeedsUpgrade( sError ) ) {
        throw new UnrecoverableSourceControlException( sError );
      }
      // check that the client tool wasn't too old to work with the repository
      else if( !_bSkipVersionCheck && isClientTooOld( sError ) ) {
        throw new UnrecoverableSourceControlException( Messages.SVNCommand_ClientTooOld );
      }
      else {
        throw originalException;
      }
    }
    return nExitCode;
  }

  //----------------------------------------------------------------------------

  public static String getSvnExe( IScmPreferences prefs ) {
    String sExecutable = prefs.getClientSettings( SVNEXE );
    // Falls back to the bare "svn" name, which is then resolved through the system PATH.
    return sExecutable != null ? sExecutable : SVNEXE;
  }

  @Override
  protected IScmPreferences getPreferences() {
    return _preferences;
  }

  protected String getSvnExe() {
    return getSvnExe( _preferences );
  }

  protected String quotedPath() {
    return quote( _sPath );
  }

  protected String getPath() {
    return _sPath;
  }

  protected String[] createCommand( String[] asOptions ) {
    // Six covers the three fixed entries plus the username and password pairs; the config-dir pair
    // may still grow the list.
    List<String> cmdList = new ArrayList<String>( asOptions.length + 6 ); // extra capacity for new elements created below
    cmdList.add( getSvnExe( _preferences ) );
    cmdList.add( NON_INTERACTIVE_FLAG );
    cmdList.add( NO_AUTH_CACHE_FLAG );

    // Blank or whitespace-only credentials are omitted, so svn falls back to whatever auth it can
    // find without prompting.
    if( UString.isNonEmptyTrimmed( _sUser ) ) {
      cmdList.add( USERNAME_FLAG );
      cmdList.add( _sUser );
    }
    if( UString.isNonEmptyTrimmed( _sPassword ) ) {
      cmdList.add( PASSWORD_FLAG );
      cmdList.add( _sPassword );
    }
    if( UString.isNonEmptyTrimmed( _sConfigurationDir ) ) {
      cmdList.add( CONFIG_DIR_FLAG );
      cmdList.add( quote( _sConfigurationDir ) );
    }

    // Caller options always come after the global flags, so subcommand names follow the
    // authentication options on the command line.
    for( String asOption : asOptions ) {
      cmdList.add( asOption );
    }

    return cmdList.toArray( new String[cmdList.size()] );
  }

  /**
   * Parse failures are only logged, so a handler may come back holding partial or empty results
   * rather than an exception.
   */
  static void parseXML( InputStream input, DefaultHandler handler ) {
    try {
      XMLUtil.createSAXParser().parse( input, handler );
    }
    catch( SAXException | IOException | ParserConfigurationException e ) {
      Logger.getLogger().warn( e );
    }
  }

  protected void setSkipVersionCheck( boolean bSkipVersionCheck ) {
    _bSkipVersionCheck = bSkipVersionCheck;
  }

  // Overridden base class commands

  @Override
  protected String[] prepareCommandLine( String[] asCommand ) {
    // The password flag is handed over so the value that follows it can be treated differently
    // when the command line is prepared.
    return CommandLineUtil.prepareCmdLine( asCommand, new String[]{ PASSWORD_FLAG } );
  }

  @Override
  protected String[] getMaskedCommand( String[] asCommand ) {
    return getMaskedCommand( asCommand, PASSWORD_FLAG );
  }

  @Override
  protected String getCmdForProfiling( String[] asCommand ) {
    // Profiling keys on the executable name and subcommand only, which keeps user, password and
    // paths out of profiling data.
    return SVNEXE + ' ' + getId();
  }

  private static boolean isConnectionError( String sErrorMessage ) {
    sErrorMessage = sErrorMessage.toLowerCase();

    // Both the error code and the phrase must appear; the leading space requires the phrase to
    // follow other text.
    if( sErrorMessage.indexOf( "e000113" ) >= 0
        && sErrorMessage.indexOf( " unable to connect" ) > 0 ) {
      return true;
    }
    return false;
  }

  private static boolean isAuthenticateError( String sErrorMessage ) {
    sErrorMessage = sErrorMessage.toLowerCase();

    // The checks use "> 0", so a match at the very start of the message is not counted; any
    // mention of password or username is treated as an auth failure.
    if( sErrorMessage.indexOf( " authorization failed" ) > 0
        || sErrorMessage.indexOf( " password" ) > 0
        || sErrorMessage.indexOf( " username" ) > 0
        || sErrorMessage.indexOf( " authentication failed" ) > 0
        || sErrorMessage.indexOf( "e170001" ) > 0 ) {
      return true;
    }
    return false;
  }

  private static boolean isReposNeedsUpgrade( String sErrorMessage ) {
    sErrorMessage = sErrorMessage.toLowerCase();

    if( sErrorMessage.indexOf( "e155036" ) > 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Checks if either the user's client is too old to work with the
   * repository, or the client version doesn't support this repository.
   * @param sErrorMessage the message from the svn command we're currently executing
   * @return true if the client is too old
   */
  private boolean isClientTooOld( String sErrorMessage ) {
    // if the output text contains newer information about errors, check it
    if( sErrorMessage != null && sErrorMessage.toLowerCase().indexOf( "client is too old" ) > 0 ) {
      return true;
    }

    // if we're acting on a local file, let's see which client version is required
    int format = getRepositoryFormat();
    // Only local working copies give a format; URLs, missing metadata and unreadable entries give
    // -1 and skip the check.
    if( format > 0 ) {
      try {
        SVNVersion version = new SVNVersion( getPreferences() );
        String sCliVersion = version.getVersion();
        if( sCliVersion == null ) {
          return false;
        }

        // Prefix matching means "1.1." hits 1.1.x but not 1.10 or later.
        for( String element : UNSUPPORTED_VERSIONS ) {
          if( sCliVersion.startsWith( element ) ) {
            return true;
          }
        }

        // highest working copy format supported by each client version
        if( sCliVersion.startsWith( SVNCommand.VERSION1_2 ) ||
            sCliVersion.startsWith( SVNCommand.VERSION1_3 ) ) {
          if( format > 6 ) {
            return true;
          }
        }
        else if( sCliVersion.startsWith( SVNCommand.VERSION1_4 ) ||
                 sCliVersion.startsWith( SVNCommand.VERSION1_5 ) ) {
          if( format > 9 ) {
            return true;
          }
        }
        else if( sCliVersion.startsWith( SVNCommand.VERSION1_6 ) ) {
          if( format > 11 ) {
            return true;
          }
        }
        else if( sCliVersion.startsWith( SVNCommand.VERSION1_7 ) ||
                 sCliVersion.startsWith( SVNCommand.VERSION1_8 ) ) {
          if( format > 12 ) {
            return true;
          }
        }
      }
      catch( SourceControlException se ) {
        Logger.getLogger().warn( se );
      }
    }

    return false;
  }

  /**
   * Gets the SVN repository format
   * @return the SVN repository format
   */
  private int getRepositoryFormat() {
    int nFormat = -1;

    String sPath;
    if( SVNURL.isURL( _sPath ) ) {
      return nFormat;
    }
    else {
      // if path is a folder, use it as metadata starting point
      File fullPath = new File( getRunDirectory(), _sPath );
      if( fullPath.isDirectory() ) {
        sPath = fullPath.getAbsolutePath();
      }
      else {
        sPath = getRunDirectory();
      }
      if( sPath == null ) {
        return nFormat;
      }
    }

    File svnDir = SVNUtil.getSvnMetadataDir( sPath );
    if( svnDir == null ) {
      // no valid metadata was found
      return nFormat;
    }
    // read the repository format
    File entriesFile = new File( svnDir, "entries" ); //NON-NLS-1$
    if( !entriesFile.isFile() ) {
      return nFormat;
    }

    BufferedReader reader = null;
    try {
      reader = new BufferedReader( new InputStreamReader( new FileInputStream( entriesFile ),
                                                          EncodingUtil.getNativeEncoding() ) );
      String sLine = reader.readLine();
      // The XML-style first line is taken as format 6; any other first line must be a bare
      // integer.
      if( sLine != null && sLine.indexOf( "xml" ) >= 0 ) {
        // this is format 6 (<?xml version="1.0" encoding="utf-8" ?>)
        nFormat = 6;
      }
      else {
        // just try to parse it as a number
        try {
          // An empty file gives a null line, which parseInt rejects, so the result is -1.
          nFormat = Integer.parseInt( sLine );
        }
        catch( NumberFormatException nfe ) {
          Logger.getLogger().warn( "Unrecognized .svn/entries format: " + sLine ); //$NON-NLS-1$
          nFormat = -1;
        }
      }
    }
    catch( IOException ie ) {
      Logger.getLogger().warn( ie );
      nFormat = -1;
    }
    finally {
      IOUtils.close( reader );
    }

    return nFormat;
  }

  private static String findSVNConfigurationDir() {
    File confDir = null;
    if( SystemInfoUtil.isWindowsOS() ) {
      String sAppData = SystemInfoUtil.getAppDataDir();
      if( sAppData != null ) {
        // Windows keeps the client settings under the application data folder; other systems use a
        // hidden folder in the user home.
        confDir = new File( sAppData, "Subversion" );
      }
    }
    else {
      File homeDir = SystemInfoUtil.getUserHome();
      if( homeDir != null ) {
        confDir = new File( homeDir, ".subversion" );
      }
    }
    if( confDir != null && confDir.isDirectory() ) {
      Logger.getLogger().info( "Using subversion configuration directory: " + confDir.getAbsolutePath() ); //$NON-NLS-1$
      return confDir.getAbsolutePath();
    }

    Logger.getLogger().warn( "Cannot find subversion configuration directory" ); //$NON-NLS-1$
    // Empty instead of null, so callers can test it with the non-empty check and omit the option.
    return ""; //$NON-NLS-1$
  }

  //----------------------------------------------------------------------------

  protected final static ConcurrentDateFormat DATE_TIME_FORMAT =
    new ConcurrentDateFormat( "yyyy-MM-dd HH:mm:ss" ); //$NON-NLS-1$

  //----------------------------------------------------------------------------

  /** Repo version strings */
  private static final String VERSION1_2 = "1.2"; //$NON-NLS-1$
  private static final String VERSION1_3 = "1.3"; //$NON-NLS-1$
  private static final String VERSION1_4 = "1.4"; //$NON-NLS-1$
  private static final String VERSION1_5 = "1.5"; //$NON-NLS-1$
  private static final String VERSION1_6 = "1.6"; //$NON-NLS-1$
  private static final String VERSION1_7 = "1.7"; //$NON-NLS-1$
  private static final String VERSION1_8 = "1.8"; //$NON-NLS-1$

  /** Versions known to be unsupported */
  private static final String[] UNSUPPORTED_VERSIONS = { "0.", "1.1." }; //$NON-NLS-1$ //$NON-NLS-2$

  private static final String CONFIG_DIR_FLAG = "--config-dir"; //$NON-NLS-1$

  private static final String PASSWORD_FLAG = "--password"; //$NON-NLS-1$

  private static final String USERNAME_FLAG = "--username"; //$NON-NLS-1$

  private static final String NON_INTERACTIVE_FLAG = "--non-interactive"; //$NON-NLS-1$

  private static final String NO_AUTH_CACHE_FLAG = "--no-auth-cache"; //$NON-NLS-1$

   //----------------------------------------------------------------------------

  public static final String SVNEXE = "svn"; //$NON-NLS-1$

  protected static final String MESSAGE_FLAG = "-m"; //$NON-NLS-1$

  protected static final String NON_RECURSIVE_FLAG = "-N"; //$NON-NLS-1$

  protected static final String RECURSIVE_FLAG = "-R"; //$NON-NLS-1$

  // no messages: quiet operation mode
  protected static final String QUIET_FLAG = "-q"; //$NON-NLS-1$

  protected static final String XML_OUTPUT_FLAG = "--xml"; //$NON-NLS-1$

  protected static final String REVISION_FLAG = "-r"; //$NON-NLS-1$

  protected static final String VERBOSE_FLAG = "-v"; //$NON-NLS-1$
}
