package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.api.cfg.building.ICfgBuildingListener;

/**
 * Builds all graphs for a file in one call and may return several results, one per graph-bearing
 * element.
 */
public interface IControlFlowGraphFactory
{
 
  /**
   * Creates graphs for the methods or other elements of the given file that provide graphs.
   */
  public IGraphCreationResult[] create(IFileTestableInput fFile,
                                       ICfgBuildingListener listener)
    throws FatalGraphCreationException;
  
  /**
   * Finalize any resources that have been used for CFG creation.
   */
  public void finalizeFactory(IProgressMonitor progressMonitor);
}
