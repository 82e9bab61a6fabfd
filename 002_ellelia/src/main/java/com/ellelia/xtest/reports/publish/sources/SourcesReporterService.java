/*
 * Gathers the source files that analysis results point to and publishes them to the server in
 * background batches. reportResult pulls each location's file, and collectFile drops files already
 * seen; once 200 new files are pending, it hands the batch to the current SourcesReporterThread.
 * closeReport sends the rest, waits for every batch, swaps in a fresh worker and prints a console
 * summary. dispose waits again and records the statistics for diagnostics. isEnabled decides once,
 * from preferences, the server setting and the license, whether any of this runs.
 */
package com.ellelia.xtest.reports.publish.sources;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.console.ConsoleUtil;
import com.ellelia.xtest.common.dtp.DtpPreferences;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.services.IParasoftServiceWithDispose;
import com.ellelia.xtest.common.text.MemoryFormat;
import com.ellelia.xtest.common.text.TimeFormat;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.results.locations.IAttributedLocationOwner;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.scope.api.IScopeResult;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class SourcesReporterService
  implements IResultReporterService, IDiagnosableService, IParasoftServiceWithDispose
{
  private final IParasoftServiceContext _context;
  /**
   * Holds pending files and files already handed over. It is never cleared, so a file already
   * submitted is not sent again in a later report of the same service.
   */
  private final FilesDoubleContainer _files = new FilesDoubleContainer();
  /**
   * Replaced in closeReport after each wait, because waitForCompletion shuts the executor down. It
   * is volatile so other threads see the new worker.
   */
  protected volatile SourcesReporterThread _publishingThread;
  /**
   * Guards the wait-and-replace step, so dispose and closeReport never wait on or swap the worker
   * at the same time.
   */
  private final Object _waitLock = new Object();
  /**
   * Read once at construction, so later changes to the server preference are not seen.
   */
  private final boolean _bDtpEnabled;

  /**
   * Cached result of calculateEnabled. _bEnabledCalculated makes the preference and license checks
   * run only on the first call.
   */
  private boolean _bEnabled = false;
  private boolean _bEnabledCalculated = false;

  /**
   * Keys passed to writeMessageOnce, so each warning reaches the console at most once.
   */
  private static final String SHOWN_NO_DTP_MSG = "source_reporter_no_dtp_msg";
  private static final String SHOWN_NO_DTP_LIC_MSG = "source_reporter_no_dtp_lic_msg";

  public static final int PUBLISH_THRESHOLD = 200;

  private static final String FULL_MODE = "full";
  private static final String MIN_MODE = "min";

  public SourcesReporterService( IParasoftServiceContext context ) {
    _context = context;
    DtpPreferences dtpPreferences = new DtpPreferences( _context );
    _bDtpEnabled = dtpPreferences.isEnabled();
    _publishingThread = createPublishingThread( context );
  }

  @Override
  public String getId() {
    return "SourcesReporter"; //$NON-NLS-1$
  }

  /**
   * Return settings as properties object. Sensitive data (passwords)
   * should be suppressed.
   *
   * @return Properties object
   */
  @Override
  public Properties getServiceSettings( IParasoftServiceContext context_ ) {
    // Copies only the two publish keys, and only when they are set, so no other preference ends up
    // in the returned settings.
    Properties contextPreferences = context_.getPreferences();
    Properties settings = new Properties();
    String sPublishReport = contextPreferences.getProperty( "report.dtp.publish" ); //$NON-NLS-1$
    if( sPublishReport != null ) {
      settings.setProperty( "report.dtp.publish", sPublishReport ); //$NON-NLS-1$
    }
    String sPublishSources = contextPreferences.getProperty( "report.dtp.publish.src" ); //$NON-NLS-1$
    if( sPublishSources != null ) {
      settings.setProperty( "report.dtp.publish.src", sPublishSources ); //$NON-NLS-1$
    }
    return settings;
  }

  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context_, VerbosityLevel level_ ) {
    final StringBuilder sb = new StringBuilder();
    sb.append( "Enabled: " + isEnabled() ); //$NON-NLS-1$
    sb.append( IStringConstants.LINE_SEPARATOR );
    sb.append( "Minimal mode: " + isMinMode() ); //$NON-NLS-1$
    sb.append( IStringConstants.LINE_SEPARATOR );

    return sb.toString();
  }

  @Override
  public void dispose() {
    final PublishStats stats;
    synchronized( _waitLock ) {
      // Blocks until every batch of the current worker finishes. After closeReport this is a fresh
      // worker, so its statistics are empty unless files were collected since.
      stats = _publishingThread.waitForCompletion();
    }
    // Don't show messages from communication with DTP server,
    // if work in CQA
    boolean bCqaMode = Boolean.parseBoolean( _context.getPreferences().getProperty( "runtime.cqa_mode" ) ); //$NON-NLS-1$
    // Sends counts, full stack traces and problem messages to the diagnostic collector rather than
    // to the console.
    if( !bCqaMode ) {
      StringBuilder sb = new StringBuilder();
      final int total = stats.getTotal();
      final int toPublish = stats.getToPublish();
      final int count = stats.getCount();
      final int bytesCount = stats.getBytes();
      final List<Throwable> exceptions = stats.getExceptions();
      final Set<String> messages = stats.getMessages();
      sb.append( "Sources total: " + total ); //$NON-NLS-1$
      sb.append( IStringConstants.LINE_SEPARATOR );
      sb.append( "Sources to publish: " + toPublish ); //$NON-NLS-1$
      sb.append( IStringConstants.LINE_SEPARATOR );
      sb.append( "Sources published: " + count ); //$NON-NLS-1$
      sb.append( IStringConstants.LINE_SEPARATOR );
      sb.append( "Bytes sent: " + bytesCount ); //$NON-NLS-1$
      sb.append( IStringConstants.LINE_SEPARATOR );
      sb.append( "Exceptions: " + (exceptions == null ? 0 : exceptions.size()) ); //$NON-NLS-1$
      if( exceptions != null ) {
        buildExceptionsMessage( exceptions, sb );
        sb.append( IStringConstants.LINE_SEPARATOR );
      }
      sb.append( "Messages: " + (messages == null ? 0 : messages.size()) ); //$NON-NLS-1$
      sb.append( IStringConstants.LINE_SEPARATOR );
      if( messages != null ) {
        for( String sMessages : messages ) {
          sb.append( sMessages );
          sb.append( IStringConstants.LINE_SEPARATOR );
        }
      }

      ServiceDiagnosticCollector.appendMessage( "Source Publishing Info", sb.toString() ); //$NON-NLS-1$
    }
  }

  /**
   * Gives each throwable its own line break followed by its whole stack trace as text.
   */
  private static void buildExceptionsMessage( List<Throwable> exceptions, StringBuilder sb_ ) {
    for( Throwable throwable : exceptions ) {
      sb_.append( IStringConstants.LINE_SEPARATOR );
      StringWriter stringWriter = new StringWriter();
      PrintWriter writer = new PrintWriter( stringWriter );
      throwable.printStackTrace( writer );
      sb_.append( stringWriter.getBuffer().toString() );
    }
  }

  @Override
  public void openReport( IControllerInfo controllerInfo_ ) {
    // Nothing to do.
  }

  @Override
  public void reportResult( IResult result_, IProgressMonitor monitor_ ) {
    // Check if enabled.
    if( !isEnabled() ) {
      return;
    }

    // Only attributed results are supported.
    if( !(result_ instanceof IAttributedResult) ) {
      return;
    }

    // if the result was rejected by the scope, then the file paths
    // shouldn't be collected.
    if( (result_ instanceof IScopeResult) && !((IScopeResult)result_).isAccepted() ) {
      return;
    }

    // Collect stats for all the locations
    final IAttributedResult attributedResult = (IAttributedResult)result_;
    // One result can reference several locations. Each location with a resolvable file becomes a
    // SourceInfo, and locations without a file are skipped.
    final List<? extends IAttributedLocationOwner> locationOwners = ResultLocationUtil.collectLocationOwners( attributedResult );
    for( IAttributedLocationOwner attributedLocationOwner : locationOwners ) {
      final ITestableInput testableInput = attributedLocationOwner.getTestableInput();

      final File file = TestableInputUtil.getFile( testableInput );
      if( file == null ) {
        continue;
      }

      final SourceInfo info = new SourceInfo( file, _context );
      // In min mode the controlled flag comes from location attributes: a rev of locally.modified
      // gives false; otherwise both repDesc and rev must be non-empty. In full mode the flag stays
      // false.
      if( isMinMode() ) {
        String sRepDesc = attributedLocationOwner.getAttribute( "repDesc" );
        String sRev = attributedLocationOwner.getAttribute( "rev" );
        if( "locally.modified".equals( sRev ) ) //$NON-NLS-1$
        {
          info.setControlled( false );
        } else {
          info.setControlled( UString.isNonEmpty( sRepDesc ) && UString.isNonEmpty( sRev ) );
        }
      }

      collectFile( info, monitor_ );
    }
  }

  @Override
  public void closeReport( IProgressMonitor monitor_ ) {
    if( !isEnabled() ) {
      return;
    }

    // Pending files that never reached the threshold are sent here as a final batch.
    if( _files.getFilesToPublishCount() > 0 ) {
      _publishingThread.submit( _files.resetFilesToPublish() );
    }

    final PublishStats stats;
    synchronized( _waitLock ) {
      stats = _publishingThread.waitForCompletion();
      // waitForCompletion has shut the old worker down so it cannot accept more batches, which is
      // why a new one is created for any later report.
      _publishingThread = createPublishingThread( _context );
    }
    printSummary( stats );
  }

  /**
   * Example: total 10, toPublish 7 and count 5, with messages present, prints 5 of 10 published, 3
   * skipped as already present and 2 failed. The failure line appears only when at least one
   * problem message exists.
   */
  protected void printSummary( PublishStats stats_ ) {
    final IConsole console = ConsoleServiceUtil.getConsoleSafe( _context );
    final int total = stats_.getTotal();
    final int toPublish = stats_.getToPublish();
    final int count = stats_.getCount();
    final int excSize = stats_.getExceptions().size();
    final int msgSize = stats_.getMessages().size();
    final StringBuilder sbTime = new StringBuilder();
    TimeFormat.appendTime( stats_.getTime(), sbTime, false, 2 );

    if( total > 0 ) {
      String sMemFormat = MemoryFormat.memFormat( stats_.getBytes() );
      console.writeln(
        NLS.getFormatted( Messages.TOTAL_SOURCES_PUBLISHED, //
          Integer.valueOf( count ), Integer.valueOf( total ), sMemFormat, sbTime ),
        MessageSeverity.HIGH );
    } else {
      console.writeln( Messages.NO_SOURCES_TO_PUBLISH_FOUND, MessageSeverity.HIGH );
    }
    if( total != toPublish ) {
      console.writeln(
        NLS.getFormatted( Messages.SOURCES_NOT_PUBLISHED_BECAUSE_ALREADY, Integer.valueOf( total - toPublish ) ),
        MessageSeverity.HIGH );
    }
    if( msgSize > 0 ) {
      if( count != toPublish ) {
        console.writeln(
          NLS.getFormatted( Messages.SOURCES_NOT_PUBLISHED_BECAUSE_PROBLEMS, Integer.valueOf( toPublish - count ) ),
          MessageSeverity.HIGH );
      }
      for( String sMessage : stats_.getMessages() ) {
        console.writeln( " - " + sMessage, MessageSeverity.HIGH ); //$NON-NLS-1$
      }
    }
    if( excSize > 0 ) {
      console.writeln( NLS.getFormatted( Messages.EXCEPTIONS_DURING_PUBLISH, Integer.valueOf( excSize ) ),
        MessageSeverity.HIGH );
    }
  }

  /**
   * Override point for supplying another worker. It is called from the constructor and after each
   * closeReport.
   */
  protected SourcesReporterThread createPublishingThread( IParasoftServiceContext context_ ) {
    return new SourcesReporterThread( context_ );
  }

  /**
   * Validates if service is enabled and if not then displays corresponding message.
   *
   * @return True if enabled; false otherwise (and display message).
   */
  public boolean isEnabled() {
    // The answer is computed only on the first call, so later preference or license changes do not
    // alter it.
    if( !_bEnabledCalculated ) {
      _bEnabled = calculateEnabled();
      _bEnabledCalculated = true;
    }
    return _bEnabled;
  }

  private boolean calculateEnabled() {
    // Checks run in order: the publish preferences, then the server setting read at construction,
    // then the license feature. The second and third checks write their warning once when they
    // fail.
    if( !isEnabledInternal() ) {
      return false;
    }
    if( !_bDtpEnabled ) {
      ConsoleUtil.writeMessageOnce( _context, //
        com.ellelia.xtest.reports.publish.Messages.PUBLISH_SOURCES_SPECIFIED_BUT_NO_DTP_SERVER,
        SHOWN_NO_DTP_MSG );
      return false;
    }
    if( !isLicenseEnabled( _context ) ) {
      ConsoleUtil.writeMessageOnce( _context, Messages.DTP_PUBLISH_SOURCES_NO_LICENCE, SHOWN_NO_DTP_LIC_MSG );
      return false;
    }
    return true;
  }

  private boolean isLicenseEnabled( IParasoftServiceContext context_ )
  {
    ILicenseService licenseService = ServiceUtil.getLicenseService( context_ );
    if( licenseService != null && licenseService.isEnabled( "Team-Share-Results-Upload" ) ) { //$NON-NLS-1$
      return true;
    }
    return false;
  }

  /**
   * Validates service enable property.
   */
  private boolean isEnabledInternal() {
    // CQA mode turns source publishing off, whatever the other keys say.
    String sCQAMode = _context.getPreferences().getProperty( "runtime.cqa_mode" ); //$NON-NLS-1$
    boolean bCQAMode = Boolean.parseBoolean( sCQAMode );
    if( bCQAMode ) {
      return false;
    }

    String sPublishDTP = _context.getPreferences().getProperty( "report.dtp.publish" ); //$NON-NLS-1$
    boolean bPublishDTP = Boolean.parseBoolean( sPublishDTP );

    String sPublishSources = _context.getPreferences().getProperty( "report.dtp.publish.src" ); //$NON-NLS-1$
    // Without the sources key, the general report.dtp.publish flag decides.
    if( sPublishSources == null ) {
      return bPublishDTP;
    }
    // =true - full
    sPublishSources = sPublishSources.trim().toLowerCase();
    if( Boolean.parseBoolean( sPublishSources ) ) {
      return true;
    }
    if( FULL_MODE.equals( sPublishSources ) //
      || MIN_MODE.equals( sPublishSources ) ) {
      return true;
    }
    return false;
  }

  /**
   * Only the exact value min, after trimming and lower-casing, selects min mode. true and full
   * mean full mode, and a disabled service is never in min mode.
   */
  public boolean isMinMode() {
    if( !isEnabled() ) {
      return false;
    }
    String sPublishSources = _context.getPreferences().getProperty( "report.dtp.publish.src" ); //$NON-NLS-1$
    if( sPublishSources == null ) {
      return false;
    }
    // =true - full
    sPublishSources = sPublishSources.trim().toLowerCase();
    return MIN_MODE.equals( sPublishSources );
  }

  /**
   * Synchronized, so concurrent reportResult calls cannot add a file twice or submit overlapping
   * batches. Duplicates are judged by SourceInfo equality, so a second file with the same hash and
   * name is ignored.
   */
  private synchronized void collectFile( SourceInfo file, IProgressMonitor monitor_ ) {
    if( _files.contains( file ) ) {
      return;
    }

    _files.add( file );
    if( shouldPublish( ) ) {
      _publishingThread.submit( _files.resetFilesToPublish() );
      // Counts only finished batches, so the progress line shows completed work, not the batch
      // just submitted.
      final PublishStats currectStatistics = _publishingThread.getCurrectStatistics();
      printCurrentStats( currectStatistics, monitor_ );
    }
  }

  private static void printCurrentStats( final PublishStats stats_, final IProgressMonitor monitor_ ) {
    final int total = stats_.getTotal();
    // Nothing is shown until a finished batch has counted at least one readable file.
    if( total <= 0 ) {
      return;
    }
    final StringBuilder sbTime = new StringBuilder();
    TimeFormat.appendTime( stats_.getTime(), sbTime, true, 0 );
    final String sMessage = NLS.getFormatted( Messages.SOURCES_PUBLISH_PROGRESS, //
      Integer.valueOf( stats_.getCount() ), Integer.valueOf( total ), sbTime );
    final IProgressMonitor progress = ProgressMonitorUtil.nonNull( monitor_ );
    progress.currentDetail( sMessage, MessageSeverity.HIGH );
  }

  /**
   * Decides whether enough files were collected to publish them.
   */
  private boolean shouldPublish( ) {
    // With the threshold of 200, the 200th pending file triggers a batch and leaves the pending
    // set empty.
    if( _files.getFilesToPublishCount() >= PUBLISH_THRESHOLD ) {
      return true;
    }
    return false;
  }

  /**
   * Keeps files waiting for the next batch apart from those already handed to the worker. contains
   * checks both sets, so a file is queued at most once.
   */
  private static final class FilesDoubleContainer
  {
    private final Set<SourceInfo> _filesToPublish = new HashSet<>();
    private final Set<SourceInfo> _allPublishedFiles = new HashSet<>();

    public boolean contains( SourceInfo fileInfo_ )
    {
      if( _filesToPublish.contains( fileInfo_ ) || _allPublishedFiles.contains( fileInfo_ ) ) {
        return true;
      }
      return false;
    }

    public int getFilesToPublishCount()
    {
      return _filesToPublish.size();
    }

    @SuppressWarnings("synthetic-access")
    public ArrayList<SourceInfo> resetFilesToPublish()
    {
      // Copies the pending set before clearing it, so the returned list is independent of it. The
      // files then move into the handed-over set.
      final ArrayList<SourceInfo> result = new ArrayList<>( _filesToPublish );
      _allPublishedFiles.addAll( _filesToPublish );
      _filesToPublish.clear();
      return result;
    }

    public void add( SourceInfo fileInfo_ )
    {
      _filesToPublish.add( fileInfo_ );
    }
  }
}
