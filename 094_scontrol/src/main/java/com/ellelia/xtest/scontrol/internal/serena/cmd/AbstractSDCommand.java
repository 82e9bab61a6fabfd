/*
 * Base for commands that run the Dimensions command-line client as a separate process. getCommand
 * builds the argument list from the client path, the user, password, host, database name and DSN,
 * then "-op" followed by whatever the subclass returns from getAction. getEnvironment supplies an
 * environment with DM_ROOT set and, off Windows, the client's lib directory added to
 * LD_LIBRARY_PATH; it is built once and shared by all instances. executeCommand turns a nonzero
 * exit status into a SourceControlException. Properties and credentials are read from the
 * repository description at construction, and quoting, parsing and masking helpers serve
 * subclasses.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeEnvironment;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommand;
import com.ellelia.xtest.scontrol.internal.serena.SDRepositoryCredentials;
import com.ellelia.xtest.scontrol.internal.serena.SDRepositoryProperties;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDUtil;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;
import com.ellelia.xtest.scontrol.internal.serena.api9.DMRoot;
import com.ellelia.xtest.scontrol.internal.serena.api9.ISerenaConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractSDCommand extends VCMCommand
{
  //////////////////////
  // Fields

  private final SDRepositoryCredentials _creds;
  private final SDRepositoryProperties _props;
  private final RepositoryDescription _desc;
  private final IScmPreferences _prefs;

  /**
   * Built on the first getEnvironment call from that command's preferences and reused by every
   * later command in the process, whatever their preferences.
   */
  private static String[] ENVIRONMENT;

  /**
   * Shared by getCommand and getMaskedCommand so both refer to the same argument.
   */
  private final static String PASSWORD_FLAG = "-pass";

  private static final String LD_LIBRARY_PATH = "LD_LIBRARY_PATH";


  //////////////////////
  // Methods

  protected AbstractSDCommand( SDSourceControl scontrol )
  {
    this( scontrol.getRepositoryDescription(), scontrol.getPreferences() );
  }


  protected AbstractSDCommand( RepositoryDescription desc, IScmPreferences prefs )
  {
    _desc = desc;
    // The description must carry Serena properties and credentials; any other type fails here with
    // a ClassCastException.
    _props = (SDRepositoryProperties)_desc.getRepositoryProperties();
    _creds = (SDRepositoryCredentials)_desc.getRepositoryCredentials();
    _prefs = prefs;
  }


  @Override
  public int executeCommand() throws SourceControlException
  {
    int exitCode = super.executeCommand();
    if( exitCode != 0 ) {
      // The client's error text is taken from standard output first and from standard error only
      // when output is empty.
      String sMessage = getStdOut();
      if( UString.isEmpty( sMessage ) ) {
        sMessage = getStdErr();
      }
      throw new SourceControlException( SDUtil.extractMessage( sMessage ) );
    }
    return exitCode;
  }


  @Override
  protected final String[] getCommand() throws SourceControlException
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add( SDUtil.getClientExe( _prefs ).getAbsolutePath() );
    cmd.add( "-user" );
    cmd.add( _creds.getUser() );
    cmd.add( PASSWORD_FLAG );
    cmd.add( _creds.getPassword() );
    cmd.add( "-host" );
    cmd.add( _props.getHost() );
    cmd.add( "-dbname" );
    cmd.add( _props.getDbName() );
    cmd.add( "-dsn" );
    cmd.add( _props.getDbConnection() );
    cmd.add( "-op" );
    String[] asAction = getAction();
    // An empty action is only logged; the command still runs with "-op" as its last argument.
    if( asAction.length == 0 ) {
      Logger.getLogger().warn( "Action cannot be empty!!" );
    }
    cmd.addAll( Arrays.asList( asAction ) );
    return cmd.toArray( new String[cmd.size()] );
  }


  @Override
  protected String getCmdForProfiling( String[] asCommand )
  {
    // Keeps the first two arguments after "-op", so [..., "-op", "QueryItemsByName", "spec", "x"]
    // gives "QueryItemsByName spec ", leaving out the login arguments that come before it.
    StringBuffer sb = new StringBuffer();
    boolean bAction = false;
    int args = 0;
    for( String element : asCommand ) {
      if( "-op".equals( element ) ) {
        bAction = true;
      }
      else if( bAction && args < 2 ) {
        sb.append( element ).append( ' ' );
        args++;
      }
    }
    return sb.toString();
  }


  @Override
  protected final String[] getEnvironment()
  {
    if( ENVIRONMENT == null ) {
      ENVIRONMENT = prepareEnvironment( _prefs );
    }
    return ENVIRONMENT;
  }


  protected abstract String[] getAction() throws SourceControlException;


  protected final RepositoryDescription getDescription()
  {
    return _desc;
  }


  protected final SDRepositoryProperties getProperties()
  {
    return _props;
  }


  protected final SDRepositoryCredentials getCredentials()
  {
    return _creds;
  }


  @Override
  protected final IScmPreferences getPreferences()
  {
    return _prefs;
  }


  /**
   * A null workset adds nothing, so the client falls back on its own default; otherwise "
   * /WORKSET=" and the quoted workset spec are appended.
   */
  protected void appendWorksetArg( StringBuffer sbCommand, SDWorkset workset )
  {
    if( workset == null ) {
      return;
    }
    sbCommand.append( " /WORKSET=" );
    sbCommand.append( quote( workset.getWorksetSpec() ) );
  }


  protected final String quoteComment( String sComment )
  {
    // Replace all the illegal parameter chars with the quoted equivalent using @
    final char[] acChars = sComment.toCharArray();
    final StringBuffer sbResult = new StringBuffer( sComment.length() + 10 );
    sbResult.append( '"' );
    for( char ch : acChars ) {
      switch( ch ) {
      case '@':
      case '(':
      case ')':
      case '\'':
      case '"':
      case ',':
        sbResult.append( '@' ).append( ch );
        break;
      case '\r':
        break; // skip CR
      case '\n':
        sbResult.append( "@n" );
        break;
      default:
        sbResult.append( ch );
      }
    }
    sbResult.append( '"' );
    return sbResult.toString();
  }


  protected String escapeQuote( String sLabel )
  {
    // For example, label v1 becomes \"v1\" with the backslashes kept in the text.
    return new StringBuilder().append( "\\\"" ).append( sLabel ).append( "\\\"" ).toString();
  }


  protected static String removeQuotes( String sLabel )
  {
    if( sLabel.length() == 0 ) {
      return sLabel;
    }

    // Only one surrounding pair is removed, and only when both the first and last characters are
    // double quotes; "a" becomes a, "a stays as it is.
    if( sLabel.charAt( 0 ) == '"' && sLabel.charAt( sLabel.length() - 1 ) == '"' ) {
      return sLabel.substring( 1, sLabel.length() - 1 );
    }

    return sLabel;
  }


  protected static TwoString parse( String sPair, char separator )
  {
    // The split is at the first separator only, and both halves are trimmed: "key = a=b" with '='
    // gives ("key", "a=b"). Without a separator the whole text is the key and the value is empty.
    int index = sPair.indexOf( separator );
    if( index < 0 ) {
      Logger.getLogger().warn(
          "Cannot parse value: " + sPair + ". Separator expected: " + separator );

      return new TwoString( sPair, "" );
    }

    String sKey = sPair.substring( 0, index ).trim();
    String sValue = sPair.substring( index + 1 ).trim();

    return new TwoString( sKey, sValue );
  }


  @Override
  protected String[] getMaskedCommand( String[] asCommand )
  {
    return getMaskedCommand( asCommand, PASSWORD_FLAG );
  }


  public static String[] prepareEnvironment( IScmPreferences prefs )
  {
    String sLdLibraryPath = null;
    List<String> fixedEnv = new ArrayList<String>();

    try {
      // Entries starting with DM_ROOT or LD_LIBRARY_PATH are left out because both are rebuilt
      // below; the prefix test also drops any other variable whose name begins with them. The last
      // LD_LIBRARY_PATH entry seen is kept so its value can be extended.
      String[] asEnv = NativeEnvironment.getEnvironment();
      for( String env : asEnv ) {
        if( !env.startsWith( ISerenaConstants.DM_ROOT ) && !env.startsWith( LD_LIBRARY_PATH ) ) {
          fixedEnv.add( env );
        }
        if( env.startsWith( LD_LIBRARY_PATH ) ) {
          sLdLibraryPath = env;
        }
      }
    }
    catch( NativeCodeException e ) {
      // A failure to read the native environment is only logged, and the result then holds just
      // the variables added below.
      Logger.getLogger().warn( e );
    }

    try {
      DMRoot root = SDUtil.getDMRoot( prefs );
      String sRootDir = root.getDMRoot();
      // The root always ends with a separator, so with "/" as separator "/opt/dm" becomes
      // DM_ROOT=/opt/dm/ and the library directory /opt/dm/lib.
      if( !sRootDir.endsWith( IStringConstants.FILE_SEPARATOR ) ) {
        sRootDir = sRootDir + IStringConstants.FILE_SEPARATOR;
      }
      String sLibDir = sRootDir + "lib";

      // An existing LD_LIBRARY_PATH=/usr/lib becomes LD_LIBRARY_PATH=/usr/lib:/opt/dm/lib; without
      // one a new entry holds just the lib directory.
      if( sLdLibraryPath != null ) {
        sLdLibraryPath = sLdLibraryPath + ':' + sLibDir;
      }
      else {
        sLdLibraryPath = LD_LIBRARY_PATH + '=' + sLibDir;
      }
      String sEnvVar = ISerenaConstants.DM_ROOT + '=' + sRootDir;
      fixedEnv.add( sEnvVar );

      Logger.getLogger().info(
          "Added DM_ROOT envvar to Serena Dimension client: " + sEnvVar );
    }
    catch( SourceControlException e ) {
      // If the root cannot be resolved, DM_ROOT is not set and the error is logged rather than
      // thrown.
      Logger.getLogger().warn( e );
    }

    // LD_LIBRARY_PATH is added only outside Windows.
    if( !SystemInfoUtil.isWindowsOS() ) {
      fixedEnv.add( sLdLibraryPath );
    }
    return fixedEnv.toArray( new String[fixedEnv.size()] );
  }
}
