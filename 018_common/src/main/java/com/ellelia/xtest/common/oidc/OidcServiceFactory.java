/*
 * Creates OIDC services from the authorization data in a context's preferences and reuses one
 * instance per unique key of that data. getService builds the data with createAuthData, looks up
 * its key, and calls createService only on a cache miss. All of this runs under one lock. shutdown
 * disposes the cached OidcService instances.
 */
package com.ellelia.xtest.common.oidc;

import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.preferences.IOidcPreferences;
import com.ellelia.xtest.common.preferences.OidcPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceWithShutdown;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic implementation of <code>IOidcService.Factory</code> interface. Creates and caches <code>IOidcService</code>s.
 * 
 */
public class OidcServiceFactory implements IOidcService.Factory, IParasoftServiceWithShutdown {

  /** map storing key-values pairs with unique IDs as keys */
  private final Map<String, IOidcService> _cache = new HashMap<String, IOidcService>();

  /**
   * Held for the whole lookup-and-create in getService, so two callers with the same key cannot
   * both create and cache a service.
   */
  private final Object _mutex = new Object();

  @Override
  public IOidcService getService( IParasoftServiceContext context ) {
    synchronized( _mutex ) {
      // get currently defined access data
      OidcService.AuthorizationData authData = createAuthData( context );

      final String key = authData.getUniqueKey();
      IOidcService result = _cache.get( key );
      if( result == null ) {
        result = createService( authData, ConsoleServiceUtil.getConsoleSafe( context ) );
        // A null service is returned but not cached, so the next call for that key tries to create
        // it again.
        if( result != null ) {
          _cache.put( key, result );
          Logger.getLogger().debug( "Created a new persistently cached instance of service via factory: " + key.toString() );
        }
      }
      return result;
    }
  }

  protected OidcService.AuthorizationData createAuthData( IParasoftServiceContext context ) {
    IOidcPreferences oidcPreferences = OidcPreferences.get( context );
    OidcService.AuthorizationData authData = OidcService.AuthorizationData.create( oidcPreferences );
    // Disabled data is returned as is, without reading or attaching a refresh token.
    if( authData == OidcService.AuthorizationData.DISABLED ) {
      return authData;
    }

    String refreshToken = context.getPreferences().getProperty( "oidc.refresh.token" );
    // Only values that CryptUtil reports as encrypted are decrypted; a plain token is used
    // unchanged.
    if( refreshToken != null && CryptUtil.isEncrypted( refreshToken ) ) {
      try {
        refreshToken = CryptUtil.decryptPassword( refreshToken );
      } catch( UnsupportedEncodingException uee ) {
        // On failure the token keeps its still-encrypted value and is attached that way.
        Logger.getLogger().warn( "OIDC token data decrypting failed", uee );
      }
    }
    // A refresh token handed in through the settings comes from the process that started this one.
    authData.setRefreshToken( refreshToken, refreshToken != null );

    return authData;
  }

  protected IOidcService createService( OidcService.AuthorizationData authData, IConsole console ) {
    // The service and its log listener share this one handler, so both write to the same console.
    OidcConsoleHandler consoleHandler = new OidcConsoleHandler( console );
    return new OidcService( authData, consoleHandler, new OidcLogEventListener( consoleHandler ) );
  }

  @Override
  public void shutdown() {
    // Only OidcService instances are disposed, and the cache is not emptied afterwards.
    for( IOidcService service : _cache.values() ) {
      if( service instanceof OidcService ) {
        OidcService oidcService = (OidcService)service;
        oidcService.dispose();
      }
    }
  }

  @Override
  public void postShutdown() {

  }

}
