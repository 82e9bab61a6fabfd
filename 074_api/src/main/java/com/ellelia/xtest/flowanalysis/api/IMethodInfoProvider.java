/*
 * Looks up method information and keyed model properties for a model method.
 */
package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.language.api.IModelMethod;

public interface IMethodInfoProvider
{

  public IMethodInfo getMethodInfo(IModelMethod method);

  public Object getModelProperty(IModelMethod method, Object propertyKey);

}
