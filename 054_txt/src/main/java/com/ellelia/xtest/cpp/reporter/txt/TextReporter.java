/*
 * Builds a plain-text report of analysis and test results, written either to a file or to the
 * console. openReport reads the preferences and, if the reporter is enabled, creates the
 * per-session ReportData and its output target. Each reportResult call then prints static-analysis
 * violations through a compiler-specific MessageFormat pattern and counts test outcomes.
 * closeReport prints the summary, coverage and totals, closes the output and clears the session.
 * If openReport was not called, the reporter is disabled, or the file could not be opened,
 * _reportData stays null and the other two calls write nothing.
 */
package com.ellelia.xtest.cpp.reporter.txt;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.coverage.api.CoverageMetric;
import com.ellelia.xtest.coverage.api.ICoverageMetricsProvider;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.cpp.api.results.AttributedResultWrapper;
import com.ellelia.xtest.cpp.api.results.ITestCaseExecutionResult;
import com.ellelia.xtest.common.math.UMath;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.string.IStringConstants;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.testcases.api.IExecutionResult;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class TextReporter implements IResultReporterService {

  private final IParasoftServiceContext _context;
  private final IConsole _console;
  /**
   * Per-session state. It is null before openReport, when the reporter is disabled, when the
   * report file cannot be opened, and after closeReport; reportResult and closeReport check it
   * before writing anything.
   */
  private ReportData _reportData = null;
  private String _defaultFormat = null;
  /**
   * Maps the part of a preference key after COMPILER_FORMAT_KEY_PREFIX to its format pattern; the
   * keys may hold ? and * wildcards.
   */
  private Map<String, String> _compilerFormats = null;
  /**
   * Remembers the resolved format for each compiler family, so the wildcard scan runs at most once
   * per family per session.
   */
  private Map<String, String> _cachedFormats = null;
  private String _compilerFamily = null;
  /**
   * Analysis types announced by IAnalyzerInfo results; closeReport uses them to decide which
   * summary lines to print when the summary mode is not full.
   */
  private Set<String> _analysisTypes = new HashSet<String>();
  /**
   * Read once at construction, so later preference changes do not affect it; when true,
   * closeReport hides a skipped count of zero.
   */
  private final boolean _isPublishingToDTPFromProfessional;

  public TextReporter(IParasoftServiceContext context) {
    _context = context;
    _console = ConsoleServiceUtil.getConsoleSafe(context);
    _isPublishingToDTPFromProfessional = ConfigurationUtil.isIdeControlled(context) && 
        "true".equalsIgnoreCase(_context.getPreferences().getProperty("cpptest.analyzer.desktop.ut.enabled"));
  }

  @Override
  public String getId() {
    return getClass().getName();
  }

  @Override
  public void openReport(IControllerInfo controllerInfo) {
    Properties configuration = _context.getPreferences();
    // equalsIgnoreCase returns false for a null argument, so a missing key leaves the reporter
    // disabled.
    if ("true".equalsIgnoreCase(configuration.getProperty(ENABLED_KEY))) {
      _compilerFamily = configuration.getProperty("cpptest.compiler.family", "gcc_3_4");

      _reportData = new ReportData();
      String sReportFileVal = configuration.getProperty(REPORT_FILE_KEY);
      if (sReportFileVal != null) {
        _reportData.reportFile = new File(sReportFileVal);
        _console.writeln(Messages
            .getFormatted(Messages.TextReporter_REDIRECTING_TEXT_REPORT_TO, new Object[] {_reportData.reportFile}));
        try {
          // new PrintStream(File) throws FileNotFoundException, which is a subtype of IOException;
          // on failure the session is dropped, so nothing is reported for this session.
          _reportData.out = new PrintStreamReportOut(new PrintStream(_reportData.reportFile));
        } catch (IOException exc) {
          Logger.getLogger().error(exc);
          _console.writeln(Messages.getFormatted(Messages.TextReporter_ERROR_OCCURED, new Object[] {exc}));
          _reportData = null;
        }
      } else {
        _reportData.out = new ConsoleReportOut();
      }

      _defaultFormat = configuration.getProperty(DEFAULT_FORMAT_KEY, DEFAULT_FORMAT_VAL);
      _cachedFormats = new HashMap<String, String>();
      _compilerFormats = new HashMap<String, String>();
      // Each preference whose key starts with the prefix becomes a compiler format; for example,
      // cpptest.report.text.format.gcc_* maps gcc_* to its value. DEFAULT_FORMAT_KEY has no
      // trailing dot, so it never matches the prefix.
      for (Object property : configuration.keySet()) {
        if (((String) property).startsWith(COMPILER_FORMAT_KEY_PREFIX)) {
          _compilerFormats.put(((String) property).substring(COMPILER_FORMAT_KEY_PREFIX.length()),
              configuration.getProperty((String) property));
        }
      }
    } else {
      _reportData = null;
      Logger.getLogger().info("TextReporter disabled (" + ENABLED_KEY + "=true to enable)");
    }
  }

  @Override
  public void reportResult(IResult result, IProgressMonitor progressMonitor) {
    if (_reportData != null && result != null) {
      if (result instanceof IRuleViolation) {
        // A suppressed violation is neither printed nor counted in iStaticViolations.
        if (AttributedResultWrapper.getSuppressionAttr((IRuleViolation) result).isSuppressed()) {
          return;
        }
        _reportData.out.separator();
        final IResultLocation location = ((IRuleViolation) result).getResultLocation();
        final ITestableInput testable = location.getTestableInput();
        String sOwner = AttributedResultWrapper.getAuthorshipAttr((IRuleViolation) result).getAuthor();
        // The owner falls back to N/A when the violation has no author.
        sOwner = sOwner != null ? sOwner : "N/A";
        if (testable instanceof IFileTestableInput) {
          // A testable that is not file-based prints no location block, but it is still counted
          // and can still print its attributes.
          String consoleFormat = getConsoleFormat(_compilerFamily);
          if (consoleFormat != null) {
            final File fileLocation = ((IFileTestableInput) testable).getFileLocation();
            String formattedOutput =
                MessageFormat.format(consoleFormat, fileLocation.getAbsolutePath(),
                    fileLocation.getName(), location.getSourceRange().getStartLine(),
                    ((IRuleViolation) result).getRuleId(), result.getMessage(), sOwner,
                    IStringConstants.LINE_SEPARATOR);
            // split takes the separator as a regular expression; the limit -1 keeps trailing empty
            // strings, so a format ending in {6} also prints a final empty line.
            String[] outputLines =
                formattedOutput.split(IStringConstants.LINE_SEPARATOR, -1);
            for (String line : outputLines) {
              _reportData.out.println(line);
            }
          } else {
            _reportData.out.println(Messages
                .getFormatted(Messages.TextReporter_REPORT_FORMAT_NOT_CONFIGURED,
                    new Object[] {_compilerFamily, COMPILER_FORMAT_KEY_PREFIX + _compilerFamily}));
          }
        }
        // The preference is read again for each violation, and each attribute prints as
        // name=value.
        if ("true".equalsIgnoreCase(_context.getPreferences().getProperty(PRINT_ATTRIBUTES_KEY))) {
          Set<String> attrNames = ((IRuleViolation) result).getAttributeNames();
          for (String sName : attrNames) {
            _reportData.out.println(sName + '=' + ((IRuleViolation) result).getAttribute(sName));
          }
        }
        // The violation counts toward the total whether or not a format line was printed.
        _reportData.iStaticViolations++;
      } else if (result instanceof ISetupResult) {
        // ignore
      } else if (result instanceof ITestCaseExecutionResult) {
        // A code outside the cases below is only logged and is not counted under any status.
        switch (((ITestCaseExecutionResult) result).getResult()) {
        case 8: // passed
          _reportData.iExecutionTotalPassed++;
          break;
        case 16:
        case 64: // failed
          _reportData.iExecutionTotalFailed++;
          break;
        case 32: // skipped
          _reportData.iExecutionTotalSkipped++;
          break;
        default:
          Logger.getLogger().debug("Unsupported test case result: "
              + ((ITestCaseExecutionResult) result).getResult());
          break;
        }

        // When print.all.execution.results is true, the whole result is printed through its
        // toString. Otherwise only the message is printed, followed by path:line for file inputs.
        if ("true".equalsIgnoreCase(
            _context.getPreferences().getProperty(EXECUTION_REPORT_ALL_KEY))) {
          _reportData.out.println(result.toString());
        } else {
          _reportData.out.println(result.getMessage());
          final IResultLocation location = ((ITestCaseExecutionResult) result).getLocation();
          final ITestableInput testable = location.getTestableInput();
          if (testable instanceof IFileTestableInput) {
            _reportData.out.println(((IFileTestableInput) testable).getFileLocation().getPath() + ':'
                + location.getSourceRange().getStartLine());
          }
          _reportData.out.separator();
        }
      } else if (result instanceof IExecutionResult) {
        // These results are grouped by test id so that closeReport can count each distinct test
        // case once.
        final String testCaseId = ((IExecutionResult) result).getTestCaseId();
        final String testId = ((IExecutionResult) result).getTest().getId();
        switch (((IExecutionResult) result).getStatus()) {
          case Passed:
            addExecutedTestIds(_reportData.executionTotalPassed, testId, testCaseId);
            break;
          case Failed:
            addExecutedTestIds(_reportData.executionTotalFailed, testId, testCaseId);
            break;
          // An incomplete result is counted as skipped.
          case Incomplete:
            addExecutedTestIds(_reportData.executionTotalSkipped, testId, testCaseId);
            break;
          default:
            Logger.getLogger().debug("Unsupported test case result: "
                + ((IExecutionResult) result).getStatus());
            break;
          }
      } else if (result instanceof IExecutionViolation) {
        // Execution violations are only counted here; they add to the totals printed by
        // closeReport.
        _reportData.iExecutionFindings++;
      } else if (result instanceof IMetricsResult) {
        // do nothing
      } else if (result instanceof IAnalyzerInfo) {
        final String[] asAnalysisTypes = ((IAnalyzerInfo) result).getAnalysisTypes();
        _analysisTypes.addAll(Arrays.asList(asAnalysisTypes));
      } else {
        // Any other result type prints only when print.all.results is true and its message is not
        // empty; separatorIfNeeded places one separator before the first such message.
        if ("true"
            .equalsIgnoreCase(_context.getPreferences().getProperty(REPORT_ANY_RESULT_KEY))) {
          final String sMessage = result.getMessage();
          if (!UString.isEmptyString(sMessage)) {
            separatorIfNeeded();
            _reportData.out.println(result.getMessage());
          }
        }
      }
    }
  }

  /**
   * Registers testId under the given status map even when no case id is recorded, so the test
   * still counts as one. A null case id, or one equal to the test id, is not added. Because a Set
   * is used, duplicates count once: (t1,null), (t1,c1), (t1,c1) give {t1:{c1}}, which counts as 1.
   * A test reported under two statuses is counted in each.
   */
  private void addExecutedTestIds(Map<String, Set<String>> executedTests, String testId, String testCaseId) {
    Set<String> testCaseIds = executedTests.get(testId);
    if(testCaseIds == null) {
      executedTests.put(testId, testCaseIds = new HashSet<String>());
    }
    if(testCaseId != null && !testId.equals(testCaseId)) {
      testCaseIds.add(testCaseId);
    }
  }

  int count(Map<String, Set<String>> executedTests, int add) {
    int result = add;
    for(Map.Entry<String, Set<String>> entry : executedTests.entrySet()) {
      final int testIdsCount = entry.getValue().size();
      // A test with no recorded test case ids counts as one; otherwise each distinct case id
      // counts once. Example: {t1: {}, t2: {c1, c2}} gives 1 + 2 = 3. The add argument is added
      // to the total.
      result += testIdsCount == 0 ? 1 : testIdsCount;
    }
    return result;
  }

  @Override
  public void closeReport(IProgressMonitor progressMonitor) {
    if (_reportData != null) {
      // When output goes to a file, this separator adds nothing if the last line was already
      // blank.
      _reportData.out.separator();
      if ("true".equalsIgnoreCase(_context.getPreferences().getProperty(PRINT_CONFIGURATION_KEY))) {
        // Each preference entry prints through Map.Entry.toString, as key=value.
        for (Iterator<Map.Entry<Object, Object>> iter =
            _context.getPreferences().entrySet().iterator(); iter.hasNext();) {
          _reportData.out.println(iter.next().toString());
        }
        _reportData.out.separator();
      }
      // The mode defaults to full, and off skips the whole summary. Any other value, auto
      // included, prints a section only when its analysis type was announced or its count is above
      // zero.
      final String sSummaryMode =
          _context.getPreferences().getProperty(SUMMARY_KEY, SUMMARY_FULL);
      if (!SUMMARY_OFF.equalsIgnoreCase(sSummaryMode)) {
        boolean bFullSummary = SUMMARY_FULL.equalsIgnoreCase(sSummaryMode);

        if (bFullSummary || _analysisTypes.contains("static")
            || _reportData.iStaticViolations > 0) {
          _reportData.out.println(
              Messages.getFormatted(Messages.TextReporter_SA_VIOLATIONS,
                  new Object[] {Integer.valueOf(_reportData.iStaticViolations)}), MessageSeverity.HIGH);
        }

        // Test counts and both coverage sections sit inside this block, so they print only when
        // the execution section does.
        if (bFullSummary || _analysisTypes.contains("execution")
            || _reportData.iExecutionFindings > 0) {
          _reportData.out.println(Messages.getFormatted(Messages.TextReporter_UT_VIOLATIONS,
              new Object[] {Integer.valueOf(_reportData.iExecutionFindings)}), MessageSeverity.HIGH);
          // Per-status totals combine the id maps with the i* counters fed by
          // ITestCaseExecutionResult, which are passed to count.
          int executionTotal = count(_reportData.executionTotalFailed, _reportData.iExecutionTotalFailed) +
              count(_reportData.executionTotalPassed, _reportData.iExecutionTotalPassed) +
              count(_reportData.executionTotalSkipped, _reportData.iExecutionTotalSkipped);

          _reportData.out.println(Messages.getFormatted(Messages.TestReporter_EXECUTED_TEST_CASES,
              new Object[] {Integer.valueOf(executionTotal)}));
          // Per-status lines print only when at least one test case ran; count is called again for
          // each line, giving the same values used in the total.
          if (executionTotal > 0) {
            _reportData.out.println("  " + Messages.getFormatted(Messages.TestReporter_PASSED,
                new Object[] {Integer.valueOf(count(_reportData.executionTotalPassed, _reportData.iExecutionTotalPassed))}),
                MessageSeverity.HIGH);
            _reportData.out.println("  " + Messages.getFormatted(Messages.TestReporter_FAILED,
                new Object[] {Integer.valueOf(count(_reportData.executionTotalFailed, _reportData.iExecutionTotalFailed))}),
                MessageSeverity.HIGH);
            final int skipped = count(_reportData.executionTotalSkipped, _reportData.iExecutionTotalSkipped);
            if(!_isPublishingToDTPFromProfessional || skipped > 0) {
              _reportData.out.println("  " + Messages.getFormatted(Messages.TestReporter_SKIPPED,
                  new Object[] {Integer.valueOf(skipped)}), MessageSeverity.HIGH);
            }
          }

          // A null result, meaning no coverage service or session manager, prints nothing. Zero
          // coverable lines prints the no-coverage message only when line coverage is enabled in
          // the preferences.
          CoverageInfo lineCoverageInfo = prepareCoverageInfo("LC");
          if (lineCoverageInfo != null) {
            if (lineCoverageInfo.getCoverable() == 0) {
              if ("true".equalsIgnoreCase(_context.getPreferences()
                  .getProperty("cpptest.analyzer.coverage.line.enabled"))) {
                _reportData.out.println(Messages.TextTeporter_NO_LINE_COVERAGE,
                    MessageSeverity.HIGH);
              }
            } else {
              // Coverable is non-zero in this branch; the percent comes from
              // UMath.roundedPercent(covered, coverable).
              _reportData.out.println(Messages.getFormatted(Messages.TextReporter_LINE_COVERAGE,
                  new Object[] {Integer.valueOf(lineCoverageInfo.getCovered()),
                  Integer.valueOf(lineCoverageInfo.getCoverable()),
                  Integer.valueOf(lineCoverageInfo.getCoveragePercent())}), MessageSeverity.HIGH);
            }
          }

          CoverageInfo decisionCoverageInfo = prepareCoverageInfo("DC");
          if (decisionCoverageInfo != null) {
            if (decisionCoverageInfo.getCoverable() == 0) {
              if ("true".equalsIgnoreCase(_context.getPreferences()
                  .getProperty("cpptest.analyzer.coverage.decision.enabled"))) {
                _reportData.out.println(Messages.TextTeporter_NO_DECISION_COVERAGE,
                    MessageSeverity.HIGH);
              }
            } else {
              _reportData.out.println(Messages.getFormatted(Messages.TextReporter_DECISION_COVERAGE,
                  new Object[] {Integer.valueOf(decisionCoverageInfo.getCovered()),
                  Integer.valueOf(decisionCoverageInfo.getCoverable()),
                  Integer.valueOf(decisionCoverageInfo.getCoveragePercent())}), MessageSeverity.HIGH);
            }
          }
        }
        // The closing separator is written only when the summary is not off.
        _reportData.out.separator(MessageSeverity.HIGH);
      }

      Date rightNow = new Date(System.currentTimeMillis());
      // The timestamp uses SimpleDateFormat, so it is formatted in the default time zone.
      String sTime = new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(rightNow);
      // The total counts static violations and execution findings; test failures are not included.
      int totalViolations = _reportData.iStaticViolations + _reportData.iExecutionFindings;
      _reportData.out.println(
          Messages.getFormatted(Messages.TextReporter_TOTAL_VIOLATIONS_REPORT_GENERATED,
              new Object[] {Integer.valueOf(totalViolations), sTime}));
      // The output is closed before the file path is announced; for console output, close does
      // nothing.
      _reportData.out.close();
      if (_reportData.reportFile != null) {
        String path = null;
        try {
          // If the canonical path cannot be resolved, the absolute path is used instead.
          path = _reportData.reportFile.getCanonicalPath();
        } catch (IOException e) {
          path = _reportData.reportFile.getAbsolutePath();
        }
        _console.writeln(
            Messages.getFormatted(Messages.TextReporter_TEXT_REPORT_AVAILABLE_IN, new Object[] {path}),
            MessageSeverity.HIGH);
      }
      // Clearing the session makes a second closeReport a no-op, and the next openReport builds
      // fresh state.
      _reportData = null;
      _cachedFormats = null;
      _compilerFormats = null;
    }
  }

  /**
   * Returns null when the coverage service or its session manager is unavailable; otherwise it
   * wraps the total metric of the requested coverage type.
   */
  private CoverageInfo prepareCoverageInfo(String coverageType) {
    ICoverageService coverageService = ServiceUtil.getService(ICoverageService.class, _context);
    if (coverageService == null) {
      return null;
    }
    ICoverageSessionManager coverageManager = coverageService.getSessionManager();
    if (coverageManager == null) {
      return null;
    }
    ICoverageMetricsProvider staProv = coverageManager.getMetricsProvider(coverageType);
    CoverageMetric staMetric = staProv.getTotalMetric();
    // getTotal becomes coverable and getNum becomes covered, matching the (coverable, covered)
    // order of the CoverageInfo constructor.
    return new CoverageInfo(staMetric.getTotal(), staMetric.getNum());
  }

  /**
   * Resolves a format in this order: the cache, an exact key, the first wildcard key that matches,
   * then _defaultFormat. HashMap iteration order is unspecified, so if several patterns match,
   * which one wins is not fixed. The result, including the default, is cached; for example,
   * gcc_3_4 with only the key gcc_* resolves to that key's value.
   */
  private String getConsoleFormat(String compilerFamily) {
    String format = _cachedFormats.get(compilerFamily);
    if (format != null) {
      return format;
    }
    format = _compilerFormats.get(compilerFamily);
    if (format == null) {
      // try wildcards
      for (Map.Entry<String, String> entry : _compilerFormats.entrySet()) {
        if (wildcardMatch(compilerFamily, entry.getKey())) {
          format = entry.getValue();
          break;
        }
      }
    }
    if (format == null) {
      Logger.getLogger().debug(
          "Compiler-specific report format not configured for " + compilerFamily +
          " - using default one.");
      format = _defaultFormat;
    }
    _cachedFormats.put(compilerFamily, format);
    return format;
  }

  /**
   * bAnyResult ensures that only the first catch-all message gets a separator before it.
   */
  private void separatorIfNeeded() {
    if (!_reportData.bAnyResult) {
      _reportData.out.separator();
      _reportData.bAnyResult = true;
    }
  }

  /**
   * Only ? and * are translated to regex; other regex characters in the pattern keep their regex
   * meaning, and matches requires the whole name to match. Example: gcc_* becomes gcc_.*, which
   * matches gcc_3_4, while the pattern gcc does not.
   */
  private static boolean wildcardMatch(final String compilerFamily, final String wildcardPattern) {
    String wildcard2regexp = wildcardPattern.replace("?", ".").replace("*", ".*");
    return compilerFamily.matches(wildcard2regexp);
  }

  /**
   * Immutable pair of coverable and covered counts for one coverage type.
   */
  private static class CoverageInfo {

    private final int _coverable;
    private final int _covered;

    public CoverageInfo(int coverable, int covered) {
      _coverable = coverable;
      _covered = covered;
    }

    public int getCoveragePercent() {
      return UMath.roundedPercent(getCovered(), getCoverable());
    }

    public int getCoverable() {
      return _coverable;
    }

    public int getCovered() {
      return _covered;
    }
  }

  /**
   * Each getService call builds a new, independent TextReporter for the given context.
   */
  public static class ReporterFactory implements IResultReporterService.Factory {

    public IResultReporterService getService(IParasoftServiceContext context) {
      return new TextReporter(context);
    }
  }

  /**
   * Counters and output for one open/close session. The i* test counters come from
   * ITestCaseExecutionResult, and the three maps, keyed by test id, come from IExecutionResult.
   */
  private static class ReportData {

    IReportOut out = null;
    File reportFile = null;
    int iExecutionFindings = 0;
    int iStaticViolations = 0;
    int iExecutionTotalFailed = 0;
    int iExecutionTotalPassed = 0;
    int iExecutionTotalSkipped = 0;
    Map<String, Set<String>> executionTotalFailed = new HashMap<String, Set<String>>();
    Map<String, Set<String>> executionTotalPassed = new HashMap<String, Set<String>>();
    Map<String, Set<String>> executionTotalSkipped = new HashMap<String, Set<String>>();
    boolean bAnyResult = false;
  }

  static public final String ENABLED_KEY = "cpptest.report.text.enabled";
  static public final String REPORT_FILE_KEY = "cpptest.report.text.file";
  static public final String DEFAULT_FORMAT_KEY = "cpptest.report.text.format";
  static public final String COMPILER_FORMAT_KEY_PREFIX = "cpptest.report.text.format.";
  static public final String PRINT_CONFIGURATION_KEY = "cpptest.report.text.print.config";
  static public final String PRINT_ATTRIBUTES_KEY = "cpptest.report.text.print.attributes";
  static public final String REPORT_ANY_RESULT_KEY = "cpptest.report.text.print.all.results";
  static public final String EXECUTION_REPORT_ALL_KEY = "cpptest.report.text.print.all.execution.results";
  /**
   * Prints rule id and message on one line, then the absolute path and start line on the next;
   * reportResult lists what each argument number holds.
   */
  static public final String DEFAULT_FORMAT_VAL = "{3}: {4}{6}{0}: {2,number,#}{6}";
  static public final String SUMMARY_KEY = "cpptest.report.text.print.summary";
  static public final String SUMMARY_FULL = "full";
  static public final String SUMMARY_AUTO = "auto";
  static public final String SUMMARY_OFF = "off";

  private interface IReportOut {

    /**
     * Prints text line to out.
     */
    public void println(String sText);

    /**
     * Prints separator line to out.
     */
    public void separator();

    /**
     * Prints text line to out with the given severity.
     */
    public void println(String sText, MessageSeverity severity);

    /**
     * Prints separator line to out with the given severity.
     */
    public void separator(MessageSeverity severity);

    /**
     * Closes the stream if necessary.
     */
    public void close();
  }

  /**
   * An inner class, so it writes through the enclosing reporter's _console; close does nothing
   * because this class does not own the console.
   */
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

    public void close() {
    }
  }

  /**
   * Writes to a file stream, ignores severity, and tracks the last printed line so that
   * consecutive separators produce only one blank line.
   */
  private static class PrintStreamReportOut implements IReportOut {

    private final PrintStream _stream;
    private String _sLastLine = null;

    PrintStreamReportOut(PrintStream stream) {
      _stream = stream;
    }

    public void println(String sText) {
      _stream.println(sText);
      _sLastLine = sText;
    }

    public void separator() {
      // _sLastLine starts as null, so the first separator prints a blank line. After println("a"),
      // two separator calls still give just one blank line.
      if (!"".equals(_sLastLine)) {
        _stream.println();
        _sLastLine = "";
      }
    }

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
}
