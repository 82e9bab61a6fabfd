/*
 * Hands out coverage session managers, creating one per session id on first request and caching it
 * for later calls. The no-argument lookup reads the session id from the service context's local
 * data, storing a generated temporary id when none is set, then delegates to the id-based lookup.
 * Both lookups synchronize on the service, so concurrent first requests for one id yield a single
 * manager.
 */
package com.ellelia.xtest.coverage;

import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.internal.CoverageSessionManager;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.Map;

public class CoverageService implements ICoverageService
  {
  private final IParasoftServiceContext _context;
  /**
   * Entries are never removed here, so cached managers live as long as this service.
   */
  private final Map<String, ICoverageSessionManager> _sessionManagers;

  private static final String DEFAULT_SESSION_ID_KEY = "default.coverage.session.id.key";

  public CoverageService( IParasoftServiceContext context )
    {
    _context = context;
    _sessionManagers = new HashMap<String, ICoverageSessionManager>();
    }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.coverage.api.ICoverageService#getSessionManager(java.lang.String)
   */
  @Override
  public synchronized ICoverageSessionManager getSessionManager( String sSessionId )
    {
    ICoverageSessionManager manager = _sessionManagers.get( sSessionId );
    if( manager == null )
      {
      manager = new CoverageSessionManager( _context, sSessionId );
      Logger.getLogger().info( "New coverage session manager created: " + sSessionId );
      _sessionManagers.put( sSessionId, manager );
      }
    return manager;
    }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.coverage.api.ICoverageService#getSessionManager()
   */
  @Override
  public synchronized ICoverageSessionManager getSessionManager()
    {
    String sSessionId = (String) ServiceContextLocalData.getContextData( _context, DEFAULT_SESSION_ID_KEY );
    // Whitespace-only ids count as missing; non-blank ids are trimmed before lookup, so a stored "
    // s1 " reaches the same manager as "s1".
    if( sSessionId == null || sSessionId.trim().length() <= 0 )
      {
      sSessionId = CoverageUtil.generateTemporarySessionId();
      ServiceContextLocalData.addContextData( _context, DEFAULT_SESSION_ID_KEY, sSessionId );
      }
    return getSessionManager( sSessionId.trim() );
    }
  }
