/*
 * Base for flow-analysis rules that keeps a default state, resets every fragment on reset, and
 * defines equality by rule id and default state.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Base class for flow-analysis implemented rules.
 */
public abstract class FlowAnalysisRule extends BackwardRuleEnforcer
{

  /**
   * Must be non-null, because both equals and hashCode call methods on it.
   */
  private String _sDefaultState = null;

  /**
   * Creates new flow analysis based rule
   * @param defaultState
   * @param ruleCodeParameters 
   */
  protected FlowAnalysisRule( String defaultState, ParameterizableMap ruleCodeParameters )
  {
    super( ruleCodeParameters );
    _sDefaultState = defaultState;
  }

  @Override
  public final String getDefaultState()
  {
    return _sDefaultState;
  }

  @Override
  public void reset()
  {
    // Assertion fragments are reset first, then state-managing fragments.
    AssertionRuleFragment[] aAssertionFragments = getAssertionFragments();
    StateManagingRuleFragment[] aStateManagingFragments = getStateManagingFragments();
    for( AssertionRuleFragment fragment : aAssertionFragments ) {
      fragment.reset();
    }
    for( StateManagingRuleFragment fragment : aStateManagingFragments ) {
      fragment.reset();
    }
  }

  /**
   * Flow analysis rules are equal, iff their rules IDs and  default values are equal.
   */
  @Override
  public boolean equals( Object obj )
  {
    // Any FlowAnalysisRule subclass can compare equal, as long as the rule id and default state
    // match.
    if( !(obj instanceof FlowAnalysisRule) ) {
      return false;
    }
    BackwardRuleEnforcer ruleToCompare = (BackwardRuleEnforcer)obj;
    if( !getDescriptor().getRuleDescription().getRuleId().equals(
                                                                  ruleToCompare.getDescriptor().getRuleDescription().getRuleId() ) ) {
      return false;
    }
    if( !getDefaultState().equals( ruleToCompare.getDefaultState() ) ) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode()
  {
    // Combines super.hashCode, the default state and the first error message pattern, so the
    // descriptor must have at least one pattern.
    return super.hashCode() ^ _sDefaultState.hashCode() ^
           getDescriptor().getErrorMessagePatterns()[0].hashCode();
  }
}
