/*
 * Defines the secure XML reader settings composite rule: getEnforcer builds a
 * SecureXmlReaderSettingsRuleEnforcer from the parameter map and this rule, and the message
 * methods give one violation pattern, the path start as cause and the reader-use point.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.CompositeRule;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class SecureXmlReaderSettingsRule extends CompositeRule
{

  public SecureXmlReaderSettingsRule( String sAnalyzerId, IRuleDescription ruleDescription)
  {
    super( sAnalyzerId, ruleDescription);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getErrorMessagePatterns()
  {
    return new String[]{ Messages.SECURE_XML_READER_MESSAGE};
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params)
  {
    // Each call makes a new enforcer bound to this rule and the given parameters.
    return new SecureXmlReaderSettingsRuleEnforcer( params, this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDefaultPointMessage() {
    return Messages.SECURE_XML_READER_USED_POINT_MESSAGE;
  }

}
