/*
 * Replays process runs from saved logs instead of starting real processes. addLogFile parses
 * "[DEBUG]" log lines into a map from a normalized command line to the stdout and stderr text that
 * was captured for it. setCommand normalizes the requested command the same way, and run,
 * getStdOut and getStdErr then look up that key. Commands missing from the logs can be answered by
 * an optional unknown-command handler, whose output is then cached. Set the input processor before
 * addLogFile and setCommand, because keys are built with whichever processor is current at the
 * time. Environment, run dir, timeout and interaction settings are ignored.
 */
package com.ellelia.xtest.scontrol.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.process.CommandLineUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simulates the running of an external process. Results of process executions are previously
 * saved in log files.
 */
public class ProcessRunnerSimulator implements IVCMProcessRunner {
  /**
   * Maps each normalized command line to its recorded output; with putAll, a later log file
   * replaces entries that have the same key.
   */
  private final Map<String, Result> _commands = new HashMap<>();

  /**
   * Key of the current command; run, getStdOut and getStdErr all read it, so setCommand must be
   * called first.
   */
  private String _sCommand = "";
  private IUnknownCommandHandler _unknownHandler = null;
  /**
   * The identity processor leaves each normalized line unchanged as the key.
   */
  private IInputCommandProcessor _inputCommandProcessor = new DummyProcessor();

  /**
   * Markers are paired: "Executing: " lines use " StdOut: " and " StdErr: ", while "Exec: " lines
   * use " Out: " and " Err: " preceded by the command's "[Sc-cmd" tag.
   */
  private static final String DEBUG_STD_ERR1 = " StdErr: ";
  private static final String DEBUG_STD_ERR2 = " Err: ";
  private static final String DEBUG_STD_OUT1 = " StdOut: ";
  private static final String DEBUG_STD_OUT2 = " Out: ";
  private static final String DEBUG = "[DEBUG]";
  private static final String EXECUTING_STATEMENT1 = "Executing: ";
  private static final String EXECUTING_STATEMENT2 = "Exec: ";

  public void addLogFile(File logFile) throws IOException {
    List<String> lines = new ArrayList<String>(10000);
    FileUtil.readFile(logFile, lines);

    Map<String, Result> commands = collectCommands(lines);
    _commands.putAll(commands);
  }

  public void setCommand(final String[] asCommand) {
    // For example, {"/usr/bin/git", "log", "\"a b\""} becomes the key "git log a b" before the
    // processor is applied.
    _sCommand = _inputCommandProcessor.processCommand(createCommandLineString(asCommand).trim());
  }

  public void setUnknownHandler(IUnknownCommandHandler handler) {
    _unknownHandler = handler;
  }

  public void setInputCommandProcessor(IInputCommandProcessor inputCommandProcessor) {
    _inputCommandProcessor = inputCommandProcessor;
  }

  @Override
  public int run() {

    // The handler is asked only on a miss; a non-null answer is stored so later runs and getStdOut
    // reuse it.
    if ((_unknownHandler != null) && !_commands.containsKey(_sCommand)) {
      String sOutput = _unknownHandler.getOutput(_sCommand);
      if (sOutput != null) {
        // Keep received output
        _commands.put(_sCommand, new Result(sOutput, null));
      }
    }

    // A command that is neither logged nor supplied by the handler reports exit code 1.
    if (!_commands.containsKey(_sCommand)) {
      return 1;
    }

    final Result result = _commands.get(_sCommand);
    // Exit code is 1 only when stdout is blank and stderr has text; output on both streams counts
    // as success.
    return result.isError() ? 1 : 0;
  }

  @Override
  public String[] getEnvironment() {
    return null;
  }

  @Override
  public String getRunDir() {
    return null;
  }

  @Override
  public IVCMProcessRunner.OutputBuffer getStdErr() {
    final IVCMProcessRunner.OutputBuffer out = new IVCMProcessRunner.OutputBuffer();

    final Result result = _commands.get(_sCommand);
    if (result != null) {
      out.append(result.getErr());
    } else {
      // The message shows the normalized key, which helps when comparing it with the keys built
      // from the logs.
      final String sMessage = ("No logs for command: " + _sCommand);
      out.append(sMessage);
    }

    return out;
  }

  @Override
  public IVCMProcessRunner.OutputBuffer getStdOut() {
    final IVCMProcessRunner.OutputBuffer out = new IVCMProcessRunner.OutputBuffer();
    final Result result = _commands.get(_sCommand);
    if (result != null) {
      out.append(result.getOut());
    }
    return out;
  }

  @Override
  public void setEnvironment(String[] asEnvironment) {}

  @Override
  public void setInteractionHandler(VCMProcessRunner.IInteractionHandler interactionHandler) {}

  @Override
  public void setRunDir(String runDir) {}

  @Override
  public void setTimeout(long milis) {}

  @Override
  public boolean wasTimeouted() {
    return false;
  }

  @Override
  public IVCMProcessRunner.FailReason getFailReason() {
    return null;
  }

  /**
   * Splits a logged command line into arguments so that it is normalized exactly like an argument
   * array, giving equal keys.
   */
  private static String createCommandLineString(final String sCommand) {
    final String[] asCommand = CommandLineUtil.splitCommandLine(sCommand, false);
    return createCommandLineString(asCommand);
  }

  private static String createCommandLineString(final String[] asCommand) {
    if (asCommand == null) {
      return "";
    }
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < asCommand.length; i++) {
      if (i > 0) {
        sb.append(' ');
      }

      // Each argument is trimmed and its separators are turned into '/'.
      String sCmd = asCommand[i].trim();
      sCmd = SourceControlUtil.normalizeSeparators(sCmd, '/');

      // Remove quotes
      if (sCmd.length() > 1 && sCmd.charAt(0) == '"' && (sCmd.charAt(sCmd.length() - 1) == '"')) {
        sCmd = sCmd.substring(1, sCmd.length() - 1);
      }

      // The program path is reduced to its file name with every ".exe" removed, so
      // "C:/tools/svn.exe update" and "svn update" give the same key.
      if (i == 0) {
        // Command - use name only
        sCmd = new File(sCmd).getName();
        // Remove extension
        sCmd = sCmd.replace(".exe", "");
      }

      sb.append(sCmd);
    }

    return sb.toString();
  }

  /**
   * Each "[DEBUG]" execution line gives one entry; within a file, a later line for the same key
   * replaces the earlier one.
   */
  private Map<String, Result> collectCommands(List<String> lines) {
    final Map<String, Result> result = new HashMap<String, Result>();
    final int linesSize = lines.size();
    for (int i = 0; i < linesSize; i++) {
      final String sLine = lines.get(i);
      if (sLine.startsWith(DEBUG)) {
        String stdOutPrefix = null;
        String stdErrPrefix = null;

        int lIdx = sLine.indexOf(EXECUTING_STATEMENT1);
        if (lIdx >= 0) {
          lIdx += EXECUTING_STATEMENT1.length();

          stdOutPrefix = DEBUG_STD_OUT1;
          stdErrPrefix = DEBUG_STD_ERR1;
        } else {
          lIdx = sLine.indexOf(EXECUTING_STATEMENT2);
          if (lIdx < 0) {
            continue;
          }

          // Try to find command's IDs which may contain special keywords
          final int idIdx = sLine.indexOf("[Sc-cmd");
          if (idIdx < 0) {
            continue;
          }

          stdOutPrefix = (sLine.substring(idIdx, lIdx).trim() + DEBUG_STD_OUT2);
          stdErrPrefix = (sLine.substring(idIdx, lIdx).trim() + DEBUG_STD_ERR2);
          lIdx += EXECUTING_STATEMENT2.length();
        }

        // The command text ends before " at ", or at the end of the line.
        int rIdx = sLine.indexOf(" at ", lIdx);
        if (rIdx < 0) {
          rIdx = sLine.length();
        }

        final String sCommand = _inputCommandProcessor.processCommand(createCommandLineString((sLine.substring(lIdx, rIdx)).trim()).trim());

        // Stdout and stderr are searched separately, each starting at the line after the command.
        final String sOut = getOutput(lines, i + 1, stdOutPrefix);
        final String sErr = getOutput(lines, i + 1, stdErrPrefix);
        result.put(sCommand, new Result(sOut, sErr));
      }
    }

    return result;
  }

  /**
   * Finds the first "[DEBUG]" line that contains the prefix, keeps the text after it, and adds the
   * following lines until a level marker or an Xtest trace appears; it returns "" if the prefix is
   * never found.
   */
  private static String getOutput(List<String> lines, int startIdx, String prefix) {
    final String ls = IStringConstants.LINE_SEPARATOR;
    final StringBuffer sb = new StringBuffer();

    boolean bReadingOutput = false;
    for (int i = startIdx; i < lines.size(); i++) {
      String sLine = lines.get(i);

      // Check the begin of output
      if (!bReadingOutput && sLine.startsWith(DEBUG)) {
        final int idx = sLine.indexOf(prefix);
        if (idx > 0) {
          sLine = sLine.substring(idx + prefix.length());
          bReadingOutput = true;
        }
      }

      if (bReadingOutput) {
        // Check the end of output
        if (sLine.startsWith(DEBUG) || sLine.startsWith("[INFO]") || sLine.startsWith("[WARN]")
            || sLine.startsWith("[ERROR]")) {
          // The line that ends the output is not part of it.
          bReadingOutput = false;
          break; // Exit from this loop
        }

        // Check Xtest's exception trace
        final int endIdx = sLine.indexOf(" at com.ellelia.xtest");
        // Text before the trace marker is kept if it is not empty, and then reading stops.
        if (endIdx >= 0) {
          sLine = sLine.substring(0, endIdx);
          if (sLine.length() > 0) {
            sb.append(sLine).append(ls);
          }
          bReadingOutput = false;
          break;
        }

        // Line belongs to the output
        sb.append(sLine).append(ls);
      }
    }

    return sb.toString();
  }

  /**
   * run calls this for commands missing from the logs; returning null leaves the command unknown,
   * so run returns 1.
   */
  public interface IUnknownCommandHandler {
    String getOutput(String sCommand);
  }

  /**
   * Applied to every key, both those built from the logs and those built by setCommand.
   */
  public interface IInputCommandProcessor {
    String processCommand(String sCommand);
  }

  private static final class DummyProcessor implements IInputCommandProcessor {
    @Override
    public String processCommand(String sCommand) {
      return sCommand;
    }
  }

  private static final class Result {

    private String _sOut = null;
    private String _sErr = null;

    private Result(String sOut, String sErr) {
      _sOut = sOut;
      _sErr = sErr;
    }

    private String getOut() {
      return _sOut;
    }

    private String getErr() {
      return _sErr;
    }

    private boolean isError() {
      if (UString.isEmptyTrimmed(_sOut) && !UString.isEmptyTrimmed(_sErr)) {
        return true;
      } else {
        return false;
      }
    }
  }
}
