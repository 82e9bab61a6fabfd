package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.DuplicateHandler;

/**
 * Base of the rules reporting resources (memory) closed in a wrong way: each point of closing is
 * reported once, whatever path leads to it.
 */
public abstract class AbstractResourceClosingRule extends CompositeRule {

  protected AbstractResourceClosingRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public DuplicateHandler getRulePostProcessor() {
    // Violations are merged by point and message, so a closing point reached by several paths is
    // reported once.
    return DuplicateHandler.POINT_MESSAGE;
  }
}
