/*
 * Base for commands that run the svn command-line client and turn its failures into typed
 * exceptions. The constructor stores credentials and preferences, resolves a shared configuration
 * directory once, and splits an absolute local path into a run directory plus a file name.
 * Subclasses build their argument lists through createCommand, which puts the executable,
 * non-interactive and credential options before the caller's options. After a run, executeCommand
 * sorts a non-zero exit by its stderr text. The client-age check reads the local working copy
 * format and compares it with the client version.
 */
package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.text.UString;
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
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for subversion commands
 */
public abstract class SVNCommand extends VCMCommand {

  /**
   * Format used to parse dates from the command line.
   */
  protected static final ConcurrentDateFormat DATE_TIME_FORMAT = new ConcurrentDateFormat( "yyyy-MM-dd HH:mm:ss" ); //$NON-NLS-1$

  /**
   * Version prefixes that isClientTooOld matches with startsWith against the reported client
   * version.
   */
  private static final String VERSION1_2 = "1.2";

  private static final String VERSION1_3 = "1.3";

  private static final String VERSION1_4 = "1.4";

  private static final String VERSION1_5 = "1.5";

  private static final String VERSION1_6 = "1.6";

  private static final String VERSION1_7 = "1.7";
  
  private static final String VERSION1_8 = "1.8";

  /**
   * Prefixes for client versions that are rejected whatever the working copy format is.
   */
  private static final String[] UNSUPPORTED_VERSIONS = new String[] { "0.", "1.1." };

  private static final String CONFIG_DIR_FLAG = "--config-dir";

  private static final String PASSWORD_FLAG = "--password";

  private static final String USERNAME_FLAG = "--username";

  /**
   * Flags that subclasses place in the option arrays they pass to createCommand.
   */
  protected static final String QUIET_FLAG = "-q";

  protected static final String XML_OUTPUT_FLAG = "--xml";

  protected static final String REVISION_FLAG = "-r";

  protected static final String VERBOSE_FLAG = "-v";

  protected static final String RECURSIVE_FLAG = "-R";

  protected static final String NON_RECURSIVE_FLAG = "-N";

  protected static final String MESSAGE_FLAG = "-m";

  /**
   * When true, executeCommand skips isClientTooOld, so a failure that only that check would catch
   * is thrown as the plain stderr exception.
   */
  protected boolean _bSkipVersionCheck = false;

  /**
   * Shared by all instances and set by the first constructor call; a failed lookup stores an empty
   * string, which is not null, so the search is not repeated.
   */
  private static String _sConfigurationDir = null;

  private static final String NON_INTERACTIVE_FLAG = "--non-interactive"; //$NON-NLS-1$

  private static final String NO_AUTH_CACHE_FLAG = "--no-auth-cache"; //$NON-NLS-1$

  /**
   * @param sPath - path to file/directory to perform operation against
   * @param sUser - username
   * @param sPassword - password.  Don't display this in debug output
   */
  protected SVNCommand( String sPath, String sUser, String sPassword, IScmPreferences prefs ) {
    _sUser = sUser;
    _sPassword = sPassword;
    _preferences = prefs;
    if( _sConfigurationDir == null ) {
      _sConfigurationDir = findSVNConfigurationDir();
    }
    // URLs are passed through unchanged. Local paths may be rewritten so that the command runs
    // inside the parent folder.
    if( SVNURL.isURL( sPath ) ) {
      // We have a URL rather than a path
      _sPath = sPath;
    }
    else {
      File file = new File( sPath );
      String sParent = file.getParent();
      // Example: "/home/u/wc/a.txt" sets the run directory to "/home/u/wc" and the path to
      // "a.txt". A relative path such as "wc/a.txt", or a root with no parent, is kept as given.
      if( file.isAbsolute() && sParent != null ) {
        // we can't pass an absolute path to subversion, so set this path as
        // the working directory
        // and only pass the file name as a parameter
        setRunDirectory( sParent );
        _sPath = file.getName();
      }
      else {
        _sPath = sPath;
      }
    }
  }

  /**
   * If the exit code is not 0 throw the appropriate exception for the error that occured in the
   * command.
   */
  @Override
  public int executeCommand() throws SourceControlException {
    // Stderr is classified in a fixed order and the first match wins: connection, then
    // authentication, then repository upgrade, then client age.
    int exitCode = super.executeCommand();
    if( exitCode != 0 ) {
      String sError = getStdErr();
      Logger.getLogger().warn( "svn stderr: " + sError ); //$NON-NLS-1$

      // Kept as the cause of the friendlier exceptions and thrown as is when no category matches.
      SourceControlException originalException = new SourceControlException( getStdErr() );

      if( isConnectionError( sError ) ) {
        throw new UnrecoverableSourceControlException( Messages.SVNCommand_ConnectionFailed,
                                                       originalException );
      }
      if( isAuthenticateError( sError ) ) {
        throw new UnrecoverableSourceControlException( Messages.SVNCommand_ExplanationAuthenticationFailed,
                                                       originalException );
      }
      if( isReposNeedsUpgrade( sError ) ) {
        // The raw stderr becomes the message here, unlike the first two cases, which use localized
        // text.
        throw new UnrecoverableSourceControlException( sError );
      }
      if( !_bSkipVersionCheck && isClientTooOld( sError ) ) {
        throw new UnrecoverableSourceControlException( Messages.SVNCommand_ClientTooOld );
      }
      throw originalException;
    }
    return exitCode;
  }

  public static String getSvnExe( IScmPreferences prefs ) {
    // Falls back to plain "svn", which the system resolves from the search path, when no client
    // setting is stored.
    String sExecutable = prefs.getClientSettings( SVNEXE );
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
    // Order of the result: executable, --non-interactive, --no-auth-cache, then user name,
    // password and config dir, each only when non-blank, then the caller's options. The capacity
    // is only a starting size; the list grows if more entries are added.
    final List<String> cmdList = new ArrayList<String>( asOptions.length + 6 );
    cmdList.add( getSvnExe( _preferences ) );

    // Make sure that option --non-interactive is used as early as possible,
    // i.e. right after the executable. (Otherwise the client may require authentication
    // before a possible --non-interactive option is parsed.)
    cmdList.add( NON_INTERACTIVE_FLAG );

    cmdList.add( NO_AUTH_CACHE_FLAG );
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
      // The directory is quoted because profile paths may contain spaces.
      cmdList.add( quote( _sConfigurationDir ) );
    }
    for( String asOption : asOptions ) {
      cmdList.add( asOption );
    }
    return cmdList.toArray( new String[cmdList.size()] );
  }

  /**
   * Errors are logged, not thrown, so after a parse error the handler keeps only what it collected
   * before the failure.
   */
  static void parseXML( InputStream input, DefaultHandler handler ) {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // svn output never needs a DTD; refuse it to keep external entities out
    try {
      factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true ); //$NON-NLS-1$
    }
    catch( ParserConfigurationException | SAXException e ) {
      // If the parser does not support the feature, parsing still goes ahead without it.
      Logger.getLogger().warn( e );
    }
    SAXParser saxParser;
    try {
      saxParser = factory.newSAXParser();
      saxParser.parse( input, handler );
    }
    catch( SAXException e ) {
      Logger.getLogger().warn( e );
    }
    catch( IOException e ) {
      Logger.getLogger().warn( e );
    }
    catch( ParserConfigurationException e ) {
      Logger.getLogger().warn( e );
    }
  }

  protected void setSkipVersionCheck( boolean bSkipVersionCheck ) {
    _bSkipVersionCheck = bSkipVersionCheck;
  }

  @Override
  protected String[] getMaskedCommand( String[] asCommand ) {
    // Names the password flag to the base masking helper so that the value that follows it stays
    // out of logs.
    return getMaskedCommand( asCommand, PASSWORD_FLAG );
  }

  @Override
  protected String getCmdForProfiling( String[] asCommand ) {
    // Only the command id is reported, so arguments such as credentials are left out of profiling
    // output.
    return "svn " + getId(); //$NON-NLS-1$
  }

  private static boolean isConnectionError( String sErrorMessage ) {
    // All checks lower-case the message first and look for fixed markers, including svn error
    // codes, in the text.
    sErrorMessage = sErrorMessage.toLowerCase();
    if( sErrorMessage.indexOf( "e000113" ) >= 0 //$NON-NLS-1$
        && sErrorMessage.indexOf( " unable to connect" ) > 0 ) { //$NON-NLS-1$
      return true;
    }
    return false;
  }

  private static boolean isAuthenticateError( String sErrorMessage ) {
    sErrorMessage = sErrorMessage.toLowerCase();
    if( sErrorMessage.indexOf( " authorization failed" ) > 0 //$NON-NLS-1$
        || sErrorMessage.indexOf( " password" ) > 0 //$NON-NLS-1$
        || sErrorMessage.indexOf( " username" ) > 0 //$NON-NLS-1$
        || sErrorMessage.indexOf( " authentication failed" ) > 0 //$NON-NLS-1$
        || sErrorMessage.indexOf( "e170001" ) > 0 //$NON-NLS-1$
    ) {
      return true;
    }
    return false;
  }

  private static boolean isReposNeedsUpgrade( String sErrorMessage ) {
    sErrorMessage = sErrorMessage.toLowerCase();
    if( sErrorMessage.indexOf( "e155036" ) > 0 ) { //$NON-NLS-1$
      return true;
    }
    return false;
  }

  /**
   * First matches the client's own "client is too old" text, then infers age from the local
   * working copy format.
   */
  private boolean isClientTooOld( String sErrorMessage ) {
    if(sErrorMessage != null) {
      if(sErrorMessage.toLowerCase().indexOf( "client is too old") > 0) { //$NON-NLS-1$
        return true;
      }
    }
    
    int format = getRepositoryFormat();
    if( format <= 0 ) {
      // We didn't find a repository format
      return false;
    }
    // Compare the client version against the highest working copy format it supports
    try {
      // Runs a separate svn version query; a failure of that query counts as "not too old".
      SVNVersion version = new SVNVersion( getPreferences() );
      String sCliVersion = version.getVersion();
      if( sCliVersion == null ) {
        return false;
      }
      // Prefix matching: "0." catches every 0.x client and "1.1." catches 1.1.x, but not a "1.10"
      // or later version string.
      for( String element : UNSUPPORTED_VERSIONS ) {
        if( sCliVersion.startsWith( element ) ) {
          return true;
        }
      }
      
      // Each version family has a highest supported format. Example: client "1.6.17" with format
      // 12 gives 12 > 11, so true. Version strings that match no family, such as "1.9.x", fall
      // through to false.
      if( sCliVersion.startsWith( VERSION1_2 ) || sCliVersion.startsWith( VERSION1_3 ) ) {
        if( format > 6 ) {
          return true;
        }
        else {
          return false;
        }
      }
      else if( sCliVersion.startsWith( VERSION1_4 ) || sCliVersion.startsWith( VERSION1_5 ) ) {
        if( format > 9 ) {
          return true;
        }
        else {
          return false;
        }
      }
      else if( sCliVersion.startsWith( VERSION1_6 )) {
        if( format > 11 ) {
          return true;
        }
        else {
          return false;
        }
      }
      else if( sCliVersion.startsWith( VERSION1_7 ) || sCliVersion.startsWith( VERSION1_8 )) {
        if( format > 12 ) { 
          return true;
        }
        else {
          return false;
        }
      }
    }
    catch( SourceControlException e ) {
      Logger.getLogger().warn( e );
      return false;
    }
    return false;
  }

  private int getRepositoryFormat() {
    // Returns -1 for URLs, for missing metadata or entries files, for an empty first line and for
    // unparseable content; callers treat -1 as "unknown".
    if( SVNURL.isURL( _sPath ) ) {
      return -1;
    }
    File fullPath = new File( getRunDirectory(), _sPath );
    final String sRunDirectory;
    // A directory is inspected directly. For a file, the run directory holds it, because the
    // constructor split the path that way.
    if( fullPath.isDirectory() ) {
      sRunDirectory = fullPath.getAbsolutePath();
    }
    else {
      sRunDirectory = getRunDirectory();
    }
    if( sRunDirectory == null ) {
      return -1;
    }
    File svnDir = SVNUtil.getSvnMetadataDir( sRunDirectory );
    if( svnDir == null ) {
      return -1;
    }
    File entriesFile = new File( svnDir, "entries" ); //$NON-NLS-1$
    if( !entriesFile.isFile() ) {
      return -1;
    }
    BufferedReader reader = null;
    try {
      reader = new BufferedReader( new InputStreamReader( new FileInputStream( entriesFile ) ) );
      String sLine = reader.readLine();
      if( sLine == null ) {
        return -1;
      }
      // A first line that mentions xml is mapped to format 6. Otherwise the first line is read as
      // a plain number, for example "10" gives 10.
      if( sLine.indexOf( "xml" ) >= 0 ) { //$NON-NLS-1$
        return 6;
      }
      try {
        return Integer.parseInt( sLine );
      }
      catch( NumberFormatException ex ) {
        Logger.getLogger().warn( "Unrecognized .svn/entries format: " + sLine ); //$NON-NLS-1$
        return -1;
      }
    }
    catch( IOException ex ) {
      Logger.getLogger().warn( ex );
      return -1;
    }
    finally {
      // The reader is closed on every path, including the early returns above.
      IOUtils.close( reader );
    }
  }

  /**
   * Find the svn configuration directory.
   */
  private static String findSVNConfigurationDir() {
    File confDir = null;
    // Windows looks under the application data folder. Other systems look for ".subversion" in the
    // user's home.
    if( SystemInfoUtil.isWindowsOS() ) {
      String sAppData = SystemInfoUtil.getAppDataDir();
      if( sAppData != null ) {
        confDir = new File( sAppData, "Subversion" ); //$NON-NLS-1$
      }
    }
    else {
      String sUserHome = System.getProperty( "user.home" ); //$NON-NLS-1$
      if( sUserHome != null ) {
        confDir = new File( sUserHome, ".subversion" ); //$NON-NLS-1$
      }
    }
    if( confDir != null && confDir.isDirectory() ) {
      Logger.getLogger().info( "Using subversion configuration directory: " + confDir.getAbsolutePath() ); //$NON-NLS-1$
      return confDir.getAbsolutePath();
    }
    else {
      Logger.getLogger().warn( "Cannot find subversion configuration directory" ); //$NON-NLS-1$
      // An empty result makes createCommand leave out --config-dir, so the client uses its own
      // default.
      return ""; //$NON-NLS-1$
    }
  }

  /**
   * Either a URL or a path relative to the run directory, as the constructor decided.
   */
  private final String _sPath;
  private final IScmPreferences _preferences;

  protected final String _sUser;
  protected final String _sPassword;

  /**
   * Default executable name; a client setting stored under this same key overrides it.
   */
  public static final String SVNEXE = "svn";

}
