/*
 * Looks up the OIDC service registered for the UI context and returns it only when it is the UI
 * variant, otherwise null.
 */
package com.ellelia.xtest.common.ui.oidc;

import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

public class OidcUIUtil {
  public static IOidcUIService getOidcUIService() {
    final IOidcService service = ServiceUtil.getService(IOidcService.class, UIServiceContext.get());
    if (service instanceof IOidcUIService) {
      return (IOidcUIService)service;
    }

    return null;
  }
}
