/*
 * Contract for turning one file input into an array of graph creation results, reporting to a
 * building listener; create may fail with a fatal exception, and finalizeFactory takes a progress
 * monitor.
 */
package com.ellelia.xtest.flowanalysis.cfg.factory;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.cfg.building.ICfgBuildingListener;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.result.IGraphCreationResult;

public interface IControlFlowGraphFactory {
  IGraphCreationResult[] create(IFileTestableInput input, ICfgBuildingListener iCfgBuildingListener) throws FatalGraphCreationException;

  public void finalizeFactory(IProgressMonitor monitor);
}
