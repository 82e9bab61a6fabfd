/*
 * Static accessors that read license definitions, their storages and license modules from the
 * license service in a context. Each works only when that service is the LicenseService
 * implementation and otherwise returns an empty array. The definition and storage lookups are
 * synchronized on the class. The module lookup runs through AsyncCallHandler, so the caller's
 * AsyncParams decide whether it completes at once or through callbacks.
 */
package com.ellelia.xtest.lic.client;

import com.ellelia.xtest.common.async.AsyncCallHandler;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.async.AsyncResult;
import com.ellelia.xtest.common.async.AsyncResultWrapper;
import com.ellelia.xtest.common.async.ICallable;
import com.ellelia.xtest.lic.client.internal.service.LicenseService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.LicenseDefinition;

import java.util.List;

/**
 * Utility class to access external license modules.
 *
 */
public final class LicenseModulesUtil {

  /**
   * Private so the class is used only through its static methods.
   */
  private LicenseModulesUtil() {
  }

  public static synchronized LicenseDefinition[] getDefinitions( IParasoftServiceContext context ) {
    ILicenseService service = ServiceUtil.getLicenseService( context );
    // instanceof is also false for a null service, so a missing service gives an empty array.
    if( !(service instanceof LicenseService) ) {
      return new LicenseDefinition[ 0 ];
    }
    List<LicenseDefinition> definitions = ((LicenseService)service).getDefinitions();
    // Copies the list into an array sized to match.
    return definitions.toArray( new LicenseDefinition[ definitions.size() ] );
  }

  public static synchronized LicenseDefinitionStorage[] getDefinitionStorages( final IParasoftServiceContext context ) {
    ILicenseService service = ServiceUtil.getLicenseService( context );
    if( !(service instanceof LicenseService) ) {
      return new LicenseDefinitionStorage[ 0 ];
    }
    List<LicenseDefinitionStorage> storages = ((LicenseService)service).getStorages();
    return storages.toArray( new LicenseDefinitionStorage[ storages.size() ] );
  }

  /**
   * Returns all license modules.
   * 
   * @see #getModules(AsyncParams, IParasoftServiceContext)
   * @return not null array of license modules
   */
  public static LicenseModule[] getModules( final IParasoftServiceContext context ) {
    // Default synchronous params let the response be read straight from the returned result.
    return getModules( AsyncParams.defaultSynch(), context ).getModules();
  }

  /**
   * Returns all license modules.
   * 
   * @see #getModules(IParasoftServiceContext)
   * @return not null result
   */
  public static GetModulesResult getModules( AsyncParams<LicenseModule[]> params, final IParasoftServiceContext context ) {
    // The lookup is wrapped in a callable so the handler can run it synchronously or
    // asynchronously per params.
    ICallable<LicenseModule[]> callable = new ICallable<LicenseModule[]>() {
      @Override
      public LicenseModule[] call() throws Exception {
        ILicenseService service = ServiceUtil.getLicenseService( context );
        if( !(service instanceof LicenseService) ) {
          return new LicenseModule[ 0 ];
        }
        List<LicenseModule> modules = ((LicenseService)service).getModules();
        return modules.toArray( new LicenseModule[ modules.size() ] );
      }
    };
    AsyncCallHandler<LicenseModule[]> handler = new AsyncCallHandler<LicenseModule[]>( callable, params );
    // The handler's result is wrapped so callers read the modules through getModules.
    return new GetModulesResult( handler.invoke() );
  }

  /**
   * API call result.
   */
  public static final class GetModulesResult extends AsyncResultWrapper<LicenseModule[]> {

    public GetModulesResult( AsyncResult<LicenseModule[]> wrappedResult ) {
      super( wrappedResult );
    }

    public LicenseModule[] getModules() {
      return getResponse();
    }

  }

}
