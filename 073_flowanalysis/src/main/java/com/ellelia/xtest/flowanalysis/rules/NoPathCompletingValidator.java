/*
 * Validates violations as StandardViolationValidator does, but supplies a null path beginning
 * completer. It answers whether to notify about found violations with the flag fixed at
 * construction.
 */
package com.ellelia.xtest.flowanalysis.rules;

/**
 * Violation validator which provides no path beginning completer.
 */
public class 
NoPathCompletingValidator extends StandardViolationValidator 
{
  private final boolean _notifyAboutFoundViolations;
  
  public NoPathCompletingValidator( IRuleEnforcer originalEnforcer_, boolean bNotifyAboutFoundViolations )
  {
    super(originalEnforcer_);
    _notifyAboutFoundViolations = bNotifyAboutFoundViolations;
  }

  @Override
  protected
  IPathBeginningCompleter 
  getPathBeginningCompleter()
  {
    return null;
  }

  @Override
  public 
  boolean 
  notifyAboutFoundViolations()
  {
    return _notifyAboutFoundViolations;
  }
  
}
