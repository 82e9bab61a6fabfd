/*
 * A rule description that, like the cloned kind, also returns an original description.
 */
package com.ellelia.xtest.configuration.api.rules;

public interface IMappedRuleDescription extends IRuleDescription {

  public IRuleDescription getOriginal();

}
