package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.matchers.WildcardMatcher;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;

/**
 * Filters out coding standards violations (see {@link IRuleViolation}) whose
 * rule ids do not match associated pattern. 
 * @see GoalsUtil#tokenizePattern(String, char)
 * @see WildcardMatcher
 */
public class CodingStandardsViolationsFilter extends ViolationsFilter{

  /**
   * Separator used to split the rule pattern string into wildcard patterns.
   */
  public static final char    RULE_SEPARATOR = ',';

  private final boolean       _bAccept;
  private final String        _sRulePatterns;
  private final WildcardMatcher _matcher;


  /**
   * @param bAcceptCSViolations determines if coding standards violations
   * should be analyzed (processed) or not accepted
   * @param sRulePatterns describes which coding standards rules should be
   * processed
   * @see GoalsUtil#tokenizePattern(String, char)
   */
  public CodingStandardsViolationsFilter( boolean bAcceptCSViolations, String sRulePatterns ){
    _bAccept = bAcceptCSViolations;
    _sRulePatterns = sRulePatterns;
    // optimization : don't even try to initialize matcher if there are no
    // coding standards rules to be processed
    if( bAcceptCSViolations ){
      // The matcher is built only when rule violations are accepted, so _matcher is null whenever
      // _bAccept is false.
      String[] asRulePatterns = GoalsUtil.tokenizePattern( _sRulePatterns, RULE_SEPARATOR );
      _matcher = new WildcardMatcher( asRulePatterns );
    }
    else{
      _matcher = null;
    }
  }


  /**
   * {@inheritDoc}
   */
  public boolean getAcceptCSViolations(){
    return _bAccept;
  }


  public String getRulePatterns(){
    return _sRulePatterns;
  }


  @Override
  public boolean accepts( IViolation violation ){
    // Violations that are not rule violations always pass. This filter only narrows rule
    // violations.
    if( !(violation instanceof IRuleViolation) ){
      return true;
    }

    // Must stay before the matcher call, since _matcher is null in this case.
    if( !_bAccept ){
      return false;
    }
    IRuleViolation csViolation = (IRuleViolation)violation;
    return _matcher.matches( csViolation.getRuleId() );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj ){
    if( !(obj instanceof CodingStandardsViolationsFilter) ){
      return false;
    }
    CodingStandardsViolationsFilter filter = (CodingStandardsViolationsFilter)obj;
    // Equality uses only the flag and the raw pattern string, not the matcher built from it.
    if( _bAccept != filter._bAccept || !_sRulePatterns.equals( filter._sRulePatterns ) ){
      return false;
    }
    return true;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode(){
    // Hashes the same two fields that equals compares, so equal filters share a hash.
    return 31 * Boolean.valueOf( _bAccept ).hashCode() + _sRulePatterns.hashCode();
  }

}
