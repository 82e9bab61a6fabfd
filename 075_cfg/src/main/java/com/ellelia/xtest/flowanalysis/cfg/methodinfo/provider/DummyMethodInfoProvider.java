/*
 * Answers every method with EmptyMethodInfo.EMPTY and every property lookup with null, ignoring
 * both arguments. INSTANCE is a shared instance, although the public constructor still allows
 * others.
 */
package com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider;

import com.ellelia.xtest.flowanalysis.cfg.methodinfo.EmptyMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.language.api.IModelMethod;

public class DummyMethodInfoProvider implements IMethodInfoProvider {
  @Override
  public IMethodInfo getMethodInfo(IModelMethod imm) {
    return EmptyMethodInfo.EMPTY;
  }

  @Override
  public Object getModelProperty(IModelMethod imm, Object oKey) {
    return null;
  }

  public static final IMethodInfoProvider INSTANCE = new DummyMethodInfoProvider();
}
