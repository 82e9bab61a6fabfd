/*
 * Service contract for OIDC tokens: an enabled flag, access, refresh and ID token retrieval that
 * may throw OidcException, an explicit refresh call, the discovered endpoints, and a nested
 * Factory that builds instances from a service context.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

public interface IOidcService extends IParasoftService {

  public boolean isEnabled();

  public String getAccessToken() throws OidcException;

  public String getRefreshToken(boolean revokeOldToken) throws OidcException;

  public String getIdToken() throws OidcException;

  public void refreshToken() throws OidcException;

  public String getAuthorizationEndpoint();

  public String getTokenEndpoint();

  public interface Factory extends IParasoftServiceFactory<IOidcService, IParasoftServiceContext> {}

}
