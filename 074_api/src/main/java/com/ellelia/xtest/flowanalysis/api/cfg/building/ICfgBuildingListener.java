package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Listener notified by CFG builder.
 */
public interface ICfgBuildingListener {

  /**
   * Notified after the model method CFG is built; the returned graph is used further.
   */
  IRWCfg graphCompleted( IModelMethod method, IRWCfg cfg );

}
