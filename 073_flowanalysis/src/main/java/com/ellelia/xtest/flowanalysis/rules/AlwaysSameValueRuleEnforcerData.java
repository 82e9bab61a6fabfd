package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.checker.FAViolation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data of the rules reporting conditions which always have the same value: for every condition,
 * which branches were taken on the analysed paths, gathered over all suspicious points and all
 * codebase units. A condition is reported only when one branch alone was ever taken.
 */
public class AlwaysSameValueRuleEnforcerData extends RuleEnforcerData<AlwaysSameValueRuleEnforcerData.Data> {

  private static final long serialVersionUID = 1L;

  private final boolean _bReportOnConstantConditions;

  /**
   * Keyed by the condition element; insertion order keeps the order the conditions were found.
   */
  private final Map<IControlFlowElement, Data> _conditions = new LinkedHashMap<IControlFlowElement, Data>();

  public AlwaysSameValueRuleEnforcerData( IRulePostProcessor rulePostProcessor, boolean bReportOnConstantConditions ) {
    super( rulePostProcessor );
    _bReportOnConstantConditions = bReportOnConstantConditions;
  }

  @Override
  public synchronized void processData( Data data ) {
    Data previous = _conditions.get( data.getCondition() );
    _conditions.put( data.getCondition(), previous == null ? data : previous.merge( data ) );
  }

  @Override
  public synchronized void merge( RuleEnforcerData<Data> other ) {
    // The other data must be of this class; any other type fails on the cast.
    for( Data data : ((AlwaysSameValueRuleEnforcerData)other).getData() ) {
      // Goes through processData, so conditions found on both sides are merged.
      processData( data );
    }
  }

  private synchronized List<Data> getData() {
    // A copy, so callers never iterate the live map.
    return new ArrayList<Data>( _conditions.values() );
  }

  /**
   * @return the violations of the conditions of which one branch alone was taken; conditions
   *         written as constants only when they are to be reported
   */
  public synchronized List<FAViolation> getViolations() {
    List<FAViolation> result = new ArrayList<FAViolation>();
    for( Data data : _conditions.values() ) {
      // A constant condition is reported only when the constructor asked for it.
      if( data.isAlwaysSameValue() && ( _bReportOnConstantConditions || !data.isConstantCondition() ) ) {
        result.add( data.getViolation() );
      }
    }
    return result;
  }

  /**
   * What the paths of one suspicious point told about one condition.
   */
  public static final class Data implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IControlFlowElement _condition;
    private final boolean _bThenTaken;
    private final boolean _bElseTaken;
    private final boolean _bConstantCondition;
    private final FAViolation _violation;

    /**
     * @param violation the violation to report when the condition takes the one branch taken
     *          here on all paths; <code>null</code> when both branches were taken
     */
    public Data( IControlFlowElement condition, boolean bThenTaken, boolean bElseTaken, boolean bConstantCondition,
                 FAViolation violation ) {
      _condition = condition;
      _bThenTaken = bThenTaken;
      _bElseTaken = bElseTaken;
      _bConstantCondition = bConstantCondition;
      _violation = violation;
    }

    public IControlFlowElement getCondition() {
      return _condition;
    }

    public boolean isConstantCondition() {
      return _bConstantCondition;
    }

    public FAViolation getViolation() {
      return _violation;
    }

    /**
     * @return <code>true</code> when one branch alone was taken and a violation describes it
     */
    public boolean isAlwaysSameValue() {
      // Both parts are needed: a single branch taken and a violation that could be presented.
      return _bThenTaken != _bElseTaken && _violation != null;
    }

    /**
     * @return what both data tell of the condition
     */
    Data merge( Data other ) {
      // e.g. one point took only the then branch with violation V, another took only the else
      // branch: both flags become true, the violation becomes null and the condition is never
      // reported.
      boolean bThen = _bThenTaken || other._bThenTaken;
      boolean bElse = _bElseTaken || other._bElseTaken;
      // The first violation found is kept.
      FAViolation violation = _violation != null ? _violation : other._violation;
      // The condition counts as constant only when every piece of data says so.
      return new Data( _condition, bThen, bElse, _bConstantCondition && other._bConstantCondition,
                       bThen && bElse ? null : violation );
    }
  }
}
