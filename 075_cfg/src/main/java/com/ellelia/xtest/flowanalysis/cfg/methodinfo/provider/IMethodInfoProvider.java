/*
 * Looks up method information and keyed model properties for a model method;
 * DummyMethodInfoProvider implements it.
 */
package com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider;

import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.language.api.IModelMethod;

public interface IMethodInfoProvider {
  IMethodInfo getMethodInfo(IModelMethod imm);

  Object getModelProperty(IModelMethod imm, Object oKey);
}
