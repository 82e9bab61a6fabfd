/*
 * Writes rule violations that are not suppressed to a CSV file, one row per violation, with the
 * columns File, Line, Message, RuleId and Owner. The host calls openReport first, which reads
 * preferences and opens the file, then reportResult for each result, then closeReport to close the
 * file. The three methods share the _reportData field. When it is null, because the reporter is
 * disabled, the file could not be opened or the report is closed, the other methods do nothing.
 * ReporterFactory builds one reporter per service context.
 */
package com.ellelia.xtest.cpp.reporter.csv;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.cpp.api.results.AttributedResultWrapper;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class CSVReporter implements IResultReporterService
{
  /**
  * Creates the CSV report service
  */
  public CSVReporter( IParasoftServiceContext context_ )
  {
    _context = context_;
    // The console is fetched once here and reused for the status messages written by openReport
    // and closeReport.
    _console = ConsoleServiceUtil.getConsoleSafe( _context );
  }

  @Override
  public String getId()
  {
    // The fully qualified class name serves as the service id, so every instance reports the same
    // id.
    return getClass().getName();
  }

  /*
  * (non-Javadoc)
  * @see com.ellelia.xtest.results.api.IResultReporterService#openReport(com.ellelia.xtest.services.api.IControllerInfo)
  */
  @Override
  public void openReport( IControllerInfo controllerInfo_ )
  {
    // Only the value true, in any letter case, enables the report; any other value leaves
    // _reportData null, so nothing is written.
    if( "true".equalsIgnoreCase( _context.getPreferences().getProperty( ENABLED_KEY ) ) ) { //$NON-NLS-1$
      _reportData = new ReportData();
      // The separator defaults to a comma and is inserted as given, so a value of several
      // characters is written whole between every pair of columns.
      _reportData.sSeparator = _context.getPreferences().getProperty( SEPARATOR_KEY, "," ); //$NON-NLS-1$

      // A relative path such as the default report.csv resolves against the process working
      // directory.
      _reportData.reportFile = new File( _context.getPreferences().getProperty( REPORT_FILE_KEY, "report.csv" ) ); //$NON-NLS-1$

      _console.writeln( Messages.getFormatted( Messages.CSVReporter_REDIRECTING_CSV_REPORT_TO, new Object[] { _reportData.reportFile } ) );
      try {
        // Opening the stream creates the file or truncates an existing one, and the header row
        // then uses the same separator as the data rows.
        _reportData.stream = new PrintStream( _reportData.reportFile );
        _reportData.stream.println( "File" + _reportData.sSeparator + "Line" + _reportData.sSeparator + "Message" + _reportData.sSeparator + "RuleId" + _reportData.sSeparator + "Owner" ); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
      }
      catch( IOException exc ) {
        Logger.getLogger().error( exc );
        _console.writeln( Messages.getFormatted( Messages.CSVReporter_ERROR_OCCURED_NO_REPORT_GENERATED, new Object[] { exc } ) );

        // Clearing the data turns later reportResult and closeReport calls into no-ops instead of
        // letting them use a stream that never opened.
        _reportData = null;
      }
    }
    else {
      _reportData = null;
      Logger.getLogger().info( "CSVReporter disabled (cpptest.report.csv.enabled=true to enable)" ); //$NON-NLS-1$
    }
  }

  /*
  * (non-Javadoc)
  * @see com.ellelia.xtest.results.api.IResultReporterService#reportResult(com.ellelia.xtest.results.api.IResult, com.ellelia.xtest.common.api.progress.IProgressMonitor)
  */
  @Override
  public void reportResult( IResult result_, @SuppressWarnings( "unused" ) IProgressMonitor monitor_ )
  {
    // Results that are not rule violations are ignored, as are calls made before openReport or
    // after closeReport.
    if( _reportData != null && result_ instanceof IRuleViolation ) {
      IRuleViolation violation = (IRuleViolation)result_;
      // Violations marked as suppressed are left out of the CSV.
      if( !AttributedResultWrapper.getSuppressionAttr( violation ).isSuppressed() ) {

        final StringBuffer buffer = new StringBuffer();
        final IResultLocation location = violation.getResultLocation();
        final ITestableInput testable = location.getTestableInput();

        // Only file-based inputs give a path and a line; other inputs get N/A in both columns, so
        // every row keeps five columns.
        if( testable instanceof IFileTestableInput ) {
          buffer.append( quoteString( ( (IFileTestableInput)testable ).getFileLocation().getPath() ) ).append( _reportData.sSeparator ); // File

          // The line is the start line of the violation's source range, written unquoted.
          buffer.append( location.getSourceRange().getStartLine() ).append( _reportData.sSeparator ); // Line
        }
        else {
          buffer.append( "N/A" ).append( _reportData.sSeparator ); //$NON-NLS-1$
          buffer.append( "N/A" ).append( _reportData.sSeparator ); //$NON-NLS-1$
        }

        // The message and owner go through quoteString, so a separator or quote inside them stays
        // within one column; the rule id is written as is.
        buffer.append( quoteString( violation.getMessage() ) ).append( _reportData.sSeparator ); // Message

        buffer.append( violation.getRuleId() ).append( _reportData.sSeparator ); // RuleId

        buffer.append( quoteString( AttributedResultWrapper.getAuthorshipAttr( violation ).getAuthor() ) ); // Owner

        // println ends the row with the platform line separator.
        _reportData.stream.println( buffer.toString() );
      }
    }
  }

  /*
  * (non-Javadoc)
  * @see com.ellelia.xtest.results.api.IResultReporterService#closeReport(com.ellelia.xtest.common.api.progress.IProgressMonitor)
  */
  @Override
  public void closeReport( @SuppressWarnings( "unused" ) IProgressMonitor monitor_ )
  {
    if( _reportData != null ) {
      // The file location is announced before closing, closing flushes any buffered rows, and
      // clearing _reportData makes a second closeReport do nothing.
      _console.writeln( Messages.getFormatted( Messages.CSVReporter_CSV_REPORT_AVAILABLE_IN, new Object[] { _reportData.reportFile } ) );
      _reportData.stream.close();
      _reportData = null;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  // Helpers
  //

  /**
   * Prepares string to be exported.
   * @param toQuote_ String to be exported.
   * @return Possibly quoted string.
   */
  private static String quoteString( String toQuote_ )
  {
    // Returns null for null and an empty string unchanged; any other text is wrapped in double
    // quotes with each embedded quote doubled, so He said "hi" becomes "He said ""hi""".
    String quoted = null;
    if( toQuote_ != null ) {
      final int length = toQuote_.length();
      if( length < 1 ) {
        return toQuote_;
      }
      final StringBuilder sbOut = new StringBuilder();
      sbOut.append( '"' );
      for( int i = 0; i < length; i++ ) {
        final char c = toQuote_.charAt( i );
        if( c == '"' ) {
          sbOut.append( '"' );
        }
        sbOut.append( c );
      }
      sbOut.append( '"' );
      quoted = sbOut.toString();
    }
    return quoted;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  // Fields
  //

  private final IParasoftServiceContext _context;
  /**
   * Null whenever no report is open; only a successful openReport sets it.
   */
  private ReportData _reportData = null;
  private final IConsole _console;

  /**
   * Preference keys that openReport reads for enabling the report, the output path and the
   * separator.
   */
  public static final String ENABLED_KEY = "cpptest.report.csv.enabled"; //$NON-NLS-1$
  public static final String REPORT_FILE_KEY = "cpptest.report.csv.file"; //$NON-NLS-1$
  public static final String SEPARATOR_KEY = "cpptest.report.csv.separator"; //$NON-NLS-1$

  ///////////////////////////////////////////////////////////////////////////////////////////
  // ReportData Helper Class
  //

  private static class ReportData
  {
    /**
     * Stream, file and separator are kept together, so one null check on _reportData covers all
     * three.
     */
    PrintStream stream = null;
    /** Output file reference. */
    File reportFile = null;
    String sSeparator = null;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  // IResultReporterService Factory
  //

  public static class ReporterFactory implements IResultReporterService.Factory
  {
    /**
     * @param context_
     * @return IResultReporterService
     */
    @Override
    public IResultReporterService getService( IParasoftServiceContext context_ )
    {
      // Each call builds a new reporter bound to the given context.
      return new CSVReporter( context_ );
    }
  }
}
