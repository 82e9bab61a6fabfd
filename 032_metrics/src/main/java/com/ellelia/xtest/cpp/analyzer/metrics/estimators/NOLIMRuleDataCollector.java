/*
 * Collects function and method extents from metric rule outcomes and later turns them into NOLI
 * line counts for each item. processMetricRuleOutcomes forwards INTERNAL-METRICS-LINES_TYPES
 * messages to the LinesTypesDataCollector obtained from GlobalCollectorsManager. Every other
 * outcome is stored as begin/end line data under the item's signature or template name. calculate
 * has to run once, after all outcomes have arrived, because it reads the line types data and then
 * releases it. getValuesForType and getValues expose the totals, kept both over all lines and over
 * lines outside types.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResultItem;
import com.ellelia.xtest.results.api.ResultLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NOLIMRuleDataCollector implements GlobalCollectorsManager.IDataCollector {

  /**
   * Keyed by signature, or by TEMPLATE_FUNC for template instances, so outcomes that share a name
   * merge into one NolimMetricValue.
   */
  private Map<String, NolimMetricValue> _results = new HashMap<String, NolimMetricValue>();
  // To avoid calculating the same entry twice
  private ITestableInput _lastTestableInput = null;
  private SourceRange _lastSourceRange = null;
  private String _sLastMessage = null;
  /**
   * Set in the constructor and released by calculate; processMetricRuleOutcomes forwards to it, so
   * all outcomes must arrive before calculate.
   */
  private LinesTypesDataCollector _linesData;
  /**
   * Guards calculate so that the totals are added only once.
   */
  private boolean _bCalculated = false;

  public NOLIMRuleDataCollector() {
    super();
    _linesData = GlobalCollectorsManager.getInstance().getLinesTypesDataCollector();
  }

  public void processMetricRuleOutcomes( String sRuleId, ITestableInput input,
                                         SourceRange sourceRange, String sMessage ) {
    // Only an exact repeat of the immediately previous outcome is skipped; an equal outcome
    // arriving after a different one is processed again. sMessage, input and sourceRange must be
    // non-null, since equals is called on each of them.
    if (sMessage.equals( _sLastMessage ) && input.equals( _lastTestableInput )
      && sourceRange.equals( _lastSourceRange )) {
      return;
    }
    // The last-seen values are updated before the rule id check, so line types messages also take
    // part in repeat detection.
    _sLastMessage = sMessage;
    _lastSourceRange = sourceRange;
    _lastTestableInput = input;

    if ("INTERNAL-METRICS-LINES_TYPES".equals( sRuleId )) {
      _linesData.processMetricsRuleOutcome( input, sourceRange, sMessage );
      return;
    }

    final Map<String, String> cwData = CWDataUtil.parseCWData( sMessage );

    final String sDef = cwData.get( "DEF" );
    // A missing DEF counts as a definition. Otherwise Boolean.valueOf treats only "true", in any
    // case, as true, so DEF=yes marks a declaration.
    final boolean bDefinition = (sDef == null || Boolean.valueOf( sDef ).booleanValue());

    String sItemName = CWDataUtil.getRequiredParameter( "SIGNATURE", cwData, sMessage );
    // When no SIGNATURE value is obtained, the outcome is dropped entirely.
    if (sItemName == null) {
      return;
    }

    final String sTemplateFunc = CWDataUtil.getParameter( "TEMPLATE_FUNC", cwData );
    // If TEMPLATE_FUNC holds a non-empty template value, the template name replaces the signature,
    // so all instances share one entry.
    final boolean bIsTemplate = !CWDataUtil.isEmptyTemplateValue( sTemplateFunc );
    if (bIsTemplate) {
      sItemName = sTemplateFunc;
    }

    // DIT follows the same Boolean.valueOf rule; a missing DIT means false.
    boolean bInsideType = Boolean.valueOf( cwData.get( "DIT" ) );
    NolimMetricValue metricValue = _results.get( sItemName );
    if (metricValue == null) {
      metricValue = new NolimMetricValue();
      _results.put( sItemName, metricValue );
    } else if (bIsTemplate) {
      return;
    }
    metricValue.addBeginEndData( new BeginEndFunctionData( input,
                                                           CWDataUtil.extractIntValue( cwData, "START_LINE" ),
                                                           CWDataUtil.extractIntValue( cwData, "END_LINE" ),
                                                           bInsideType, bDefinition ) );

    // Only definitions set the result item, and a later definition for the same name replaces it.
    // An item seen only through declarations keeps a null result item.
    if (bDefinition) {
      final String sItemId = CWDataUtil.generateItemId( input, sItemName );
      MetricsResultItem resultItem = new MetricsResultItem( new ResultLocation( input, sourceRange ),
                                                            sItemName, sItemId );
      metricValue.setMetricsResult( resultItem );
    }
  }

  /**
   * Calculates the metric values from the collected line types data; only the first call has effect.
   */
  public void calculate() {
    if (_bCalculated) {
      return;
    }
    // Each entry looks up line types per input, so extents from several files are summed into one
    // entry.
    for (Map.Entry<String, NolimMetricValue> entry : _results.entrySet()) {
      entry.getValue().calculateValues( _linesData );
    }
    _bCalculated = true;
    _linesData = null;
  }

  /**
   * Collects the NolimMetricValues of all functions of the given type
   * 
   * @return collection of NolimMetricValues for each function item
   */
  public List<NolimMetricValue> getValuesForType( final String sType,
                                                  FunctionAndMethodsDataCollector methodsDataCollector ) {
    List<NolimMetricValue> result = new ArrayList<NolimMetricValue>();
    for (final Iterator<Map.Entry<String, NolimMetricValue>> resultsIterator = _results.entrySet().iterator(); resultsIterator.hasNext();) {
      final Map.Entry<String, NolimMetricValue> entry = resultsIterator.next();
      // The type of each item comes from methodsDataCollector by item name. Items whose type does
      // not match, including a null type, are left out; sType must be non-null.
      String sEntryType = methodsDataCollector.getType( entry.getKey() );
      if (!sType.equals( sEntryType )) {
        continue;
      }
      result.add( entry.getValue() );
    }
    return result;
  }

  /**
   * Returns the stored map itself, so callers see, and can change, the live entries.
   */
  public Map<String, NolimMetricValue> getValues() {
    return _results;
  }

  @Override
  public void cleanup() {
    _results = null;
  }

  /**
   * One extent of an item in one input. equals and hashCode cover all five fields, so the set in
   * NolimMetricValue keeps each distinct extent once.
   */
  private static class BeginEndFunctionData {
    final ITestableInput _testableInput;
    final int _begin;
    final int _end;
    final boolean _bInsideType;
    final boolean _bDefinition;

    public BeginEndFunctionData(ITestableInput input, int begin, int end, boolean bDefinedInType, boolean bDefinition) {
      _testableInput = input;
      _begin = begin;
      _end = end;
      _bInsideType = bDefinedInType;
      _bDefinition = bDefinition;
    }

    @Override
    public boolean equals( Object obj ) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof BeginEndFunctionData)) {
        return false;
      }
      BeginEndFunctionData funcData = (BeginEndFunctionData)obj;
      if (_testableInput == null) {
        if (funcData._testableInput != null)
          return false;
      } else if (!_testableInput.equals( funcData._testableInput ))
        return false;
      return _begin == funcData._begin && _end == funcData._end && _bDefinition == funcData._bDefinition
        && _bInsideType == funcData._bInsideType;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      // 17 seeds the hash when the input is null; each boolean then adds 0 for true and 1 for
      // false.
      int result = (_testableInput == null) ? 17 : _testableInput.hashCode();
      result = prime * result + _begin;
      result = prime * result + _end;
      result = prime * result + (_bDefinition ? 0 : 1);
      result = prime * result + (_bInsideType ? 0 : 1);
      return result;
    }
  }

  /**
   * Store calculated values for NOLIM metric family
   */
  public static class NolimMetricValue {
    private final double[] _values;
    private final double[] _outsideTypeValues;
    /**
     * A HashSet, so an extent reported twice is counted only once.
     */
    private Set<BeginEndFunctionData> _funcBeginEnd = new HashSet<BeginEndFunctionData>();
    private MetricsResultItem _resultItem = null;

    public NolimMetricValue() {
      // Both arrays have one slot per value type, indexed by ordinal.
      _values = new double[IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.values().length];
      _outsideTypeValues = new double[IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.values().length];
      Arrays.fill( _values, 0 );
      Arrays.fill( _outsideTypeValues, 0 );
    }

    /**
     * Reads data from LinesTypes DataCollectors and calculates metrics
     * 
     * @param lineTypes collected line types data
     */
    public void calculateValues( LinesTypesDataCollector lineTypes ) {
      // Each extent is measured separately and added to the totals, so overlapping extents in the
      // same file count their shared lines more than once.
      for (BeginEndFunctionData beginEndFuncData : _funcBeginEnd) {
        String sLineTypes = lineTypes.getLinesData( beginEndFuncData._testableInput );
        // When an input has no line types data, its extent is skipped with a warning and
        // contributes nothing.
        if (sLineTypes == null) {
          Logger.getLogger().warn(
                                   "No INTERNAL-METRICS-LINES_TYPES rule data for "
                                     + beginEndFuncData._testableInput.getName() );
          continue;
        }
        // A single M character means the whole file came through as one mixed line. This case only
        // warns, and the counting still goes ahead.
        if (sLineTypes.length() == 1 && sLineTypes.charAt( 0 ) == 'M') {
          Logger.getLogger().warn(
                                   "Probably invalid Line types data is collected for "
                                     + beginEndFuncData._testableInput.getName() );
          Logger.getLogger()
            .warn( "Whole file is detected as it has one line with mixed data (source, comments, blank)" );
          Logger.getLogger().warn( "Check if valid line endings are set (Unix or Windows, not MAC)" );
        }
        int source_lines = 0;
        int comment_lines = 0;
        int blank_lines = 0;
        int physical_lines = 0;
        // _begin is 1-based. A start beyond the data length skips the extent, while an end beyond
        // it is clamped below.
        if (beginEndFuncData._begin > sLineTypes.length()) {
          Logger.getLogger().error(
                                    "NOLIM: Cannot calculate value. Start point is outside line types data length "
                                      + sLineTypes.length() + " for "
                                      + beginEndFuncData._testableInput.getName() + ':' + beginEndFuncData._begin
                                      + '-' + beginEndFuncData._end );
          continue;
        }
        int startPoint = findTrueStartPoint( sLineTypes, beginEndFuncData );
        int endPoint = beginEndFuncData._end;
        if (endPoint > sLineTypes.length()) {
          Logger.getLogger().error(
                                    "NOLIM: End point is outside line types data length " + sLineTypes.length()
                                      + " for " + beginEndFuncData._testableInput.getName() + ':' + startPoint
                                      + '-' + endPoint );
          endPoint = sLineTypes.length();
        }
        // Both ends are 1-based and inclusive: startPoint 3 and endPoint 5 read indexes 2 to 4,
        // giving three physical lines. An end before the start yields zero counts. Unknown
        // characters count only as physical lines.
        for (int i = startPoint - 1; i < endPoint; i++) {
          switch (sLineTypes.charAt( i )) {
            case 'S':
              source_lines++;
              break;
            case 'M':
              comment_lines++;
              source_lines++;
              break;
            case 'C':
              comment_lines++;
              break;
            case 'B':
              blank_lines++;
              break;
          }
          physical_lines++;
        }
        // The flag is true for declarations and for definitions inside a type, so only definitions
        // outside any type reach _outsideTypeValues.
        this.add( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOBLI, !beginEndFuncData._bDefinition || beginEndFuncData._bInsideType,
                  blank_lines );
        this.add( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOCLI, !beginEndFuncData._bDefinition || beginEndFuncData._bInsideType,
                  comment_lines );
        this.add( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOPLI, !beginEndFuncData._bDefinition || beginEndFuncData._bInsideType,
                  physical_lines );
        this.add( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOSLI, !beginEndFuncData._bDefinition || beginEndFuncData._bInsideType,
                  source_lines );
      }
    }

    /**
     * Moves the start upward over directly preceding C lines, so a comment block above the
     * function is counted with it. With data SCCS and _begin 4, the walk checks index 2 (C), then
     * index 1 (C), then index 0 (S), and returns 2. Only pure C lines are absorbed; M, S or B
     * stops the walk. A start below 1 logs an error and falls back to 1.
     */
    private static int findTrueStartPoint( String sLineTypes, BeginEndFunctionData beginEndFunctionData ) {
      if (beginEndFunctionData._begin < 1) {
        Logger.getLogger().error(
                                  "NOLIM: Invalid start point value for "
                                    + beginEndFunctionData._testableInput.getName() + ':' + beginEndFunctionData._begin
                                    + '-' + beginEndFunctionData._end );
        return 1;
      }
      if (beginEndFunctionData._begin == 1) {
        return 1;
      }
      int pos = beginEndFunctionData._begin - 1;
      for (; pos > 0; pos--) {
        final char c = sLineTypes.charAt( pos - 1 );
        if (c != 'C') {
          break;
        }
      }
      return pos + 1;
    }

    public void addBeginEndData( BeginEndFunctionData funcBeginEnd ) {
      _funcBeginEnd.add( funcBeginEnd );
    }

    /**
     * Values accumulate, so a second calculateValues run would double them; the _bCalculated flag
     * in calculate prevents this.
     */
    public void add( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES metricKind, boolean bInsideType, double value ) {
      _values[metricKind.ordinal()] += value;
      if (!bInsideType) {
        _outsideTypeValues[metricKind.ordinal()] += value;
      }
    }

    public double getValue( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES metricKind ) {
      return _values[metricKind.ordinal()];
    }

    /**
     * Totals from definitions outside any type only, according to the flag chosen in
     * calculateValues.
     */
    public double getOutsideTypeValue( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES metricKind ) {
      return _outsideTypeValues[metricKind.ordinal()];
    }

    public void setMetricsResult( MetricsResultItem resultItem ) {
      _resultItem = resultItem;
    }

    /**
     * Stays null until a definition outcome for this item has been processed.
     */
    public MetricsResultItem getMetricsResultItem() {
      return _resultItem;
    }

  }
}
