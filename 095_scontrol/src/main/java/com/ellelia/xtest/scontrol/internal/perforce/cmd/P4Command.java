package com.ellelia.xtest.scontrol.internal.perforce.cmd;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.common.process.CommandLineUtil;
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
 * Runs one p4 invocation with the connection settings from Env and gives access to its captured
 * output line by line.
 */
public class P4Command extends VCMCommand
{
  private final Env _env;
  private final IScmPreferences _prefs;
  private final String _sCmdDir;
  private String[] _asCommand = null;
  private String[] _asOrigCommand = null;
  private boolean _raw = false;
  private boolean _prependDescriptiveField = true;
  private int _exitCode = 0;
  private BufferedReader _lineReader = null;

  public static final String P4_EXE = "p4";

  private static final String EXIT_LINE = "exit: ";

  /**
   * Constructor.
   * 
   * @param env
   *          Stores environmental variables for the P4 process.
   * @param sCommandWorkingPath
   *          Can be a directory path (for server path -> WorkingDirectory is used (if null Java working path is used)) or a file path -> WorkingDirectory is
   *          extracted from path (if null Java working path is used)
   */
  public P4Command(Env env, IScmPreferences prefs, String sCommandWorkingPath)
  {
    _env = env;
    _prefs = prefs;
    _sCmdDir = getCommandDir(sCommandWorkingPath);
  }

  /**
   * Special constructor for handling interactive command input (e.g. for login).
   * 
   * @param env Stores environmental variables for the P4 process.
   * @param prefs Scontrol preferences.
   * @param handler Interactive handler for p4 command which asks for input.
   * @param sCommandWorkingPath Can be a directory path or file path
   */
  P4Command(Env env, IScmPreferences prefs, VCMProcessRunner.IInteractionHandler handler, String sCommandWorkingPath)
  {
    _env = env;
    _prefs = prefs;
    _sCmdDir = getCommandDir(sCommandWorkingPath);
    setInteractionHandler(handler);
  }

  /**
   * Picks the -d working directory. Depot paths ("//...") and empty input give null; for a file
   * path the parent directory is used.
   */
  private static String getCommandDir(String sCommandWorkingPath)
  {
    if (UString.isEmpty(sCommandWorkingPath))
      return null;
    // Only one trailing separator is removed.
    if (sCommandWorkingPath.endsWith(IStringConstants.FILE_SEPARATOR)) // remove separator at end
      sCommandWorkingPath = sCommandWorkingPath.substring(0, sCommandWorkingPath.length() - 1);

    if (sCommandWorkingPath.startsWith(IPerforceConstants.DOUBLE_SLASH))
      return null; // perforce path use p4 working path

    File pathFile = new File(sCommandWorkingPath);
    return pathFile.isFile() ? pathFile.getParent() : sCommandWorkingPath;
  }

  /**
   * Returns line by line output from the P4 commands. When the command has exited, it returns null.
   * 
   * @return The next line from the command output or null is there are no more lines.
   */
  public synchronized String readLine()
  {
    if (_lineReader == null) {
      // The buffer is wrapped once per instance, so lines come from the first run that was read;
      // reading also consumes them, so a second pass returns nothing.
      ByteArrayInputStream outputInputStream = new ByteArrayInputStream(getOutputBuffer(), 0, getOutputBufferLength());
      _lineReader = new BufferedReader(new InputStreamReader(outputInputStream, EncodingUtil.getNativeEncoding()));
    }
    String sLine = null;
    try {
      sLine = _lineReader.readLine();
    }
    catch (IOException e) {
      Logger.getLogger().warn(e.getMessage());
      return null;
    }
    if (sLine == null) {
      return null;
    }
    // With "-s", p4 ends its output with an "exit: N" line. Returning null there ends the caller's
    // loop before that status line.
    if (_raw == false && sLine.startsWith(EXIT_LINE)) {
      return null;
    }
    if (_prependDescriptiveField == true && _raw == false) {
      // Remove the labels from the beginning of the line, p4 labels end with :, Ex:"text: data"->"data"
      // labels can have different lengths, so cut at the first colon and trim
      sLine = sLine.substring(sLine.indexOf(":") + 1).trim();
    }
    return sLine;
  }

  public void setRawMode(boolean raw)
  {
    _raw = raw;
  }

  public void setPrependDescriptiveField(boolean bValue)
  {
    _prependDescriptiveField = bValue;
  }

  /**
   * Return the exit code of the last executed command.
   * 
   * @return The exit code of the process
   */
  int getExitCode()
  {
    return _exitCode;
  }

  /**
   * Executes given P4 command.
   * 
   * @param asCommand
   *          p4 command
   * @return p4 command execution exit code
   */
  public synchronized int exec(String[] asCommand) throws IOException
  {
    _asOrigCommand = asCommand;
    // Both arrays are kept: the prepared one holds the global options and the original is used for
    // profiling text without them.
    _asCommand = prepareCommand(asCommand, _env);
    try {
      int result = executeCommand();

      // Only positive exit codes trigger problem reporting; zero and negative results are returned
      // unchanged.
      if (result > 0) { // p4 command failed, try to report known problems
        reportKnownProblems();
      }

      return result;
    }
    catch (ExplainedSourceControlException e) {
      String sMsg = NLS.getFormatted(Messages.P4Command_CommandFailed,
          new Object[] {_env.getClient(), _env.getPort(), e.getMessage()});
      SetupProblemsUtil.reportSourceControlProblem(new ExplainedSourceControlException(sMsg, e), _prefs.getContext());
      throw new IOException(e.getMessage());
    }
    catch (SourceControlException e) {
      throw new IOException(e.getMessage());
    }
  }

  @Override
  public int executeCommand() throws SourceControlException
  {
    if (_asCommand == null) {
      throw new SourceControlException("P4 command not set!. Use exec(String[]) method to execute P4 command!");
    }
    _exitCode = super.executeCommand();
    return _exitCode;
  }

  Env getEnv()
  {
    return _env;
  }

  @Override
  protected String[] prepareCommandLine(String[] asCommand)
  {
    // "-P" is named here so the value after it is handled as a password by the shared command-line
    // code.
    return CommandLineUtil.prepareCmdLine(asCommand, new String[] {"-P"});
  }

  @Override
  protected IScmPreferences getPreferences()
  {
    return _prefs;
  }

  @Override
  protected String[] getCommand() throws SourceControlException
  {
    return _asCommand;
  }

  @Override
  protected String[] getMaskedCommand(String[] asCommand)
  {
    return getMaskedCommand(asCommand, "-P");
  }

  @Override
  protected String getCmdForProfiling(String[] asCommand)
  {
    // we do not print user entered params
    if (_asOrigCommand == null || _asOrigCommand.length == 0) {
      return super.getCmdForProfiling(asCommand);
    }
    StringBuffer sb = new StringBuffer(IPerforceConstants.P4_EXE);
    sb.append(' ');
    sb.append(_asOrigCommand[0]);
    // The second argument is shown only when at least three arguments exist and it is shorter than
    // 10 characters, so a lone user argument such as a path is not printed.
    if (_asOrigCommand.length > 2 && _asOrigCommand[1].length() < 10) {
      // short second argument is most likely a command option
      sb.append(' ');
      sb.append(_asOrigCommand[1]);
    }
    return sb.toString();
  }

  public static String getP4Exe(IScmPreferences prefs)
  {
    String sExecutable = prefs.getClientSettings("perforce");
    // A configured "perforce" client setting overrides the default "p4" executable; an empty one
    // does not.
    return UString.isNonEmpty(sExecutable) ? sExecutable : IPerforceConstants.P4_EXE;
  }

  @Override
  protected String getId()
  {
    return IPerforceConstants.P4_EXE;
  }

  @Override
  protected String[] getEnvironment()
  {
    return _env.getEnvp();
  }

  private String[] prepareCommand(String[] asCommand, Env env)
  {
    List<String> cmdList = new ArrayList<String>(12);
    cmdList.add(P4Command.getP4Exe(_prefs));
    // "-s" must match readLine's label stripping; turning off prepend-descriptive-field after exec
    // would leave labels in place.
    if (_prependDescriptiveField) {
      cmdList.add("-s");
    }
    String value = env.getPort();
    if (UString.isNonEmpty(value)) {
      cmdList.add("-p");
      cmdList.add(value);
    }
    if (UString.isNonEmpty(_sCmdDir)) {
      cmdList.add("-d");
      cmdList.add(_sCmdDir);
    }

    value = env.getUser();
    if (UString.isNonEmpty(value)) {
      cmdList.add("-u");
      cmdList.add(value);
    }

    value = env.getClient();
    if (UString.isNonEmpty(value)) {
      cmdList.add("-c");
      cmdList.add(value);
    }

    // The password is not put on the command line; it reaches p4 as P4PASSWD in the environment
    // from Env.getEnvp().

    // Global options must come before the subcommand, so the caller's arguments are appended last.
    cmdList.addAll(Arrays.asList(asCommand));

    return cmdList.toArray(new String[cmdList.size()]);
  }

  /**
   * Matches output text in lowercase and reports recognised setup errors; the command's result is
   * left unchanged.
   */
  private void reportKnownProblems()
  {
    String sOut = getStdOut();
    if (UString.isNonEmptyTrimmed(sOut)) {
      String sOutLower = sOut.toLowerCase().trim();
      if (sOutLower.startsWith("error: ")) {
        if (sOutLower.contains("must create client")) { // NON-NLS-1
          // Client (client name) unknown - use 'client -f (name)' to create it on port (host).
          String sMsg = NLS.getFormatted(Messages.P4Command_ClientNotRecognized,
              new Object[] {_env.getClient(), _env.getPort()});
          ExplainedSourceControlException exception = new ExplainedSourceControlException(sMsg);
          SetupProblemsUtil.reportSourceControlProblem(exception, _prefs.getContext());
        }
        else if (sOutLower.contains("is not under client's root")) { // NON-NLS-1
          // Path 'path' is not under client's root 'client name'.
          String sMsg = NLS.getFormatted(Messages.P4Command_PathNotUnderClient, new Object[] {_env.getClient()});
          ExplainedSourceControlException exception = new ExplainedSourceControlException(sMsg);
          SetupProblemsUtil.reportSourceControlProblem(exception, _prefs.getContext());
        }
      }
    }
    String sErr = getStdErr();
    if (UString.isNonEmptyTrimmed(sErr)) {
      String sErrLower = sErr.toLowerCase().trim();
      if (sErrLower.contains("connect to server failed") // NON-NLS-1
          || sErrLower.contains("tcp connect to ") // NON-NLS-1
      ) {
        // tcp connect to (host:port) failed.
        String sMsg = NLS.getFormatted(Messages.P4Command_ConnectionFailed, new Object[] {sErr});
        ExplainedSourceControlException exception = new ExplainedSourceControlException(sMsg);
        SetupProblemsUtil.reportSourceControlProblem(exception, _prefs.getContext());
      }
    }
  }

}
