/*
 * Pairs a rule description with the list of runs made for it.
 */
package com.ellelia.xtest.configuration.api.rules;

import java.util.List;

public interface IUnifiedRule {

  IRuleDescription getOriginalRule();

  List<IRuleRun> getRuleRuns();

}
