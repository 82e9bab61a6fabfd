package com.ellelia.xtest.results.xapi;

import com.ellelia.xtest.results.factory.IResultFactoriesManager;
import com.ellelia.xtest.results.internal.ResultsInitManager;
import com.ellelia.xtest.services.api.ServiceUtil;

/**
 * Access to the results core registered as {@link IResultsInitManager} service.
 */
public final class UResults {

  /**
   * Created lazily, and only when no service is registered. The same instance is kept for later
   * calls.
   */
  private static IResultsInitManager _defaultInitManager = null;

  private UResults() {}

  /**
   * @return the registered init manager; a default one when none is registered
   */
  public static synchronized IResultsInitManager getInitManager() {
    // The service is looked up on every call, so a service registered later takes precedence over
    // the default.
    IResultsInitManager initManager = ServiceUtil.getService( IResultsInitManager.class );
    if( initManager != null ) {
      return initManager;
    }
    if( _defaultInitManager == null ) {
      _defaultInitManager = new ResultsInitManager();
    }
    return _defaultInitManager;
  }

  public static IResultsCore getResultsCore() {
    return getInitManager().getResultsCore();
  }

  public static IResultFactoriesManager getResultFactoriesManager() {
    return getResultsCore().getFactoriesManager();
  }

}
