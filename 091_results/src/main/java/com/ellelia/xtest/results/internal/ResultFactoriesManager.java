/*
 * Loads the result factories through ServiceUtil on the first request and caches them as an array.
 * Both getters trigger this lazy load and return the same cached array.
 */
package com.ellelia.xtest.results.internal;

import com.ellelia.xtest.results.factory.IResultFactoriesManager;
import com.ellelia.xtest.results.factory.IResultFactory;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;

public class ResultFactoriesManager implements IResultFactoriesManager
{
  protected IResultFactory[] _aResultFactories = null;
  protected boolean _bInitialized = false;

  public ResultFactoriesManager()
  {
    super();
  }

  @Override
  public IResultFactory[] getAllResultFactories()
  {
    initFactories();
    return _aResultFactories;
  }

  @Override
  public IResultFactory[] getResultFactories( String sAnalyzerId )
  {
    initFactories();
    return _aResultFactories;
  }

  protected synchronized void initFactories()
  {
    if( _bInitialized ) {
      return;
    }
    // The flag is set before loading, so the lookup runs at most once even if it throws; in that
    // case the field stays null.
    _bInitialized = true;
    initFactoriesImpl();
  }

  protected synchronized void initFactoriesImpl()
  {
    List<IResultFactory> factories = ServiceUtil.getServices( IResultFactory.class );
    _aResultFactories = factories.toArray( new IResultFactory[ factories.size() ] );
  }
}
