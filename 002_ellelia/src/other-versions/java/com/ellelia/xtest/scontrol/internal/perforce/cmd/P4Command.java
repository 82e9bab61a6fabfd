/*
 * Builds and runs a Perforce "p4" command line and hands its captured output back line by line.
 * exec stores the caller's arguments, and prepareCommand puts the executable and the global
 * options in front of them, taken from Env, the preferences and the working directory. The
 * inherited executeCommand then runs it and records the exit code. A positive exit code makes
 * reportKnownProblems scan stdout and stderr for known setup errors. readLine then parses the
 * buffered output, stripping the tag that -s mode puts before each line and stopping at the
 * "exit:" line.
 */
package com.ellelia.xtest.scontrol.internal.perforce.cmd;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.VCMCommand;
import com.ellelia.xtest.scontrol.internal.VCMProcessRunner;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * P4Command represents P4 command that will be executed by starting <b>"p4"</b> executable.
 * Environment is set up accordingly to values stored inside {@link Env} object.
 * The command result can be obtained via {@link #readLine()} method.
 *
 * @see Env
 */
public class P4Command extends VCMCommand
{
  //////////////////////////////////////////////////////////////////////
  // Private data members
  //////////////////////////////////////////////////////////////////////

  private final Env _env;
  private final IScmPreferences _prefs;
  /**
   * Value passed with -d, or null when none applies; computed once in the constructor by
   * getCommandDir.
   */
  private final String _sCmdDir;
  /**
   * Full command line built by exec; while it is still null, executeCommand refuses to run.
   */
  private String[] _asCommand = null;
  /**
   * Arguments exactly as given to exec, without the prefix; used only to label the command for
   * profiling.
   */
  private String[] _asOrigCommand = null;
  private boolean _raw = false;
  /**
   * Controls two things: adding -s to the command line, and readLine stripping everything up to
   * the first colon.
   */
  private boolean _prependDescriptiveField  = true;
  private int _exitCode = 0;

  /**
   * Created on the first readLine call over the output buffer and then reused, so each call
   * returns the next line.
   */
  private BufferedReader _lineReader = null;


  //////////////////////////////////////////////////////////////////////
  // Constants
  //////////////////////////////////////////////////////////////////////

  /**
    * Name of P4 executable.
    */
  public static final String P4_EXE = "p4"; //$NON-NLS-1$


  private static final String EXIT_LINE = "exit: "; //$NON-NLS-1$


  //////////////////////////////////////////////////////////////////////
  // Public methods
  //////////////////////////////////////////////////////////////////////

  /**
    * Create new P4Command.
    */
  public P4Command( Env env, IScmPreferences prefs,  final String sCommandWorkingPath ) {
    super();
    _env = env;
    _prefs = prefs;
    _sCmdDir = getCommandDir(sCommandWorkingPath);
  }

  /**
    * Create new P4Command.
    */
  P4Command( Env env, IScmPreferences prefs, VCMProcessRunner.IInteractionHandler handler,  final String sCommandWorkingPath ) {
    super();
    _env = env;
    _prefs = prefs;
    _sCmdDir = getCommandDir(sCommandWorkingPath);
    setInteractionHandler( handler );
  }

  /**
   * Turns the working path into the -d value. Null or empty gives null, and one trailing separator
   * is dropped. A depot path starting with "//" gives null, an existing file gives its parent, and
   * anything else is returned unchanged. For example, if /ws/src/a.c is a file, the result is
   * /ws/src.
   */
  private static String getCommandDir(String sCommandWorkingPath) {
    if (UString.isEmpty(sCommandWorkingPath)){
      return null;
    }

    if (sCommandWorkingPath.endsWith(IStringConstants.FILE_SEPARATOR)){
      sCommandWorkingPath = sCommandWorkingPath.substring(0, sCommandWorkingPath.length() - 1);
    }

    // Checked after the separator is removed, so a depot path with a trailing separator also
    // yields null.
    if ( sCommandWorkingPath.startsWith("//")) {
      return null;
    }

    final File pathFile = new File(sCommandWorkingPath);
    if( pathFile.isFile()) {
      return pathFile.getParent();
    }

    return sCommandWorkingPath;
  }


/**
 * Reads a line of output.
 * 
 * @return a line of output for this command.
 */
public synchronized String readLine()
{
  if( _lineReader == null ) {
    ByteArrayInputStream outputInputStream =
      new ByteArrayInputStream( getOutputBuffer(), 0, getOutputBufferLength() );
    _lineReader = new BufferedReader( new InputStreamReader( outputInputStream ) );
  }
  String sLine = null;
  try {
    sLine = _lineReader.readLine();
  } catch( IOException e ) {
    Logger.getLogger().warn( e.getMessage() );
    return( null );
  }

  if( sLine == null ) {
    return( null );
  }
  //p4 returns "exit:..." as last line!
  if( !_raw && sLine.startsWith( EXIT_LINE ) ) {
    return( null );
  }

  // Drops everything up to and including the first colon, then trims. "info: //depot/a.c -
  // up-to-date" becomes "//depot/a.c - up-to-date". A line without a colon is only trimmed,
  // because indexOf gives -1 and the substring starts at 0.
  if( _prependDescriptiveField && !_raw) {
    sLine = sLine.substring( sLine.indexOf( ":" ) + 1 ).trim(); //$NON-NLS-1$
  }

  return( sLine );
}


  public void setRawMode(final boolean raw)
  {
    _raw = raw;
  }


  public void setPrependDescriptiveField(final boolean bValue)
  {
    _prependDescriptiveField = bValue;
  }


  int getExitCode()
  {
    return _exitCode;
  }


  /**
   * A positive result triggers reportKnownProblems but is still returned to the caller. An
   * ExplainedSourceControlException is reported with client and port added before being rethrown
   * as IOException. Other SourceControlExceptions become IOException without any report.
   */
  public synchronized int exec(final String[] asCommand)
    throws IOException
  {
    _asOrigCommand = asCommand;
    _asCommand = prepareCommand( asCommand, _env );
    try {
      int result = executeCommand();
      if (result > 0) {
        reportKnownProblems();
      }
      return result;
    } catch( ExplainedSourceControlException e ) {
      String sMsg = NLS.getFormatted( Messages.P4Command_CommandFailed, _env.getClient(), _env.getPort(), e.getMessage());
      SetupProblemsUtil.reportSourceControlProblem( 
        new ExplainedSourceControlException( sMsg, e ), _prefs.getContext() );
      throw new IOException( e.getMessage() );
    } catch( SourceControlException e ) {
      throw new IOException( e.getMessage() );
    }
  }


//////////////////////////////////////////////////////////////////////
// VCMCommand methods
//////////////////////////////////////////////////////////////////////

  /**
   * @see com.ellelia.xtest.scontrol.internal.VCMCommand#executeCommand()
   */
  @Override
  public int executeCommand()
    throws SourceControlException
  {
    if( _asCommand == null ) {
      throw new SourceControlException( "P4 command not set!. Use exec(String[]) method to execute P4 command!" ); //$NON-NLS-1$
    }
    // Kept so that getExitCode can return it after exec.
    _exitCode = super.executeCommand();
    return( _exitCode );
  }


  Env getEnv()
  {
    return _env;
  }

  @Override
  protected IScmPreferences getPreferences()
  {
    return _prefs;
  }


  /**
   * @see com.ellelia.xtest.scontrol.internal.VCMCommand#getCommand()
   */
  @Override
  protected String[] getCommand() throws SourceControlException
  {
    return _asCommand;
  }


  /**
   * @see com.ellelia.xtest.scontrol.internal.VCMCommand#getMaskedCommand(String[])
   */
  @Override
  protected String[] getMaskedCommand(final String[] asCommand)
  {
    return getMaskedCommand(asCommand, "-P"); //$NON-NLS-1$
  }


  /**
   * @see com.ellelia.xtest.scontrol.internal.VCMCommand#getCmdForProfiling(String[])
   */
  @Override
  protected String getCmdForProfiling(final String[] asCommand)
  {
    if ((_asOrigCommand == null) || _asOrigCommand.length == 0){
      return super.getCmdForProfiling(asCommand);
    }

    final StringBuffer sb = new StringBuffer(P4_EXE);

    sb.append(' ');
    sb.append(_asOrigCommand[0]);
    // Adds the second argument only when at least three were given and it is under 10 characters.
    // {"fstat", "-Ol", "//depot/a.c"} gives "p4 fstat -Ol", while {"fstat", "//depot/a.c"} gives
    // "p4 fstat".
    if ((_asOrigCommand.length > 2) && (_asOrigCommand[1].length() < 10)){
      sb.append(' ');
      sb.append(_asOrigCommand[1]);
    }

    return sb.toString();
  }


  /***
   * Returns the path of p4 excutable
   * If "perforce" client setting is empty then default "p4" path will be returned
   * 
   * @param prefs Preferences object
   * 
   * @return p4 executable path
   */
  public static String getP4Exe(final IScmPreferences prefs) {
    // Any non-empty setting is used as given; a missing or empty setting falls back to "p4".
    final String sExecutable = prefs.getClientSettings("perforce");// $NON-NLS-1$
    return UString.isNonEmpty(sExecutable) ? sExecutable : P4_EXE;
  }


  @Override
  protected String getId()
  {
    return P4_EXE;
  }


  @Override
  protected String[] getEnvironment()
  {
    return _env.getEnvp();
  }


  //////////////////////////////////////////////////////////////////////
  // Private methods
  //////////////////////////////////////////////////////////////////////

  private String[] prepareCommand(final String[] asCommand, final Env env)
  {
    // Options go before the caller's arguments so that p4 treats them as global options. Each of
    // -p, -d, -u and -c is added only when its value is non-empty. With just a client set, the
    // result is {exe, "-s", "-c", client, args...}.
    final List<String> cmdList = new ArrayList<String>(12);
    cmdList.add(getP4Exe(_prefs));
    // Read at build time, so setPrependDescriptiveField must be called before exec for the -s flag
    // to match what readLine strips.
    if (_prependDescriptiveField) {
      cmdList.add("-s"); //$NON-NLS-1$
    }
    String value = env.getPort();
    if( UString.isNonEmpty( value )) {
      cmdList.add( "-p" ); //$NON-NLS-1$
      cmdList.add( value );
    }

    if( UString.isNonEmpty( _sCmdDir )) {
      cmdList.add( "-d" ); //$NON-NLS-1$
      cmdList.add( _sCmdDir );
    }
    value = env.getUser();
    if( UString.isNonEmpty( value )) {
      cmdList.add( "-u" ); //$NON-NLS-1$
      cmdList.add( value );
    }
    value = env.getClient();
    if( UString.isNonEmpty( value )) {
      cmdList.add( "-c" ); //$NON-NLS-1$
      cmdList.add( value );
    }
    // The password is not put on the command line; it reaches p4 as P4PASSWD in the environment
    // from Env.getEnvp().
    cmdList.addAll(Arrays.asList(asCommand));
    return cmdList.toArray(new String[cmdList.size()]);
  }

  /**
   * Called only after a positive exit code. Stdout is lowercased and trimmed; if it begins with
   * "error: ", it is checked for two known phrases. Stderr is checked for connection failures.
   * Each match is reported through SetupProblemsUtil and nothing is thrown, so one run can report
   * two problems.
   */
  private void reportKnownProblems()
  {
    String sOut = getStdOut();
    if (UString.isNonEmptyTrimmed(sOut)) {
      String sOutLower = sOut.toLowerCase().trim();
      if (sOutLower.startsWith("error: ")) { //$NON-NLS-1$
        if (sOutLower.contains("must create client")) { //$NON-NLS-1$
          String sMsg = NLS.getFormatted( Messages.P4Command_ClientNotRecognized, _env.getClient(), _env.getPort());
          ExplainedSourceControlException exception = new ExplainedSourceControlException( sMsg );
          SetupProblemsUtil.reportSourceControlProblem( exception, _prefs.getContext() );
        } else if (sOutLower.contains("is not under client's root")) { //$NON-NLS-1$
          String sMsg = NLS.getFormatted( Messages.P4Command_PathNotUnderClient, _env.getClient());
          ExplainedSourceControlException exception = new ExplainedSourceControlException( sMsg );
          SetupProblemsUtil.reportSourceControlProblem( exception, _prefs.getContext() );
        }
      }
    }
    String sErr = getStdErr();
    if (UString.isNonEmptyTrimmed(sErr)) {
      String sErrLower = sErr.toLowerCase().trim();
      // Either phrase is enough, and the full original stderr text goes into the reported message.
      if (sErrLower.contains("connect to server failed") || sErrLower.contains("tcp connect to ")) { //$NON-NLS-1$ //$NON-NLS-2$
        String sMsg = NLS.getFormatted( Messages.P4Command_ConnectionFailed, sErr );
        ExplainedSourceControlException exception = new ExplainedSourceControlException( sMsg );
        SetupProblemsUtil.reportSourceControlProblem( exception, _prefs.getContext() );
      }
    }

  }


} // class P4Command
