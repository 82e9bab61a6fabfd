package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;

/**
 * Supplies control flow graphs by method name or by the path of a cfg file.
 */
public interface IGraphsProvider {

  /**
   * Gets ids of graphs that provider can deliver or absolute file path to cfg file
   */
  public ICfgIdentifier[] getGraphIdentifiers();

  /**
   * Get graph with given name (simple method name) or absolute file path to cfg file
   * @param id method name (i.e.:<code>createCFG</code>) or absolute path (i.e.:<code>/c/test_file.cfg</code>)
   * @return if path is file name method will always return <code>null</code>
   */
  public IMethodCfg getGraph(ICfgIdentifier id);

}
