/*
 * Abstract Rule base for the iterator out-of-range rule; its only member, a protected constructor,
 * passes both arguments to Rule.
 */
package com.ellelia.xtest.flowanalysis.rules.iterators;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;

public abstract class DoNotAccessIteratorOutOfRangeRule extends Rule
{

  protected DoNotAccessIteratorOutOfRangeRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }
}
