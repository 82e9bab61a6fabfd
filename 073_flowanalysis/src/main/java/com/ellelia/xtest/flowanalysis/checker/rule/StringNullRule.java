/*
 * Abstract base for null-pointer rules about strings, supplying their violation point message and
 * a helper that reads which method parameters the models mark as non-null.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.standards.Messages;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;

public abstract class StringNullRule extends AbstractNullPointerRule {

  protected StringNullRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.StringNullRule_VIOLATION_POINT;
  }

  /**
   * Builds one model from all the given streams, interpreting the PARAMETER_NON_NULL aspect under
   * the "non-null" keyword, and returns that aspect's modeler as the matcher.
   */
  protected static AbstractMethodMatcher getNullNotAcceptors(InputStream[] models) {
    return UModels.buildModel(models,
        new SimpleModelAspectInterpreter(ModelAspectId.PARAMETER_NON_NULL, "non-null"))
        .getModeler(ModelAspectId.PARAMETER_NON_NULL);
  }
}
