package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.repository.ICfgRepositoryListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleEnforcingListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleListener;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Creates the listeners of an analysis run: of path building, of rule enforcing, of rules, of the
 * graphs repository and of the run itself. A factory that contributes no listener of a kind returns
 * null (an empty array for arrays).
 */
public interface IListenersFactory {

  /**
   * ListenersFactory returns an empty array here rather than null.
   */
  IPathBuilderListener[] createPathBuilderListeners();

  IRuleEnforcingListener createRuleEnforcingListener();

  /**
   * Does nothing unless overridden.
   */
  default void initialize( IParasoftServiceContext context ) {
  }

  default IFlowAnalysisListener createFlowAnalysisListener() {
    return null;
  }

  default IRuleListener createRuleListener() {
    return null;
  }

  default VerboseRuleListener.IViolationEnhancer[] createViolationEnhancers() {
    // An empty array rather than null, so callers can iterate the enhancers without a null check.
    return new VerboseRuleListener.IViolationEnhancer[0];
  }

  default ICfgRepositoryListener createCfgRepositoryListener() {
    return null;
  }
}
