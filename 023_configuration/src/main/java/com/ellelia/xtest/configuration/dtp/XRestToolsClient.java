/*
 * Reads the list of analysis tools and their test configurations from a DTP server and turns the
 * JSON reply into value objects with public final fields. create checks that the registry lists at
 * least one service and resolves the testConfigurationsExtended v1.9 endpoint through
 * getClientServiceURI. It logs and returns null when either step yields nothing or throws.
 * getToolsInfo fetches that endpoint as text, parses a JSON array and hands each tool's nested
 * configurations to getConfigsInfo, while loadConfig fetches one configuration by URL as raw
 * bytes.
 */
package com.ellelia.xtest.configuration.dtp;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.URIBuilder;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Dtp Tools REST client implementation (tools and their test configurations).
 */
public class XRestToolsClient extends XRestAuthorizedClient {

  /**
   * Private, so instances come only from create, which has already resolved a non-null endpoint.
   */
  private XRestToolsClient( URI serviceURI, IDtpPreferences prefs ) {
    super( serviceURI, prefs );
  }

  public static XRestToolsClient create( IDtpServiceRegistry registry ) {
    URI uri = null;
    try {
      String[] ids = registry.getServicesIds();
      // An empty service list stops creation before any endpoint lookup is attempted.
      if( ids.length <= 0 ) {
        return null;
      }

      uri = getClientServiceURI( registry );
    }
    catch( DtpException e ) {
      Logger.getLogger().error( e );
      return null;
    }
    if( uri == null ) {
      Logger.getLogger().
          warn( "No tools service URI available, cannot read tools and test configurations info from DTP" );
      return null;
    }

    IDtpPreferences dtpPreferences = registry.getPreferences();
    return new XRestToolsClient( uri, dtpPreferences );
  }

  public static URI getClientServiceURI( IDtpServiceRegistry registry ) throws DtpException {
    return registry.getServiceURI( "testConfigurationsExtended", "v1.9" );
  }

  public byte[] loadConfig( URL configUrl ) throws IOException, URISyntaxException {
    return getBytes( configUrl.toURI() );
  }

  /**
   * Synchronized, so concurrent calls on one client run one at a time. An empty array yields null.
   * JSON and I/O failures are rethrown as DtpException, but a bad endpoint URI is only logged and
   * also yields null. A null result can therefore mean either no tools or no usable URI.
   */
  public synchronized List<ToolInfo> getToolsInfo() throws DtpException {

    URIBuilder builder = getEndpointBuilder();
    try {
      URI uri = builder.build();
      Logger.getLogger().info( "Loading tools info from DTP: " + uri );
      String sText = getString( uri );
      JSONArray tools = new JSONArray( sText );
      int numTools = tools.length();
      if( numTools <= 0 ) {
        return null;
      }
      List<ToolInfo> toolsInfo = new ArrayList<ToolInfo>();
      for( int i = 0; i < numTools; ++i ) {
        JSONObject toolObj = tools.getJSONObject( i );
        // These four attributes are read without a has check, unlike warnings, hash and path in
        // the configuration entries.
        int id = toolObj.getInt( ID_ATTR );
        String sToolId = toolObj.getString( TOOL_ID_ATTR );
        String sName = toolObj.getString( NAME_ATTR );
        String sVersion = toolObj.getString( VERSION_ATTR );
        // The tool's toolId is passed down and stored on each of its configurations as the engine
        // identifier.
        List<TestConfigurationInfo> testConfigs = getConfigsInfo( toolObj, sToolId );
        ToolInfo toolInfo = new ToolInfo( id, sToolId, sName, sVersion, testConfigs );
        toolsInfo.add( toolInfo );
      }
      return toolsInfo;
    }
    catch( JSONException e ) {
      throw new DtpException( e );
    }
    catch( IOException e ) {
      throw new DtpException( e );
    }
    catch( URISyntaxException e ) {
      Logger.getLogger().error( e );
      return null;
    }
  }

  private static List<TestConfigurationInfo> getConfigsInfo( JSONObject toolObj, String sToolId )
      throws JSONException {

    // Returns null rather than an empty list when a tool has no configurations, so
    // ToolInfo._testConfigs may be null.
    JSONArray configurations = toolObj.getJSONArray( TEST_CONFIGURATIONS_ATTR );
    int numConfigs = configurations.length();
    if( numConfigs <= 0 ) {
      return null;
    }
    List<TestConfigurationInfo> testConfigsInfo = new ArrayList<TestConfigurationInfo>();
    for( int ii = 0; ii < numConfigs; ++ii ) {
      JSONObject configObj = configurations.getJSONObject( ii );
      int id = configObj.getInt( ID_ATTR );
      String sName = configObj.getString( NAME_ATTR );
      String sUrl = configObj.getString( URL_ATTR );
      // warnings stays null when absent, while url and webUrl are read unconditionally.
      String sWarnings = configObj.has( WARNINGS_ATTR ) ? configObj.getString( WARNINGS_ATTR ) : null;
      String sWebUrl = configObj.getString( WEB_URL_ATTR );

      String sHash = null;
      String sPath = null;
      // Path is read only when a hash exists: {"hash":"h1"} gives hash h1 and path "", while
      // {"path":"p"} with no hash leaves both null.
      if( configObj.has( HASH_ATTR ) ) { // path defaults to empty when only the hash is present
        sHash = configObj.getString( HASH_ATTR );
        sPath = "";
        if( configObj.has( PATH_ATTR ) ) {
          sPath = configObj.getString( PATH_ATTR );
        }
      }

      TestConfigurationInfo testConfigInfo =
          new TestConfigurationInfo( id, sName, sUrl, sWebUrl, sToolId, sHash, sPath, sWarnings );
      testConfigsInfo.add( testConfigInfo );
    }
    return testConfigsInfo;
  }

  /**
   * One tool as returned by getToolsInfo; the configuration list is stored as passed.
   */
  public static class ToolInfo {
    public final int _identifier;
    public final String _sToolId;
    public final String _sName;
    public final String _sVersion;
    public final List<TestConfigurationInfo> _testConfigs;

    public ToolInfo( int identifier, String sToolId, String sName, String sVersion,
        List<TestConfigurationInfo> testConfigs ) {
      _identifier = identifier;
      _sToolId = sToolId;
      _sName = sName;
      _sVersion = sVersion;
      _testConfigs = testConfigs;
    }
  }

  /**
   * One test configuration. _sEngineIdentifier holds the owning tool's toolId, and when built by
   * getConfigsInfo, _sHash and _sPath are either both null or both set.
   */
  public static class TestConfigurationInfo {
    public final int _identifier;
    public final String _sName;
    public final String _sUrl;
    public final String _sWebUrl;
    public final String _sEngineIdentifier;
    public final String _sPath;
    public final String _sHash;
    public final String _sWarnings;

    public TestConfigurationInfo( int identifier, String sName, String sUrl, String sWebUrl, String sEngineIdentifier,
        String sHash, String sPath, String sWarnings ) {
      _identifier = identifier;
      _sName = sName;
      _sUrl = sUrl;
      _sWebUrl = sWebUrl;
      _sEngineIdentifier = sEngineIdentifier;
      _sHash = sHash;
      _sPath = sPath;
      _sWarnings = sWarnings;
    }
  }

  /**
   * JSON attribute names read from the tools endpoint reply.
   */
  private static final String ID_ATTR = "id";
  private static final String WEB_URL_ATTR = "webUrl";
  private static final String TOOL_ID_ATTR = "toolId";
  private static final String NAME_ATTR = "name";
  private static final String VERSION_ATTR = "version";
  private static final String TEST_CONFIGURATIONS_ATTR = "testConfigurations";
  private static final String URL_ATTR = "url";
  private static final String WARNINGS_ATTR = "warnings";
  private static final String PATH_ATTR = "path";
  private static final String HASH_ATTR = "hash";

}
