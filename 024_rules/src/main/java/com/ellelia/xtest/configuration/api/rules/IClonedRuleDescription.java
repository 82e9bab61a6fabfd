/*
 * A rule description that also returns another description as its original.
 */
package com.ellelia.xtest.configuration.api.rules;

public interface IClonedRuleDescription extends IRuleDescription {

  public IRuleDescription getOriginal();

}
