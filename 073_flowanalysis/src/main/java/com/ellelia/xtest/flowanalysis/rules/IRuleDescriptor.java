package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.List;

/**
 * Describes a flow analysis rule: its description, messages and how its enforcer is created.
 */
public interface IRuleDescriptor {

  IRuleDescription getRuleDescription();

  String getAnalyzerId();

  /**
   * Enforcers in this package format the first pattern with a method or field name, so at least
   * one pattern must exist.
   */
  String[] getErrorMessagePatterns();

  String getDefaultCauseMessage();

  String getDefaultPointMessage();

  String getDefaultRuleAdditionalImportantPointMessage();

  /**
   * @return labels of the tracked variables shown in the violation path, keyed by the name of the
   *         tracked set
   */
  java.util.LinkedHashMap<String, String> getTrackedVariablesMessages();

  /**
   * @return <code>true</code> when the violations of the rule are validated (their paths
   *         completed) before being reported
   */
  boolean usesViolationValidation();

  IMethodInfoProvider getMethodInfoProvider();

  /**
   * @return the number of the analysis pass the rule runs in
   */
  int getPassNumber();

  /**
   * @return <code>true</code> when results of the rule stored by an earlier analysis may be reused
   *         (incremental analysis); only results of the first pass are, as later passes depend on
   *         the earlier ones
   */
  default boolean canRunIncrementally() {
    // For example, a rule in pass 0 may reuse stored results, and a rule in pass 1 may not.
    return getPassNumber() == 0;
  }

  /**
   * @return the enforcers of sub-rules attached to the main enforcer
   */
  List<IRuleEnforcer> getSubEnforcers( IRuleEnforcer mainEnforcer );

  /**
   * @return new container for the data the enforcers of the rule collect in the whole analysis
   */
  RuleEnforcerData<?> createNewRuleData();

  IRulePostProcessor getRulePostProcessor();

  IRuleEnforcer getEnforcer( ParameterizableMap params );

  /**
   * @return ordinal number of the descriptor among descriptors of the same rule
   */
  int getDecriptorOrdinalNumber();
}
