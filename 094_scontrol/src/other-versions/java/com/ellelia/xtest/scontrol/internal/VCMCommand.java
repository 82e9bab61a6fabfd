package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.process.CommandLineUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generic wrapper for source control commands which use process runner facility.
 */
public abstract class VCMCommand {

  /** Unique integer greater than 0 assigned to each executed command. */
  private final int _commandId = ID_GENERATOR.incrementAndGet();
  /**
   * Null until setRunDirectory is called; while null, no run directory is passed to the process
   * runner.
   */
  private String _sRunDirectory = null;

  /**
   * Null until executeCommand has run the process, so the output getters below fall back to empty
   * results.
   */
  private IVCMProcessRunner.OutputBuffer _stdOut = null;
  private IVCMProcessRunner.OutputBuffer _stdErr = null;
  /**
   * Static and shared by every command, so setProcessRunnerFactory changes the runner used by all
   * later commands in the process.
   */
  private static IVCMProcessRunnerFactory _processRunnerFactory = new ProcessRunnerFactory();
  /**
   * Any value of zero or less means "not resolved yet"; getTimeout then resolves it on first call
   * and caches the result here.
   */
  private long _timeout = -1;
  private VCMProcessRunner.IInteractionHandler _interactionHandler = null;

  /**
   * Timeout property in [<code>ms</code>].
   * 
   * Timeout is used to detect the hanging process and stop it. It may also
   * happen that the process never ends and returns the error exit code instead. Timeout, implemented in
   * <code>ProcessRunner</code>, is an obvious solution to deal with this situation.
   * <p>
   * Timeout value used for {@link ProcessRunner} can be specified using the value defined for the 
   * System property: <b>parasoft.scontrol.timeout</b> (specified in seconds as an {@link Integer}).
   * <p>
   * Example of usage:
   * <pre>
   * 'ant run test -Dparasoft.scontrol.timeout=30'
   * will set the timeout to <b>30s</b> for every Version Control System operation triggered.
   */
  private final static long DEFAULT_TIMEOUT = 60000L;

  /**
   * Returns preferences for this object initialized in objects constructor.
   * @return preferences for this object
   */
  protected abstract IScmPreferences getPreferences();

  /**
   * Sets interaction handler for this object.  Note that a subclass will have to override
   * this method in order to publicly set the interaction handler.  For example:<br>
   * <code>
   * public void setInteractionHandler(IInteractionHandler interactionHandler) {<br>
   *  super.setInteractionHandler(interactionHandler);<br>
   *  }<br>
   * </code>
   * @param interactionHandler
   */
  protected void setInteractionHandler(VCMProcessRunner.IInteractionHandler interactionHandler) {
    _interactionHandler = interactionHandler;
  }

  /**
   * Get the string describing the operation performed by calling this command.
   * A string should be returned as follows
   * <br>
   * class.subclass
   * <br><br>
   * for command classes as follows:
   * <br>
   * class.subclass.Class
   * <br>
   * A string describing the operation performed by calling this command
   */
  protected abstract String getId();

  /**
   * Returns command to be executed as an array of strings.
   * @return command to be executed as an array of strings.
   * @throws SourceControlException if errors occurs during command preparation
   */
  protected abstract String[] getCommand() throws SourceControlException;

  /**
   * Executes command encapsulated by this object.
   * @return 0 if success
   * @throws SourceControlException if something goes wrong
   */
  public int executeCommand() throws SourceControlException {
    // An empty command counts as success: nothing is logged, profiled or run, and the stored
    // output stays untouched.
    String[] asCommand = getCommand();
    if (asCommand.length == 0) {
      return 0;
    }
    // Only the masked form is logged and used as the profiler key, so that arguments such as
    // passwords never reach the logs.
    String[] asMaskedCommand = getMaskedCommand(asCommand);

    logCommand(asMaskedCommand, _commandId);

    PerformanceMeter meter = SCProfiler.getMeter(getClass(), getCmdForProfiling(asMaskedCommand));
    meter.start();
    try {

      // Preparation happens after masking and logging, so the logs show the command as the
      // subclass built it rather than the prepared line.
      asCommand = prepareCmdLine(asCommand);
      IVCMProcessRunner processRunner = _processRunnerFactory.createProcessRunner(asCommand, isUseByteReader());
      if (_sRunDirectory != null) {
        processRunner.setRunDir(_sRunDirectory);
        logProcessRunDir();
      }
      String[] asEnvironment = getEnvironment();
      if (asEnvironment != null) {
        processRunner.setEnvironment(asEnvironment);
      }
      if (_interactionHandler != null) {
        processRunner.setInteractionHandler(_interactionHandler);
      }
      // Always set, so the runner gets the property, preference or default timeout even when
      // setTimeout was never called.
      processRunner.setTimeout(getTimeout());
      int exitCode = processRunner.run();
      // Output is captured before the timeout check, so getStdOut and getStdErr still return
      // partial output after a timeout exception.
      _stdOut = processRunner.getStdOut();
      _stdErr = processRunner.getStdErr();

      if (processRunner.wasTimeouted()) {
        logCommandTerminationStatus();

        throw new ExplainedSourceControlException(Messages.OPERATION_TIMED_OUT);
      }

      logCommandExitStatus(exitCode);

      if (exitCode != 0) {
        // Only a non-zero exit is checked for a fail reason; a recognised reason becomes an
        // exception, otherwise the exit code is returned to the caller.
        checkForFailReason(processRunner.getFailReason());
      }

      return exitCode;

    } finally {
      // Stops the meter on every path, including a timeout or fail-reason exception.
      meter.stop();
    }
  }

  /**
   * Prepare command line to be executed.
   * @param asCommand array containing command line to be executed
   *
   * @return command line to be executed prepared with {@code CommandLineUtil}.
   */
  protected String[] prepareCmdLine(String[] asCommand) {
    return CommandLineUtil.prepareCmdLine(asCommand);
  }

  /**
   * Check for the potential error of the process.
   * @param reason the object contains information why the process failed
   *
   * @throws ExplainedSourceControlException new exception with explained message.
   */
  private static void checkForFailReason(IVCMProcessRunner.FailReason reason) throws ExplainedSourceControlException {
    // A null reason or an unlisted reason leaves the non-zero exit code to be returned without an
    // exception.
    if (reason == null) {
      return;
    }
    switch (reason) {
    case FileNotFound:
      throw new ExplainedSourceControlException(Messages.FILE_NOT_FOUND);
    case PermissionDenied:
      throw new ExplainedSourceControlException(Messages.NO_PERMISSION_TO_EXECUTE);
    // An invalid file is reported with the same message as a permission failure.
    case FileInvalid:
      throw new ExplainedSourceControlException(Messages.NO_PERMISSION_TO_EXECUTE);
    default:
    }
  }

  /**
   * Returns the output from the command as a String.
   * @return output from the command.
   */
  public String getStdOut() {
    if (_stdOut == null) {
      return "";
    }
    // Only the first getCount bytes are valid, and they are decoded with the platform default
    // charset.
    return new String(_stdOut.getBuffer(), 0, _stdOut.getCount());
  }

  /**
   * Returns the error output from the command as a String.
   * @return error output from the command.
   */
  public String getStdErr() {
    // Unlike getStdOut, this also skips decoding when the buffer is empty.
    if (_stdErr != null && _stdErr.getCount() > 0) {
      return new String(_stdErr.getBuffer(), 0, _stdErr.getCount());
    }
    return "";
  }

  /**
   * Returns an input stream from which the output from the command can be read.
   * @return input stream from which the output from the command can be read.
   */
  public InputStream getStdOutStream() {
    // The returned buffer may be longer than the output, so the length bounds the stream.
    return new ByteArrayInputStream(getOutputBuffer(), 0, getOutputBufferLength());
  }

  /**
   * Returns the buffer containing the output from the command.
   * @return buffer containing the output from the command.
   */
  protected byte[] getOutputBuffer() {
    if (_stdOut == null) {
      return new byte[0];
    }
    return _stdOut.getBuffer();
  }

  /**
   * Returns the length of the output from the command.
   * @return length of the output from the command.
   */
  protected int getOutputBufferLength() {
    if (_stdOut == null) {
      return 0;
    }
    return _stdOut.getCount();
  }

  /**
   * Gets the run directory that will be set upon executing this command.  If no
   * run directory has been set, then null will be returned.
   * @return the run directory that has been set
   */
  public String getRunDirectory() {
    return _sRunDirectory;
  }

  /**
   * Returns timeout used for {@link ProcessRunner} in ms.
   * @return timeout used for {@link ProcessRunner}
   */
  public long getTimeout() {
    // A positive explicit or cached value wins. The system property, then the preference, is read
    // only on the first call.
    if (_timeout > 0) {
      return _timeout;
    }
    // The system property takes precedence over the preference value and is given in seconds.
    String sTimeout = System.getProperty("parasoft.scontrol.timeout"); //$NON-NLS-1$
    if (sTimeout == null) {
      IParasoftServiceContext context = getPreferences().getContext();
      // check if the timeout was configured through the preferences table - preferences may only contain user set data
      Properties preferences = context.getPreferences();
      sTimeout = preferences.getProperty("scontrol.timeout");//$NON-NLS-1$
    }

    if (sTimeout != null) {
      // An unparsable or non-positive value falls back to the default. For example, "30" gives
      // 30000 ms.
      _timeout = getTimeOut(sTimeout, DEFAULT_TIMEOUT);
    } else {
      _timeout = DEFAULT_TIMEOUT;
    }
    return _timeout;
  }

  /**
   * Sets new process runner factory.
   *
   * @param factory new process runner factory.
   */
  public static void setProcessRunnerFactory(IVCMProcessRunnerFactory factory) {
    Logger.getLogger().warn("Changing default process runner factory!"); //$NON-NLS-1$
    _processRunnerFactory = factory;
  }

  /**
   * Returns current process runner factory.
   */
  public static IVCMProcessRunnerFactory getProcessRunnerFactory() {
    return (_processRunnerFactory);
  }

  /**
   * Sets the timeout.
   *
   * @param timeout new timeout value in [<code>ms</code>]
   */
  protected void setTimeout(long timeout) {
    _timeout = timeout;
  }

  /**
   * Retrieves environment variables that need to be set when running individual commands.
   * @return Environment variables in format expected by Process class or null.
   * @see java.lang.Runtime#exec(String[], String[])
   */
  protected String[] getEnvironment() {
    return null;
  }

  /**
   * Sets the run directory. This is the directory where the command will be executed.
   * @param sRunDirectory directory in which to run the command
   */
  protected void setRunDirectory(String sRunDirectory) {
    _sRunDirectory = sRunDirectory;
  }

  /**
   * Get the command run, using default impl to return the actual command which was not masked out.
   * @param asCommand the actual command used in scontrol
   *
   * @return the command run.
   */
  protected String[] getMaskedCommand(String[] asCommand) {
    return asCommand;
  }

  /**
   * Generates masked command where all arguments that are prefixed with <code>sPasswordFlag</code> parameter are
   * replaced with '*****'. If some command should mask some other parameters than overload the
   * {@link VCMCommand#getMaskedCommand(String[])} method.
   * @param asCommand command to be mased.
   * @param sPasswordFlag flag which marks that next parameter should be masked.
   *
   * @return generated masked command.
   */
  protected static String[] getMaskedCommand(String[] asCommand, String sPasswordFlag) {
    // A new array is built each time, so the original command passed to the process is never
    // altered.
    String[] asModifiedCommand = new String[asCommand.length];
    boolean bIsPassword = false;
    for (int i = 0; i < asCommand.length; i++) {
      if (bIsPassword) {
        asModifiedCommand[i] = "*****"; //$NON-NLS-1$
      } else {
        asModifiedCommand[i] = asCommand[i];
      }
      // Only the argument right after a flag is masked. For example, {"-p","x","y"} becomes
      // {"-p","*****","y"}.
      bIsPassword = sPasswordFlag.equals(asCommand[i]);
    }

    return (asModifiedCommand);
  }

  /**
   * Surrounds the given path with double quotes, escaping any double quotes it contains.
   */
  protected static String quote(String sPath) {
    // The regex replacement "\\\\\"" produces a backslash followed by a quote. For example, a"b
    // becomes "a\"b".
    return '\"' + sPath.replaceAll("\"", "\\\\\"") + '\"'; //$NON-NLS-1$//$NON-NLS-2$
  }

  private void logProcessRunDir() {
    if (SourceControlUtil.isSControlVerboseLogEnabled(getPreferences())) {
      Logger.getLogger().debug("[Sc-cmd " + _commandId + "] Run dir: " + _sRunDirectory); //$NON-NLS-1$//$NON-NLS-2$
    }
  }

  /**
   * Log information about exit value, stdout and stderr.
   * @param exitValue command exit value.
   */
  protected void logCommandExitStatus(int exitValue) {
    Logger.getLogger().debug("[Sc-cmd " + _commandId + "] Exit: " + exitValue); //$NON-NLS-1$ //$NON-NLS-2$

    if (SourceControlUtil.isSControlVerboseLogEnabled(getPreferences())) {
      // In verbose mode, output is logged on every exit, not only on failure.
      SourceControlUtil.logCmdOutput(getPreferences(), "[Sc-cmd " + _commandId + "] Out: " + getStdOut()); //$NON-NLS-1$ //$NON-NLS-2$
      SourceControlUtil.logCmdOutput(getPreferences(), "[Sc-cmd " + _commandId + "] Err: " + getStdErr()); //$NON-NLS-1$ //$NON-NLS-2$
    } else if (exitValue != 0) {
      Logger.getLogger().debug("[Sc-cmd " + _commandId + "] Out: " + getStdOut()); //$NON-NLS-1$ //$NON-NLS-2$
      Logger.getLogger().debug("[Sc-cmd " + _commandId + "] Err: " + getStdErr()); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  protected void logCommandTerminationStatus() {
    // logged on debug level only, regardless of the verbose log setting
    Logger.getLogger().debug("[Sc-cmd " + _commandId + "] Forcedly aborted"); //$NON-NLS-1$ //$NON-NLS-2$
    Logger.getLogger().debug("[Sc-cmd " + _commandId + "] Out: " + getStdOut()); //$NON-NLS-1$ //$NON-NLS-2$
    Logger.getLogger().debug("[Sc-cmd " + _commandId + "] Err: " + getStdErr()); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Defines if byte reader should be used or not.
   * By default returns true.
   * Implmentation should be changed in subclasses if there is a need.
   *
   * @return true if byte reader should be used, false otherwise.
   */
  protected boolean isUseByteReader() {
    return true;
  }

  /**
   * Get command in a log friendly form, should be overriden by subclasses which would like to produce CMD string that
   * is at the same time a proper command line and useful for evaluation of problems.
   * By default returns name of executable and first argument of command.
   * @param asCommand command to be processed.
   * @return command in a log friendly form.
   * @see java.lang.Runtime#exec(String[], String[])
   */
  protected String getCmdForProfiling(String[] asCommand) {
    // By default the profiler key covers only the executable and its first argument, so keys stay
    // coarse enough to group runs.
    return cmdArrayToLogString(asCommand, 2);
  }

  /**
   * Log command in a friendly form.
   * @param asMaskedCommand command to log.
   */
  protected static void logCommand(String[] asMaskedCommand, Object commandId) {
    Logger.getLogger().debug("[Sc-cmd " + commandId + "] Exec: " + cmdArrayToLogString(asMaskedCommand)); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /** Returns given command ready to be logged */
  private static String cmdArrayToLogString(String[] asCommand) {
    return cmdArrayToLogString(asCommand, asCommand.length);
  }

  /** Returns given command ready to be logged */
  private static String cmdArrayToLogString(String[] asCommand, int maxArgs) {
    // Clamps maxArgs so that short commands don't index past the array.
    if (maxArgs > asCommand.length) {
      maxArgs = asCommand.length;
    }

    StringBuffer cmd = new StringBuffer();
    for (int i = 0; i < maxArgs; i++) {
      String sCommand = asCommand[i];
      // Only the executable is shortened to its file name. The separator check uses > 0, so a path
      // that starts with a separator is left whole.
      if (i == 0 && (sCommand.indexOf('/') > 0 || sCommand.indexOf('\\') > 0)) {
        try {
          sCommand = new File(sCommand).getName();
        } catch (Throwable t) {
          // ignore
        }
      }
      // Every argument, including the last, is followed by a space.
      cmd.append(sCommand).append(' ');
    }
    return cmd.toString();
  }

  /**
   * Splits on both CR and LF and drops lines that are empty or whitespace-only, so CRLF output
   * yields no blank entries.
   */
  protected static List<String> getLines(String sOutput) {
    final List<String> result = new ArrayList<String>(64);
    final StringTokenizer tokenizer = new StringTokenizer(sOutput, "\r\n"); //$NON-NLS-1$
    while (tokenizer.hasMoreTokens()) {
      String sToken = tokenizer.nextToken();
      if (UString.isEmptyTrimmed(sToken)) {
        continue;
      }
      result.add(sToken);
    }
    return (result);
  }

  private static long getTimeOut(String sTimeOut, long defaultValue) {
    if (sTimeOut == null || sTimeOut.trim().length() <= 0) {
      Logger
        .getLogger().debug("No scontrol timeout property specified (parasoft.scontrol.timeout), using default timeout:" + //$NON-NLS-1$
          defaultValue);
      return (defaultValue);
    }
    try {
      // The value is parsed as an int number of seconds and multiplied as a long, so large values
      // do not overflow.
      int parsedValue = Integer.parseInt(sTimeOut);
      if (parsedValue <= 0) {
        Logger.getLogger().warn(MessageFormat.format("Invalid timeout format: {0}", parsedValue)); //$NON-NLS-1$
        Logger.getLogger().debug("Using default scontrol timeout:" + defaultValue);//$NON-NLS-1$
        return (defaultValue);
      } else {
        Logger.getLogger().debug(
          "Scontrol timeout property found (parasoft.scontrol.timeout), using timeout:" //$NON-NLS-1$
            + parsedValue + " sec"); //$NON-NLS-1$
        return (parsedValue * 1000L);
      }
    } catch (NumberFormatException nfe) {
      Logger.getLogger().warn(nfe);
      Logger.getLogger().debug("Using default scontrol timeout:" + defaultValue);//$NON-NLS-1$
    }
    return (defaultValue);
  }

  /**
   * Default implementation of IVCMProcessRunnerFactory.
   */
  private static final class ProcessRunnerFactory implements IVCMProcessRunnerFactory {
    @Override
    public IVCMProcessRunner createProcessRunner(String[] asCommand, boolean bUseByteReader) {
      return (new VCMProcessRunner(asCommand, bUseByteReader));
    }
  }
  /**
   * Declared after the field initialiser that uses it; this still works because static fields are
   * initialised at class load, before any instance exists.
   */
  private static final AtomicInteger ID_GENERATOR = new AtomicInteger(0);
}
