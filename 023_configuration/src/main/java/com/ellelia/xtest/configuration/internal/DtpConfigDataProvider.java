/*
 * Lists and loads test configurations held on a DTP server and addressed by URLs with the "dtp"
 * protocol. A refresh asks a REST tools client for all tools and drops those not enabled in engine
 * preferences. It then caches the remaining tools by id and all their configurations in one flat
 * list, and lookups reuse that cache for 30 seconds. Preference changes clear the refresh time,
 * endpoint and client, so the next access reloads. Loading goes through a properties subclass that
 * fetches the bytes with the cached client, and the tool and configuration caches are read and
 * rebuilt under the provider's monitor.
 */
package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.configs.ConfigInfo;
import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.configs.IDtpTestConfigurationDataProvider;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.DtpUtil;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.preferences.FormattedProperties;
import com.ellelia.xtest.common.preferences.IEnginesPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.dtp.XRestToolsClient;
import com.ellelia.xtest.configuration.dtp.XRestToolsClient.TestConfigurationInfo;
import com.ellelia.xtest.configuration.dtp.XRestToolsClient.ToolInfo;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DtpConfigDataProvider implements IDtpTestConfigurationDataProvider {

  /**
   * Configurations of the enabled tools from the last refresh, in the client's tool order; emptied
   * at the start of each refresh.
   */
  private final List<TestConfigurationInfo> _configs = new ArrayList<>();
  /**
   * Enabled tools from the last refresh keyed by tool id, read by getToolId and isEngineSupported.
   */
  private final Map<String, ToolInfo> _tools = new HashMap<>();
  /**
   * Millisecond time of the last completed refresh attempt; zero forces the next access to
   * refresh.
   */
  private long _lastCheck = 0;
  private String _sServiceEndpoint = null;
  /**
   * Client used for loading contents; reset to null when the endpoint or preferences change so
   * getClient rebuilds it.
   */
  private XRestToolsClient _client = null;
  private final IDtpServiceRegistry _registry;
  private final IParasoftServiceContext _context;
  /**
   * Starts true; set false when no client can be created or the tools request fails.
   */
  private boolean _isDtpConnected = true;

  private static final String PROTOCOL = "dtp";

  public DtpConfigDataProvider( IParasoftServiceContext context ) {
    _context = context;

    // Registered with both the DTP registry preferences and the engine preferences, so a change to
    // either resets the timer, endpoint and client.
    final IPreferencesListener preferencesListener = new IPreferencesListener() {

      @Override
      public void preferencesChanged() {
        _lastCheck = 0;
        _sServiceEndpoint = null;
        _client = null;
      }
    };

    _registry = ServiceUtil.getService( IDtpServiceRegistry.class, _context );
    if( _registry != null ) {
      _registry.getPreferences().addPreferencesListener( preferencesListener );
    } else {
      // Without a registry, updateConfigInfosAfterSomeTime skips every refresh and isEnabled
      // reports false.
      Logger.getLogger().debug( "Dtp registry not available - dtp configs will not be available." );
    }
    IEnginesPreferences enginePreferences = PreferencesServiceUtil
      .getPreferences( IEnginesPreferences.class, _context );
    if( enginePreferences != null ) {
      enginePreferences.addPreferencesListener( preferencesListener );
    } else {
      Logger.getLogger().debug( "Engine preferences not available - dtp configs will not be available." );
    }
  }

  @Override
  public boolean isEnabled() {
    // Re-queried on each call, and a changed URI also drops the cached client.
    updateServiceEndpoint();
    if( _sServiceEndpoint != null ) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isEditable() {
    return true;
  }

  @Override
  public String getProviderProtocol() {
    return PROTOCOL;
  }

  @Override
  public boolean accept( String sConfigUrl ) {
    // Only the protocol is compared; the name and analyzer are not checked against the cache.
    ConfigurationUrl configUrl = new ConfigurationUrl( sConfigUrl );
    return getProviderProtocol().equals( configUrl.getProtocol() );
  }

  @Override
  public synchronized List<String> getAllTestConfigurationUrls() {
    updateConfigInfosAfterSomeTime();

    List<String> result = new ArrayList<>();
    for( TestConfigurationInfo configInfo : _configs ) {
      // A configuration whose engine is not among the cached tools gets a null tool id in its URL.
      ConfigurationUrl url = getConfigurationUrl( configInfo );
      result.add( url.toExternalForm() );
    }
    return result;
  }

  @Override
  public ConfigInfo getConfigurationInfo( String sConfigurationUrl ) {
    TestConfigurationInfo configInfo = getConfigInfo( sConfigurationUrl );
    if( (configInfo == null) ) {
      return null;
    }
    ConfigurationUrl url = getConfigurationUrl( configInfo );
    String[] asPath = null;
    if( configInfo._sPath != null ) {
      asPath = TestConfiguration.splitPath( configInfo._sPath );
    }
    // Warnings are passed on, so callers can see configurations that getTestConfiguration would
    // refuse.
    return new ConfigInfo( url.toExternalForm(), configInfo._sName, asPath, configInfo._sWarnings );
  }

  @Override
  public synchronized Properties getTestConfiguration( String sConfigurationUrl )
    throws IOException {
    TestConfigurationInfo configInfo = getConfigInfo( sConfigurationUrl );
    if( (configInfo == null) ) {
      throw new IOException( "No config info for URL: " + sConfigurationUrl );
    }
    // The server URL stored in the info is loaded, not the dtp URL passed in.
    URL url = UURL.toURL( configInfo._sUrl );
    if( url == null ) {
      throw new IOException( "Cannot load configuration URL: " + sConfigurationUrl );
    }

    // Any warning text makes a listed configuration unloadable.
    if( !UString.isEmpty( configInfo._sWarnings ) ) {
      throw new IOException( "Invalid configuration for URL: " + sConfigurationUrl );
    }

    Logger.getLogger().info( "Loading configuration: " + configInfo._sName + " from " + url );

    // createConfig pairs the server URL with the cached client that doLoadExternalBytes uses.
    FormattedProperties result = createConfig( url );
    result.load();

    // A blank name leaves whatever configuration.name the loaded content holds.
    if( UString.isNonEmptyTrimmed( configInfo._sName ) ) {
      result.setProperty( "configuration.name", configInfo._sName );
    }
    return result;
  }

  public boolean isDtpConnected() {
    // Without a registry no refresh runs and the initial true is returned.
    updateConfigInfosAfterSomeTime();
    return _isDtpConnected;
  }

  private synchronized TestConfigurationInfo getConfigInfo( String sConfigUrl ) {
    ConfigurationUrl url = new ConfigurationUrl( sConfigUrl );
    // URLs of another protocol return null without triggering a refresh.
    if( !PROTOCOL.equals( url.getProtocol() ) ) {
      return null;
    }

    updateConfigInfosAfterSomeTime();

    List<TestConfigurationInfo> configsMatchByName = new ArrayList<>();
    String sSpec = url.getSpec();
    String sAnalyzer = url.getAnalyzerId();
    // The spec is compared with the configuration name and the analyzer with its tool id. Example:
    // spec A with no analyzer, where tools t1 and t2 each hold a configuration named A, returns
    // the one from t1 because it comes first in _configs, and logs a warning.
    for( TestConfigurationInfo config : _configs ) {
      if( sSpec.equals( config._sName ) ) {
        if( sAnalyzer == null || sAnalyzer.isEmpty() ) {
          Logger.getLogger().debug( "Potential config to unprefect match by name: " + config._sUrl );
          configsMatchByName.add( config );
        } else if( sAnalyzer.equals( getToolId( config ) ) ) {
          return config;
        }
      }
    }
    // Matches reach this list only when no analyzer was given; a given analyzer with no matching
    // tool yields null.
    if( !configsMatchByName.isEmpty() ) {
      TestConfigurationInfo config = configsMatchByName.get( 0 );
      if( configsMatchByName.size() > 1 ) {
        Logger.getLogger().warn( "Retrun first config for unprefect match by name: " + config._sUrl );
      }
      return config;
    }

    return null;
  }

  public synchronized void updateConfigInfos() {
    // Clearing first means a failed refresh leaves empty caches rather than stale entries.
    _tools.clear();
    _configs.clear();

    // A new client is made for each refresh, separate from the one cached by getClient.
    XRestToolsClient client = createClient();
    if( client == null ) {
      Logger.getLogger().debug( "No client for dtp configs available now." );
      _isDtpConnected = false;
      return;
    }

    try {
      List<ToolInfo> tools = client.getToolsInfo();
      filterOnlyEnabledToolsInfo( tools );
      for( ToolInfo tool : tools ) {
        _tools.put( tool._sToolId, tool );
        List<TestConfigurationInfo> configs = tool._testConfigs;
        if( configs != null ) {
          _configs.addAll( configs );
        }
      }
      _isDtpConnected = true;
    } catch( DtpException e ) {
      Logger.getLogger().warn( "Unable to reload configs from DTP: " + DtpUtil.getDTPErrorMessage( e ) );
      _isDtpConnected = false;
    }
    Logger.getLogger().info( "Loaded " + _configs.size() + " test configs from dtp." );
    // Also set after a request failure, so a failing server is asked again only after another 30
    // seconds; the missing-client path returns before this, so it retries on the next access.
    _lastCheck = System.currentTimeMillis();
  }

  protected void filterOnlyEnabledToolsInfo( List<ToolInfo> toolsInfo ) {
    // In command-line mode every tool is kept regardless of preferences.
    if( UApplication.isCommandLineMode() ) {
      return;
    }

    IEnginesPreferences preferences = PreferencesServiceUtil
      .getPreferences( IEnginesPreferences.class, _context );
    IParasoftPreferenceStore store = preferences.getStore();
    Iterator<ToolInfo> iterator = toolsInfo.iterator();
    while( iterator.hasNext() ) {
      ToolInfo toolInfo = iterator.next();
      // A tool is removed only when both this key and the key built from
      // ParasoftConstants.getToolIdentifier are false. Example: tool t is kept as soon as
      // t.engine.enabled is true.
      String sKey = toolInfo._sToolId + "." + "engine.enabled";
      if( !store.getBoolean( sKey ) ) {
        sKey = ParasoftConstants.getToolIdentifier( toolInfo._sToolId ) + "."
          + "engine.enabled";
        if( !store.getBoolean( sKey ) ) {
          iterator.remove();
        }
      }
    }
  }

  public synchronized boolean isEngineSupported( String sEngineIdentifier ) {
    // Reads only the last refresh and does not refresh, so it returns false before the first one.
    if( _tools.containsKey( sEngineIdentifier ) ) {
      return true;
    }
    return false;
  }

  private synchronized void updateConfigInfosAfterSomeTime() {
    if( _registry == null ) {
      return; //no dtp available
    }

    long lNow = System.currentTimeMillis();
    // Example: a check 31000 ms ago gives 31000 > 30000 and refreshes, while exactly 30000 ms does
    // not; with _lastCheck zero the first call refreshes.
    boolean bTimeToUpdateData = ((lNow - _lastCheck) > 30 * 1000);
    if( !bTimeToUpdateData ) {
      return;
    }
    updateConfigInfos();
  }

  private void updateServiceEndpoint() {
    String sServiceEndpoint = null;

    if( _registry != null ) {
      try {
        URI uri = XRestToolsClient.getClientServiceURI( _registry );
        if( uri != null ) {
          sServiceEndpoint = uri.toString();
        }
      } catch( DtpException dtpe ) {
        // A DtpException is logged and treated like having no endpoint.
        Logger.getLogger().error( dtpe );
      }
    }
    // Null and empty count as equal, so switching between them keeps the cached client.
    if( UString.equalsNullEmpty( _sServiceEndpoint, sServiceEndpoint ) ) {
      return;
    }
    //endpoint was changed
    _client = null;
    _sServiceEndpoint = sServiceEndpoint;
  }

  private synchronized String getToolId( TestConfigurationInfo configInfo ) {
    String engineId = configInfo._sEngineIdentifier;
    // Returns the engine identifier itself when a tool with that id is cached, otherwise null.
    ToolInfo tool = _tools.get( engineId );
    if( tool == null ) {
      return null;
    }
    return tool._sToolId;
  }

  private ConfigurationUrl getConfigurationUrl( TestConfigurationInfo configInfo ) {
    String sName = configInfo._sName;
    if( sName == null ) {
      Logger.getLogger().error( "No config name available for dtp config id " + configInfo._identifier );
      // An empty name lets URL building continue for configurations the server sent without one.
      sName = "";
    }

    return new ConfigurationUrl( getToolId( configInfo ), PROTOCOL, sName );
  }

  protected synchronized FormattedProperties createConfig( URL url ) {
    // The properties keep this client even if the cache is reset later.
    return new ConfigurationSourceProperties( url, getClient() );
  }

  private synchronized XRestToolsClient getClient() {
    if( _client == null ) {
      _client = createClient();
    }
    return _client;
  }

  protected synchronized XRestToolsClient createClient() {
    // updateConfigInfos treats a null result as disconnected.
    return XRestToolsClient.create( _registry );
  }

  @Override
  public Properties createConfiguration( String sConfigUrl, Properties properties )
    throws IOException {
    // The URL argument is unused; the result is a new in-memory FormattedProperties built from the
    // raw bytes.
    byte[] abContent = FormattedProperties.toRawBytes( properties );
    return new FormattedProperties( abContent );
  }

  @Override
  public boolean saveConfiguration( String sConfigUrl )
    throws IOException {
    return false;
  }

  @Override
  public boolean deleteConfiguration( String sConfigUrl ) {
    return false;
  }

  @Override
  public String getConfigurationName( String sConfigUrl ) {
    ConfigurationUrl url = new ConfigurationUrl( sConfigUrl );
    if( !getProviderProtocol().equals( url.getProtocol() ) ) {
      return null;
    }
    // The name comes from the URL spec alone, with no lookup in the cache.
    return url.getSpec();
  }

  @Override
  public String getConfigurationUrlForName( String sConfigUrl, String sName ) {
    return null;
  }

  public URL getConfigurationEditUrl( String sConfigUrl ) {
    TestConfigurationInfo configToEdit = getConfigInfo( sConfigUrl );
    if( configToEdit == null ) {
      return null;
    }
    try {
      // The server's web URL for the configuration; a malformed one is logged and null is
      // returned.
      return new URL( configToEdit._sWebUrl );
    } catch( MalformedURLException murle ) {
      Logger.getLogger().error( murle );
    }
    return null;
  }

  /**
   * Adds a reference to {@link XRestToolsClient}.
   */
  private static final class ConfigurationSourceProperties extends FormattedProperties {

    /**
     * Client captured at creation and used for every load of these properties.
     */
    private final XRestToolsClient _configsClient;

    public ConfigurationSourceProperties( URL url, XRestToolsClient client ) {
      super( url );
      _configsClient = client;
    }

    @Override
    protected byte[] doLoadExternalBytes()
      throws IOException {
      // A null URL fails at once, and a URISyntaxException from the client is logged and rethrown
      // as an IOException carrying the URL text.
      URL url = getURL();
      if( url == null ) {
        throw new IOException( "Url cannot be null for a dtp config." );
      }
      try {
        return _configsClient.loadConfig( url );
      } catch( URISyntaxException urie ) {
        Logger.getLogger().error( urie );
        throw new IOException(
          "Cannot load test configuration contents from " + url.toExternalForm() );
      }
    }

    /**
     * Serialization not supported.
     */
    private void readObject( ObjectInputStream in )
      throws IOException {
      // Any attempt to deserialize fails with NotSerializableException naming this class.
      throw new NotSerializableException( getClass().getName() );
    }

    private static final long serialVersionUID = 1L;
  }

}
