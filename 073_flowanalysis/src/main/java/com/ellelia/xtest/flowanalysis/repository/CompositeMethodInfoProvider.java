package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * <p> Helper class combining information from several information providers. <p> The information
 * of the first provider is used, unless it does not have exactly one graph and a later provider
 * has exactly one graph for the method.
 */
public class CompositeMethodInfoProvider implements IMethodInfoProvider {

  IMethodInfoProvider[] _providers;

  public CompositeMethodInfoProvider(
      IMethodInfoProvider firstProvider,
      IMethodInfoProvider secondProvider) {
    _providers = new IMethodInfoProvider[2];
    _providers[0] = firstProvider;
    _providers[1] = secondProvider;
  }

  public CompositeMethodInfoProvider(IMethodInfoProvider[] providers) {
    _providers = providers;
  }

  /**
   * The first provider's answer is kept unless it has other than exactly one graph; then the first
   * later provider with exactly one graph wins. If none has one, the first provider's answer is
   * returned.
   */
  public IMethodInfo getMethodInfo(IModelMethod method) {
    IMethodInfo result = _providers[0].getMethodInfo(method);
    for (int i = 1; i < _providers.length; ++i) {
      // Expects every provider to return a non-null info with a non-null graph array.
      if (result.getCfgs().length != 1) {
        IMethodInfo result2 = _providers[i].getMethodInfo(method);
        if (result2.getCfgs().length == 1) {
          return result2;
        }
      }
    }

    return result;
  }

  public Object getModelProperty(IModelMethod method, Object propertyKey) {
    Object result = null;
    int index = 0;

    // Returns the first non-null property in provider order, or null if all return null; requires
    // at least one provider.
    do {
      result = _providers[index].getModelProperty(method, propertyKey);
      ++index;
    } while (result == null && index < _providers.length);

    return result;
  }

}
