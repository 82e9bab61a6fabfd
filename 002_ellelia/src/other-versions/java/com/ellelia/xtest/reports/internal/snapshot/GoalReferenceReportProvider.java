/*
 * Checks whether a goal reference report is configured and reachable, then loads the
 * rule-violation hashes from it. isActive must run first: it reads the preference, resolves it to
 * a local file URL or a remote URL whose stream opens, and stores that URL in the instance.
 * calculateGoalReferenceReport needs that stored URL and throws without it. It walks the report's
 * violations, collects the rule violations, and then reports success on the console or raises a
 * problem. A problem is printed to the console at most once per service context through a
 * context-local flag, but it is recorded as a setup problem every time.
 */
package com.ellelia.xtest.reports.internal.snapshot;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Set;

public class GoalReferenceReportProvider implements IGoalReferenceReportProvider {

  /*
   * FIELDS
   */
  private final IParasoftServiceContext _context;
  /**
   * Null until isActive resolves the preference, and read by calculateGoalReferenceReport as its
   * precondition.
   */
  private URL _reportUrl = null;

  /**
   * Context-local flag key that limits the console problem message to one print per service
   * context.
   */
  private static final String REFERENCE_REPORT_LOCATION_PRINTED_KEY = "reference.report.location.printed.key"; //$NON-NLS-1$

  /*
   * CONSTRUCTORS
   */

  public GoalReferenceReportProvider( IParasoftServiceContext context ) {
    _context = context;
  }

  /*
   * METHODS
   */

  public boolean isActive() {
    Properties preferences = _context.getPreferences();
    String sRefReport = preferences.getProperty( "goal.ref.report.file" ); //$NON-NLS-1$
    // The path is canonicalized before validation. An invalid or unset value makes the provider
    // inactive without any console message or setup problem.
    sRefReport = PreferenceUtil.canonicalize( sRefReport, null );
    if( !PreferenceUtil.validate( sRefReport ) ) {
      return false;
    }

    // Resolution failures are only logged here; the null check below produces the user-visible
    // message.
    try {
      _reportUrl = getRefReportURL( sRefReport );
    }
    catch( MalformedURLException e ) {
      Logger.getLogger().warn( "Specified reference report is not a file: " + sRefReport ); //$NON-NLS-1$
    }
    catch( IOException e ) {
      Logger.getLogger().warn( "Could not localize reference report: " + sRefReport ); //$NON-NLS-1$
    }
    // A URL that could not be resolved gives a high-severity console message, once per context,
    // and a setup problem, and the provider reports itself inactive.
    if( _reportUrl == null ) {
      String msg = NLS.getFormatted( Messages.REFERENCE_REPORT_FILE_NOT_EXISTS, new Object[] { sRefReport } );
      notifyReferenceReportProblem( msg, _context );
      return false;
    }
    return true;
  }

  /**
   * An existing regular file is turned into a file URL without being opened. Any other string is
   * parsed as a URL and opened once, so a missing relative path or a string without a known
   * protocol fails with MalformedURLException.
   */
  URL getRefReportURL( String sRefReport ) throws IOException {
    URL refReportUrl = null;
    File refReportFile = new File( sRefReport );
    if( refReportFile.isFile() ) {
      refReportUrl = refReportFile.toURI().toURL();
    }
    else {
      refReportUrl = new URL( sRefReport );
      checkConnection( refReportUrl );
    }
    return refReportUrl;
  }

  private static void checkConnection( URL refReportUrl ) throws IOException {
    // The stream is opened only to prove the resource is reachable and is closed right away; an
    // IOException from opening propagates to the caller.
    refReportUrl.openStream().close();
  }

  public IGoalReferenceReport calculateGoalReferenceReport() throws ResultsException {
    // Guards against calls made before a successful isActive.
    if( _reportUrl == null ) {
      throw new ResultsException( "Reference report for snapshot not provided." ); //$NON-NLS-1$
    }

    ReferenceReportImportPreferences importPrefs = new ReferenceReportImportPreferences( _reportUrl );
    DefaultLocationMatcher locationMatcher = new DefaultLocationMatcher();

    ReferenceReportViolationHashes refReportIds = new ReferenceReportViolationHashes();

    ReportViolationsIterator violIter = new ReportViolationsIterator( importPrefs, locationMatcher,
        ITestIdentifierService.IDENTITY_ADAPTER, _context, EmptyProgressMonitor.getInstance() );
    // Each step is timed, and the finally block stops the meter even when next() or adding a
    // violation throws.
    for( ; violIter.hasNext(); ) {
      PerformanceMeter meter = ReportsProfiler.getMeter( ReferenceReportViolationHashes.class,
          "ReferenceReportViolationHashes.addToGoalReferenceReport" ); //$NON-NLS-1$
      meter.start();
      try {
        IViolation violation = violIter.next();
        // Only rule violations contribute hashes; other kinds of violation are read and skipped.
        if( violation instanceof IRuleViolation ) {
          refReportIds.addToReferenceReport( (IRuleViolation)violation );
        }
      }
      finally {
        meter.stop();
      }
    }

    // The iterator's error message is checked only after iteration. The hashes collected so far
    // are returned even when an error was reported.
    String errorMessage = violIter.getErrorMessage();
    if( errorMessage != null ) {
      Logger.getLogger().warn( "Error while processing reference report: " + errorMessage ); //$NON-NLS-1$
      String msg = NLS.getFormatted( Messages.REFERENCE_REPORT_NOT_LOADED, new Object[] { errorMessage } );
      notifyReferenceReportProblem( msg, _context );
    }
    else {
      IConsole console = ConsoleServiceUtil.getConsoleSafe( _context );
      String msg = NLS.getFormatted( Messages.REFERENCE_REPORT_LOADED, new Object[] { _reportUrl.toExternalForm() } );
      console.writeln( msg, MessageSeverity.LOW );
    }

    return refReportIds;
  }

  /**
   * Synchronized on the provider instance. The printed flag is stored in the context, so providers
   * sharing one context print the message only once, while each call still records a setup
   * problem.
   */
  private synchronized void notifyReferenceReportProblem( String msg, IParasoftServiceContext context ) {
    boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData( context, REFERENCE_REPORT_LOCATION_PRINTED_KEY );
    if( !bInfoPrinted ) {
      IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
      console.writeln( msg, MessageSeverity.HIGH );
      ServiceContextLocalData.addContextData( context, REFERENCE_REPORT_LOCATION_PRINTED_KEY, Boolean.TRUE );
    }
    SetupProblemsUtil.reportSetupProblem( new ReferenceReportProblem( msg ), context );
  }

  /*
   * NESTED TYPES
   */

  private static final class ReferenceReportProblem extends AbstractSetupProblem {

    private static final String PROBLEM_TYPE = "Reference Report File"; //$NON-NLS-1$

    /**
     * Message shown as the single error of this problem.
     */
    private final String _message;

    /**
     * Passes a fixed problem type, a localized description and the value 2 to the base setup
     * problem.
     */
    protected ReferenceReportProblem( String sMessage ) {
      super( PROBLEM_TYPE, Messages.REFERENCE_REPORT_FILE_PROBLEM, 2 );
      _message = sMessage;
    }

    public String[] getErrors() {
      return new String[] { _message };
    }

  }

  /**
   * Import preferences for reading the reference report. Only the URL varies. Suppressions are
   * enabled, author, severities, priorities, due date and project filters are null, and the filter
   * id and limit are fixed at 0 and -1.
   */
  private static class ReferenceReportImportPreferences implements IImportPreferences {

    private final URL _reportUrl;

    ReferenceReportImportPreferences( URL reportUrl ) {
      _reportUrl = reportUrl;
    }

    public String getImportType() {
      return "report.import"; //$NON-NLS-1$
    }

    public URL getReportURL() {
      return _reportUrl;
    }

    public String getAuthor() {
      return null;
    }

    public boolean isSuppressionsEnabled() {
      return true;
    }

    public int[] getSeverities() {
      return null;
    }

    public int[] getPriorities() {
      return null;
    }

    public int getFilterId() {
      return 0;
    }

    public String getDueDate() {
      return null;
    }

    public Set<String> getProjectIds() {
      return null;
    }

    public Set<String> getProjectDirNames() {
      return null;
    }

    public int getLimit() {
      return -1;
    }
  }
}
