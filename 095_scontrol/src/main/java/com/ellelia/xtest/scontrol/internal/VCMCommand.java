/*
 * Runs one external version-control command as a child process and keeps its captured output for
 * later reading. Subclasses supply the argument array and preferences. executeCommand masks and
 * logs the arguments, times the run with a profiler meter, and builds a process runner from the
 * shared static factory. It then applies the run directory, environment, interaction handler and
 * timeout, runs the process and stores the stdout and stderr buffers. The output getters return
 * empty results until a run has captured those buffers, and each instance takes a distinct number
 * from a static counter so its log lines can be told apart.
 */
package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.encoding.EncodingUtil;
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

public abstract class VCMCommand {

  /**
   * Taken from the shared atomic counter when the instance is created, so commands built on
   * different threads still get distinct ids. It prefixes every log line as "[Sc-cmd N]".
   */
  private final int _commandId = ID_GENERATOR.incrementAndGet();

  private String _sRunDirectory; // null - default run directory
  /**
   * Both stay null until executeCommand completes a run, and the getters below treat null as empty
   * output.
   */
  private IVCMProcessRunner.OutputBuffer _stdOut = null;
  private IVCMProcessRunner.OutputBuffer _stdErr = null;

  /**
   * Static and shared by every command, so replacing it through setProcessRunnerFactory changes
   * how all later runs start their processes.
   */
  private static IVCMProcessRunnerFactory _processRunnerFactory = new ProcessRunnerFactory();

  /**
   * Any value not above zero means the timeout is unresolved; getTimeout looks up the configured
   * value and caches it here.
   */
  private long _timeout = -1;
  private VCMProcessRunner.IInteractionHandler _interactionHandler = null;

  public VCMCommand() {
    _sRunDirectory = null;
  }

  protected abstract String[] getCommand() throws SourceControlException;

  protected abstract String getId();

  protected void setInteractionHandler(VCMProcessRunner.IInteractionHandler iHandler) {

    _interactionHandler = iHandler;
  }

  /**
   * Returns the process exit code, or 0 without starting anything when the subclass yields an
   * empty command. Throws when the run times out or when a nonzero exit carries a recognised
   * launch failure.
   */
  public int executeCommand() throws SourceControlException {

    String[] asCommand = getCommand();
    if (asCommand.length == 0) {
      return 0;
    }

    // Masking happens before logging and profiling so hidden arguments never reach the log, while
    // the unmasked array is still the one that gets executed.
    String[] asMaskedCommand = getMaskedCommand(asCommand);
    logCommand(asMaskedCommand, _commandId);

    PerformanceMeter meter = SCProfiler.getMeter(getClass(), getCmdForProfiling(asMaskedCommand));

    meter.start();

    try {
      // This runs after logging, so the log shows the arguments as the subclass gave them rather
      // than the prepared command line.
      asCommand = prepareCommandLine(asCommand);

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
      processRunner.setTimeout(getTimeout());

      int exitCode = processRunner.run();
      // The buffers are stored before the timeout check so the termination log can dump whatever
      // the process wrote before it was stopped.
      _stdOut = processRunner.getStdOut();
      _stdErr = processRunner.getStdErr();

      if (processRunner.wasTimeouted()) {
        logCommandTerminationStatus();
        throw new ExplainedSourceControlException(Messages.OPERATION_TIMED_OUT);
      }
      logCommandExitStatus(exitCode);

      // A nonzero exit with no fail reason, or with a reason not handled below, raises nothing
      // here; the code is returned for the subclass to interpret.
      if (exitCode != 0) {
        // for any type of failure, following code will execute
        checkForFailReason(processRunner.getFailReason());
      }
      return exitCode;

    } finally {
      // The meter stops in finally, so a timeout or launch-failure exception still closes the
      // measurement.
      meter.stop();
    }
  }

  /**
   * Allows sub-classes to do additional transformations of the command line.
   * @param asCommand Original command line.
   * @return Original or derivative command line.
   */
  protected String[] prepareCommandLine(String[] asCommand) {

    return CommandLineUtil.prepareCmdLine(asCommand);
  }

  /**
   * A null reason or any reason without a case returns silently, and the caller then falls through
   * to returning the exit code.
   */
  private static void checkForFailReason(IVCMProcessRunner.FailReason failReason)
    throws ExplainedSourceControlException {

    if (failReason == null) {
      return;
    }

    switch (failReason) {
      case FileNotFound:
        throw new ExplainedSourceControlException(Messages.FILE_NOT_FOUND);
      case PermissionDenied:
        throw new ExplainedSourceControlException(Messages.NO_PERMISSION_TO_EXECUTE);
      case FileInvalid:
        throw new ExplainedSourceControlException(Messages.NO_PERMISSION_TO_EXECUTE);

      default:
        break;
    }

  }

  public String getStdOut() {

    if (_stdOut == null) {
      return "";
    }

    // Decodes only the first getCount() bytes of the buffer, using the platform's native encoding
    // rather than a fixed one.
    return new String(_stdOut.getBuffer(), 0, _stdOut.getCount(), EncodingUtil.getNativeEncoding());
  }

  public String getStdErr() {

    if (_stdErr != null && _stdErr.getCount() > 0) {
      return new String(_stdErr.getBuffer(), 0, _stdErr.getCount(), EncodingUtil.getNativeEncoding());
    }
    return "";
  }

  public InputStream getStdOutStream() {

    return getOutputBufferAsStream();
  }

  public InputStream getStdErrStream() {

    return getErrorBufferAsStream();
  }

  /**
   * Returns the backing array itself; callers pair it with getOutputBufferLength to know how many
   * bytes are valid.
   */
  protected byte[] getOutputBuffer() {

    if (_stdOut == null) {
      return new byte[0];
    }

    return _stdOut.getBuffer();
  }

  protected int getOutputBufferLength() {

    if (_stdOut == null) {
      return 0;
    }
    return _stdOut.getCount();
  }

  protected InputStream getOutputBufferAsStream() {

    if (_stdOut == null) {
      return new ByteArrayInputStream(new byte[0]);
    }

    return _stdOut.getBufferAsStream();

  }

  protected InputStream getErrorBufferAsStream() {

    if (_stdErr == null) {
      return new ByteArrayInputStream(new byte[0]);
    }

    return _stdErr.getBufferAsStream();

  }

  public String getRunDirectory() {

    return _sRunDirectory;
  }

  /**
   * Lookup order: a positive value from setTimeout, then the system property, then the client
   * preferences key, then the one-minute default. The result is cached in _timeout, so later
   * property changes don't affect this instance. Example: a property of "30" gives 30000 ms, while
   * "0" or "abc" gives 60000.
   */
  public long getTimeout() {
    if (_timeout > 0) {
      //- timeout value has been set explicitly, so return it
      return _timeout;
    }

    //- check if timeout is set in java system properties
    String sTimeout = System.getProperty("parasoft.scontrol.timeout");

    //- if not, check if timeout is set in client properties
    if (sTimeout == null) {
      // Only reached when the system property is absent; it needs the subclass's preferences and
      // their context to be non-null.
      IParasoftServiceContext context = getPreferences().getContext();
      Properties preferences = context.getPreferences();
      sTimeout = preferences.getProperty("scontrol.timeout");
    }

    //- if we have timeout info, translate it into timeout value...
    if (sTimeout != null) {
      _timeout = getTimeOut(sTimeout, DEFAULT_TIMEOUT);
    } else {
      //- .. otherwise use default timeout
      _timeout = DEFAULT_TIMEOUT;
    }
    return _timeout;
  }

  public static void setProcessRunnerFactory(IVCMProcessRunnerFactory processRunnerFactory) {

    Logger.getLogger().warn("Changing default process runner factory!");
    _processRunnerFactory = processRunnerFactory;
  }

  public static IVCMProcessRunnerFactory getProcessRunnerFactory() {

    return _processRunnerFactory;
  }

  //////////////////////////////////////

  protected abstract IScmPreferences getPreferences();

  protected void setTimeout(long timeout) {

    _timeout = timeout;
  }

  protected String[] getEnvironment() {

    return null;
  }

  protected void setRunDirectory(String sRunDirectory) {

    _sRunDirectory = sRunDirectory;
  }

  /**
   * The default leaves the arguments unchanged; subclasses that pass secrets on the command line
   * override it, for example with the static two-argument form below.
   */
  protected String[] getMaskedCommand(String[] asCommand) {

    return asCommand;
  }

  /**
   * Replaces each argument that follows an exact match of the flag with asterisks, while the flag
   * itself stays visible. Example: {"tool", "-p", "secret", "up"} with flag "-p" becomes {"tool",
   * "-p", "*****", "up"}.
   */
  protected static String[] getMaskedCommand(String[] asCommand, String sPasswordFlag) {

    String[] asModifiedCommand = new String[asCommand.length];
    boolean bIsPassword = false;
    for (int i = 0; i < asCommand.length; i++) {
      if (bIsPassword) {
        asModifiedCommand[i] = "*****";
      } else {
        asModifiedCommand[i] = asCommand[i];
      }
      // Set after copying, so a match affects the next element, not the flag itself.
      bIsPassword = sPasswordFlag.equals(asCommand[i]);
    }
    return asModifiedCommand;
  }

  protected static String quote(String sPath) {

    // Wraps the path in double quotes and escapes each embedded quote with a backslash, so a"b
    // becomes "a\"b". Four backslashes are needed because both Java literals and regex replacement
    // strings treat backslash as an escape.
    return '"' + sPath.replaceAll("\"", "\\\\\"") + '"';
  }

  private void logProcessRunDir() {

    if (!SourceControlUtil.isSControlVerboseLogEnabled(getPreferences())) {
      return;
    }

    Logger.getLogger().debug("[Sc-cmd " + _commandId + "] Run dir: " + _sRunDirectory);
  }

  protected void logCommandExitStatus(int exitValue) {

    Logger.getLogger().debug("[Sc-cmd " + _commandId + "] Exit: " + exitValue);

    // Full output is logged when verbose logging is on or when the command failed; otherwise a
    // successful run logs only its exit line.
    if (SourceControlUtil.isSControlVerboseLogEnabled(getPreferences()) || exitValue != 0) {
      logStreamInParts("Out", getStdOutStream());
      logStreamInParts("Err", getStdErrStream());
    }

  }

  /**
   * Used on timeout, so the output is dumped regardless of the verbose setting.
   */
  protected void logCommandTerminationStatus() {

    Logger.getLogger().debug("[Sc-cmd " + _commandId + "] Forcedly aborted");

    logStreamInParts("Out", getStdOutStream());
    logStreamInParts("Err", getStdErrStream());
  }

  /**
   * Splits the stream into 200-line parts so large output becomes several log entries rather than
   * one huge message. The closing "parts end" line is written only when more than one part was
   * logged, and the text is read as UTF-8 here, unlike getStdOut.
   */
  private void logStreamInParts(String name, InputStream stdOutStream) {

    int bucketNumber = 0;
    try {
      for (String log : VCMCommandUtil.lineBuckets(stdOutStream, "UTF-8", 200)) {
        StringBuilder msg = new StringBuilder();
        msg.append("[Sc-cmd ").append(_commandId).append("] ").append(name).append(" part ").append(++bucketNumber)
            .append(": ").append(log);
        Logger.getLogger().debug(msg.toString());
      }
    } finally {
      if (bucketNumber > 1) {
        Logger.getLogger().debug("[Sc-cmd " + _commandId + "] " + name + " parts end");
      }
    }
  }

  protected boolean isUseByteReader() {

    return true;
  }

  /**
   * The profiling key keeps only the executable and its first argument, so runs that differ only
   * in later arguments share one meter. Example: {"bin/tool", "status", "-s"} gives "tool status
   * ".
   */
  protected String getCmdForProfiling(String[] asCommand) {

    return cmdArrayToLogString(asCommand, 2);
  }

  protected static void logCommand(String[] asMaskedCommand, Object commandId) {

    Logger.getLogger().debug("[Sc-cmd " + commandId + "] Exec: " + cmdArrayToLogString(asMaskedCommand));
  }

  private static String cmdArrayToLogString(String[] asCommand) {

    return cmdArrayToLogString(asCommand, asCommand.length);
  }

  /**
   * Caps maxArgs at the array length and appends a space after every argument, including the last.
   * For the first element only, a slash or backslash after position 0 reduces it to the file name,
   * so "bin/tool" becomes "tool". A leading separator, as in "/tool", leaves the element whole
   * because indexOf must be above 0.
   */
  private static String cmdArrayToLogString(String[] asCommand, int maxArgs) {

    if (maxArgs > asCommand.length) {
      maxArgs = asCommand.length;
    }

    StringBuffer cmd = new StringBuffer();

    for (int i = 0; i < maxArgs; i++) {
      String sCommand = asCommand[i];

      if (i == 0 && (sCommand.indexOf('/') > 0 || sCommand.indexOf('\\') > 0)) {
        try {
          sCommand = new File(sCommand).getName();
        } catch (Throwable e) {
        }
      }
      cmd.append(sCommand).append(' ');
    }

    return cmd.toString();
  }

  protected static List<String> getLines(String sOutput) {

    List<String> result = new ArrayList<String>(64);

    // Use StringTokenizer to confront problems with CR/LF characters
    // under different operating systems
    StringTokenizer tokenizer = new StringTokenizer(sOutput, "\r\n");
    while (tokenizer.hasMoreTokens()) {
      String sToken = tokenizer.nextToken();
      // Blank and whitespace-only lines are dropped; runs of CR and LF already produce no empty
      // tokens because StringTokenizer merges consecutive delimiters.
      if (!UString.isEmptyTrimmed(sToken)) {
        result.add(sToken);
      }
    }

    return result;
  }

  //private methods

  /**
   * Parses a timeout given in seconds.
   * @return timeout value in milliseconds, or the default value when the given value is missing or invalid
   */
  private static long getTimeOut(String sTimeOut, long defaultValue) {

    // Missing or blank input yields the default. Otherwise the text is parsed untrimmed as whole
    // seconds, so "45" gives 45000 ms, while "-5" or " 45" falls back to the default after a
    // warning.
    if ((sTimeOut != null) && (sTimeOut.trim().length() > 0)) {
      try {
        int parsedValue = Integer.parseInt(sTimeOut);
        if (parsedValue <= 0) {
          Logger.getLogger().warn(MessageFormat.format("Invalid timeout format: {0}", parsedValue));
          Logger.getLogger().debug("Using default scontrol timeout:" + defaultValue);
          return defaultValue;
        } else {
          Logger.getLogger()
              .debug("Scontrol timeout property found (parasoft.scontrol.timeout), using timeout:"
                  + parsedValue + " sec");
          // Multiplying by 1000L does the arithmetic in long, so large second counts cannot
          // overflow int.
          return parsedValue * 1000L;
        }
      } catch (NumberFormatException nfe) {
        Logger.getLogger().warn(nfe);
        Logger.getLogger().debug("Using default scontrol timeout:" + defaultValue);
        return defaultValue;
      }
    }
    Logger.getLogger().debug(
        "No scontrol timeout property specified (parasoft.scontrol.timeout), using default timeout:"
            + defaultValue);
    return defaultValue;
  }

  /**
   * ID generator utility, used to identify separate run of the command.
   */
  private static final AtomicInteger ID_GENERATOR = new AtomicInteger(0);

  /**
   * In milliseconds, which is one minute.
   */
  private static final long DEFAULT_TIMEOUT = 60000;

  /**
   * Default {@link IVCMProcessRunnerFactory process runner factory}, responsible for creating {@link VCMProcessRunner VCM
   * process runners}.
   */
  private static final class ProcessRunnerFactory implements IVCMProcessRunnerFactory {
    /**
     * {@inheritDoc}
     */
    public IVCMProcessRunner createProcessRunner(String[] asCommand, boolean bUseByteReader) {

      return new VCMProcessRunner(asCommand, bUseByteReader);
    }
  }

}
