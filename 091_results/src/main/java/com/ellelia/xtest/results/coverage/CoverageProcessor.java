/*
 * Post-processes results, acting only on coverage results: it adds line and item hashes to their
 * attributes and passes them to the coverage session manager. verifyProcessor must succeed first,
 * because it fetches the session manager and reads the line-hash and sorter preferences into
 * fields. process and notifyEndReached then use those fields. When sorting is enabled, process
 * buffers dynamic results in one shared sorter, and notifyEndReached later hands them over in
 * sorted order, clears the sorter and flushes. A per-context counter of handled coverage results
 * feeds the progress message.
 */
package com.ellelia.xtest.results.coverage;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.io.ICodeBlockFileInfoBuilder;
import com.ellelia.xtest.common.api.io.IFileInfoService;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.controller.progress.PostProcessorCountFormatter;
import com.ellelia.xtest.common.controller.progress.ResultsProgressCountFormatter;
import com.ellelia.xtest.common.io.CodeBlockFileInfoBuilder;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.attributes.IResultAttributes;
import com.ellelia.xtest.results.internal.AbstractResultPostProcessor;
import com.ellelia.xtest.results.internal.ResultsProfiler;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of coverage result post processor.
 */
public class CoverageProcessor extends AbstractResultPostProcessor implements IDiagnosableService {

  /**
   * Set by verifyProcessor and true unless the "report.coverage.line.hashes" preference turns it
   * off; it also gates item hashing.
   */
  private boolean _bLineHashesEnabled = false;
  /**
   * Boolean.parseBoolean yields false when the preference is absent, so sorting is off by default.
   */
  private boolean _coverageSorterEnabled = false;
  /**
   * One builder is reused for the item hash of every static result this instance handles.
   */
  private final ICodeBlockFileInfoBuilder _codeBlockFileInfoBuilder = new CodeBlockFileInfoBuilder();

  /**
   * Set only when verifyProcessor finds a coverage service; process and notifyEndReached
   * dereference it unchecked.
   */
  private ICoverageSessionManager _coverageSessionManager = null;
  /**
   * Created lazily by getDynamicCoverageSorter and set back to null by notifyEndReached, so a
   * non-null value means a run is buffering.
   */
  private DynamicCoverageSorter _coverageSorter = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return Messages.COVERAGE_PROCESSOR_NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean isPostProcessRequired( IResult result ) {
    return result instanceof ICoverageInfo;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean verifyProcessor( IParasoftServiceContext context ) {
    // When no coverage service exists, the info message is logged once per context, guarded by a
    // flag kept in the context's local data.
    ICoverageService coverageService = ServiceUtil.getService( ICoverageService.class, context );
    if( coverageService == null) {
      boolean bInfoPrinted = ServiceContextLocalData.getBooleanContextData( context, COVERAGE_INFO_PRINTED_KEY);
      if( !bInfoPrinted) {
        Logger.getLogger().info( "Coverage service is not available, coverage data will not be processed." );
        ServiceContextLocalData.addContextData( context, COVERAGE_INFO_PRINTED_KEY, Boolean.TRUE );
      }
      return false;
    }

    _coverageSessionManager = coverageService.getSessionManager();
    _bLineHashesEnabled = isLineHashesEnabled( context );
    _coverageSorterEnabled = Boolean.parseBoolean( context.getPreferences().getProperty( COVERAGE_PREPROCESS_SETTING ) );

    // A sorter still present means the previous run did not reach notifyEndReached; it is dropped,
    // and its buffered results never reach the session manager.
    if( null != _coverageSorter ) {
      Logger.getLogger().error( "Missing call to notifyEndReached!!!");
      _coverageSorter = null;
    }

    return true;
  }

  /**
   * {@inheritDoc}
   */
  // Coverage results are not adapted to result attributes.
  @Override
  public IResultAttributes adapt( IAttributedResult result ) {
    return null;
  }

  @Override
  protected int getParallelLimit() {
    return 1;
  }

  @Override
  protected void notifyEndReached( ITestConfigurationServiceContext context ) {
    // Without a sorter, every result already went straight to the session manager, so only a flush
    // is needed.
    if( null == _coverageSorter ) {
      _coverageSessionManager.flush();
    } else {
      // The meter is stopped after the flush even when the handoff fails, because the catch block
      // does not rethrow.
      final PerformanceMeter meter =
          ResultsProfiler.getMeter( CoverageProcessor.class, "CoverageProcessor.notifyEndReached()" );
      meter.start();
      try {
        _coverageSessionManager.addCoverageResults( _coverageSorter.getSortedResults() );
      } catch( IOException exc ) {
        Logger.getLogger().error( exc );
        CoverageSetupProblem setupProblem = new CoverageSetupProblem();
        SetupProblemsUtil.reportSetupProblem( setupProblem, context );
      } finally {
        // Cleaning and clearing in finally means the next verifyProcessor finds no leftover
        // sorter, even after an IOException.
        _coverageSorter.clean();
        _coverageSorter = null;
      }
      // Flush runs only after the sorted results are added, so they are part of what is flushed.
      _coverageSessionManager.flush();
      meter.stop();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected List<IResult> process( List<IResult> source, final IResultsServiceContext context ) {
    // Null when sorting is disabled, which sends every coverage result down the direct path below.
    final DynamicCoverageSorter coverageSorter = getDynamicCoverageSorter( context );
    final IFileInfoService fileInfoService = ServiceUtil.getService( IFileInfoService.class, context );
    for( IResult result : source ) {
      if( result instanceof ICoverageInfo ) {
        // Hashes are attached before the result is handed on, so the sorter or session manager
        // receives them as attributes.
        if( _bLineHashesEnabled ) {
          addLineHashes( (ICoverageInfo) result, fileInfoService );
          if( result instanceof IStaticCoverageInfo ) {
            addItemHash( _codeBlockFileInfoBuilder, (IStaticCoverageInfo) result );
          }
        }
        // Only dynamic results are buffered; static results, and all results when sorting is off,
        // go straight to the session manager.
        if( null != coverageSorter && result instanceof IDynamicCoverageInfo ) {
          try {
            coverageSorter.addResult( (IDynamicCoverageInfo) result );
          } catch( IOException exc ) {
            Logger.getLogger().error( exc );
            CoverageSetupProblem setupProblem = new CoverageSetupProblem();
            SetupProblemsUtil.reportSetupProblem( setupProblem, context );
            // On a sorter failure the remaining results in the list are neither handed on nor
            // counted; the list itself is returned unchanged.
            return source;
          }
        } else {
          _coverageSessionManager.addResult( result );
        }
        // Counted per coverage result; getCountFormatter reads this counter for the progress
        // message.
        ServiceContextLocalData.incrementIntData( context, COVERAGE_COUNT_KEY );
      }
    }
    // The input list is returned as is; coverage results are only enriched, never removed.
    return source;
  }

  /**
   * Boolean.valueOf is true only for "true" ignoring case, so a missing property enables hashes,
   * while "false", "no" or an empty value disables them.
   */
  private boolean isLineHashesEnabled( IParasoftServiceContext context ) {
    String sProperty = context.getPreferences().getProperty( "report.coverage.line.hashes" );
    if( sProperty != null && !Boolean.valueOf( sProperty ) ) {
      return false;
    }
    return true;
  }

  /**
   * Adds line hashes to coverage info for all lines that were analyzed for coverage. Fills only those lines that take part in coverage data.
   * Results like 'system error' or 'coverage info unavailable' don't have analyzed lines and output of this method is added to their
   * original attributes without any changes.
   */
  private void addLineHashes( ICoverageInfo coverageInfo, IFileInfoService fileInfoService ) {
    // The attribute holds space-separated line numbers, for example "3 7 12" parses to {3, 7, 12};
    // a non-integer token makes parseInt throw NumberFormatException.
    String sLineNumbersAttr = coverageInfo.getAttribute( "coverage.static.lines" );
    if( UString.isEmpty( sLineNumbersAttr ) ) {
      return;
    }

    String[] asLineNumbers = sLineNumbersAttr.split( " " );
    // Splitting a value made only of spaces yields an empty array, which ends here.
    if( asLineNumbers.length <= 0 ) {
      return;
    }

    List<String> lineHashes = new ArrayList<String>( asLineNumbers.length );

    ITestableInput input = coverageInfo.getInput();
    int[] intLineNumbers = new int[asLineNumbers.length];
    for( int i = 0; i < asLineNumbers.length; i++ ) {
      intLineNumbers[i] = Integer.parseInt( asLineNumbers[i] );
    }

    // Hashes come back in the same order as the line numbers; a null array leaves the attributes
    // untouched.
    String[] stringHashes = TestableInputUtil.calculateLineHashesOf( input, intLineNumbers, fileInfoService );
    if( stringHashes != null ) {
      for( String sLineHash : stringHashes ) {
        // Null entries become "0" so each hash keeps the position of its line; lines "3 7" with
        // hashes h1 and null give "h1 0".
        if( sLineHash == null ) {
          sLineHash = UNKNOWN_LINE_HASH;
        }
        lineHashes.add( sLineHash );
      }

      String sLineHashesAttr = StringUtil.join( lineHashes, " " );
      coverageInfo.addAttribute( "coverage.static.lineHashes", sLineHashesAttr );
    }
  }

  /**
   * Adds item hash computed from all lines that were analyzed for coverage. Results like
   * "system error" or 'coverage info unavailable' don't have analyzed lines and output of this method is added to their original
   * attributes without any changes.
   */
  static public void addItemHash( final ICodeBlockFileInfoBuilder codeBlockFileInfoBuilder,
    final IStaticCoverageInfo coverageInfo ) {
    // Parses the same "coverage.static.lines" attribute as addLineHashes; it is static so callers
    // can pass their own builder.
    String sLineNumbersAttr = coverageInfo.getAttribute( "coverage.static.lines" );
    if( UString.isEmpty( sLineNumbersAttr ) ) {
      return;
    }

    String[] asLineNumbers = sLineNumbersAttr.split( " " );
    if( asLineNumbers.length <= 0 ) {
      return;
    }

    final int[] intLineNumbers = new int[asLineNumbers.length];
    for( int i = 0; i < asLineNumbers.length; i++ ) {
      intLineNumbers[i] = Integer.parseInt( asLineNumbers[i] );
    }

    final ITestableInput input = coverageInfo.getInput();
    final String coverable_id = coverageInfo.getCoverableItem().getId();

    final int full_item_hash =
        TestableInputUtil.calculateItemHashOf( codeBlockFileInfoBuilder, input, coverable_id, intLineNumbers );
    // A hash of -1 means none could be computed, and the attribute is then left out.
    if( -1 != full_item_hash ) {
      coverageInfo.addAttribute( "coverage.static.itemHash", Integer.toString( full_item_hash ) );
    }
  }

  @Override
  protected ResultsProgressCountFormatter getCountFormatter( final IParasoftServiceContext context ) {
    // The progress message combines the running total of coverage results from the context with
    // the formatter's own item count.
    return new PostProcessorCountFormatter() {
      @Override
      protected String getMessage( String baseTickInfo, int infoCount ) {
        int totalCoverageCount = ServiceContextLocalData.getIntContextData( context, COVERAGE_COUNT_KEY );
        return NLS.getFormatted(
            Messages.COVERAGE_PROCESSOR_FORMAT_IN_PROGRESS,
            new Object[] { totalCoverageCount, infoCount } );
      }

      // Only coverage results count as ticks, matching the results that process counts.
      @Override
      protected boolean accepts( IResult item ) {
        // only report the item tick when the item is a coverage item
        return item instanceof ICoverageInfo;
      }
    };
  }

  @Override
  protected ProgressDisplayHints getProgressDisplayHints() {
    // Overrides the inherited hints so messages of every severity are shown as normal.
    ProgressDisplayHints progressHints = super.getProgressDisplayHints();
    progressHints.setAllSeverities( MessageSeverity.NORMAL );
    return progressHints;
  }

  /**
   * {@inheritDoc}
   * @return static information about coverage services
   * @see IDiagnosableService#getDiagnosticInfo(IParasoftServiceContext,
   * IDiagnosableService.VerbosityLevel)
   */
  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context,
    IDiagnosableService.VerbosityLevel level ) {
    // The verbosity level is ignored; the same text is returned at any level.
    return CoverageProcessorDiagnostics.getDiagnosticInfo( context );
  }

  /**
   * Returns null when sorting is off; otherwise one sorter is shared across process calls until
   * notifyEndReached clears it.
   */
  DynamicCoverageSorter getDynamicCoverageSorter( IParasoftServiceContext context ) {
    if( !_coverageSorterEnabled ) {
      return null;
    }
    if( _coverageSorter == null ) {
      _coverageSorter = new DynamicCoverageSorter( context );
    }
    return _coverageSorter;
  }

  /**
   * Written in place of a line hash that could not be computed.
   */
  private static final String UNKNOWN_LINE_HASH = String.valueOf( 0 );
  private static final String COVERAGE_COUNT_KEY = "coverage.count.key";
  private static final String COVERAGE_INFO_PRINTED_KEY = "coverage.info.printed.key";

  /**
   * Preference key read in verifyProcessor to turn dynamic result sorting on.
   */
  public static final String COVERAGE_PREPROCESS_SETTING = "coverage.preprocess.cli";
}
