/*
 * Narrows the .NET null pointer rule to string nulls by changing only the default point message;
 * parameters, cause and patterns are inherited.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.standards.Messages;

abstract public class AbstractDotNetStringNullRule extends AbstractDotNetNullPointerRule {

  protected AbstractDotNetStringNullRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.StringNullRule_VIOLATION_POINT;
  }

}
