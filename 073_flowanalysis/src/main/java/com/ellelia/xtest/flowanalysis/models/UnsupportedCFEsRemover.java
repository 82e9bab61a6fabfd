package com.ellelia.xtest.flowanalysis.models;

import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.visitor.InvalidCFEsRemover;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelProject;

/**
 * Removes from the graph of a method model the calls of methods that do not exist in the project
 * being analysed (a model may name methods of library versions the project does not use).
 */
public class UnsupportedCFEsRemover extends InvalidCFEsRemover {

  /**
   * The project is only kept for getProject; isValid does not use it.
   */
  private final IModelProject _project;

  public UnsupportedCFEsRemover( IRWCfg graph, IModelProject project ) {
    super( graph );
    _project = project;
  }

  @Override
  protected boolean isValid( ControlFlowElement cfe ) {
    // Only method calls are checked, and all other elements stay. A call with no target method is
    // removed as well.
    if( cfe instanceof IMethodCall ) {
      IModelMethod target = ( (IMethodCall)cfe ).getTargetMethod();
      return target != null && target.exists();
    }
    return true;
  }

  public IModelProject getProject() {
    return _project;
  }
}
