/*
 * Fetches the DTP list of test actions as an id-to-name map and caches it per endpoint URI in a
 * static map shared by every instance. The create method asks the registry for the test actions
 * service at API v1.6 and returns null when no usable URI comes back. getActions serves a cached
 * map when present and otherwise parses the JSON entities array into a new cache. resetCache drops
 * the entry so the next call reloads.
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

public class XRestActionsClient extends XRestAuthorizedClient {

  /**
   * Keyed by endpoint URI, so clients for the same endpoint share one loaded map; it is a
   * synchronized map because each client's synchronized methods lock only that client.
   */
  private static final Map<URI, CachedIdNameMap> _ACTIONS = Collections.synchronizedMap( new HashMap<URI, CachedIdNameMap> () );

  public static final String NONE = "None";

  private static final String ID_ATTR = "id";

  private static final String NAME_ATTR = "name";

  private static final String ENTITIES_ATTR = "entities";

  protected XRestActionsClient( URI endpointURI, IDtpPreferences prefs )
  {
    super(endpointURI, prefs);
  }

  public static XRestActionsClient create( IDtpServiceRegistry registry ) throws DtpException
  {
    URI serviceURI = registry.getServiceURI( IDtpConstants.TEST_ACTIONS_SERVICE_ID, IDtpConstants.DTP_SERVICES_V1_6 );
    // An empty path is treated like a null URI: a warning is logged and no client is created.
    if( serviceURI == null || "".equals( serviceURI.getPath() ) ) {
      Logger.getLogger().warn( "No actions service URI available." );
      return null;
    } else {
      return new XRestActionsClient( serviceURI, registry.getPreferences() );
    }
  }

  private URI getActionsEndpointURI()
  {
    return _apiURI;
  }

  public synchronized void resetCache()
  {
    URI endpointURI = getActionsEndpointURI();
    _ACTIONS.remove( endpointURI );
  }

  public synchronized Map<Integer, String> getActions() throws DtpException
  {
    URI endpointURI = getActionsEndpointURI();
    CachedIdNameMap cache = _ACTIONS.get( endpointURI );
    if( cache != null ) {
      return cache.getMap();
    }
    cache = new CachedIdNameMap();
    try {
      Logger.getLogger().info( "Loading actions from DTP..." );
      // Expected shape is an object whose entities array holds objects with an int id and a string
      // name; a missing key or wrong type throws JSONException, which is rethrown as DtpException.
      String sText = getString( endpointURI );
      JSONObject result = new JSONObject( sText );
      JSONArray actionsArray = result.getJSONArray( ENTITIES_ATTR );
      int actionsLength = actionsArray.length();
      for( int i = 0; i < actionsLength; i++ ) {
        JSONObject action = actionsArray.getJSONObject( i );
        int id = action.getInt( ID_ATTR );
        String sName = action.getString( NAME_ATTR );
        cache.put( id, sName );
      }
      String sMsg = MessageFormat.format( "Loaded {0} actions.", Integer.valueOf( cache.size() ) );
      Logger.getLogger().info( sMsg );
      // Stored only after every entity parsed, so a failed load leaves no partial cache and the
      // next call retries.
      _ACTIONS.put( endpointURI, cache );
    } catch( JSONException e ) {
      throw new DtpException( e );
    } catch( IOException e ) {
      throw new DtpException( e );
    }
    return cache.getMap();
  }

}
