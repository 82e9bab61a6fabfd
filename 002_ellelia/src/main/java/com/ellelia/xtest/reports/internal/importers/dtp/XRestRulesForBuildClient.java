/*
 * Fetches the static analysis rules for one build and filter from DTP and parses each into a Rule.
 * The endpoint comes from the protocol, server name and port in the preferences plus a fixed v1.6
 * path. findRulesForBuild adds buildId and filterId to that endpoint, reads the "rules" array of
 * the response and converts each element.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.URIBuilder;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.Rule;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_7.staticanalysis.StaticAnalysisViolationParserV1_7;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A client for fetching published static analysis rules from a DTP server.
 */
public class XRestRulesForBuildClient extends XRestAuthorizedClient implements IRulesForBuildProvider {

  private static final String STATIC_ANALYSIS_RULES_URI_PATH = "/grs/api/v1.6/staticAnalysisRules"; //$NON-NLS-N$
  private static final String BUILD_ID_PARAM = "buildId"; //$NON-NLS-N$
  private static final String FILTER_ID_PARAM = "filterId"; //$NON-NLS-N$

  /**
   * Creates a new XRestRulesForBuildClient
   *
   * @param prefs the DTP preferences
   */
  public XRestRulesForBuildClient( IDtpPreferences prefs ) {
    super( createEndpointUri( prefs ), prefs );
  }

  /**
   * URISyntaxException is rethrown unchecked, so a bad host or port fails the constructor with
   * IllegalArgumentException.
   */
  private static URI createEndpointUri( IDtpPreferences prefs ) {
    try {
      return new URIBuilder().setScheme( prefs.getProtocol() )
          .setHost( prefs.getServerName() )
          .setPort( prefs.getPort() )
          .setPath( STATIC_ANALYSIS_RULES_URI_PATH )
          .build();
    } catch( URISyntaxException e ) {
      throw new IllegalArgumentException( e );
    }
  }

  /**
   * A null filterId is sent as the text "null", because String.valueOf gives that for null.
   */
  private static URI getRulesURI( URIBuilder uriBuilder, String buildId, Integer filterId )
      throws URISyntaxException {
    uriBuilder.addParameter( BUILD_ID_PARAM, buildId );
    uriBuilder.addParameter( FILTER_ID_PARAM, String.valueOf( filterId ) );
    return uriBuilder.build();
  }

  /**
   * Throws JSONException if the response has no "rules" array and ClassCastException if an element
   * is not a JSON object.
   */
  public List<Rule> findRulesForBuild( String buildId, Integer filterId ) throws IOException, URISyntaxException {
    URI rulesURI = getRulesURI( getEndpointBuilder(), buildId, filterId );
    String json = getString( rulesURI );
    JSONArray rulesArray = new JSONObject( json ).getJSONArray( "rules" );
    List<Rule> rules = new ArrayList<>( rulesArray.length() );
    for( Object object : rulesArray ) {
      JSONObject ruleObj = (JSONObject)object;
      rules.add( StaticAnalysisViolationParserV1_7.parseRule( ruleObj ) );
    }
    return rules;
  }

}
