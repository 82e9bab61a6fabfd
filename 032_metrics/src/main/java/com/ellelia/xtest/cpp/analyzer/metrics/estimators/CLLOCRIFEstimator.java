/*
 * Computes, for each input file, the ratio of comment lines to logical lines. Comment lines are
 * the NOCLI value held by the shared NOLIF collector, which is fed LINES_TYPES outcomes. Logical
 * lines come from LLIMF outcomes, collected per input with each template function counted only
 * once. getResults walks the inputs known to the NOLIF collector and divides the two values for
 * each input that has both.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResult;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResultItem;
import com.ellelia.xtest.cpp.api.metrics.IMetricsEstimator;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ResultLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CLLOCRIFEstimator implements IMetricsEstimator {
  /**
   * Receives each accepted LLIMF value through addValue under its input. getResults reads the
   * per-input aggregate as the ratio's denominator.
   */
  private AggregatedValuesCollector<ITestableInput> _testable2nollif = new AggregatedValuesCollector<ITestableInput>();
  /**
   * Template signatures already counted. A template function reported again, for example from a
   * second file that instantiates it, adds nothing after its first outcome.
   */
  private Collection<String>                                      _llimfTemplates;
  private final NOLIFRuleDataCollector                            _nolifData;

  private static final String ID = "METRIC.CLLOCRIF"; //$NON-NLS-1$

  public CLLOCRIFEstimator() {
    _llimfTemplates = new HashSet<String>();
    _nolifData = GlobalCollectorsManager.getInstance().getNOLIFRuleDataCollector();
  }

  @Override
  public void processMetricRuleOutcomes( String sRuleId, ITestableInput input, SourceRange sourceRange,
    String sMessage ) {
    // Outcomes for any other rule id are ignored.
    if( "INTERNAL-METRICS-LLIMF".equals( sRuleId ) ) { //$NON-NLS-1$
      processLlimfOutcome( input, sourceRange, sMessage );
    } else if( "INTERNAL-METRICS-LINES_TYPES".equals( sRuleId ) ) { //$NON-NLS-1$
      _nolifData.processMetricRuleOutcomes( sRuleId, input, sourceRange, sMessage );
    }
  }

  private void processLlimfOutcome( ITestableInput input, SourceRange sourceRange, String sMessage ) {
    Map<String, String> cwData = CWDataUtil.parseCWData( sMessage );

    Double value = CWDataUtil.extractValue( cwData, "LLIMF" ); //$NON-NLS-1$
    // Outcomes without a readable LLIMF value contribute nothing.
    if( value == null ) {
      return;
    }

    // process templates
    String sTemplate = CWDataUtil.getParameter( "TEMPLATE_FUNC", cwData ); //$NON-NLS-1$
    // Functions with an empty template value skip the de-duplication and are always added. Only
    // template functions are checked against the set.
    if( !CWDataUtil.isEmptyTemplateValue( sTemplate ) ) {
      if( _llimfTemplates.contains( sTemplate ) ) {
        return;
      }

      _llimfTemplates.add( sTemplate );
    }

    _testable2nollif.addValue( input, value );
  }

  @Override
  public List<IResult> getResults( Iterable<ITestableInput> scope ) {
    List<IResult> results = new ArrayList<IResult>();
    // Only inputs that have NOLIF data are visited, so an input with LLIMF values but no line data
    // gets no result.
    for( ITestableInput testableInput : _nolifData.getTestables() ) {
      Double noclifValue = _nolifData.getValue( testableInput, IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOCLI );
      EstimatorsUtil.MetricValue nollifValue = _testable2nollif.getValue( testableInput );
      // A missing or non-positive denominator is skipped, which also keeps the division below from
      // dividing by zero.
      if( nollifValue == null || nollifValue.getValue() <= 0 ) {
        Logger.getLogger().debug( "CLLOCRIF not calculated, no logical lines in " + testableInput.getName() ); //$NON-NLS-1$
        continue;
      }
      if( noclifValue == null ) {
        Logger.getLogger()
          .debug( "CLLOCRIF not calculated, no comment lines data found for " + testableInput.getName() ); //$NON-NLS-1$
        continue;
      }
      // For example, 30 comment lines over 120 logical lines gives 0.25.
      double value = noclifValue / nollifValue.getValue();
      String sItemName = testableInput.getName();
      String sItemId = CWDataUtil.generateItemId( testableInput, sItemName );
      MetricsResultItem resultItem = new MetricsResultItem( new ResultLocation( testableInput, 1 ), sItemName, sItemId );
      MetricsResult result = new MetricsResult( ID, resultItem, value );
      if( CWDataUtil.isNegativeResultValue( result ) ) {
        continue;
      }
      results.add( result );
    }

    return results;
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String[] getMetricRuleIds() {
    return new String[]{"INTERNAL-METRICS-LLIMF", "INTERNAL-METRICS-LINES_TYPES"}; //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public void cleanup() {
    // The NOLIF collector is shared and is not released here; only this estimator's own state is
    // dropped.
    _llimfTemplates = null;
    _testable2nollif = null;
  }

}
