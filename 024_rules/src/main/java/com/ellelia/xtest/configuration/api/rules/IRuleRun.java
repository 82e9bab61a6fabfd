package com.ellelia.xtest.configuration.api.rules;

import java.util.List;
import java.util.Map;

/**
 * An "execution" of a rule with some selected parameters. For rules
 * that have no parameters, there should be only one run; otherwise, there
 * is a run for each parameter combination.
 */
public interface IRuleRun {

  /**
   * Return all rules that will have a violation reported as a result of this rule run.
   * The first is known as the "primary" rule, and the others target duplicate rules,
   * particularly after a merge that results in multiple variants of scope or severity
   * for a single issue that is detected.
   * @return all rules that will have a violation reported as a result of this rule run.
   */
  List<IRuleDescription> getRules();

  /**
   * Return a list of parameters for any rule that is an alias of a rule with
   * parameters. A rule without parameters will have just one run. A rule with
   * parameters must be run for each valid parameter combination. 
   * @return list of parameters for any rule that is an alias of a rule with parameters
   */
  Map<String, String> getParameters();
}
