/*
 * Writes each unsuppressed rule violation found in a file as formatted text lines to a local
 * socket, a file or the console, as chosen by the preferences. openReport must run first: it picks
 * the output target and loads the default pattern and the per-compiler-family patterns.
 * reportResult then looks up a pattern through getConsoleFormat and fills it with the violation's
 * location, rule, message and author. closeReport closes the output and clears the shared state,
 * after which reportResult does nothing until openReport runs again. Other result kinds never
 * produce output.
 */
package com.ellelia.xtest.cpp.reporter.desktop;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.cpp.api.results.AttributedResultWrapper;
import com.ellelia.xtest.cpp.api.results.ITestCaseExecutionResult;
import com.ellelia.xtest.cpp.util.string.IStringConstants;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.IExecutionResult;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

@SuppressWarnings("nls")
public class DesktopReporter implements IResultReporterService {

  private final IParasoftServiceContext _context;
  private final IConsole _console;

  /**
   * Null while reporting is disabled, failed to open or has been closed; reportResult checks this
   * before writing anything.
   */
  private ReportData _reportData = null;
  private String _defaultFormat = null;
  private Map<String, String> _compilerFormats = null;
  /**
   * Pattern chosen for each compiler family, including default fallbacks, so the wildcard scan
   * runs at most once per family.
   */
  private Map<String, String> _cachedFormats = null;
  private String _compilerFamily = null;

  public DesktopReporter(IParasoftServiceContext context) {
    _context = context;
    _console = ConsoleServiceUtil.getConsoleSafe(context);
  }

  public String getId() {
    return getClass().getName();
  }

  public void openReport(IControllerInfo controllerInfo) {
    Properties configuration = _context.getPreferences();

    // parseBoolean gives false for a missing value, so reporting stays off unless the property is
    // set to "true".
    if (Boolean.parseBoolean(configuration.getProperty(ENABLED_KEY))) {
      _compilerFamily = _context.getPreferences().getProperty("cpptest.compiler.family", "gcc_3_4");
      _reportData = new ReportData();
      String sReportOutputVal = configuration.getProperty(REPORT_OUTPUT_KEY);

      if (sReportOutputVal != null) {

        try {
          try {
            // A numeric value is a port on the loopback host: "5000" connects to local port 5000,
            // while "out.txt" throws NumberFormatException and is used as a file path.
            int socket = Integer.valueOf(sReportOutputVal);
            _reportData.reportSocket = new Socket((String)null, socket);
            _reportData.out = new PrintStreamReportOut(new PrintStream(_reportData.reportSocket.getOutputStream()));
          }
          catch (NumberFormatException e) {
            Logger.getLogger().debug("Desktop reporter output is not a socket number, assuming it is a file: " + sReportOutputVal);
            _reportData.reportFile = new File(sReportOutputVal);
            // PrintStream(File) throws FileNotFoundException, which the outer catch handles as an
            // IOException.
            _reportData.out = new PrintStreamReportOut(new PrintStream(_reportData.reportFile));
          }
        }
        catch (IOException exc) {
          Logger.getLogger().error(exc);
          // Disables reporting; the format setup below still runs, but reportResult returns early.
          _reportData = null;
        }

      } else {

        // Without an output property, lines go to the console, which this reporter does not own.
        _reportData.out = new ConsoleReportOut();

      }

      _defaultFormat = configuration.getProperty(DEFAULT_FORMAT_KEY, DEFAULT_FORMAT_VAL);

      _cachedFormats = new HashMap<String, String>();
      _compilerFormats = new HashMap<String, String>();
      for (Object property : configuration.keySet()) {
        // For example, "cpptest.report.desktop.format.gcc_*" stores the pattern under "gcc_*".
        // DEFAULT_FORMAT_KEY has no trailing dot, so it is not picked up here.
        if (((String)property).startsWith(COMPILER_FORMAT_KEY_PREFIX)) {
          _compilerFormats.put(
              ((String)property).substring(COMPILER_FORMAT_KEY_PREFIX.length()),
              configuration.getProperty((String)property));
        }
      }

    } else {
      _reportData = null;
      Logger.getLogger().info("TextReporter disabled (cpptest.report.desktop.enabled=true to enable)");

    }
  }

  public void reportResult(IResult result, IProgressMonitor monitor) {
    if (_reportData == null || result == null) {
      return;
    }

    if (result instanceof IRuleViolation) {
      // Suppressed violations return before the separator, so they leave no blank line.
      if (AttributedResultWrapper.getSuppressionAttr((IRuleViolation)result).isSuppressed()) {
        return;
      }

      _reportData.out.separator();

      IResultLocation location = ((IRuleViolation)result).getResultLocation();
      ITestableInput testable = location.getTestableInput();
      String sOwner = AttributedResultWrapper.getAuthorshipAttr((IRuleViolation)result).getAuthor();
      sOwner = (sOwner != null) ? sOwner : "N/A";

      if (testable instanceof IFileTestableInput) {
        String consoleFormat = getConsoleFormat(_compilerFamily);

        if (consoleFormat != null) {
          File fileLocation = ((IFileTestableInput)testable).getFileLocation();
          // Placeholders: {0} absolute path, {1} file name, {2} start line, {3} rule id, {4}
          // message, {5} author or "N/A", {6} line separator, {7} start line offset.
          String formattedOutput = MessageFormat.format(
            consoleFormat,
            fileLocation.getAbsolutePath(),
            fileLocation.getName(),
            location.getSourceRange().getStartLine(),
            ((IRuleViolation)result).getRuleId(),
            result.getMessage(),
            sOwner,
            IStringConstants.LINE_SEPARATOR,
            location.getSourceRange().getStartLineOffset());

          // The -1 limit keeps trailing empty pieces, so a pattern ending in {6} prints a final
          // empty line. With the default pattern this gives nine lines: "S", rule id, message,
          // path, line, offset, author, "E" and "".
          String[] outputLines = formattedOutput.split(IStringConstants.LINE_SEPARATOR, -1);

          for (String line : outputLines) {
            _reportData.out.println(line);
          }
        }
      }

    } else if (result instanceof ISetupResult || result instanceof ITestCaseExecutionResult
               || result instanceof IExecutionResult || result instanceof IExecutionViolation
               || result instanceof IMetricsResult) {
      // ignore results of these types
    }
  }

  /**
   * Does nothing when the report was never opened or is already closed.
   */
  public void closeReport(IProgressMonitor monitor) {
    if (_reportData != null) {
      _reportData.out.close();

      if (_reportData.reportSocket != null) {
        try {
          _reportData.reportSocket.close();
        }
        catch (IOException e) {
          Logger.getLogger().warn(e);
        }
      }

      _reportData = null;
      _cachedFormats = null;
      _compilerFormats = null;
    }
  }

  /**
   * Lookup order is the cache, then an exact key, then the first wildcard key that matches, then
   * the default pattern. When several wildcards match, HashMap iteration order decides which one
   * wins.
   */
  private String getConsoleFormat(String compilerFamily) {
    String format = _cachedFormats.get(compilerFamily);

    if (format != null) {
      return format;
    }

    format = _compilerFormats.get(compilerFamily);
    if (format == null) {
      // wildcard matching
      for (Map.Entry<String, String> entry : _compilerFormats.entrySet()) {
        if (wildcardMatch(compilerFamily, entry.getKey())) {
          format = entry.getValue();
          break;
        }
      }
    }

    if (format == null) {
      Logger.getLogger().debug("Compiler-specific report format not configured for " + compilerFamily
                               + " - using default one.");
      format = _defaultFormat;
    }

    _cachedFormats.put(compilerFamily, format);
    return format;
  }

  private static boolean wildcardMatch(String compilerFamily, String wildcardPattern) {
    // "gcc_*" becomes "gcc_.*", which matches "gcc_3_4"; matches() requires the whole family name
    // to fit. Other characters keep their regex meaning, so a "." matches any character.
    String wildcard2regexp = wildcardPattern.replace("?", ".").replace("*", ".*");
    return compilerFamily.matches(wildcard2regexp);
  }

  public static class ReporterFactory implements IResultReporterService.Factory {
    public IResultReporterService getService(IParasoftServiceContext context) {
      return new DesktopReporter(context);
    }
  }

  /**
   * Output target for one open report; the socket or file is set only when used.
   */
  private static class ReportData {
    IReportOut out = null;
    File reportFile = null;
    Socket reportSocket = null;
  }

  private class ConsoleReportOut implements IReportOut {

    public void println(String sText) {
      _console.writeln(sText);
    }

    public void separator() {
      _console.separator();
    }

    public void println(String sText, MessageSeverity severity) {
      _console.writeln(sText, severity);
    }

    public void separator(MessageSeverity severity) {
      _console.separator(severity);
    }

    /**
     * The console is shared, so closing the report leaves it open.
     */
    public void close() {
    }
  }

  private static class PrintStreamReportOut implements IReportOut {

    private final PrintStream _stream;
    /**
     * Last line written, used to collapse repeated separators into one blank line.
     */
    private String _sLastLine = null;

    PrintStreamReportOut(PrintStream stream) {
      _stream = stream;
    }

    public void println(String sText) {
      _stream.println(sText);
      _sLastLine = sText;
    }

    public void separator() {
      // Null is not equal to "", so the first separator prints a blank line. After a pattern's
      // trailing empty line, the next separator adds nothing.
      if (!"".equals(_sLastLine)) {
        _stream.println();
        _sLastLine = "";
      }
    }

    /**
     * A plain stream has no severity styling, so the severity is dropped.
     */
    public void println(String sText, MessageSeverity severity) {
      println(sText);
    }

    public void separator(MessageSeverity severity) {
      separator();
    }

    public void close() {
      _stream.close();
    }
  }

  private interface IReportOut {
    public void println(String sText);
    public void separator();
    public void println(String sText, MessageSeverity severity);
    public void separator(MessageSeverity severity);
    public void close();
  }

  public static final String ENABLED_KEY = "cpptest.report.desktop.enabled";
  public static final String REPORT_OUTPUT_KEY = "cpptest.report.desktop.output";
  public static final String DEFAULT_FORMAT_KEY = "cpptest.report.desktop.format";
  public static final String COMPILER_FORMAT_KEY_PREFIX = "cpptest.report.desktop.format.";

  public static final String DEFAULT_FORMAT_VAL = "S" + "{6}" +
                                                  "{3}" + "{6}" +
                                                  "{4}" + "{6}" +
                                                  "{0}" + "{6}" +
                                                  "{2," + "number,#}" + "{6}" +
                                                  "{7," + "number,#}" + "{6}" +
                                                  "{5}" + "{6}" +
                                                  "E" + "{6}";
}
