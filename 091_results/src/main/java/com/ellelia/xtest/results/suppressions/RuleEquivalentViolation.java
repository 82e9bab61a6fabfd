/*
 * Wraps a rule violation so that it reports a substitute rule id, while every other getter
 * delegates to the wrapped violation. addAttribute writes through to the wrapped violation, so
 * attributes added through either object are seen by both. The wrapped instance stays reachable
 * through getOriginalViolation.
 */
package com.ellelia.xtest.results.suppressions;

import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleEquivalentViolation;
import com.ellelia.xtest.results.api.IRuleViolation;

import java.util.Set;

/**
 * This class is a violation with an equivalent rule id; all other data comes from the original
 * violation.
 */
public class RuleEquivalentViolation implements IRuleEquivalentViolation
{

  private final IRuleViolation _orig;
  private final String _ruleEquivalentId;

  /**
   * Neither argument is checked; a null original makes every delegating call throw.
   */
  public RuleEquivalentViolation(IRuleViolation orig, String ruleEquivalentId)
  {
    _orig = orig;
    _ruleEquivalentId = ruleEquivalentId;
  }

  @Override
  public String getRuleId()
  {
    // The only member that differs from the wrapped violation.
    return _ruleEquivalentId;
  }

  @Override
  public IResultLocation getResultLocation()
  {
    return _orig.getResultLocation();
  }

  @Override
  public String getMessage()
  {
    return _orig.getMessage();
  }

  @Override
  public Set<String> getAttributeNames()
  {
    return _orig.getAttributeNames();
  }

  @Override
  public String getAttribute( String sName )
  {
    return _orig.getAttribute(sName);
  }

  @Override
  public void addAttribute( String sName, String sValue )
  {
    _orig.addAttribute(sName, sValue);
  }

  @Override
  public String getLanguageId()
  {
    return _orig.getLanguageId();
  }

  @Override
  public String getNamespace()
  {
    return _orig.getNamespace();
  }

  @Override
  public String getAnalyzerId()
  {
    return _orig.getAnalyzerId();
  }

  public IRuleViolation getOriginalViolation()
  {
    return _orig;
  }
}
