/*
 * Hands out one shared OIDC UI service held through a weak reference: callers get the cached
 * instance while it is still strongly referenced elsewhere, and a new one is built after
 * collection. getService is synchronized so concurrent callers cannot build two at once. It always
 * builds with the UI service context, whatever context is passed.
 */
package com.ellelia.xtest.common.ui.oidc;

import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.lang.ref.WeakReference;

public class OidcUIServiceFactory implements IOidcService.Factory {

  private WeakReference<IOidcUIService> _serviceReference = null;
  
  @Override
  public synchronized IOidcService getService(final IParasoftServiceContext context) {
    IOidcUIService service;
    
    if (_serviceReference != null) {
      service = _serviceReference.get();
      if (service != null) {
        return service;
      }
    }

    // no valid reference - create new service
    service = createService(UIServiceContext.get());
    _serviceReference = new WeakReference<IOidcUIService>(service);
    return service;
  }

  protected IOidcUIService createService(final UIServiceContext context) {
    return new OidcUIService(context);
  }
}
