package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.AbstractPathBuilder;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;

/**
 * Engine searching the violations of one rule enforcer starting at control flow elements.
 */
public interface IRuleEngine {

  /**
   * Searches the violations of the rule enforcer starting at the element, reporting progress to
   * the monitor.
   */
  void enforce( IControlFlowElement element, IProgressMonitor progressMonitor );

  AbstractPathBuilder getPathBuilder();

  RuleEngine.AbstractPathBeginningCompleter getPathBeginningCompleter();
}
