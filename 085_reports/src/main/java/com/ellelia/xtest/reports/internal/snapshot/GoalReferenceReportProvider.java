package com.ellelia.xtest.reports.internal.snapshot;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.problems.AbstractSetupProblem;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.reports.internal.ReportsProfiler;
import com.ellelia.xtest.reports.internal.importers.xml.ReportViolationsIterator;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.snapshot.IGoalReferenceReport;
import com.ellelia.xtest.results.snapshot.IGoalReferenceReportProvider;
import com.ellelia.xtest.results.snapshot.ReferenceReportViolationHashes;
import com.ellelia.xtest.results.xapi.ResultsException;
import com.ellelia.xtest.results.xapi.xml.DefaultLocationMatcher;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Set;

/**
 * Provides goal reference report when taking a snapshot and calculating goal delta.<br>
 * Goal reference report location is expected to be passed through {@code goal.ref.report.file} preference.
 */
public class GoalReferenceReportProvider implements IGoalReferenceReportProvider {

  private final IParasoftServiceContext _context;
  /**
   * Set by isActive and read by calculateGoalReferenceReport, so both must run on the same
   * instance with isActive first; otherwise calculateGoalReferenceReport throws.
   */
  private URL _reportUrl = null;

  /**
   * Context data key marking that a reference report problem was already written to the console
   * for that context.
   */
  private static final String REFERENCE_REPORT_LOCATION_PRINTED_KEY = "reference.report.location.printed.key";

  /**
   * Constructs {@link GoalReferenceReportProvider}.
   *
   * @param context context used to obtain taking snapshot process prerequisites
   */
  public GoalReferenceReportProvider(IParasoftServiceContext context) {
    _context = context;
  }

  /**
   * Checks whether a goal reference report is expected to be loaded when taking a snapshot and calculating goal delta.
   * If so, validates {@code goal.ref.report.file} preference, which holds reference report location.<br>
   * If goal reference report is expected to be loaded and its location is valid (points to an existing file/report)
   * then {@code true} is returned, otherwise false is returned.<br>
   * A setup problem is also reported via
   * {@link com.ellelia.xtest.common.problems.SetupProblemsUtil#reportSetupProblem}
   * when {@code goal.ref.report.file} preference is set, but doesn't point to accessible file/report.
   * @return {@code true} when goal reference report location is valid, {@code false} otherwise
   */
  @Override
  public boolean isActive() {
    Properties preferences = _context.getPreferences();
    String referencedReport = preferences.getProperty("goal.ref.report.file");

    // No preference means no goal reference report is expected; this is not a setup problem and
    // nothing is reported.
    if (referencedReport == null) {
      return false;
    }

    // MalformedURLException extends IOException, so its catch must stay first or the code would
    // not compile. It is thrown when the text is neither an existing file nor a URL, e.g. a
    // relative path to a missing file.
    try {
      _reportUrl = validateRefReportLocation(referencedReport);
    } catch (MalformedURLException e) {
      Logger.getLogger().warn("Specified reference report is not a file: " + referencedReport);
    } catch (IOException e) {
      Logger.getLogger().warn("Could not localize reference report: " + referencedReport);
    }

    // Reached when validation threw. The console message is written once per context, but a setup
    // problem is reported on every failing call.
    if (_reportUrl == null) {
      String msg = NLS.getFormatted(Messages.REFERENCE_REPORT_FILE_NOT_EXISTS, referencedReport);
      notifyReferenceReportProblem(msg, _context);
      return false;
    }

    return true;
  }

  /**
   * An existing regular file wins; any other text must parse as a URL that can be opened. Never
   * returns null: failure is signalled by MalformedURLException or IOException.
   */
  URL validateRefReportLocation(String referencedReport) throws IOException {
    URL refReportUrl = null;
    File refReportFile = new File(referencedReport);
    if (refReportFile.isFile()) {
      refReportUrl = refReportFile.toURI().toURL();
    } else {
      refReportUrl = new URL(referencedReport);
      checkConnection(refReportUrl);
    }
    return refReportUrl;
  }

  private static void checkConnection(URL refReportUrl) throws IOException {
    // only checks that the report can be opened
    try (InputStream stream = refReportUrl.openStream()) {
    }
  }

  /**
   * When successful returns {@link IGoalReferenceReport} implemented as {@link ReferenceReportViolationHashes}
   * containing hashes of rule violations read from report provided by {@code goal.ref.report.file} preference.
   *
   * @return {@link IGoalReferenceReport} implemented as {@link ReferenceReportViolationHashes}
   * @throws ResultsException if reference report location was not provided
   */
  public IGoalReferenceReport calculateGoalReferenceReport() throws ResultsException {
    // Guards against a call without a prior successful isActive.
    if (_reportUrl == null) {
      throw new ResultsException("Reference report for snapshot not provided.");
    }
    ReferenceReportImportPreferences importPrefs = new ReferenceReportImportPreferences(_reportUrl);
    DefaultLocationMatcher matcher = new DefaultLocationMatcher();

    ReferenceReportViolationHashes refReportIds = new ReferenceReportViolationHashes();
    ReportViolationsIterator violIter = new ReportViolationsIterator(
        importPrefs, matcher, ITestIdentifierService.IDENTITY_ADAPTER, _context, EmptyProgressMonitor.getInstance());
    // Each violation is timed separately; the finally block stops the meter even when next() or
    // adding the hash throws.
    while (violIter.hasNext()) {
      PerformanceMeter meter = ReportsProfiler.getMeter(ReferenceReportViolationHashes.class,
          "ReferenceReportViolationHashes.addToGoalReferenceReport");
      meter.start();
      try {
        IViolation violation = violIter.next();
        // Only rule violations contribute hashes; other violation kinds are read and dropped.
        if (violation instanceof IRuleViolation) {
          refReportIds.addToReferenceReport((IRuleViolation)violation);
        }
      } finally {
        meter.stop();
      }
    }

    // Read errors come back through the iterator rather than as exceptions, so the hashes gathered
    // before the error are still returned, possibly none.
    String errorMessage = violIter.getErrorMessage();
    if (errorMessage != null) {
      Logger.getLogger().warn("Error while processing reference report: " + errorMessage);
      String msg = NLS.getFormatted(Messages.REFERENCE_REPORT_NOT_LOADED, errorMessage);
      notifyReferenceReportProblem(msg, _context);
    } else {
      IConsole console = ConsoleServiceUtil.getConsoleSafe(_context);
      String msg = NLS.getFormatted(Messages.REFERENCE_REPORT_LOADED, _reportUrl.toExternalForm());
      console.writeln(msg, MessageSeverity.LOW);
    }

    return refReportIds;
  }

  /**
   * synchronized makes the check and set of the printed flag atomic for calls on this instance, so
   * the console line appears at most once per context.
   */
  private synchronized void notifyReferenceReportProblem(String msg, IParasoftServiceContext context) {
    final boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData(context, REFERENCE_REPORT_LOCATION_PRINTED_KEY);
    if (!bInfoPrinted) {
      IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
      console.writeln(msg, MessageSeverity.HIGH);
      ServiceContextLocalData.addContextData(context, REFERENCE_REPORT_LOCATION_PRINTED_KEY, Boolean.TRUE);
    }
    SetupProblemsUtil.reportSetupProblem(new ReferenceReportProblem(msg), context);
  }

  /**
   * Problem informing that reference report for snapshot is either specified wrongly or was not loaded.
   */
  private static final class ReferenceReportProblem extends AbstractSetupProblem {

    private static final String PROBLEM_TYPE = "Reference Report File"; //$NON-NLS-1$
    private final String _message;

    protected ReferenceReportProblem(String sMessage) {
      super(PROBLEM_TYPE, Messages.REFERENCE_REPORT_FILE_PROBLEM, 2);
      _message = sMessage;
    }

    public String[] getErrors() {
      return new String[]{_message};
    }
  }

  /*
   * Inner classes
   */
  private static class ReferenceReportImportPreferences implements IImportPreferences {
    private final URL _reportUrl;

    ReferenceReportImportPreferences(URL reportUrl) {
      _reportUrl = reportUrl;
    }

    @Override
    public String getImportType() {
      return "report.import";
    }

    @Override
    public URL getReportURL() {
      return _reportUrl;
    }

    @Override
    public String getAuthor() { // $ANALYSIS-IGNORE
      return null;
    }

    @Override
    public boolean isSuppressionsEnabled() {
      return true;
    }

    /**
     * Every id other than ICodingStandardsViolation is rejected, so only coding standards results
     * are imported.
     */
    public boolean isResultIdEnabled(String sResultId) {
      return "ICodingStandardsViolation".equals(sResultId);
    }

    @Override
    public int[] getSeverities() {
      return null;
    }

    @Override
    public int[] getPriorities() {
      return null;
    }

    @Override
    public int getFilterId() {
      return 0;
    }

    @Override
    public String getDueDate() { // $ANALYSIS-IGNORE
      return null;
    }

    @Override
    public Set<String> getProjectIds() {
      return null;
    }

    @Override
    public Set<String> getProjectDirNames() {
      return null;
    }

    @Override
    public int getLimit() {
      return -1;
    }
  }
}
