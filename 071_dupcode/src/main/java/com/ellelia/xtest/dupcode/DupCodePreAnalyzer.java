/*
 * Runs a duplicate-code pre-analysis: for each parser provider that has at least one rule switched
 * on in the test configuration, it parses file inputs into a per-parser, repository-backed token
 * collector, and returns no results of its own. Inputs first pass through an iterator that stamps
 * each file with a running index, are grouped by the first parser's grouping iterator, and are
 * then processed group by group. After analysis the parsed files are sorted back into index order,
 * and each parser's data builds a token provider, exposed through getResults. Parser state is tied
 * to one configuration context, held weakly; a different context discards and rebuilds it.
 */
package com.ellelia.xtest.dupcode;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.controller.AbstractAnalyzer;
import com.ellelia.xtest.common.controller.AbstractAnalyzerInfo;
import com.ellelia.xtest.common.controller.AnalyzerProgressManager;
import com.ellelia.xtest.common.controller.AnalyzersUtil;
import com.ellelia.xtest.common.controller.MessagesProvider;
import com.ellelia.xtest.common.controller.progress.IteratorsProgressManager;
import com.ellelia.xtest.common.iterators.AbstractConvertingIterator;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.progress.AbstractProgressStats;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.dupcode.api.IDupCodeParser;
import com.ellelia.xtest.dupcode.api.IDupCodeRule;
import com.ellelia.xtest.dupcode.api.IDupCodeService;
import com.ellelia.xtest.dupcode.api.ITokenCollector;
import com.ellelia.xtest.dupcode.api.ITokenProvider;
import com.ellelia.xtest.dupcode.api.ParserException;
import com.ellelia.xtest.dupcode.internal.DupCodeCollector;
import com.ellelia.xtest.dupcode.internal.DupCodeProfiler;
import com.ellelia.xtest.dupcode.internal.DupCodeSetupProblem;
import com.ellelia.xtest.dupcode.internal.DupCodeUtil;
import com.ellelia.xtest.dupcode.internal.MasterTokenCollector;
import com.ellelia.xtest.dupcode.internal.repository.RepositoryProvider;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IBundleInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DupCodePreAnalyzer extends AbstractAnalyzer implements IDupCodePreAnalyzer
{
  /**
   * Passes inputs through unchanged while tagging each file input with its position among file
   * inputs, counting from 0; non-file inputs get no tag and don't advance the counter. sortByIndex
   * later orders the parsed files by this tag.
   */
  private static final class IndexingIterator extends AbstractConvertingIterator<ITestableInput,ITestableInput> {
    private int _index = 0;

    private IndexingIterator( Iterator<ITestableInput> source ) {
      super( source );
    }

    @Override
    protected ITestableInput convert( ITestableInput next ) {
      if (next instanceof IFileTestableInput) {
        ((IFileTestableInput)next).addAttribute(FILE_INDEX_ATTR, String.valueOf(_index++));
      }
      return next;
    }
  }
  
  /**
   * Held weakly so this analyzer does not keep a configuration context alive; a cleared reference
   * reads as null, so initParsers treats the next context as new.
   */
  private WeakReference<ITestConfigurationServiceContext> _contextRef = null;
  /**
   * Holds only ParserData with at least one enabled rule; it is null until initParsers runs and
   * again after clear.
   */
  private List<ParserData> _parsersData = null;
  /**
   * Sum of enabled rules across all kept parsers; isEnabled requires it to be above zero.
   */
  private int _rulesCount = 0;
  /**
   * Wrapped in a synchronized list in initializeAnalyzer so concurrent process calls can append;
   * it is filled in processing order and reordered in postAnalyze.
   */
  private List<IFileTestableInput> _parsedFiles = null;
  private boolean _bFinished = false;

  /**
   * Context-local flag recording that the enablement info was already written for this context, so
   * repeated isEnabled calls print and log it once.
   */
  private final static String PRE_DUP_CODE_INFO_PRINTED_KEY = "pre.dup.code.info.printed.key"; //$NON-NLS-1$
  private static final String FILE_INDEX_ATTR = "dup_idx"; //$NON-NLS-1$

  @Override
  public IAnalyzerInfo getAnalyzerInfo() {
    return ANALYZER_INFO;
  }
  
  @Override
  public boolean isEnabled( final ITestConfigurationServiceContext context, final IConsole console ) {
    boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData( context, PRE_DUP_CODE_INFO_PRINTED_KEY );
    
    initParsers(context);
    // For example, providers with 3 and 0 enabled rules leave one kept parser and _rulesCount 3,
    // so the analyzer is enabled.
    boolean bEnabled = (_parsersData != null) && (_rulesCount > 0);

    if( !bInfoPrinted ) {
      String sAnalyzerName = getAnalyzerInfo().getShortName();
      int parsersCount = (_parsersData != null)? _parsersData.size() : 0;
      if( bEnabled ) {
        // With a single parser the message gives its rule count; otherwise it gives both the
        // parser count and the total rules.
        String sMessage = ( parsersCount == 1 )
          ?   NLS.getFormatted( Messages.PARSER_ENABLED_WITH_RULES, new Object[]{ sAnalyzerName, _rulesCount } )
          :   NLS.getFormatted( Messages.PARSERS_ENABLED_WITH_TOTAL_RULES, new Object[]{ sAnalyzerName, parsersCount, _rulesCount } );

        console.writeln( sMessage );
      }

      // The log line is written even when disabled, reading for example "<name>: 0 parser(s) with
      // enabled 0 rule(s)."
      Logger.getLogger().info( sAnalyzerName + ": " + parsersCount + //$NON-NLS-1$
          " parser(s) with enabled " + _rulesCount + " rule(s).");  //$NON-NLS-1$ //$NON-NLS-2$
      
      ServiceContextLocalData.addContextData( context, PRE_DUP_CODE_INFO_PRINTED_KEY, Boolean.TRUE );
    }

    return bEnabled;
  }
  
  @Override
  public boolean isFinished() {
    return _bFinished;
  }

  protected PerformanceMeter getProfileMeter( String sMethodName ) {
    return Profiler.getProfiler( "Analyzers Profiler" ).getMeter( DupCodePreAnalyzer.class, sMethodName ); //$NON-NLS-1$
  }

  protected IteratorsProgressManager<IResult> getProgressManager( AbstractProgressStats stats, IProgressMonitor monitor, long totalTestablesCount ) {
    MessagesProvider mp = new MessagesProvider( Messages.PROGRESS_PARSED_INPUTS_SKIPPED, Messages.PROGRESS_PARSED, Messages.PROGRESS_PARSED_INPUTS );
    // Casts the AnalyzerProgressManager to the IResult-typed manager the caller expects; the three
    // messages cover skipped, parsed and parsed-input progress.
    return (IteratorsProgressManager) new AnalyzerProgressManager( getAnalyzerInfo().getShortName(), totalTestablesCount, stats, monitor, mp );
  }
  
  @Override
  protected boolean initializeAnalyzer( IResultsServiceContext context, IProgressMonitor monitor ) {
    super.initializeAnalyzer( context, monitor );

    // Cheap when isEnabled already ran with the same context, because the existing parser data is
    // kept; a different context rebuilds it.
    initParsers(context);
    for( ParserData parserData : _parsersData ) {
      // Reports low cache disk space per parser, based on the input count, before any parsing
      // starts.
      parserData.checkForSetupProblems(context, getInputsCount());
    }
    
    _parsedFiles = Collections.synchronizedList( new ArrayList<IFileTestableInput>() );
    
    return true;
  }

  @Override
  protected void postAnalyze() {
    super.postAnalyze();

    // Restores the order in which IndexingIterator handed out files and strips the index
    // attribute, so finalizeData receives files in input order.
    sortByIndex(_parsedFiles);
    
    for( ParserData parserData : _parsersData ) {
      parserData.finalizeData( _parsedFiles );
    }

    // Set only after every parser has built its token provider.
    _bFinished = true;
  }

  @Override
  public synchronized void clear() {
    if( _parsersData != null ) {
      for( ParserData parserData : _parsersData ) {
        parserData.shutdown();
      }
    }

    _contextRef = null;
    _parsedFiles = null;
    _parsersData = null;
    _rulesCount = 0;
    _bFinished = false;
  }

  @Override
  public List<IPreAnalyzerResult> getResults() {
    // Exposes the kept ParserData entries as read-only results; their token providers are set only
    // after postAnalyze.
    return Collections.unmodifiableList( _parsersData );
  }
  
  protected List<IResult> process( List<ITestableInput> inputs, IResultsServiceContext context,
      IConsole console, IProgressMonitor monitor )
  {
    List<IFileTestableInput> fileInputs = AnalyzersUtil.getFileInputs( inputs );
    // Groups with no file inputs are skipped without touching any parser.
    if( fileInputs.isEmpty() ) {
      return Collections.emptyList();
    }

    // Each kept parser parses the same files into its own new collector; a failure in one parser
    // is logged and does not stop the others.
    for( ParserData parserData : _parsersData ) {
      IDupCodeParser parser = parserData._parser;
      
      try {
        ITokenCollector collector = parserData.newDupCodeCollector();
        
        processFiles( parser, collector, fileInputs, context );
      
        // processFiles handles ParserException itself, so flush still runs after a parse error;
        // any other throwable skips it.
        collector.flush();
      } catch( Throwable thr ) {
        Logger.getLogger().warn( thr );
      }
    }

    // Files are recorded even when parsing failed, so finalizeData sees every file input.
    _parsedFiles.addAll( fileInputs );
    // Pre-analysis yields no results here; its output is read through getResults.
    return Collections.emptyList();
  }

  protected Iterator<List<ITestableInput>> getGroupingIterator( Iterator<ITestableInput> it, IResultsServiceContext context ) {
    // Indexing comes before grouping, so every file carries its input position whichever grouping
    // is used.
    Iterator<ITestableInput> idxIt = new IndexingIterator(it);
    if( !_parsersData.isEmpty() ) {
      // The first parser decides the grouping for all parsers; with no parsers,
      // FileGroupingIterator is used instead.
      return _parsersData.get( 0 ).getGroupingIterator(idxIt);
    }
    return new FileGroupingIterator( idxIt, 1 );
  }
  
  protected List<IDupCodeService.IParserProvider> getEnabledParserProviders( final IParasoftServiceContext context ) {
    IDupCodeService service = DupCodeUtil.getDupCodeService();
    return service.getEnabledParserProviders( context );
  }

  //<<< Private section >>>

  private static void processFiles( IDupCodeParser parser, ITokenCollector collector,
                                    List<IFileTestableInput> files, IParasoftServiceContext context )
  {
    PerformanceMeter meter = DupCodeProfiler.getMeter( DupCodePreAnalyzer.class, "DupCodePreAnalyzer.parse" ); //$NON-NLS-1$

    // The finally block stops the meter even when parse throws something other than
    // ParserException.
    meter.start();
      try {
        parser.parse(collector, files);
      } catch( ParserException e ) {
        Logger.getLogger().warn( e );
        // A setup problem can be reported only through a results context; otherwise the error is
        // only logged.
        if( context instanceof IResultsServiceContext) {
          List<IFileTestableInput> unparsedFiles = e.getUnparsedFiles();
          // When the exception names no unparsed files, every file of the group is reported.
          if( unparsedFiles.isEmpty() ) {
            unparsedFiles = files;
          }
          List<String> errors = new ArrayList<String>();
          for( IFileTestableInput file : unparsedFiles ) {
            errors.add( TestableInputUtil.getPath( file ) );
          }
          ((IResultsServiceContext)context).reportSetupResult( 
          new DupCodeSetupProblem( Messages.PROBLEMS_WHILE_PARSING, UString.toArray( errors ) ) );
        }
      } finally {
        meter.stop();
      }
  }

  private synchronized void initParsers( ITestConfigurationServiceContext context ) {
    // A cleared weak reference yields null, which does not match a non-null context and so forces
    // a rebuild.
    ITestConfigurationServiceContext contextRef = (_contextRef == null)? null : _contextRef.get();
    if( !UObject.equals(context, contextRef) ) {
      clear();
      _contextRef = new WeakReference<ITestConfigurationServiceContext>(context);
      Logger.getLogger().info( "Setting a new context for DupCodePreAnalyzer: " + context ); //$NON-NLS-1$
    }

    // Same context with parsers already built: nothing more to do.
    if( _parsersData != null ) {
      return;
    }

    _parsersData = new ArrayList<ParserData>();
    for( IDupCodeService.IParserProvider provider : getEnabledParserProviders(context) ) {
      ParserData parserData;
      try {
        // A provider whose repository cannot be created is logged and skipped.
        parserData = new ParserData( provider, context );
      } catch( IOException exc ) {
        Logger.getLogger().error( "Cannot create parser data", exc ); //$NON-NLS-1$
        continue;
      }
      parserData.initialize( context );
      int count = parserData.getEnabledRules().size();
      // Parsers without enabled rules are shut down at once instead of being kept.
      if( count > 0 ) {
        _parsersData.add( parserData );
        _rulesCount += count;
      } else {
        parserData.shutdown();
      }
    } 
  }

  private static void sortByIndex( List<IFileTestableInput> list ) {
    if( (list == null) || list.isEmpty() ) {
      return;
    }
    
    Collections.sort( list, new Comparator<IFileTestableInput>() {
      @Override
      public int compare(IFileTestableInput f1, IFileTestableInput f2) {
        // Files lacking the index attribute sort as -1, ahead of all indexed files.
        int index1 = UInteger.parseInt( f1.getAttribute(FILE_INDEX_ATTR), -1 );
        int index2 = UInteger.parseInt( f2.getAttribute(FILE_INDEX_ATTR), -1 );
        // Compares instead of subtracting, which cannot overflow; for example, indices 3 and 7
        // give -1.
        return index1 < index2? -1 : ( (index1==index2)? 0 : 1 );
      }
    } );

    for( IFileTestableInput file : list ) {
      file.addAttribute(FILE_INDEX_ATTR, null); // remove redundant attribute
    }
  }
  
  //
  // INNER CLASS
  //
 
  private static final class ParserData implements IPreAnalyzerResult
  {
    private final IDupCodeParser _parser;

    /**
     * Every rule the provider offers; _enabledRules is the subset switched on in the
     * configuration.
     */
    private final List<IDupCodeRule> _allRules;
    private final List<IDupCodeRule> _enabledRules = new ArrayList<IDupCodeRule>();

    /**
     * Null until finalizeData runs in postAnalyze.
     */
    private ITokenProvider _tokensProvider = null;

    private final RepositoryProvider _repositoryProvider;
    private final MasterTokenCollector _masterCollector;
    
    private ParserData( IDupCodeService.IParserProvider provider, ITestConfigurationServiceContext context ) throws IOException {
      _parser = provider.getParser();
      _allRules = provider.getRules();
      _repositoryProvider = new RepositoryProvider( context );
      // The master collector is built over this parser's own token and light-token repositories,
      // so each parser has separate storage.
      _masterCollector = new MasterTokenCollector( _repositoryProvider.getTokensRepository(), _repositoryProvider.getLightTokensRepository() );
    }

    private void initialize( ITestConfigurationServiceContext context ) {
      Properties properties = context.getTestConfiguration().getProperties();
      for( IDupCodeRule rule : _allRules ) {
        String sValue = properties.getProperty( rule.getId() );
        // A rule is on only when its id maps to a property equal to true, ignoring case; a missing
        // property leaves it off.
        if( Boolean.valueOf(sValue) ) {        
          _enabledRules.add( rule );
        }
      }
    }

    private void finalizeData( List<IFileTestableInput> files ) {
      // Parser cleanup runs before the provider is built over the sorted file list.
      _parser.cleanUp();
      _tokensProvider = _masterCollector.createTokenProvider( files );
    }
    
    @Override
    public List<IDupCodeRule> getEnabledRules() {
      return _enabledRules;
    }

    @Override
    public ITokenProvider getTokenProvider() {
      return _tokensProvider;
    }

    @Override
    public ITestableInputProvider getInputProvider() {
      return _masterCollector;
    }
    
    private DupCodeCollector newDupCodeCollector() {
      // Each call gives a new collector bound to the same master collector and enabled rules;
      // process makes one per group and parser.
      return new DupCodeCollector( _masterCollector, getEnabledRules() );
    }

    private Iterator<List<ITestableInput>> getGroupingIterator( Iterator<ITestableInput> it ) {
      return _parser.getGroupingIterator( it );
    }

    private void checkForSetupProblems( IResultsServiceContext context, long filesCount ) {
      // With no inputs there is nothing to estimate.
      if( filesCount <= 0 ) {
        return;
      }
      long freeBytes = _repositoryProvider.getCacheFreeSpaceBytes();
      // The estimate is 200000 bytes per file; for example, 100 files need 20000000 bytes,
      // reported as 19 MB after integer division by 1048576.
      long reqBytes = 200000L * filesCount;
      if( freeBytes < reqBytes ) {
        long freeMb = freeBytes/1048576L;
        long reqMb = reqBytes/1048576L;
        context.reportSetupResult( new DupCodeSetupProblem(
          MessageFormat.format( Messages.LOW_DISK_SPACE, _repositoryProvider.getCacheDir().getAbsolutePath(), freeMb, reqMb ) ) );
      }
    }
    
    private void shutdown() {
      // Statistics are logged before the repositories shut down.
      _repositoryProvider.logStatistics();
      _repositoryProvider.shutdown();
    }
  }  

  /**
   * @see DupCodeAnalyzerInfo
   */
  private static final DupCodeAnalyzerInfo ANALYZER_INFO = new DupCodeAnalyzerInfo();

  /**
   * @see DupCodePreAnalyzer#getAnalyzerInfo()
   */
  private static final class DupCodeAnalyzerInfo extends AbstractAnalyzerInfo {
    DupCodeAnalyzerInfo() {
      super( "com.ellelia.xtest.dupcode.parser", Messages.PRE_ANALYZER_NAME, "1.0" ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String getShortName() {
      // This short name, not the display name, prefixes the console and log messages in isEnabled.
      return Messages.ANALYZER_SHORT_NAME;
    } 

    protected IBundleInfo getBundleInfo() {
      return ServiceUtil.getServicesProvider().getBundleInfo( this.getClass() );
    }
  }

}
