/*
 * Fetches the id-to-name map of DTP test actions and caches it per endpoint URI, shared across all
 * client instances. create looks up the test actions service for the minimum required API version
 * and returns null if there is none. getActions either serves the cached map or downloads the
 * JSON, reads its entities array and stores the result. resetCache drops only this endpoint's
 * entry, so the next getActions call reloads it.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The api client to get test actions data
 */
public class XRestActionsClient extends XRestAuthorizedClient {


  /**
   * This map is static and keyed by endpoint, so every client for the same URI reuses one loaded
   * map. It is a synchronized map because the synchronized instance methods lock only their own
   * object, not other clients.
   */
  private static final Map<URI, CachedIdNameMap> _ACTIONS = Collections.synchronizedMap(new HashMap<URI,CachedIdNameMap>());

  /** Special item indicating no actions defined. */
  public static final @SuppressWarnings("nls") String NONE = "None";

  private static final @SuppressWarnings("nls")String ID_ATTR = "id";
  private static final @SuppressWarnings("nls")String NAME_ATTR = "name";
  private static final @SuppressWarnings("nls")String ENTITIES_ATTR = "entities";

  /**
   * Constructor of XRestActionsClient class
   *
   * @param prefs DTP preferences
   */
  protected XRestActionsClient( URI endpointURI, IDtpPreferences prefs )
  {
    super( endpointURI, prefs );
  }

  public static XRestActionsClient create( IDtpServiceRegistry registry ) throws DtpException
  {
    URI serviceURI = registry.getServiceURI( IDtpConstants.TEST_ACTIONS_SERVICE_ID, IDtpConstants.DTP_MINIMUM_REQUIRED_VER );
    // An empty path is treated the same as a missing URI, so callers must handle a null client.
    if( serviceURI == null || "".equals( serviceURI.getPath() ) )
    {
      Logger.getLogger().warn( "No actions service URI available." );  //$NON-NLS-1$
      return null;
    }

    return new XRestActionsClient( serviceURI, registry.getPreferences() );
  }

  /**
   * Returns URI for actions service
   */
  private URI getActionsEndpointURI()
  {
    return _apiURI;
  }

  /**
   * Resets the cache of actions.
   */
  public synchronized void resetCache()
  {
    URI endpointURI = getActionsEndpointURI();
    _ACTIONS.remove( endpointURI );
  }

  /**
   * Returns the actions map by action id and name.
   *
   * @return the actions map by action id and name.
   */
  public synchronized Map<Integer, String> getActions() throws DtpException
  {
    URI endpointURI = getActionsEndpointURI();
    CachedIdNameMap cache = _ACTIONS.get( endpointURI );
    if( cache != null )
    {
      return cache.getMap();
    }
    else
    {
      // If parsing or the request fails, the code throws before the put below, so nothing is
      // cached and the next call tries again.
      cache = new CachedIdNameMap();
      try
      {
        Logger.getLogger().info( "Loading actions from DTP..." ); //$NON-NLS-1$

        String sText = getString( endpointURI );

        JSONObject result = new JSONObject( sText );
        JSONArray actionsArray = result.getJSONArray( ENTITIES_ATTR );
        int actionsLength = actionsArray.length();
        for( int i = 0; i < actionsLength; i++ )
        {
          JSONObject action = actionsArray.getJSONObject( i );
          int id = action.getInt( ID_ATTR );
          String sName = action.getString( NAME_ATTR );
          // If the same id appears twice, the name that comes later replaces the earlier one.
          cache.put( id, sName );
        }

        @SuppressWarnings("nls")
        String sMsg = MessageFormat.format( "Loaded {0} actions.", cache.size() ); //$NON-NLS-1$
        Logger.getLogger().info( sMsg );
        _ACTIONS.put( endpointURI, cache );
      }
      catch( JSONException e )
      {
        throw new DtpException( e );
      }
      catch( IOException e )
      {
        throw new DtpException( e );
      }
      // This returns the cached map itself, not a copy, so any change a caller makes is seen by
      // every client for this endpoint.
      return cache.getMap();
    }
  }
}
