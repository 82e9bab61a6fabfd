/*
 * Builder contract that the manager queries: accepts filters methods, and a null from buildCfg
 * counts as failure.
 */
package com.ellelia.xtest.flowanalysis.cfg.building.codemodels;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.language.api.IModelMethod;

public interface ICodeModelCfgBuilder {

  boolean accepts(IModelMethod method);

  IMethodCfg buildCfg(IModelMethod method);
}
