/*
 * Adds metadata to rule violations: priority, due date, classification and suppression details.
 * The metadata comes from a service located through the DTP registry, and violations are sent in
 * batches per source file. checkState reads the enable setting, the registry and the service URI,
 * and creates the client once. verifyProcessor turns that state into a yes or no with console
 * messages, and notifyEndReached drops the client. The work happens in MetadataGroupingIterator,
 * while process returns its input unchanged. The iterator holds results back until a file's
 * violations stop arriving, sends them as one batch to processViolations, and only then releases
 * the results downstream. Counters in the context track applicable and applied violations for the
 * progress label.
 */
package com.ellelia.xtest.results.internal.metadata;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.controller.progress.PostProcessorCountFormatter;
import com.ellelia.xtest.common.controller.progress.ResultsProgressCountFormatter;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.iterators.GroupingIterator;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.attributes.IResultAttributes;
import com.ellelia.xtest.results.internal.AbstractResultPostProcessor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MetadataProcessor extends AbstractResultPostProcessor {

  /**
   * Buffers results in _pending so that all of a file's violations can be sent together before any
   * of them leaves the iterator. _files maps each file with buffered, unprocessed violations to
   * the positions in _pending of its first and last violation, kept in insertion order.
   */
  private class MetadataGroupingIterator extends GroupingIterator<IResult> {

    private final IResultsServiceContext    _context;
    private final LinkedList<IResult>       _pending = new LinkedList<IResult>();
    private final Map<File, FileStats>      _files   = new LinkedHashMap<File, FileStats>();
    private static final int                BUFFER_SIZE = 20; // distance after which a file's violations are processed
    private static final int                LIMIT = 500; // max. number of violations in pending group

    MetadataGroupingIterator( Iterator<IResult> iterator_, IResultsServiceContext context_ ) {
      super( iterator_ );
      _context = context_;
    }

    @Override
    protected boolean isAccepted( List<IResult> group_, IResult element_ ) {
      // Always false; fetchNext forms its groups from _pending itself.
      return false;
    }

    @Override
    protected List<IResult> fetchNext() {
      // Each source element is buffered before updateFileStats runs, so it sees the element as the
      // last entry of _pending. A positive count releases that many results from the head as one
      // group.
      while( _iterator.hasNext() ) {
        IResult next = _iterator.next();
        _pending.addLast( next );
        int toReleaseNum = updateFileStats( next );
        if( toReleaseNum > 0 ) {
          List<IResult> result = new ArrayList<IResult>();
          for( int i = 0; i < toReleaseNum; i++ ) {
            result.add( _pending.removeFirst() );
          }
          return result;
        }
      }

      // Once the source is exhausted, an empty buffer ends iteration with null. Otherwise every
      // file still tracked is processed and the whole buffer goes out as one last group.
      if( _pending.isEmpty() ) {
        return null;
      }

      List<IViolation> fileViols = new ArrayList<IViolation>();
      Iterator<Map.Entry<File,FileStats>> fileEntriesIter = _files.entrySet().iterator();
      while( fileEntriesIter.hasNext() ) {
        Map.Entry<File,FileStats> fileEntry = fileEntriesIter.next();
        File entryFile = fileEntry.getKey();
        FileStats entryFileStats = fileEntry.getValue();
        collectViolationsToProcess( entryFile, entryFileStats._firstViolIdx, entryFileStats._lastViolIdx, fileViols );
      }

      processViolations( fileViols, _context );
      List<IResult> result = new ArrayList<IResult>();
      result.addAll( _pending );
      _pending.clear();
      return result;
    }

    private int updateFileStats( IResult result_ ) {
      File file = null;
      if( result_ instanceof IRuleViolation ) {
        IRuleViolation violation = (IRuleViolation) result_;
        IResultLocation resultLocation = violation.getResultLocation();
        if( resultLocation != null ) {
          file = TestableInputUtil.getFile( resultLocation.getTestableInput() );
        }
      }

      // Index of the element just appended. A new file starts with first and last both at this
      // index; a known file only moves its last index.
      int lastIdx = _pending.size() - 1;
      if( file != null ) {
        FileStats stats = _files.get( file );
        if( stats == null ) {
          _files.put( file, new FileStats( lastIdx ) );
        }
        else {
          stats._lastViolIdx = lastIdx;
        }
      }

      // Nothing is released or processed until 500 results are buffered.
      if( _pending.size() < LIMIT ) {
        return 0;
      }

      // Release starts at the whole buffer and is cut down to the first violation of each file
      // still open.
      int toReleaseNum = lastIdx+1;
      List<IViolation> fileViols = new ArrayList<IViolation>();
      Iterator<Map.Entry<File,FileStats>> fileEntriesIter = _files.entrySet().iterator();
      while( fileEntriesIter.hasNext() ) {
        Map.Entry<File,FileStats> fileEntry = fileEntriesIter.next();
        File entryFile = fileEntry.getKey();
        FileStats entryFileStats = fileEntry.getValue();
        // A file counts as finished once more than 20 elements have arrived since its last
        // violation. Worked case at 500 buffered (lastIdx 499): file A, last at 470, is 29 behind,
        // so it is processed and dropped. File B, spanning 480 to 495, is 4 behind, so it stays
        // open and limits the release to 480.
        if( (lastIdx - entryFileStats._lastViolIdx) > BUFFER_SIZE ) {
          // Dropping the entry means a later violation of the same file starts a new entry and
          // goes out in a separate batch.
          fileEntriesIter.remove();
          collectViolationsToProcess( entryFile, entryFileStats._firstViolIdx, entryFileStats._lastViolIdx, fileViols );
        }
        else {
          toReleaseNum = Math.min( toReleaseNum, entryFileStats._firstViolIdx );
        }
      }

      if( fileViols.size() > 0 ) {
        processViolations( fileViols, _context );
      }

      // Remaining indices are shifted down by the released count so they stay valid after the
      // caller removes that many head elements; in the case above, B becomes 0 to 15. When an open
      // file's first violation sits at index 0, nothing is released, and every further element
      // repeats this scan until that file has gone more than 20 elements without a violation.
      if( toReleaseNum > 0 ) {
        Iterator<FileStats> updatedFileEntriesIter = _files.values().iterator();
        while( updatedFileEntriesIter.hasNext() ) {
          FileStats fileStats = updatedFileEntriesIter.next();
          fileStats._firstViolIdx -= toReleaseNum;
          fileStats._lastViolIdx  -= toReleaseNum;
        }
      }

      return toReleaseNum;
    }

    private void collectViolationsToProcess( File file_, int startIdx_, int endIdx_, List<IViolation> fileViols_ ) {
      // The range between first and last index can hold other files' results, so each entry's file
      // is compared again; results without a location or file are skipped.
      for( int i = startIdx_; i <= endIdx_; i++ ) {
        IResult result = _pending.get( i );
        if( result instanceof IRuleViolation ) {
          IRuleViolation violation = (IRuleViolation) result;
          IResultLocation resultLocation = violation.getResultLocation();
          if( resultLocation != null ) {
            File violFile = TestableInputUtil.getFile( resultLocation.getTestableInput() );
            if( violFile != null && (file_ == null || file_.equals( violFile )) ) {
              fileViols_.add( violation );
            }
          }
        }
      }
    }
  }

  /**
   * Positions in _pending of a file's first and last buffered violation, both relative to the
   * current head of the buffer.
   */
  private static class FileStats {
    private int _firstViolIdx = 0;
    private int _lastViolIdx  = 0;

    FileStats( int idx_ ) {
      _firstViolIdx = idx_;
      _lastViolIdx = idx_;
    }
  }

  /**
   * Created by checkState once the service URI is known and cleared by notifyEndReached;
   * isClientReady only tests it for null.
   */
  private XRestMetadataClient _client = null;

  /**
   * Whether metadata processing is enabled, the key for setting
   */
  protected static final String ENABLED_KEY = "report.metadata"; //$NON-NLS-1$

  /**
   * Context-local flag that limits the missing-registry warning to one print per context.
   */
  private static final String METADATA_INFO_PRINTED_KEY = "metadata.info.printed.key"; //$NON-NLS-1$

  /**
   * Context counters raised by processViolations and shown by the progress label: violations sent
   * to the client, and metadata entries applied.
   */
  private static final String APPLICABLE_VIOLATIONS_COUNT_KEY = "metadata.total.count.key"; //$NON-NLS-1$

  private static final String APPLIED_VIOLATIONS_COUNT_KEY = "metadata.applied.count.key"; //$NON-NLS-1$

  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //  IResultPostProcessor methods
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public String getName() {
    return Messages.MetadataProcessor_MetadataProcessorName;
  }

  @Override
  protected boolean verifyProcessor( IParasoftServiceContext context_ ) {
    // checkState also creates the client when the URI is found, which is what lets isClientReady
    // at the end succeed.
    ProcessorState state = checkState( context_ );

    // if not enabled then do not continue verification
    if( !state.bSettingEnabled ) {
      return false;
    }

    // cannot retrieve service registry
    if( state.registry == null ) {
      boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData( context_, METADATA_INFO_PRINTED_KEY );
      if( !bInfoPrinted ) {
        IConsole console = ConsoleServiceUtil.getConsoleSafe( context_ );
        console.writeln( Messages.MetadataProcessor_DtpRegistryNotAvailable );
        Logger.getLogger().warn( "No dtp service registry, cannot enable metadata processor." ); //$NON-NLS-1$
        ServiceContextLocalData.addContextData( context_, METADATA_INFO_PRINTED_KEY, Boolean.TRUE );
      }
      return false;
    }

    // dtp is not enabled
    if( !state.bDtpEnabled ) {
      // The console message appears only when the enable setting was given explicitly; with the
      // default, the case is logged at debug level only.
      if( state.bSettingPresent ) {
        IConsole console = ConsoleServiceUtil.getConsoleSafe( context_ );
        console.writeln( Messages.MetadataProcessor_DtpDisabled );
      }
      Logger.getLogger().debug( "DTP is disabled, metadata processor will be disabled, too" ); //$NON-NLS-1$
      return false;
    }

    // cannot lookup metadata service
    URI serviceURI = state.serviceURI;
    // A DtpException in checkState leaves the URI null and also ends here.
    if( serviceURI == null || "".equals( serviceURI.getPath() ) ) { //$NON-NLS-1$
      IConsole console = ConsoleServiceUtil.getConsoleSafe( context_ );
      console.writeln( Messages.MetadataProcessor_NoMetadataService, MessageSeverity.HIGH );
      Logger.getLogger().warn( "No metadata service URI available." ); //$NON-NLS-1$
      return false;
    }

    // client must have been created
    return isClientReady();
  }

  protected boolean isClientReady() {
    if( _client != null ) {
      return true;
    }
    return false;
  }

  @Override
  public Properties getServiceSettings( IParasoftServiceContext context_ ) {
    return MetadataProcessorDiagnostics.getServiceSettings( context_ );
  }

  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context_, IDiagnosableService.VerbosityLevel level_ ) {
    // checkState may create the client as a side effect before the client is reported.
    ProcessorState state = checkState( context_ );
    return MetadataProcessorDiagnostics.getDiagnosticInfo( state, _client );
  }

  public IResultAttributes adapt( IAttributedResult result_ ) {
    return null;
  }

  @Override
  protected List<IResult> process( List<IResult> results_, IResultsServiceContext context_ ) {
    return results_;
  }

  protected void processViolations( List<IViolation> violations_, IResultsServiceContext context_ ) {
    // count comes from generateUUIDs; at 0 nothing is sent and no counter changes.
    int count = MetadataUtil.generateUUIDs( violations_, context_ );
    if( count == 0 ) {
      return;
    }

    ServiceContextLocalData.incrementIntData( context_, APPLICABLE_VIOLATIONS_COUNT_KEY, count );
    try {
      // On IOException the applicable count has already been raised but the applied count has not,
      // so the progress label shows the gap.
      List<XRestMetadataClient.ViolationMetadata> metadatas = _client.getMetadata( violations_ );
      ServiceContextLocalData.incrementIntData( context_, APPLIED_VIOLATIONS_COUNT_KEY, metadatas.size() );
      for( XRestMetadataClient.ViolationMetadata metadata : metadatas ) {
        setAttributes( metadata );
      }
    }
    catch( IOException ioe ) {
      Logger.getLogger().warn( ioe );
    }
  }

  private static void setAttributes( XRestMetadataClient.ViolationMetadata metadata_ ) {
    IViolation violation = metadata_.getViolation();

    // priority
    String sPriority = metadata_.getPriority();
    // Each field becomes an attribute only when non-empty, so an empty field leaves any existing
    // attribute of that name untouched.
    if( UString.isNonEmpty( sPriority ) ) {
      violation.addAttribute( "priority", sPriority ); //$NON-NLS-1$
    }

    // due date
    String sDueDate = metadata_.getDueDate();
    if( UString.isNonEmpty( sDueDate ) ) {
      violation.addAttribute( "dueDate", sDueDate ); //$NON-NLS-1$
    }

    // classification
    String sClassification = metadata_.getClassification();
    if( UString.isNonEmpty( sClassification ) ) {
      violation.addAttribute( "classification", sClassification ); //$NON-NLS-1$
    }

    // suppression
    XRestMetadataClient.Suppression suppression = metadata_.getSuppression();
    // Suppression attributes are written only when the metadata carries a suppression object, each
    // under the same non-empty rule.
    if( suppression != null ) {
      // reason
      String sSuppresionReason = suppression.getReason();
      if( UString.isNonEmpty( sSuppresionReason ) ) {
        violation.addAttribute( "suppReason", sSuppresionReason ); //$NON-NLS-1$
      }

      // author
      String sSuppresionAuthor = suppression.getAuthor();
      if( UString.isNonEmpty( sSuppresionAuthor ) ) {
        violation.addAttribute( "suppAuthor", sSuppresionAuthor ); //$NON-NLS-1$
      }

      // date
      String sSuppresionDate = suppression.getDate();
      if( UString.isNonEmpty( sSuppresionDate ) ) {
        violation.addAttribute( "suppDate", sSuppresionDate ); //$NON-NLS-1$
      }
    }
  }

  @Override
  protected void notifyEndReached( ITestConfigurationServiceContext context_ ) {
    super.notifyEndReached( context_ );
    // Dropping the client makes the next checkState build a new one from the URI current at that
    // time.
    _client = null;
  }

  @Override
  protected GroupingIterator<IResult> getGroupingIterator( Iterator<IResult> iterator_, IResultsServiceContext context_ ) {
    return new MetadataGroupingIterator( iterator_, context_ );
  }

  @Override
  protected boolean isPostProcessRequired( IResult result_ ) {
    return result_ instanceof IViolation;
  }

  @Override
  protected boolean isPostProcessRequired( List<IResult> group_ ) {
    // A group needs processing if any of its members is a violation.
    for( IResult result : group_ ) {
      if( isPostProcessRequired( result ) ) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected ResultsProgressCountFormatter getCountFormatter( final IParasoftServiceContext context_ ) {
    return new PostProcessorCountFormatter() {
      @Override
      protected String getMessage( String baseTickInfo_, int violations_ ) {
        // The label shows the two context counters; baseTickInfo_ and violations_ are not used.
        int total = ServiceContextLocalData.getIntContextData( context_, APPLICABLE_VIOLATIONS_COUNT_KEY );
        int applied = ServiceContextLocalData.getIntContextData( context_, APPLIED_VIOLATIONS_COUNT_KEY );
        return NLS.getFormatted( Messages.MetadataProcessor_ProgressCountLabel, applied, total );
      }
    };
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////
  //  Implementation
  ////////////////////////////////////////////////////////////////////////////////////////////////////////

  protected XRestMetadataClient createClient( IDtpServiceRegistry registry_, URI serviceURI_ ) {
    return new XRestMetadataClient( serviceURI_, registry_.getPreferences() );
  }

  /**
   * Checks all the needed settings and provides the state of the processor
   *
   * @param context_ context
   * @return state
   */
  @SuppressWarnings("boxing")
  protected ProcessorState checkState( IParasoftServiceContext context_ ) {
    ProcessorState result = new ProcessorState();

    // enabled setting
    String sEnabled = context_.getPreferences().getProperty( ENABLED_KEY );
    result.bSettingPresent = sEnabled != null;
    result.bSettingEnabled =  result.bSettingPresent ? Boolean.valueOf( sEnabled ) : true;
    // Each early return leaves the later fields at their defaults (false or null), which
    // verifyProcessor checks in the same order.
    if( !result.bSettingEnabled ) {
      return result;
    }

    // service registry
    IDtpServiceRegistry registry = ServiceUtil.getService( IDtpServiceRegistry.class, context_ );
    result.registry = registry;
    if( registry == null ) {
      return result;
    }

    // dtp enabled
    result.bDtpEnabled = registry.getPreferences().isEnabled();
    if( !result.bDtpEnabled ) {
      return result;
    }

    // fetch metadata service uri
    try {
      URI serviceURI = registry.getServiceURI( "staticAnalysisViolationsMetadata", //$NON-NLS-1$
                                               "v1.6" ); //$NON-NLS-1$
      result.serviceURI = serviceURI;

      // client
      if( serviceURI != null && !isClientReady() ) {
        _client = createClient( registry, serviceURI );
      }
    }
    catch( DtpException e ) {
      Logger.getLogger().warn( e );
      result.sException = e.getMessage();
    }

    return result;
  }

  /**
   * The state of the processor
   */
  public static final class ProcessorState {
    public boolean bSettingPresent = false;
    public boolean bSettingEnabled = false;
    public boolean bDtpEnabled = false;
    public IDtpServiceRegistry registry = null;
    public URI serviceURI = null;
    public String sException = null;
  }

}
