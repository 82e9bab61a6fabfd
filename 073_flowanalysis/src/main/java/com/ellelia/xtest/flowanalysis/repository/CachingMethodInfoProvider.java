package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Method info provider that keeps the infos its provider created in a method info repository, so
 * the graph of a method is built once per scope.
 */
public abstract class CachingMethodInfoProvider implements IMethodInfoProvider {

  private final IMethodInfoProvider _provider;
  private MethodInfoRepository _repository = null;

  protected CachingMethodInfoProvider( IMethodInfoProvider provider ) {
    _provider = provider;
  }

  protected final void setRepository( MethodInfoRepository repository ) {
    _repository = repository;
  }

  protected final MethodInfoRepository getRepository() {
    return _repository;
  }

  @Override
  public IMethodInfo getMethodInfo( IModelMethod method ) {
    // Without a repository, every call goes to the provider and nothing is kept.
    if( _repository == null ) {
      return _provider.getMethodInfo( method );
    }
    // Locking the repository means two threads never build the same info twice, but building runs
    // under the lock.
    synchronized( _repository ) {
      IMethodInfo info = _repository.retrieve( method );
      if( info == null ) {
        info = _provider.getMethodInfo( method );
        // A null info is not stored, so a method without info is asked for again on every call.
        if( info != null ) {
          _repository.store( method, info );
        }
      }
      return info;
    }
  }

  @Override
  public Object getModelProperty( IModelMethod method, Object key ) {
    // Model properties are always passed through, never cached.
    return _provider.getModelProperty( method, key );
  }

  /**
   * Forgets the repository; infos are no longer kept.
   */
  public void finalizeProvider() {
    // Later calls go straight to the provider until setRepository is called again.
    _repository = null;
  }
}
