/*
 * Method info that holds its graph object directly, so its identifiers, graph and complexity all
 * come from that one graph without a repository lookup.
 */
package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;

public class InMemorySourceMethodInfo extends SourceMethodInfo
{
  private final IMethodCfg _cfg;
  private static final long serialVersionUID = 1L;

  public InMemorySourceMethodInfo(IMethodCfg cfg)
  {
    _cfg = cfg;
  }

  @Override
  public ICfgIdentifier[] getCfgIdentifiers()
  {
    return new ICfgIdentifier[]{_cfg.getIdentifier()};
  }

  @Override
  public IMethodCfg getCfg()
  {
    return _cfg;
  }

  @Override
  public int getComplexity()
  {
    return _cfg.getComplexity();
  }
}
