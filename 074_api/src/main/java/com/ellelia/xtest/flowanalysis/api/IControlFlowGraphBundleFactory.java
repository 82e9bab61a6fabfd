package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.api.cfg.building.ICfgBuildingListener;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Builds one graph per method call; finalizeFactory releases what was used for building after
 * creation is done.
 */
public interface IControlFlowGraphBundleFactory
{
  /**
   * Creates the graph for the given method.
   */
  public IGraphCreationResult create( IModelMethod method,
                                      ICfgBuildingListener listener ) throws GraphCreationException;
  
  /**
   * Finalize any resources that have been used for CFG creation.
   */
  public void finalizeFactory(IProgressMonitor progressMonitor);
}
