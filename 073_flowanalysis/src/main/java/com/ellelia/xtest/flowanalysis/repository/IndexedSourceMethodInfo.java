package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.incremental.IncrementalAnalysisManager;

/**
 * Method info that refers to its graph by identifier, so the graph itself lives in the graphs
 * repository.
 */
public class IndexedSourceMethodInfo extends SourceMethodInfo
{
  final private ICfgIdentifier _graphIdentifier;
  private static final long serialVersionUID = 1L;

  /**
   * Stores the cfg in the graphs repository and keeps its identifier.
   */
  public IndexedSourceMethodInfo(IMethodCfg cfg)
  {
    _graphIdentifier = IncrementalAnalysisManager.getInstance().getGraphsRepository().store(cfg);
  }
  
  /**
   * Wraps an identifier that is assumed to be already stored; nothing is written to the
   * repository.
   */
  public IndexedSourceMethodInfo(ICfgIdentifier identifier)
  {
    _graphIdentifier = identifier;
  }

  @Override
  public ICfgIdentifier[] getCfgIdentifiers()
  {
    return new ICfgIdentifier[]{_graphIdentifier};
  }

  @Override
  public IMethodCfg getCfg()
  {
    // Fetched on every call rather than cached, so the graph object is not kept alive by this
    // info.
    return IncrementalAnalysisManager.getInstance().getGraphsRepository().retrieve( _graphIdentifier );
  }

  @Override
  public int getComplexity()
  {
    IMethodCfg cfg;
    try
    {
      cfg = getCfg();
    }
    catch (IllegalStateException e)
    {
      cfg = null;
    }
    if (cfg == null)
    {
      /* If no cfg is found in repository, the analysed method should not be 
       * analysed further. Returning a near-maximal value causes exceeding maximum method complexity. */
      return Integer.MAX_VALUE - 1;
    }
    return cfg.getComplexity();
  }

}
