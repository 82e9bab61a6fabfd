/*
 * Base for rules that report at function exit: it gives no error message patterns (an empty array,
 * not null), the function-exit point message, and no violation validation.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.Messages;

public abstract class AbstractHandlerRule extends Rule {

  public AbstractHandlerRule( String analyzerId, IRuleDescription ruleDescription ) {
    super( analyzerId, ruleDescription );
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[]{};
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.FUNCTION_EXIT;
  }

  @Override
  public boolean usesViolationValidation() {
    return false;
  }

}
