/*
 * Abstract template base with only a protected no-argument constructor.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

public abstract class TaintedDataRuleTemplate extends AbstractRuleTemplate
{
  protected TaintedDataRuleTemplate()
  {
  }
}
