package com.ellelia.xtest.flowanalysis.cfg.building;

import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * This interface contains methods to be invoked at the end of CFG building.
 */
public interface ICfgBuildingListener {

  /**
   * The CFG building is finished.
   *
   * @param aMethod  the finished CFG related method
   * @param aCFG   the finished graph
   *
   * @return  optimized or otherwise altered version of aCFG or aCFG if no change
   */
  IRWCfg graphCompleted( IModelMethod aMethod, IRWCfg aCFG );

}
