package com.ellelia.xtest.configuration.dtp;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.URIBuilder;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Dtp REST client of the rules service: gives the location of the documentation of a rule
 * published on the report server.
 */
public class XRestRulesClient extends XRestAuthorizedClient {

  /**
   * Instances come only from create, which checks the report server first.
   */
  private XRestRulesClient( URI serviceURI, IParasoftServiceContext context, IDtpPreferences prefs ) {
    super( serviceURI, context, prefs );
  }

  /**
   * @return the client, <code>null</code> when the report server is disabled or offers no rules
   *         service
   */
  public static XRestRulesClient create( IDtpServiceRegistry registry, IParasoftServiceContext context ) {
    IDtpPreferences dtpPreferences = registry.getPreferences();
    // When the server is disabled, the registry is not asked for the service.
    if( !dtpPreferences.isEnabled() ) {
      Logger.getLogger().info( "Report server registry is not enabled, cannot create rules REST client." ); //$NON-NLS-1$
      return null;
    }
    URI uri = null;
    try {
      // Asks for version "v1.6" of the rules service; a DtpException is logged and gives null.
      uri = registry.getServiceURI( "rules", "v1.6" ); //$NON-NLS-1$ //$NON-NLS-2$
    } catch( DtpException e ) {
      Logger.getLogger().error( e );
      return null;
    }
    // A null URI means the server does not offer this service.
    if( uri == null ) {
      Logger.getLogger().warn( "No report server rules URI available, cannot create rules client." ); //$NON-NLS-1$
      return null;
    }
    return new XRestRulesClient( uri, context, dtpPreferences );
  }

  /**
   * @return the location of the documentation of the rule of the analyzer on the report server,
   *         <code>null</code> when it cannot be built
   */
  public String getRuleDocLocation( String sAnalyzerId, String sRuleId ) {
    try {
      URIBuilder builder = new URIBuilder( _apiURI );
      // Appends to the API path; for example, "/api" becomes "/api/docs".
      builder.setPath( _apiURI.getPath() + "/docs" ); //$NON-NLS-1$
      builder.addParameter( "analyzerId", sAnalyzerId ); //$NON-NLS-1$
      builder.addParameter( "rule", sRuleId ); //$NON-NLS-1$
      return builder.build().toString();
    } catch( URISyntaxException e ) {
      Logger.getLogger().warn( e );
      return null;
    }
  }

}
