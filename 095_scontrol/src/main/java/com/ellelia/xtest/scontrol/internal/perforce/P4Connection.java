package com.ellelia.xtest.scontrol.internal.perforce;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeEnvironment;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.UnrecoverableSourceControlException;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.internal.ConcurrentDateFormat;
import com.ellelia.xtest.scontrol.internal.NormalizedPath;
import com.ellelia.xtest.scontrol.internal.SCProfiler;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.DirEntry;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.Env;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.FileEntry;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.Login;
import com.ellelia.xtest.scontrol.internal.perforce.cmd.P4Command;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class P4Connection {

  public static final ConcurrentDateFormat P4_DATE_FORMAT = new ConcurrentDateFormat( "yyyy/MM/dd HH:mm:ss" );

  /** index of depot path in type parameter of getPath */
  public static final int DEPOT_PATH = 0;

  /** index of client path in type parameter of getPath */
  public static final int CLIENT_PATH = 1;

  /** index of local path in type parameter of getPath */
  public static final int CLIENT_LOCAL_PATH = 2;

  /**
   * Global environment variables loaded at the start of Perforce process.
   */
  private static Map<String, String> _globalP4Environment = null;

  /**
   * P4 executable.
   */
  public final static String P4EXE = "p4";

  public final static String _WILDCARD_SUFFIX = "...";
  public final static String _FILE_RANGE_KEYWORD = "@";

  private P4Connection() {}

  /**
   * Connects to the Perforce server specified by the given
   * repository properties, if they specify a usable Perforce
   * server.  Throws an error otherwise.
   */
  public static Env connect( RepositoryDescription repository, IScmPreferences prefs ) throws SourceControlException {
    final Env env = PerforceSourceControl.newEnvironment( repository );

    final StringBuffer messages = new StringBuffer();
    if( !checkConnection( env, prefs, messages ) ) {
      String sMessage = messages.toString();
      // When the login produced no message, the generic text is thrown; otherwise the login output
      // is placed into the formatted message.
      if( UString.isEmptyTrimmed( sMessage ) ) {
        throw new UnrecoverableSourceControlException( Messages.PerforceEditorUI_ConnectionFailed1 );
      }
      String sFormatted = NLS.getFormatted( Messages.PerforceEditorUI_ConnectionFailed2,
                                            new Object[]{ sMessage } );
      throw new UnrecoverableSourceControlException( sFormatted );
    }

    return env;
  }

  /**
   * @see #checkConnection(Env,IScmPreferences,StringBuffer)
   */
  public static boolean checkConnection( Env env, IScmPreferences prefs ) {
    return checkConnection( env, prefs, new StringBuffer() );
  }

  /**
   * Checks to see if Perforce works with the given server parameters.
   *
   * @param env  Contains environment variables to use when running perforce 'p4.exe' command.
   * @param prefs Perforce client preferences.
   * @param out    an optional stringbuffer to write additional connection
   *               information to, which can be used to build user friendly
   *               messages
   */
  public static boolean checkConnection( Env env, IScmPreferences prefs, StringBuffer out ) {
    if( env == null ) {
      Logger.getLogger().warn( "Check connection fails for null Env" );
      return false;
    }

    // Any messages produced by the login are appended to out, and those messages become the text
    // of the failure warning.
    boolean bLogIn = login( env, prefs, out );

    if( !bLogIn ) {
      String sMessage = (out != null) ? out.toString() : "(no additional info)"; //$NON-NLS-1$
      Logger.getLogger().warn( "Login failed: " + sMessage ); //$NON-NLS-1$
      return false;
    } else {
      return true;
    }
  }

  /**
   * Checks if the user login to P4 server was successful.
   */
  public static boolean login( Env env, IScmPreferences prefs, StringBuffer messages ) {

    PerformanceMeter meter = SCProfiler.getMeter( P4Connection.class, "p4 login" );
    meter.start();
    Login loginCmd = new Login( env, prefs );
    loginCmd.sync();
    meter.stop();
    final String sMessage = loginCmd.getMessage();
    if( messages != null && sMessage != null ) {
      messages.append( sMessage );
    }
    boolean bResult = false;
    // The ticket is stored as P4PASSWD only when the login succeeded and the ticket is not blank,
    // so later commands run through this Env authenticate with it.
    if( loginCmd.isLogIn() && UString.isNonEmptyTrimmed( loginCmd.getTicket() ) ) {
      Logger.getLogger().debug( "Setting login ticket" );
      env.setenv( "P4PASSWD", loginCmd.getTicket() ); //$NON-NLS-1$
      bResult = true;
    }

    return bResult;
  }

  /**
   * @param cutoffDay Date expressed in milliseconds since January 1, 1970, 00:00:00 GMT
   * @return returns a date range starting from cutoffDay until now. The syntax of Perforce is: @2005/03/15 05:00:13,@2005/04/18 20:13:50'
   */
  public static String getDateRangeString( long cutoffDay ) {
    // the syntax for P4.exe is: @2008/07/07 08:00:00
    if( cutoffDay > 0 ) {

      final Date date = new Date( cutoffDay );
      StringBuffer append = new StringBuffer();
      FieldPosition pos = new FieldPosition( 0 );
      // convert to Perforce date format
      final String beginDate = P4_DATE_FORMAT.format( date, append, pos ).toString();

      // The same Date and FieldPosition are reused for the end of the range, so the buffer must be
      // cleared first; otherwise the end date would be appended to the begin date.
      date.setTime( System.currentTimeMillis() );
      append.delete( 0, append.length() );
      final String endDate = P4_DATE_FORMAT.format( date, append, pos ).toString();

      // For example, a cutoff at 2008/07/07 08:00:00 gives "@2008/07/07 08:00:00,@<now>", which is
      // a revision range the server understands.
      return new StringBuilder( _FILE_RANGE_KEYWORD ).append( beginDate ).append( ',' ).append( _FILE_RANGE_KEYWORD ).append( endDate ).toString();
    } else {
      // A cutoff of zero or below means no date limit, so nothing is appended to the path.
      return ""; //$NON-NLS-1$
    }
  }

  public static List<FileEntry> getFileEntries( String sDirPath, Env env, IScmPreferences prefs, long cutoffDay ) {
    DirEntry dir = new DirEntry( env, prefs, sDirPath );

    String dirPath = dir.getDepotPath();
    if( dirPath == null ) {
      Logger.getLogger().warn( "Null depot for path: " + sDirPath ); //$NON-NLS-1$
      return Collections.emptyList();
    }

    // When the depot path does not already end in "...", "/..." is appended so the query covers
    // the whole subtree and not just the directory itself.
    if( dirPath.endsWith( _WILDCARD_SUFFIX ) == false ) {
      // '...' is the serverspec wildcard (meaning "and subdirectories")!
      dirPath = dirPath.concat( '/' + _WILDCARD_SUFFIX );
    }

    // The date range must come after the wildcard because Perforce reads the "@" revision
    // specifier as a suffix of the path.
    dirPath = dirPath.concat( getDateRangeString( cutoffDay ) );

    List<FileEntry> entries = FileEntry.getFiles( env, prefs, dirPath, false, sDirPath );
    return entries;
  }

  public static InputStream getFileContentInString( FileEntry file, String revision, Env env ) throws IOException {

    // invalid
    if( file == null ) {
      return null;
    }

    final String headType = file.getHeadType();
    if( headType == null ) {
      return null;
    }

    // Only text and unicode head types are read directly, and any other type except symlink yields
    // null.
    if( headType.contains( "text" ) || headType.contains( "unicode" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
      String fileName = file.getDepotPath();
      // #3 - revision of the file
      fileName = fileName.concat( "" + '#' + revision ); //$NON-NLS-1$
      return file.getFileContents( env, fileName, file.getClientPath() );
    }

    else
      if( headType.contains( "symlink" ) ) { //$NON-NLS-1$

        final FileEntry linkedEntry = getLinkedEntry( file, revision, env );
        // A null result means the link target could not be resolved locally, so there is no
        // content to return.
        if( linkedEntry == null || linkedEntry.getDepotPath() == null ) {
          Logger.getLogger().warn( "No depot path for linked entry: " + linkedEntry ); //$NON-NLS-1$
          return null;
        }
        return file.getFileContents( env, linkedEntry.getDepotPath(), linkedEntry.getClientPath() );
      }

      // type not supported
      else {
        Logger.getLogger().info( "Not supported: get file content for type " + headType + ": " + file.getDepotPath() ); //$NON-NLS-1$ //$NON-NLS-2$
        return null;
      }
  }

  /**
   * Checks if a file entry is a symbolic link.
   * @param file a file to check
   */
  public static boolean isSymlink( FileEntry file ) {
    // This is an exact comparison, unlike the contains check in getFileContentInString, so a type
    // such as "symlink+x" is not treated as a link here.
    return "symlink".equals( file.getHeadType() ); //$NON-NLS-1$
  }

  /**
   * If target file type is symlink, returns entry to the actual existing target file
   * or <code>null</code> if link target does not exist locally.
   * <p>If a file is not a symlink, <code>file</code> itself is returned.
   */
  public static FileEntry getLinkedEntry( FileEntry file, String revision, Env env ) throws IOException {
    if( !isSymlink( file ) ) {
      Logger.getLogger().error( "Entry is not a symlink: " + file.toString() ); //$NON-NLS-1$
      return file;
    }

    String fileName = file.getDepotPath();
    if( revision != null ) {
      fileName = fileName.concat( "" + '#' + revision ); //$NON-NLS-1$
    }

    // the depot content of a symlink is its target path
    ByteArrayOutputStream linkBytes = new ByteArrayOutputStream();
    InputStream linkStream = file.getFileContents( env, fileName, file.getClientPath() );
    IOUtils.copy( linkStream, linkBytes );
    // The content of a symlink in the depot is its target path, and it is trimmed to remove the
    // trailing newline.
    final String linkTarget = linkBytes.toString().trim();

    if( UString.isEmpty( linkTarget ) ) {
      Logger.getLogger().warn( "No symlink target available in depot path: " + file.toString() ); //$NON-NLS-1$
      return null;
    }

    // get the existing target file
    File actualLocalFile = null;
    if( new File( linkTarget ).isAbsolute() ) {
      actualLocalFile = new File( linkTarget );
    }
    else {
      File linkLocalFile = new File( file.getClientPath() );
      // A relative target is resolved against the directory that contains the link's client file.
      actualLocalFile = new File( linkLocalFile.getParentFile(), linkTarget );
    }

    // if target does not exist locally probably it comes from foreing client or workspace
    // we (probably) can't resolve its depot branch and revision...
    if( !actualLocalFile.exists() ) {
      Logger.getLogger().warn( "Non-resolvable or (locally) non existing symlink target " + //$NON-NLS-1$
                               linkTarget + " stored for file entry: " + file.toString() ); //$NON-NLS-1$
      return null;
    }

    // The canonical path follows any further links, so the new entry refers to the real file.
    return new FileEntry( env, file.getPreferences(), actualLocalFile.getCanonicalPath() );
  }

  /**
   * Gets a list of file entries for a given fully qualified path that
   * includes a wildcard.
   */
  public static Map<NormalizedPath, List<FileEntry>> getFileLog( Env env,
                                                                 IScmPreferences prefs,
                                                                 String[] paths,
                                                                 boolean expandBranch ) {

    String cmd[] = new String[2];
    if( expandBranch ) {
      cmd[0] = "filelog"; //$NON-NLS-1$
      cmd[1] = "-ilt"; //$NON-NLS-1$
    }
    else {
      cmd[0] = "filelog"; //$NON-NLS-1$
      cmd[1] = "-lt"; //$NON-NLS-1$
    }

    // The filelog flags come first and are followed by all the paths, so a single p4 call covers
    // every path.
    String[] tmpcmd = new String[cmd.length + paths.length];
    System.arraycopy( cmd, 0, tmpcmd, 0, cmd.length );
    System.arraycopy( paths, 0, tmpcmd, cmd.length, paths.length );

    String line = null;

    try {
      // The first path selects the working directory for the command, or none when no paths were
      // given.
      P4Command p4 = new P4Command( env, prefs, (paths.length > 0 ? paths[0] : null) );
      p4.setRawMode( true );

      p4.exec( tmpcmd );

      List<String> bufferList = new ArrayList<String>();
      while( (line = p4.readLine()) != null ) {
        bufferList.add( line.trim() );
      }

      PerforceFileLogParser parser = new PerforceFileLogParser( env, prefs );
      return parser.parseFileLogOutput( bufferList, paths );

    }
    catch( IOException ex ) {
      Logger.getLogger().error( null, ex );
    }

    // When an IOException occurs, null is returned rather than an empty map, so callers must check
    // for null.
    return null;
  }

  public static List<Change> getPathDiff( Env env,
                                          IScmPreferences prefs,
                                          String path1,
                                          String path2,
                                          String sLocalPath ) {
    String cmd[] = new String[3];
    cmd[0] = "diff2"; //$NON-NLS-1$
    cmd[1] = path1;
    cmd[2] = path2;

    String line = null;

    try {
      P4Command p4 = new P4Command( env, prefs, sLocalPath );
      p4.setRawMode( true );

      p4.exec( cmd );

      List<String> bufferList = new ArrayList<String>( 64 );
      while( (line = p4.readLine()) != null ) {
        bufferList.add( line.trim() );
      }

      return PerforceDiffParser.parseDiff2Output( env, prefs, bufferList );

    }
    catch( IOException ex ) {
      Logger.getLogger().error( null, ex );
    }

    return Collections.emptyList();

  }

  /**
   * Gets a list of file entries for a given fully qualified FILE path.
   */
  public static List<FileEntry> getFileLog( Env env, IScmPreferences prefs, String path, boolean expandBranch ) {

    String cmd[] = new String[3];
    if( expandBranch ) {
      cmd[0] = "filelog"; //$NON-NLS-1$
      cmd[1] = "-ilt"; //$NON-NLS-1$
      cmd[2] = path;
    }
    else {
      cmd[0] = "filelog"; //$NON-NLS-1$
      cmd[1] = "-lt"; //$NON-NLS-1$
      cmd[2] = path;
    }

    String line = null;

    try {
      P4Command p4 = new P4Command( env, prefs, path );
      p4.setRawMode( true );

      p4.exec( cmd );

      List<String> bufferList = new ArrayList<String>( 64 );
      while( (line = p4.readLine()) != null ) {
        bufferList.add( line.trim() );
      }

      PerforceFileLogParser parser = new PerforceFileLogParser( env, prefs );
      return parser.parseFileLogOutput( bufferList );

    }
    catch( IOException ex ) {
      Logger.getLogger().error( null, ex );
    }

    // When an IOException occurs, null is returned; this differs from getPathDiff, which returns
    // an empty list.
    return null;
  }

  public static String[] getClients( Env env, IScmPreferences prefs ) throws SourceControlException {
    List<String> clients = new ArrayList<String>();
    P4Command process = new P4Command( env, prefs, null );
    try {
      int exitCode = process.exec( new String[]{ "clients" } ); //$NON-NLS-1$
      // A non-zero exit code turns the server's stderr into the exception message.
      if( exitCode != 0 ) {
        throw new SourceControlException( process.getStdErr() );
      }
      else {
        String sLine = process.readLine();
        while( sLine != null ) {
          String sClientPrefix = "Client"; //$NON-NLS-1$
          if( sLine.startsWith( sClientPrefix ) ) {
            // Each line looks like "Client <name> <date> ...", and the name is the token after
            // "Client" up to the next space.
            sLine = sLine.substring( sClientPrefix.length() ).trim();
            int index = sLine.indexOf( ' ' );
            if( index > 0 ) {
              String sClient = sLine.substring( 0, index );
              clients.add( sClient );
            }
            else {
              Logger.getLogger().warn( "Unexpected client line: " + sLine ); //$NON-NLS-1$
            }
          }
          else {
            Logger.getLogger().warn( "Unexpected client line: " + sLine ); //$NON-NLS-1$
          }
          sLine = process.readLine();
        }
      }
    }
    catch( IOException e ) {
      throw new SourceControlException( e );
    }

    return clients.toArray( new String[clients.size()] );
  }

  public static boolean isBinaryFile( FileEntry file ) {
    boolean bBinary = false;
    String type = file.getHeadType();
    // Because a substring is matched, any type containing "binary" counts; a null head type would
    // throw here.
    if( type.indexOf( "binary" ) >= 0 ) { //$NON-NLS-1$
      bBinary = true;
    }
    return bBinary;
  }

  /**
   * Returns a list of branch integrations for a file.
   * @param sQueryPath - the path to be processed by 'integrated' command
   * @param sLocalPath - the local path from which 'integrated' command will be called; it should be related to sQueryPath if sQueryPath is a wildcard operator
   * The usual parameters for 'integrated' command are: '//depot/rel1.1/xyz' (forward integration) or '//depot/main/xyz#4 (backward integration)
   */
  public static List<IntegrationRecord> getIntegrationsLog( Env env, IScmPreferences prefs, String sQueryPath, String sLocalPath )
    throws SourceControlException {
    String cmd[] = new String[2];
    cmd[0] = "integrated"; //$NON-NLS-1$
    cmd[1] = sQueryPath;

    String line = null;

    try {
      P4Command p4 = new P4Command( env, prefs, sLocalPath );
      p4.exec( cmd );

      List<String> bufferList = new ArrayList<String>( 64 );
      while( (line = p4.readLine()) != null ) {
        bufferList.add( line.trim() );
      }

      return PerforceIntegrationsParser.parseOutput( bufferList );

    }
    catch( IOException ex ) {
      throw new SourceControlException( "Could not get integrations for " + sQueryPath, ex );
    }

  }

  public static boolean sync( String path, Env env, IScmPreferences prefs, String sLocalPath ) throws SourceControlException {
    String cmd[] = new String[3];
    cmd[0] = "sync"; //$NON-NLS-1$
    cmd[1] = "-f"; //$NON-NLS-1$
    cmd[2] = path;

    try {
      P4Command p = new P4Command( env, prefs, sLocalPath );

      int errorCode = p.exec( cmd );
      // A return of false means p4 exited with a non-zero code, while I/O failures are thrown
      // instead.
      if( errorCode == 0 ) {
        return true;
      }
      return false;
    }
    catch( IOException ex ) {
      throw new SourceControlException( "Could not sync path " + path, ex );
    }
  }

  public static FileEntry getFileEntry( String sPath, Env env, IScmPreferences prefs ) {
    FileEntry entry = new FileEntry( env, prefs, sPath );

    return entry;
  }

  /**
   * 0 = depot path The name of the file in the Perforce depot. 1 = client path
   * The name of the file suitable to hand back to the Perforce server in a
   * command referring to a file in the client's workspace. 2 = de-facto local
   * path.
   */
  public static String getPath( IScmPreferences prefs, FileEntry fent, int type ) {
    // With no depot path the client path plus "..." is queried, and with no client path the depot
    // path plus "/..." is queried, so "where" always receives a path it can resolve.
    String repoPath = fent.getDepotPath();
    if( fent.getDepotPath() == null ) {
      repoPath = fent.getClientPath().concat( File.separator + _WILDCARD_SUFFIX );
    }
    else
      if( fent.getClientPath() == null ) {
        repoPath = fent.getDepotPath().concat( '/' + _WILDCARD_SUFFIX );
      }
    String command[];
    P4Command p4;

    String sLocalPath = ""; //$NON-NLS-1$
    try {
      p4 = new P4Command( fent.getEnv(), prefs, fent.getClientPath() );
      command = new String[2];
      command[0] = "where"; //$NON-NLS-1$
      command[1] = repoPath;
      p4.exec( command );
      String line = null;
      while( (line = p4.readLine()) != null ) {
        String[] asSplited = line.split( "\\.\\.\\." ); //$NON-NLS-1$
        // Only lines that split into exactly three parts are used, and only types 0 to 2; any
        // other type returns an empty string.
        if( asSplited != null && asSplited.length == 3 && (type >= 0 && type < 3) ) {
          String tmp = asSplited[type];
          // A depot field starting with "-" marks an excluding mapping in the client view;
          // skipping it lets the next mapping line supply the depot path.
          if( (type == 0) && tmp.startsWith( "-" ) ) { //$NON-NLS-1$
            continue;
          }
          else {
            // Each "where" line has the form "<depot> <client> <local>", and splitting on "..."
            // leaves the trailing space before each wildcard; the last character is dropped for
            // that reason, and trim removes any other whitespace.
            sLocalPath = tmp.substring( 0, tmp.length() - 1 ).trim();
            break;
          }
        }
      }
    }
    catch( IOException e ) {
      Logger.getLogger().error( e.getLocalizedMessage(), e );
    }
    return sLocalPath;
  }

  /**
   * 0 = depot path The name of the file in the Perforce depot. 1 = client path
   * The name of the file suitable to hand back to the Perforce server in a
   * command referring to a file in the client's workspace. 2 = de-facto local
   * path.
   */
  public static String getPath( IScmPreferences prefs, String sPath, Env env, int type ) {
    FileEntry fent = getFileEntry( sPath, env, prefs );
    return getPath( prefs, fent, type );
  }

  /**
   * Adds all the global Perforce Environment variables starting with <code>"P4"</code>,
   * <code>USERPROFILE</code> and <code>HOME</code> to the current Perforce Environment object.
   * <p>Note: adding <code>USERPROFILE</code> var is not a 100% reliable solution.
   * @param bOverwrite if <code>true</code> overwrite existing explicit values in <code>perforceEnv</code>
   *	object
   */
  public static void patchWithSystemEnv( Env perforceEnv, boolean bOverwrite ) {
    Map<String,String> globalEnv = getGlobalP4Environment();
    for( Map.Entry<String, String> env : globalEnv.entrySet() ) {
      // Unless bOverwrite is set, values already present in perforceEnv take precedence over the
      // system environment.
      if( bOverwrite == true || !perforceEnv.hasEnv( env.getKey() ) ) {
        perforceEnv.setenv( env.getKey(), env.getValue() );
      }
    }
  }

  /**
   * Returns <code>null</code> if no P4CONFIG file found <b>or</b> P4CONFIG is not set.
   * @param sPath full path of any resource/object located between the operation tree root folder
   * and the P4CONFIG located infered folder (probably not existing locally)
   * @return a (read-only) <tt>Env</tt> object containing the variables retrieved from the P4.ini-like file
   * referrenced by the variable <b>P4CONFIG</b>.
   */
  public static Env envForP4Config( String sPath ) {
    // must have an existing file
    File p4ConfigFile = null;

    // checking environment var
    Map<String,String> globalP4Environment = getGlobalP4Environment();
    String sP4ConfigName = globalP4Environment.get( "P4CONFIG" ); //$NON-NLS-1$
    if( UString.isEmptyTrimmed( sP4ConfigName ) ) {
      // not set
      return null;
    }

    File file = new File( sPath );
    // The search starts at the directory itself, or at the file's parent, and climbs toward the
    // root; the nearest config file found wins.
    if( !file.isDirectory() ) {
      file = file.getParentFile();
    }
    while( file != null ) {
      File config = new File( file, sP4ConfigName );
      if( config.isFile() ) {
        p4ConfigFile = config;
        break;
      }

      file = file.getParentFile();
    }

    if( p4ConfigFile == null ) {
      Logger.getLogger().info( "No P4CONFIG file " + sP4ConfigName + " found in path " + sPath ); //$NON-NLS-1$ //$NON-NLS-2$
      return null;
    }
    Logger.getLogger().debug( "Using P4CONFIG file " + p4ConfigFile.getAbsolutePath() + " for path " + sPath ); //$NON-NLS-1$ //$NON-NLS-2$
    return new Env( p4ConfigFile );
  }

  /**
   * Reset cached environment.
   */
  public static void resetGlobalEnvironment() {
    // The next call to getGlobalP4Environment reads the process environment again.
    _globalP4Environment = null;
  }

  /**
   * Creates a copy of the current system environment variables relevant to Perforce
   * (contains only keys starting with <code>"P4"</code> and
   * <code>USERPROFILE</code>, <code>HOME</code>).
   */
  private static Map<String,String> getGlobalP4Environment() {

    // The environment is read once and cached, so later system changes are not seen until
    // resetGlobalEnvironment is called; the lazy initialization is not synchronized.
    if( _globalP4Environment == null ) {
      final Map<String,String> env = new HashMap<String, String>();

      String[] asEnv = null;
      try {
        asEnv = NativeEnvironment.getEnvironment();
      }
      catch( NativeCodeException e ) {
        Logger.getLogger().warn( e );
      }

      // When native lookup fails, the cache is an empty map, and that empty map stays cached.
      if( asEnv == null ) {
        asEnv = new String[0];
      }

      for( String sVar : asEnv ) {
        if( sVar == null ) {
          continue;
        }
        int index = sVar.indexOf( '=' );
        // Requiring index > 0 skips entries that have no "=" and entries whose name is empty, such
        // as the "=C:" style variables.
        if( index > 0 ) {
          String sKey = sVar.substring( 0, index );
          String sValue = sVar.substring( index + 1 );
          if( sKey.startsWith( "P4" ) ) { //$NON-NLS-1$
            env.put( sKey, sValue );
          }
          // USERPROFILE and HOME are matched ignoring case, while the P4 prefix is case-sensitive.
          if( "USERPROFILE".equalsIgnoreCase( sKey ) ) { //$NON-NLS-1$
            env.put( sKey, sValue );
          }
          if( "HOME".equalsIgnoreCase( sKey ) ) { //$NON-NLS-1$
            env.put( sKey, sValue );
          }

        }
      }

      StringBuilder sb = new StringBuilder( "Global Perforce Environment: " ); //$NON-NLS-1$
      sb.append( IStringConstants.LINE_SEPARATOR );
      for( Map.Entry<String, String> e : env.entrySet() ) {
        String sUpperKey = e.getKey().toUpperCase();
        boolean bSecret = sUpperKey.contains( "PASSWD" ) || sUpperKey.contains( "TICKET" ); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append( MessageFormat.format( "{0}={1}", e.getKey(), bSecret ? "********" : e.getValue() ) ); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append( IStringConstants.LINE_SEPARATOR );

      }
      Logger.getLogger().info( sb.toString() );
      _globalP4Environment = env;
    }
    return _globalP4Environment;
  }

}
