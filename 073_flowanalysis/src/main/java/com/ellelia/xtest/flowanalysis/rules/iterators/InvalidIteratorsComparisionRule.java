/*
 * Abstract base for iterator-comparison rules; it only passes the analyzer id and rule description
 * to Rule.
 */
package com.ellelia.xtest.flowanalysis.rules.iterators;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;

public abstract class InvalidIteratorsComparisionRule extends Rule {

  protected InvalidIteratorsComparisionRule(String sAnalyzerId, IRuleDescription ruleDescription) {

    super(sAnalyzerId, ruleDescription);
  }
}
