/*
 * Supplies fixed Messages texts for managed-resource-in-finalizer rules: the cause, the point and
 * one error message pattern. Violation validation is turned off, so a subclass needs only a
 * constructor.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.Messages;

public abstract class AbstractManagedResourceInFinalizerRule extends Rule {

  protected AbstractManagedResourceInFinalizerRule( String analyzerId, IRuleDescription ruleDescription ) {
    super( analyzerId, ruleDescription );
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.ManagedResourceInFinalizer_CAUSE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.ManagedResourceInFinalizer_POINT;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[]{ Messages.ManagedResourceInFinalizer_MESSAGE };
  }

  @Override
  public boolean usesViolationValidation() {
    return false;
  }

}
