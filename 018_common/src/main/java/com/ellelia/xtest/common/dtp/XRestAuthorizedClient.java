package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.httpclient.XRestClient;
import com.ellelia.xtest.common.oidc.IOidcService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.utils.URIUtils;

/**
 * The base class for REST API on DTP
 */
public class XRestAuthorizedClient extends XRestClient
{

  /**
   * Constructor of XRestAuthorizedClient class
   *
   * @param prefs DTP preferences
   */
  public XRestAuthorizedClient( URI endpointURI, IDtpPreferences prefs )
  {
    this( endpointURI, prefs.getContext(), prefs );
  }
  
  /**
   * Credentials are sent preemptively to the endpoint's host instead of waiting for a challenge.
   */
  public XRestAuthorizedClient( URI endpointURI, IParasoftServiceContext context, IDtpPreferences prefs )
  {
    super( endpointURI, getOpenIDConnectService( context ) );
    setAuth( prefs.getUser(), prefs.getPassword(), URIUtils.extractHost( endpointURI ) );
  }

  public XRestAuthorizedClient( URI endpointURI, IOidcService openIDConnectService, String user, String password )
  {
    super( endpointURI, openIDConnectService );
    setAuth( user, password, URIUtils.extractHost( endpointURI ) );
  }

  public XRestAuthorizedClient( String sScheme, String sHost, int port, String servicePathForGivenVersion, IParasoftServiceContext context, IDtpPreferences prefs )
  {
    super( sScheme, sHost, port, servicePathForGivenVersion, getOpenIDConnectService( context ) ); 
    String sHttpHost = sScheme + XRestAuthorizedClient.SCHEME_SEPARATOR + sHost + ":" + port; //$NON-NLS-1$

    setAuth( prefs.getUser(), prefs.getPassword(), HttpHost.create(sHttpHost ));
  }
  
  /**
   * auth must run before authPreemptive so that the credentials exist for the host.
   */
  private void setAuth( String sUser, String sPassword, HttpHost host )
  {
    auth( sUser, sPassword );
    authPreemptive( host );
  }
  
  /**
   * The map with id and name values.
   */
  protected final static class CachedIdNameMap
  {
    /**
     * Not synchronized; callers guard it through their own locking.
     */
    private final Map<Integer, String> _idNameMap = new HashMap<Integer, String>();

    /**
     * Returns the map of IDs and names.
     *
     * @return the map of IDs and names.
     */
    Map<Integer, String> getMap()
    {
      return _idNameMap;
    }

    /**
     * Puts ID and name to the map.
     *
     * @param id the id value.
     * @param sName the name value.
     */
    void put( int id, String sName )
    {
      _idNameMap.put( id, sName );
    }

    /**
     * Returns the size of the map.
     *
     * @return the size of the map.
     */
    int size()
    {
      return _idNameMap.size();
    }
  }

  /**
   * Public and not final, so it can be reassigned, which would change the host strings built by
   * the constructor.
   */
  public static String SCHEME_SEPARATOR = "://"; //$NON-NLS-1$
}
