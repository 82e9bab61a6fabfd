/*
 * Turns per-analyzer outputs into weighted progress for the mount and analysis phase. The task's
 * total is the sum of analyzer weights times the testable count. Each non-final output for an
 * input ticks by the weight of the analyzer whose result was processed last. Outputs are counted
 * per input, and once every analyzer has reported an input, a completion record is queued and
 * handed out through fetchNextCustom. An analyzer given its own sub task has its weight set to 0
 * here.
 */
package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.controller.TestableInfo;
import com.ellelia.xtest.common.controller.progress.ResultsProgressCountFormatter;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ITestableInfo;
import com.ellelia.xtest.scope.api.IScopeResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MOUNT & ANALYSIS progress manager.
 * The point of this class is to calculate MOUNT & ANALYSIS progress depending on:
 * * number of testable inputs,
 * * weight of each registered analyzer
 */
public final class AnalyzersProgressManager extends ControllerProgressManager {
  /* map with analysis progress coming for every testable input */
  private final Map<Integer,Integer> _analyzersPerInputMap = new HashMap<Integer, Integer>();
  private final List<IResult>        _testableInfoBuffer   = new ArrayList<IResult>();

  /* weights for each analyzers */
  private final Map<String, Integer> _analyzersWeightsMap;
  private final int                  _numberOfAnalyzers;
  private final long                 _lTotalTestables;

  private long                       _lWeight              = 1;

  public AnalyzersProgressManager( final long                lTotalTestables,
                                   final IProgressMonitor    monitor,
                                   final Map<String, Integer> analyzersWeightMap )
  {
    // For example, weights 2 and 3 with 10 testables give a total of 50 ticks.
    super(
      Messages.ANALYSIS,
      AnalyzersProgressManager.getAnalyzersWeightSum( analyzersWeightMap ) * lTotalTestables,
      monitor,
      new ProfilerProgressStats( "Analyzers Profiler" ),
      getCountFormatter() );

    _analyzersWeightsMap = analyzersWeightMap;
    // Taken once here, this is the number of outputs an input needs before it counts as complete.
    _numberOfAnalyzers = analyzersWeightMap.size();
    _lTotalTestables = lTotalTestables;

    _stats.setTimeLeftLabel( getETALabel( Messages.ANALYSIS ) );
  }

  public IProgressMonitor createSubTaskFor( final String analyzerId ) {
    // The weight is read before it is zeroed; in the other order the sub task would get 0 ticks.
    // Weight 3 with 10 testables gives a 30-tick sub task.
    final int weight = getAnalyzerWeight( analyzerId );
    // the analyzer's further ticks are reported through the sub task only
    setAnalyzerWeight( analyzerId, 0 );

    return _monitor.subTask( weight * _lTotalTestables );
  }

  ////////////////////////////////////////////////////////////////////////////
  // Private methods

  private static ResultsProgressCountFormatter getCountFormatter() {
    return new ResultsProgressCountFormatter() {
        @Override
        protected String getMessage( String baseTickInfo, int violations ) {
          // Ignores the base tick text and shows only the violations count.
          return NLS.getFormatted( Messages.VIOLATIONS_FOUND, violations );
        }
      };
  }

  @Override
  protected void processOutScopeResult( final IScopeResult item ) {
    // The weight is set before delegating, so any ticks reported while this item is handled use
    // this analyzer's weight.
    updateWeight( getScopeAnalyzerId() );
    super.processOutScopeResult( item );
  }

  @Override
  protected void processOutTestableInfo( final ITestableInfo item ) {
    updateWeight( item.getAnalyzerId() );
    super.processOutTestableInfo( item );
  }

  private static String getScopeAnalyzerId() {
    // Scope results are weighted by whatever the weights map holds under this fixed id.
    return "com.ellelia.xtest.scope.analyzer";
  }

  @Override
  protected IResult fetchNextCustom() {
    // Buffered completions are returned oldest first; null means none are pending.
    if( _testableInfoBuffer.isEmpty() ) {

      return null;
    }

    return _testableInfoBuffer.remove( 0 );
  }

  @Override
  protected void testableInputOut ( final ITestableInput input,
                                    final Integer violationsCount,
                                    final boolean bFinalOut,
                                    final boolean bAnalyzer )
  {
    // A final out only posts the input's path, shortened by skipMiddle, as a low-severity detail;
    // it neither ticks nor counts toward completion.
    if( bFinalOut ) {
      String message = NLS.getFormatted(
        Messages.ANALYZERS_DETAIL,
        PathUtil.skipMiddle( TestableInputUtil.getPath( input ) ) );
      
      // details are reported only for the final out of an input
      _monitor.currentDetail( message, MessageSeverity.LOW );
    }
    else {
      updateInputsMaps( input );
      updateMonitor();
    }
  }

  @Override
  protected void updateMonitor() {
    _monitor.currentStats( _stats );
    // Ticks by the weight last set through updateWeight, which is 1 before any is set; analyzers
    // that were zeroed tick nothing.
    _monitor.ticks( _lWeight );
  }

  private void updateWeight( final String analyzerId ) {
    _lWeight =  getAnalyzerWeight( analyzerId );
  }

  private int getAnalyzerWeight( final String analyzerId ) {
    // A null analyzer id weighs 0, so its outputs add no progress.
    if ( analyzerId == null ) {
      return 0;
    }
    return _analyzersWeightsMap.get( analyzerId );
  }

  private void setAnalyzerWeight( final String analyzerId, final int weight ) {
    _analyzersWeightsMap.put( analyzerId, weight );
  }

  private static int getAnalyzersWeightSum( final Map<String, Integer> analyzersWeightMap ) {
    // An empty map sums to 0, which gives a task of 0 total ticks.
    Integer result = 0;
    final Collection<Integer> weights = analyzersWeightMap.values();

    for ( final Integer weight : weights ) {
      result += weight;
    }

    return result;
  }

  private void updateInputsMaps( final ITestableInput input ) {
    // Inputs are keyed by hashCode, so inputs with equal hashes share one count.
    final int hash = input.hashCode();
    //update map with progress for inputs
    incrementMap( _analyzersPerInputMap, hash );

    final Integer count = _analyzersPerInputMap.get( hash );
    // If the particular testable input has already been analyzed by all analyzers.
    if ( count != null && ( count == _numberOfAnalyzers ) ) {
      _testableInfoBuffer.add( new TestableInfo( input, null, 0, true ) );
    }
  }

  private static void incrementMap( final Map<Integer, Integer> map, final int hash ) {
    Integer count = map.get( hash );
    if( count == null ) {
      count = 0;
    }
    map.put( hash, ++count );
  }
}
