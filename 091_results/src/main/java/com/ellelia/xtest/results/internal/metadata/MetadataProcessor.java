/*
 * Adds metadata from a DTP metadata service (priority, due date, classification and suppression
 * details) to violations as attributes during result post-processing. verifyProcessor runs
 * checkState. It enables the processor only when the report.metadata preference is absent or true,
 * a DTP registry exists and is enabled, and a service URI with a non-empty path is found.
 * checkState also creates the client as a side effect. process passes results through unchanged;
 * the real work happens in MetadataGroupingIterator. That iterator buffers results, tracks the
 * index range of each file's rule violations and sends finished files in batches to
 * processViolations. Two counters in context-local data feed the progress message, and the client
 * is dropped at the end of a run.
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

/**
 * A post processor for data providea by metadata service. 
 */
public class MetadataProcessor extends AbstractResultPostProcessor {

  /**
   * Created lazily by checkState and set back to null in notifyEndReached; processViolations
   * dereferences it, so verifyProcessor must have succeeded first.
   */
  private XRestMetadataClient _client = null;

  protected static final String ENABLED_KEY = "report.metadata";
  
  /**
   * Context-local flag that makes the missing-registry console message print once per context.
   */
  private static final String METADATA_INFO_PRINTED_KEY = "metadata.info.printed.key";
  /**
   * Counters that processViolations adds to and the progress formatter reads: violations sent to
   * the service, and metadata entries returned.
   */
  private static final String APPLICABLE_VIOLATIONS_COUNT_KEY = "metadata.total.count.key";
  private static final String APPLIED_VIOLATIONS_COUNT_KEY = "metadata.applied.count.key";

  /**
   * {@inheritDoc}
   */
  public String getName() {
    return Messages.MetadataProcessor_MetadataProcessorName;
  }

  @Override
  protected boolean verifyProcessor( IParasoftServiceContext context ) {
    ProcessorState state = checkState( context );
    if ( !state.bSettingEnabled ) {
      return false;
    }
    if ( state.registry == null ) {
      boolean bInfoPrinted =
        ServiceContextLocalData.getBooleanContextData( context, METADATA_INFO_PRINTED_KEY );
      // Later calls in the same context skip the console and warning output but still disable the
      // processor.
      if ( !bInfoPrinted ) {
        IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
        console.writeln( Messages.MetadataProcessor_DtpRegistryNotAvailable );
        Logger.getLogger().warn( "No dtp service registry, cannot enable metadata processor." );
        ServiceContextLocalData.addContextData( context, METADATA_INFO_PRINTED_KEY, Boolean.TRUE );
      }
      return false;
    }
    
    if ( !state.bDtpEnabled ) {
      // The console is told only when the setting is given explicitly; otherwise disabled DTP is
      // just logged at debug level.
      if ( state.bSettingPresent ) {
        IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
        console.writeln( Messages.MetadataProcessor_DtpDisabled );
      }
      Logger.getLogger().debug( "DTP is disabled, metadata processor will be disabled, too" );
      return false;
    }
    
    URI serviceURI = state.serviceURI;
    // A URI with an empty path counts as no service.
    if ( serviceURI == null || "".equals( serviceURI.getPath() ) ) {
      IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
      console.writeln( Messages.MetadataProcessor_NoMetadataService, MessageSeverity.HIGH );
      Logger.getLogger().warn( "No metadata service URI available." );
      return false;
    }

    // checkState has already tried to create the client, so a null client here means creation did
    // not happen.
    return isClientReady();
  }

  protected boolean isClientReady() {
    if ( _client != null ) {
      return true;
    }
    return false;
  }
  
  public Properties getServiceSettings( IParasoftServiceContext context ) {
    return MetadataProcessorDiagnostics.getServiceSettings( context );
  }

  public String getDiagnosticInfo( IParasoftServiceContext context,
    IDiagnosableService.VerbosityLevel level ) {
    ProcessorState state = checkState( context );
    return MetadataProcessorDiagnostics.getDiagnosticInfo( state, _client );
  }

  public IResultAttributes adapt( IAttributedResult result ) {
    return null;
  }

  @Override
  protected List<IResult> process( List<IResult> results,
    IResultsServiceContext context ) {
    // use processViolations()
    return results;
  }

  protected void processViolations( List<IViolation> violations, IResultsServiceContext context ) {
    // Only the returned count is used here; when it is zero, the request and both counters are
    // skipped.
    int count = MetadataUtil.generateUUIDs( violations, context );
    if ( count == 0 ) {
      return;
    }
    ServiceContextLocalData.incrementIntData( context, APPLICABLE_VIOLATIONS_COUNT_KEY, count );
    try {
      // On IOException the applicable counter has already grown while the applied one has not, so
      // progress shows fewer applied than total.
      List<XRestMetadataClient.ViolationMetadata> metadatas = _client.getMetadata( violations );
      ServiceContextLocalData.incrementIntData( context, APPLIED_VIOLATIONS_COUNT_KEY, metadatas.size() );
      for( XRestMetadataClient.ViolationMetadata metadata : metadatas ) {
        setAttributes( metadata );
      }
    }
    catch( IOException ioe ) {
      Logger.getLogger().warn( ioe );
    }
  }

  /**
   * Each non-empty value becomes an attribute with a fixed name. Null or empty values are skipped,
   * and suppression fields are read only when a suppression object exists.
   */
  private static void setAttributes( XRestMetadataClient.ViolationMetadata metadata ) {
    IViolation violation = metadata.getViolation();
    
    String sPriority = metadata.getPriority();
    if ( UString.isNonEmpty( sPriority ) ) {
      violation.addAttribute( "priority", sPriority );
    }

    String sDueDate = metadata.getDueDate();
    if ( UString.isNonEmpty( sDueDate ) ) {
      violation.addAttribute( "dueDate", sDueDate );
    }

    String sClassification = metadata.getClassification();
    if ( UString.isNonEmpty( sClassification ) ) {
      violation.addAttribute( "classification", sClassification );
    }

    XRestMetadataClient.Suppression suppression = metadata.getSuppression();
    if ( suppression!= null ) {
      String sSuppresionReason = suppression.getReason();
      if ( UString.isNonEmpty( sSuppresionReason ) ) {
        violation.addAttribute( "suppReason", sSuppresionReason );
      }

      String sSuppresionAuthor = suppression.getAuthor();
      if ( UString.isNonEmpty( sSuppresionAuthor ) ) {
        violation.addAttribute( "suppAuthor", sSuppresionAuthor );
      }

      String sSuppresionDate = suppression.getDate();
      if ( UString.isNonEmpty( sSuppresionDate ) ) {
        violation.addAttribute( "suppDate", sSuppresionDate );
      }
    }
  }
  
  @Override
  protected void notifyEndReached( ITestConfigurationServiceContext context ) {
    super.notifyEndReached( context );
    // reset client
    _client = null;
  }
  
  @Override
  protected GroupingIterator<IResult> getGroupingIterator( Iterator<IResult> iterator,
    IResultsServiceContext context ) {
    return new MetadataGroupingIterator( iterator, context );
  }
  
  @Override
  protected boolean isPostProcessRequired( IResult result ) {
    // Only violations get metadata; other results pass through the iterator untouched.
    return (result instanceof IViolation);
  }

  /**
   * A group needs processing if any single member is a violation.
   */
  @Override
  protected boolean isPostProcessRequired( List<IResult> group ) {
    for( IResult result : group ) {
      if ( isPostProcessRequired( result ) ) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected ResultsProgressCountFormatter getCountFormatter( final IParasoftServiceContext context ) {
    // The text shows applied and applicable totals from context data and ignores the tick info and
    // violation count arguments.
    return new PostProcessorCountFormatter(){
      protected String getMessage( String baseTickInfo, int violations ) {
        int total = ServiceContextLocalData.getIntContextData( context, APPLICABLE_VIOLATIONS_COUNT_KEY );
        int applied = ServiceContextLocalData.getIntContextData( context, APPLIED_VIOLATIONS_COUNT_KEY );
        return NLS.getFormatted( Messages.MetadataProcessor_ProgressCountLabel,
          new Object[] { applied, total });
      }};
  }

  protected XRestMetadataClient createClient( IDtpServiceRegistry registry, URI serviceURI ) {
    return new XRestMetadataClient( serviceURI, registry.getPreferences() );
  }
  
  protected ProcessorState checkState( IParasoftServiceContext context ) {
    ProcessorState result = new ProcessorState();
    
    String sEnabled = context.getPreferences().getProperty( ENABLED_KEY );
    result.bSettingPresent = (sEnabled != null);
    // A missing setting means enabled; Boolean.valueOf gives false for any value other than "true"
    // in any case.
    result.bSettingEnabled = result.bSettingPresent ? Boolean.valueOf( sEnabled ) : true;
    if ( !result.bSettingEnabled ) {
      return result;
    }

    IDtpServiceRegistry registry =
      ServiceUtil.getService( IDtpServiceRegistry.class, context );
    result.registry = registry;
    if ( registry == null ) {
      return result;
    }

    result.bDtpEnabled = registry.getPreferences().isEnabled();
    if ( !result.bDtpEnabled ) {
      return result;
    }

    try {
      // The service is looked up by this name and version string.
      URI serviceURI = registry.getServiceURI( "staticAnalysisViolationsMetadata", "v1.6" );
      result.serviceURI = serviceURI;
      if ( serviceURI != null ) {
        // An existing client is kept even if the URI now differs, until notifyEndReached clears
        // it.
        if ( !isClientReady() ) {
          _client = createClient( registry, serviceURI );
        }
      }
    }
    catch( DtpException e ) {
      Logger.getLogger().warn( e );
      // The message is kept for diagnostics; serviceURI stays null, so verifyProcessor then
      // reports that no service is available.
      result.sException = e.getMessage();
    }
    
    return result;
  }

  /**
   * Releases results in their original order, but holds them until each file's run of rule
   * violations is considered complete. Complete files are batched to processViolations before
   * their results are handed on.
   */
  private class MetadataGroupingIterator extends GroupingIterator<IResult> {
    MetadataGroupingIterator( Iterator<IResult> iterator, IResultsServiceContext context ) {
      super( iterator );
      _context = context;
    }
    
    protected boolean isAccepted( List<IResult> group, IResult element ) {
      return false;
    }

    @Override
    protected List<IResult> fetchNext() {
      // Pulls results into the buffer until updateFileStats reports how many leading results can
      // be released.
      while ( _iterator.hasNext() ) {
        IResult next = _iterator.next();
        _pending.addLast( next );
        int toReleaseNum = updateFileStats( next );
        if ( toReleaseNum > 0 ) {
          List<IResult> result = new ArrayList<IResult>();
          for ( int i = 0; i < toReleaseNum; i++ ) {
            result.add( _pending.removeFirst() );
          }
          return result;
        }
      }
      // Input exhausted and buffer empty: null ends iteration.
      if ( _pending.isEmpty() ) {
        return null;
      }

      // At the end of input, every still-tracked file is processed in one batch and the whole
      // buffer is released.
      List<IViolation> fileViols = new ArrayList<IViolation>();
      Iterator<Map.Entry<File, FileStats>> fileEntriesIter = _files.entrySet().iterator();
      while ( fileEntriesIter.hasNext() ) {
        Map.Entry<File, FileStats> fileEntry = fileEntriesIter.next();
        File entryFile = fileEntry.getKey();
        FileStats entryFileStats = fileEntry.getValue();
        collectViolationsToProcess( entryFile,
          entryFileStats._firstViolIdx,
          entryFileStats._lastViolIdx,
          fileViols );
      }
      MetadataProcessor.this.processViolations( fileViols, _context );
      List<IResult> result = new ArrayList<IResult>();
      result.addAll( _pending );
      _pending.clear();
      return result;
    }

    /**
     * Records where the new result's file appears. Once the buffer holds LIMIT results, it flushes
     * files whose last violation is more than BUFFER_SIZE entries behind the newest. It returns
     * how many leading results are free. Example: 500 buffered, lastIdx 499; file A spans 10..40
     * (499-40=459>20) and is flushed; file B spans 300..490 (gap 9) stays open;
     * toReleaseNum=min(500,300)=300, and B becomes 0..190.
     */
    private int updateFileStats( IResult result ) {
      File file = null;
      if ( result instanceof IRuleViolation ) {
        IRuleViolation violation = (IRuleViolation)result;
        IResultLocation resultLocation = violation.getResultLocation();
        if ( resultLocation != null ) {
          file = TestableInputUtil.getFile( resultLocation.getTestableInput() );
        }
      }
      
      // Index of the result just appended, since the caller adds it to the buffer before this
      // call.
      final int lastIdx = _pending.size() - 1;
      if ( file != null ) {
        FileStats stats = _files.get( file );
        if ( stats == null ) {
          _files.put( file, new FileStats( lastIdx ) );
        }
        else {
          stats._lastViolIdx = lastIdx;
        }
      }

      // Below LIMIT nothing is released, so small inputs are handled entirely by the end-of-input
      // path.
      if ( _pending.size() < LIMIT ) {
        return 0;
      }
      
      int toReleaseNum = lastIdx + 1;
      List<IViolation> fileViols = new ArrayList<IViolation>();
      Iterator<Map.Entry<File, FileStats>> fileEntriesIter = _files.entrySet().iterator();
      while ( fileEntriesIter.hasNext() ) {
        Map.Entry<File, FileStats> fileEntry = fileEntriesIter.next();
        File entryFile = fileEntry.getKey();
        FileStats entryFileStats = fileEntry.getValue();
        if ( lastIdx - entryFileStats._lastViolIdx > BUFFER_SIZE ) {
          fileEntriesIter.remove();
          collectViolationsToProcess( entryFile,  
            entryFileStats._firstViolIdx, entryFileStats._lastViolIdx, fileViols );
        }
        else {
          // Results from the first index of a still-open file onward must stay buffered so the
          // file can be collected later.
          toReleaseNum = Math.min( toReleaseNum, entryFileStats._firstViolIdx );
        }
      }
      if ( fileViols.size() > 0 ) {
        MetadataProcessor.this.processViolations( fileViols, _context );
      }
      // Shifts the open files' indices to match the removal of toReleaseNum results from the
      // buffer head that fetchNext does next. If an open file starts at index 0, nothing is
      // released and the check repeats on the next result.
      if ( toReleaseNum > 0 ) {
        Iterator<FileStats> updatedFileEntriesIter = _files.values().iterator();
        while ( updatedFileEntriesIter.hasNext() ) {
          FileStats fileStats = updatedFileEntriesIter.next();
          fileStats._firstViolIdx -= toReleaseNum; 
          fileStats._lastViolIdx  -= toReleaseNum; 
        }
      }
      return toReleaseNum;
    }

    /**
     * Each result's file is checked again, because one file's first-to-last range can contain
     * other files' results. A null file argument accepts any violation that has a file.
     */
    private void collectViolationsToProcess( File file, 
      int startIdx, int endIdx, List<IViolation> fileViols ) {
      for ( int i = startIdx; i <= endIdx; i++ ) {
        IResult result = _pending.get( i );
        if ( result instanceof IRuleViolation ) {
          IRuleViolation violation = (IRuleViolation)result;
          IResultLocation resultLocation = violation.getResultLocation();
          if ( resultLocation != null ) {
            File violFile = TestableInputUtil.getFile( resultLocation.getTestableInput() );
            if ( (violFile != null) && ((file == null) || (file.equals( violFile ))) ) {
              fileViols.add( violation );
            }
          }
        }
      }
    }

    private final IResultsServiceContext _context;
    /**
     * Results taken from the source but not yet returned, in input order.
     */
    private final LinkedList<IResult>    _pending = new LinkedList<IResult>();
    /**
     * Insertion-ordered map from file to the buffer index range of its rule violations; entries
     * are removed when flushed.
     */
    private final Map<File, FileStats>   _files = new LinkedHashMap<File, FileStats>(); 
    /**
     * A file counts as complete when more than this many results have arrived since its last
     * violation.
     */
    private static final int BUFFER_SIZE = 20;
    /**
     * Buffer size at which flushing and release are first tried.
     */
    private static final int LIMIT = 500;
  }
  
  /**
   * First and last buffer indices of one file's rule violations; both start at the index where the
   * file was first seen.
   */
  private static class FileStats {
    private int _firstViolIdx = 0;
    private int _lastViolIdx  = 0;

    FileStats( int idx ) {
      _firstViolIdx = idx;
      _lastViolIdx  = idx;
    }
  }
  
  /**
   * Result of checkState. Fields after the first failing check keep their defaults, and sException
   * is set only when the URI lookup threw.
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
