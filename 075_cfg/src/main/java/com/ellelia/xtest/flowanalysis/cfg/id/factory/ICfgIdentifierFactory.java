/*
 * Contract for creating CFG identifiers either from a method graph or from a method identifier,
 * version and element count.
 */
package com.ellelia.xtest.flowanalysis.cfg.id.factory;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;

public interface ICfgIdentifierFactory {
  ICfgIdentifier create(IMethodCfg graph);

  ICfgIdentifier create(String methodIdentifier, String version, int numOfElements);
}
