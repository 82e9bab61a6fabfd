/*
 * A rule description that also carries the id of its new rule.
 */
package com.ellelia.xtest.configuration.api.rules;

public interface IDeprecatedRuleDescription extends IRuleDescription {

  public String getNewRuleId();

}
