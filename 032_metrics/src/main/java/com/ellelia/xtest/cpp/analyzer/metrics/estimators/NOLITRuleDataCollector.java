/*
 * Turns metric rule outcomes into line counts for each type. processMetricsRuleOutcome forwards
 * line-type outcomes to the shared LinesTypesDataCollector and stores every other outcome as a
 * NolitMetricValue holding the type's start and end lines. calculate sorts these values by input
 * and start line, links each type to the types directly nested in it, and counts blank, comment,
 * physical and source lines from the per-line type string. getValue reports a type's counts minus
 * those of its direct nested types, so nested lines are counted under the innermost type. All
 * outcomes must arrive before calculate, which releases the line data and the template set.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.analyzer.metrics.MetricsResultItem;
import com.ellelia.xtest.results.api.ResultLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects type ranges from rule outcomes together with lines types data. Repeated outcomes
 * and already seen template types are skipped.
 */
public class NOLITRuleDataCollector implements GlobalCollectorsManager.IDataCollector {

  /**
   * Calculated collectors values for NOLIT type metrics.
   */
  public static class NolitMetricValue implements Comparable<NolitMetricValue> {
    /**
     * One slot per NOLI_METRIC_VALUE_TYPES constant, indexed by ordinal; holds this type's own
     * counts, nested types included.
     */
    private final double[] _values;
    private final int _startLine;
    private final int _endLine;
    private MetricsResultItem _resultItem = null;
    /**
     * Direct nested types only, filled by isNestedType and null until the first is found; equals
     * and hashCode are not overridden, so membership is by identity.
     */
    private Set<NolitMetricValue> _nestedTypes = null;

    public NolitMetricValue( MetricsResultItem resultItem, int nStartLine, int nEndLine ) {
      _resultItem = resultItem;
      _values = new double[IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.values().length];
      _startLine = nStartLine;
      _endLine = nEndLine;
      Arrays.fill( _values, 0 );
    }

    public void calculateValues( LinesTypesDataCollector linesData ) {
      final String sLineTypes = linesData.getLinesData( _resultItem.getResultLocation().getTestableInput() );
      if( sLineTypes == null ) {
        Logger.getLogger().error( "NOLIM: No line types data for " + _resultItem.getResultLocation().getTestableInput().getName() );
        return;
      }
      // A whole file read as one mixed line points to unsplit line endings, so warn but still
      // count it.
      if( sLineTypes.length() == 1 && sLineTypes.charAt( 0 ) == 'M' ) {
        Logger.getLogger().warn( "Probably invalid Line types data is collected for " + _resultItem.getResultLocation().getTestableInput().getName() );
        Logger.getLogger().warn( "Whole file is detected as it has one line with mixed data (source, comments, blank)" );
        Logger.getLogger().warn( "Check if valid line endings are set (Unix or Windows, not MAC)" );
      }
      int source_lines = 0;
      int comment_lines = 0;
      int blank_lines = 0;
      int physical_lines = 0;
      if( _startLine > sLineTypes.length() ) {
        Logger.getLogger().error( "NOLIT: Cannot calculate value. Start point is outside line types data length "
                                  + sLineTypes.length() + " for " + _resultItem.getItemName() + '@'
                                  + _resultItem.getResultLocation().getTestableInput().getName() + ':' + _startLine + '-' + _endLine );
        return;
      }
      int startLine = findTrueStartPoint( sLineTypes );
      int endLine = _endLine;
      // Clamp rather than give up, so a type running past the data still gets partial counts.
      if( endLine > sLineTypes.length() ) {
        Logger.getLogger().error( "NOLIT: End point is outside line types data length "
                                  + sLineTypes.length() + " for " + _resultItem.getItemName() + '@'
                                  + _resultItem.getResultLocation().getTestableInput().getName() + ':' + startLine + '-' + endLine );

        endLine = sLineTypes.length();
      }
      Logger.getLogger().debug( _resultItem.getItemName() + ": lines range: " + startLine + '-' + endLine );
      for( int i = startLine - 1; i < endLine; i++ ) {
        switch( sLineTypes.charAt( i ) ) {
          case 'S':
            source_lines++;
            break;
          case 'C':
            comment_lines++;
            break;
          // A mixed line counts as both source and comment, and unknown characters count only as
          // physical, so S + C + B need not equal P.
          case 'M':
            source_lines++;
            comment_lines++;
            break;
          case 'B':
            blank_lines++;
            break;
          default:
            break;
        }
        physical_lines++;
      }
      Logger.getLogger().debug( "Results: B:" + blank_lines + " C:" + comment_lines + " P:" + physical_lines + " S:" + source_lines );
      setValue( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOBLI, blank_lines );
      setValue( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOCLI, comment_lines );
      setValue( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOPLI, physical_lines );
      setValue( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES.NOSLI, source_lines );
    }

    /** Moves the start line back over the comment lines directly preceding the type. */
    private int findTrueStartPoint( final String sLineTypes ) {
      if( _startLine < 1 ) {
        Logger.getLogger().error( "NOLIM: Invalid start point value for " + _resultItem.getItemName() + '@'
                                  + _resultItem.getResultLocation().getTestableInput().getName() + ':' + _startLine + '-' + _endLine );
        return 1;
      }
      if( _startLine == 1 ) {
        return 1;
      }
      int pos = _startLine - 1;
      // pos is the zero-based index of the current first line, so pos - 1 is the line above it;
      // only 'C' lines extend the range, and a blank, mixed or source line or the file start stops
      // the walk.
      while( pos > 0 && sLineTypes.charAt( pos - 1 ) == 'C' ) {
        pos--;
      }
      pos += 1;
      return pos;
    }

    public void setValue( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES metricKind, double value ) {
      _values[metricKind.ordinal()] = value;
    }

    public double getRawValue( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES metricKind ) {
      return _values[metricKind.ordinal()];
    }

    /**
     * Only direct nested types are subtracted; their own nested lines are already inside their raw
     * counts. E.g. an outer P of 100 with two nested types of P 11 gives 78.
     */
    public double getValue( IEstimatorConstants.NOLI_METRIC_VALUE_TYPES metricKind ) {
      double value = _values[metricKind.ordinal()];
      if( _nestedTypes != null ) {
        for( NolitMetricValue innerTypeValue : _nestedTypes ) {
          Logger.getLogger().debug( "Fix " + metricKind + " value by " + innerTypeValue.getRawValue( metricKind ) + " from " + value + " for " + _resultItem.getItemName() );
          value -= innerTypeValue.getRawValue( metricKind );
        }
      }
      Logger.getLogger().debug( "Get " + metricKind + " value: " + value + " for " + _resultItem.getItemName() );
      return value;
    }

    public void setMetricsResult( MetricsResultItem type ) {
      _resultItem = type;
    }

    public MetricsResultItem getMetricsResultItem() {
      return _resultItem;
    }

    @Override
    public int compareTo( NolitMetricValue o ) {
      // Sorting by input string first keeps a type next to its nested types; ties on start line
      // compare equal.
      if( !_resultItem.getResultLocation().getTestableInput().equals( o.getMetricsResultItem().getResultLocation().getTestableInput() ) ) {
        return _resultItem.getResultLocation().getTestableInput().toString().compareTo( o.getMetricsResultItem().getResultLocation().getTestableInput().toString() );
      }
      if( _startLine < o._startLine ) {
        return -1;
      }
      if( _startLine > o._startLine ) {
        return 1;
      }
      return 0;
    }

    /**
     * v is registered when, on the same input, it starts within this raw range and ends no later.
     * E.g. 1-100 and 10-20 nest; 10-120 starts inside but ends outside and is logged as an
     * overlap. Raw starts are used, so a nested type's leading comments are subtracted from its
     * parent.
     */
    public boolean isNestedType( NolitMetricValue v ) {
      if( !_resultItem.getResultLocation().getTestableInput().equals( v._resultItem.getResultLocation().getTestableInput() ) ) {
        return false;
      }
      Logger.getLogger().debug( "Check nested type: " + _resultItem.getItemName() + ": " + _startLine + ", " + _endLine + " -> " + v._resultItem.getItemName() + ": " + v._startLine + ", " + v._endLine );
      if( v._startLine >= _startLine && v._startLine <= _endLine ) {
        if( v._endLine <= _endLine ) {
          if( _nestedTypes == null ) {
            _nestedTypes = new HashSet<NolitMetricValue>();
          }
          Logger.getLogger().debug( "Nested type found." );
          _nestedTypes.add( v );
          return true;
        }
        else if( v._startLine < _endLine ) {
          Logger.getLogger().error( "Types overlaps: " + _resultItem.getItemName() + ": " + _startLine + ", " + _endLine + " -> " + v._resultItem.getItemName() + ": " + v._startLine + ", " + v._endLine );
        }
      }
      return false;
    }
  }

  /**
   * Filled by processMetricsRuleOutcome, sorted in place by calculate; null after cleanup.
   */
  private List<NolitMetricValue> _nolitValues = new ArrayList<NolitMetricValue>();
  /**
   * Template names already stored, so each template type yields a single value; released by
   * calculate.
   */
  private Set<String> _templates = new HashSet<String>();
  /**
   * The previous outcome's input, range and message; only an outcome identical to the one just
   * before is dropped, not earlier repeats.
   */
  private ITestableInput _lastTestableInput = null;
  private SourceRange _lastSourceRange = null;
  private String _sLastMessage = null;
  private boolean _bCalculated = false;
  private LinesTypesDataCollector _linesData = GlobalCollectorsManager.getInstance().getLinesTypesDataCollector();

  /**
   * A non-empty TEMPLATE_TYPE replaces the CLASS name and is kept only the first time; outcomes
   * without CLASS are dropped, and an invalid range is logged but still stored.
   */
  public void processMetricsRuleOutcome( String sRuleId, ITestableInput input, SourceRange sourceRange, String sMessage ) {
    if( sMessage.equals( _sLastMessage ) && input.equals( _lastTestableInput ) && sourceRange.equals( _lastSourceRange ) ) {
      return;
    }
    _sLastMessage = sMessage;
    _lastSourceRange = sourceRange;
    _lastTestableInput = input;
    if( "INTERNAL-METRICS-LINES_TYPES".equals( sRuleId ) ) {
      _linesData.processMetricsRuleOutcome( input, sourceRange, sMessage );
      return;
    }
    Map<String, String> cwData = CWDataUtil.parseCWData( sMessage );
    String sTypeName = CWDataUtil.getRequiredParameter( "CLASS", cwData, sMessage );
    if( sTypeName == null ) {
      return;
    }
    String sTemplateType = CWDataUtil.getParameter( "TEMPLATE_TYPE", cwData );
    if( !CWDataUtil.isEmptyTemplateValue( sTemplateType ) ) {
      if( _templates.contains( sTemplateType ) ) {
        return;
      }
      _templates.add( sTemplateType );
      sTypeName = sTemplateType;
    }
    String sItemId = CWDataUtil.generateItemId( input, sTypeName );
    int startLine = CWDataUtil.extractIntValue( cwData, "START_LINE" );
    int endLine = CWDataUtil.extractIntValue( cwData, "END_LINE" );
    if( startLine > endLine || startLine < 0 ) {
      Logger.getLogger().error( "Invalid range for type " + sTypeName + ':' + startLine + '-' + endLine );
    }
    NolitMetricValue metricValue = new NolitMetricValue( new MetricsResultItem( new ResultLocation( input, sourceRange ), sTypeName, sItemId ), startLine, endLine );
    _nolitValues.add( metricValue );
  }

  /**
   * Consumes each following element that value contains, recursing so that element claims its own
   * nested elements first, and returns the index of the last element in value's chain, or size at
   * the end. E.g. A 1-100, B 10-20, C 12-15, D 30-40: A gets B and D, B gets C.
   */
  private int checkNestedTypes( NolitMetricValue value, int idx ) {
    if( idx + 1 >= _nolitValues.size() ) {
      return idx + 1;
    }
    while( value.isNestedType( _nolitValues.get( idx + 1 ) ) ) {
      idx = checkNestedTypes( _nolitValues.get( idx + 1 ), idx + 1 );
      if( idx >= _nolitValues.size() ) {
        return idx;
      }
    }
    return idx;
  }

  /**
   * Runs once. Sorting is required because checkNestedTypes only compares a value with the
   * elements after it.
   */
  public void calculate() {
    if( _bCalculated ) {
      return;
    }
    _bCalculated = true;
    Collections.sort( _nolitValues );
    // registers nested types, skipping over each nesting chain
    for( int i = 0; i < _nolitValues.size(); i = checkNestedTypes( _nolitValues.get( i ), i ), i++ ) {
      
    }
    for( int i = 0; i < _nolitValues.size(); i++ ) {
      _nolitValues.get( i ).calculateValues( _linesData );
    }
    // Released here, so no outcome may be processed after calculate.
    _linesData = null;
    _templates = null;
  }

  public List<NolitMetricValue> getValues() {
    return _nolitValues;
  }

  @Override
  public void cleanup() {
    // getValues returns null after this.
    _nolitValues = null;
  }
}
