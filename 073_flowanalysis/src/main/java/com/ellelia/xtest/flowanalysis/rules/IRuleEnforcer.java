package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Checks one rule on the control flow graphs and reports its violations to the listener.
 */
public interface IRuleEnforcer {

  /**
   * A shared empty array. Having no elements, it cannot be altered by any holder.
   */
  IRuleEnforcer[] EMPTY = new IRuleEnforcer[0];

  IRuleDescriptor getDescriptor();

  ParameterizableMap getRuleParameters();

  /**
   * Both path builder factories are passed whatever the rule's direction. ForwardRuleEngine builds
   * its paths with the forward one and only hands out the backward one.
   */
  void initialize( RuleCheckingContext context, PathBuildingEnvironment pathBuildingEnvironment,
                   IPathBuilderFactory forwardPathBuilderFactory, IPathBuilderFactory backwardPathBuilderFactory,
                   IRuleRunnerFactory ruleRunnerFactory );

  RuleCheckingContext getContext();

  PathBuildingEnvironment getPathBuildingEnvironment();

  void setListener( IRuleListener listener );

  /**
   * May return null. Enforcers check for that before handing over data, as
   * EqualHashCodesRuleEnforcer does in postBuildPaths.
   */
  IRuleListener getListener();

  /**
   * @return <code>false</code> when no element of the method can be a suspicious point
   */
  boolean canContainSuspiciousPoint( IModelMethod method );

  boolean canBeSuspiciousPoint( IPathElement pathElement );

  boolean allowOverridingMethodsForSuspiciousPoint();

  /**
   * Checks the rule starting from the control flow element.
   */
  void enforce( IControlFlowElement controlFlowRoot, IProgressMonitor progressMonitor );

  PathDirection getPathDirection();

  /**
   * @return <code>false</code> when the violations of the rule need no validation
   */
  boolean reportUnvalidatedViolations();

  /**
   * @return <code>false</code> when the listener failed
   */
  boolean notifyViolationFound( IViolation violation );

  IPresentationProvider getPresentationProvider( IViolation violation );

  String getErrorMessage( IViolation violation, String pointTrackedVariables );

  String getDefaultCauseMessage();

  String getDefaultViolationPointMessage();

  IMethodInfoProvider getMethodInfoProvider();

  /**
   * @return <code>true</code> when the rule may report the same problem more than once
   */
  boolean areDuplicatesPossible();
}
