/*
 * Placeholder provider that ignores its arguments: getMethodInfo always returns the shared
 * EmptyMethodInfo.EMPTY and getModelProperty always returns null; INSTANCE is the one shared copy.
 */
package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.language.api.IModelMethod;

public class DummyMethodInfoProvider implements IMethodInfoProvider
{

  public static final IMethodInfoProvider INSTANCE = new DummyMethodInfoProvider();
  
  @Override
  public IMethodInfo getMethodInfo(IModelMethod method)
  {
    return EmptyMethodInfo.EMPTY;
  }

  @Override
  public Object getModelProperty(IModelMethod method, Object propertyKey)
  {
    return null;
  }

}
