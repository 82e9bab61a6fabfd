/*
 * Exposes static lookups over the license service taken from a service context: license
 * definitions, definition storages and license modules, each copied into an array. Each lookup
 * checks that the service returned by ServiceUtil is the concrete LicenseService, and returns an
 * empty array otherwise. Module lookup runs through an AsyncCallHandler with caller-supplied
 * AsyncParams and wraps the outcome in GetModulesResult. The one-argument overload uses default
 * synchronous params and unwraps the array directly. The definitions and storages lookups are
 * synchronized on the class, so neither runs while the other is running.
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

public final class LicenseModulesUtil
{
  private LicenseModulesUtil()
  {
  }

  public static synchronized LicenseDefinition[] getDefinitions( IParasoftServiceContext ctx )
  {
    ILicenseService service = ServiceUtil.getLicenseService( ctx );
    // A null service fails this check just as any other ILicenseService implementation does, so
    // callers get an empty array rather than null or an exception.
    if( !(service instanceof LicenseService) ) {
      return new LicenseDefinition[0];
    }
    List<LicenseDefinition> definitions = ((LicenseService)service).getDefinitions();
    return definitions.toArray( new LicenseDefinition[definitions.size()] );
  }

  public static synchronized LicenseDefinitionStorage[] getDefinitionStorages( IParasoftServiceContext ctx )
  {
    ILicenseService service = ServiceUtil.getLicenseService( ctx );
    if( !(service instanceof LicenseService) ) {
      return new LicenseDefinitionStorage[0];
    }
    List<LicenseDefinitionStorage> storages = ((LicenseService)service).getStorages();
    return storages.toArray( new LicenseDefinitionStorage[storages.size()] );
  }

  public static LicenseModule[] getModules( final IParasoftServiceContext ctx )
  {
    // Runs the lookup with default synchronous parameters and hands back the response array,
    // including the empty array from the callable's fallback branch.
    return getModules( AsyncParams.defaultSynch(), ctx ).getModules();
  }

  public static GetModulesResult getModules(
    AsyncParams<LicenseModule[]> params,
    final IParasoftServiceContext ctx )
  {
    // The service is resolved inside call(), so it is looked up whenever the handler runs the
    // callable, not when this method builds it.
    ICallable<LicenseModule[]> callable = new ICallable<LicenseModule[]>() {
      @Override
      public LicenseModule[] call() throws Exception
      {
        ILicenseService service = ServiceUtil.getLicenseService( ctx );
        if( service instanceof LicenseService ) {
          List<LicenseModule> modules = ((LicenseService)service).getModules();
          return modules.toArray( new LicenseModule[modules.size()] );
        }
        else {
          return new LicenseModule[0];
        }
      }
    };

    final AsyncCallHandler<LicenseModule[]> handler
      = new AsyncCallHandler<>( callable, params );

    // invoke() runs the callable as the params direct, and GetModulesResult only adapts the
    // AsyncResult so its response reads as getModules().
    return new GetModulesResult( handler.invoke() );
  }

  public static final class GetModulesResult extends AsyncResultWrapper<LicenseModule[]>
  {
    public GetModulesResult( AsyncResult<LicenseModule[]> wrappedResult )
    {
      super( wrappedResult );
    }

    public LicenseModule[] getModules()
    {
      return getResponse();
    }
  }
}
