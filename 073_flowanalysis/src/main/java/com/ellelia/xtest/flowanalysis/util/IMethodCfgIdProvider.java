package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;

/**
 * Gives a text identifier of a method graph.
 */
public interface IMethodCfgIdProvider {

  /**
   * CfgVersionMethodIdProvider builds the id from the method, language and version.
   */
  String getId( IMethodCfg graph );
}
