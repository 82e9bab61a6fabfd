/*
 * Contract for building graph creation results for a single model method, reporting to a building
 * listener, with a separate call that ends the factory's work under a progress monitor.
 */
package com.ellelia.xtest.flowanalysis.cfg.factory;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.cfg.building.ICfgBuildingListener;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.result.IGraphCreationResult;
import com.ellelia.xtest.language.api.IModelMethod;

public interface IControlFlowGraphBundleFactory {
  IGraphCreationResult create(IModelMethod method, ICfgBuildingListener buildingListener) throws GraphCreationException;

  public void finalizeFactory(IProgressMonitor monitor);
}
