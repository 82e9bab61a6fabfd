/*
 * Builds the blocking-method-in-critical-section check for C++ by reusing the generic rule and
 * giving it a language-specific resource provider.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.checker.rule.BlockingMethodInCriticalSectionRule;
import com.ellelia.xtest.language.api.models.UModels;

/**
 * C++ variant of the blocking-method-in-critical-section rule.
 */
public class CppBlockingMethodInCriticalSectionRule extends BlockingMethodInCriticalSectionRule {

  public CppBlockingMethodInCriticalSectionRule(String sAnalyzerId, IRuleDescription descr) {
    // The parent rule receives the resource provider that UModels returns for language model 3.
    super(sAnalyzerId, descr, UModels.getResourceProviderForLanguageModel(3));
  }
}
