/*
 * Builds the web editor's launch and URL settings from tce.properties, which is read from the
 * directory named by tce.app.dir in the context preferences. createAndDetectPort runs getSettings,
 * then processSettings, then createSettings. processSettings takes out the three URL-part
 * templates and builds one variable map from system properties, context preferences and the file,
 * plus derived values. It then substitutes that map into every setting and part. createSettings
 * requires four keys and splits the server command into arguments. getUrl and getRuleMapEditorUrl
 * later fill the stored URL templates with URL-encoded values given per call. Every failure on the
 * way makes the factory return null, after a log entry.
 */
package com.ellelia.xtest.common.ui.configs.web;

import com.ellelia.xtest.common.USocket;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.logging.api.LoggingUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TCWebEditorSettings {

  /**
   * First port tried when tce.port is defined in none of the variable sources.
   */
  static final int                   TCE_PORT_DETECTION_STARTING_POINT    = 8100;

  static final String                TCE_SETTINGS_FILE_NAME               = "tce.properties";

  static final String                TCE_APP_DIR                          = "tce.app.dir";

  static final String                TCE_JAVA_EXECUTABLE                  = "tce.java.executable";

  static final String                TCE_INTEGRATION_PACK_DIR             = "tce.integration.pack.dir";

  static final String                TCE_CMD                              = "tce.cmd";

  static final String                TCE_SERVER_ENDPOINTS_HEALTH          = "tce.server.endpoints.health";

  static final String                TCE_SERVER_ENDPOINTS_SHUTDOWN        = "tce.server.endpoints.shutdown";

  static final String                TCE_URL                              = "tce.url";

  static final String                TCE_RULE_MAP_EDITOR_URL              = "tce.rmeUrl";

  static final String                TCE_HOST                             = "tce.host";

  static final String                TCE_PORT                             = "tce.port";

  static final String                TCE_URL_PARAMS_CONFIGURATION_ID      = "tce.url.params.configurationId";

  static final String                TCE_URL_PARAMS_LOCAL_MAP_DIR         = "tce.url.params.rmLocalDir";

  static final String                TCE_URL_PARAMS_TCM_MAP_DIR           = "tce.url.params.rmTCMDir";

  static final String                TCE_URL_PARAMS_DTP_MAP_DIR           = "tce.url.params.rmDTPDir";

  static final String                TCE_URL_PARAMS_IS_READONLY           = "tce.url.params.isReadOnly";

  static final String                TCE_RULE_MAP_EDITOR_URL_PARAMS_LOCAL_MAP_DIR = "tce.rmeUrl.params.rmLocalDir";

  static final String                TCE_URL_PARTS_LOCAL_MAP              = "tce.url.parts.localMap";

  static final String                TCE_URL_PARTS_TCM_MAP                = "tce.url.parts.tcmMap";

  static final String                TCE_URL_PARTS_DTP_MAP                = "tce.url.parts.dtpMap";

  static final String                TCE_APP_EXECUTABLE                   = "tce.app.executable";

  static final String                TCE_LOGS_DIR                         = "tce.logs.dir";

  /**
   * A token is either a run of characters that are neither whitespace nor double quotes, or a
   * whole quoted string. Because split takes group() of the full match, the quotes stay in the
   * token: java -Dx=1 "a b" gives java, -Dx=1 and "a b" with its quotes.
   */
  private static final Pattern       _TCE_SERVER_CMD_SPLIT_PATTERN        = Pattern
                                                                                  .compile("[^\\s\"]+|\"([^\"]*)\"");

  /**
   * Arguments of tce.cmd after variable substitution.
   */
  private final String[]             _serverCmd;

  private final String               _serverShutdownEndpoint;

  private final String               _url;

  /**
   * Keyed by the three tce.url.parts.* names; the values are templates already substituted with
   * the global variable map, and putMapPart fills them per call.
   */
  private final Map<String, String>  _mapParts;

  private final String               _rmeUrl;

  private TCWebEditorSettings(
    String[] serverCmd,
    String serverShutdownEndpoint,
    String url,
    Map<String, String> mapParts,
    String rmeUrl
  ) {
    _serverCmd = serverCmd;
    _serverShutdownEndpoint = serverShutdownEndpoint;
    _url = url;
    _mapParts = mapParts;
    _rmeUrl = rmeUrl;
  }

  /**
   * Might return null.
   */
  public static TCWebEditorSettings createAndDetectPort(IParasoftServiceContext context) {
    // Null is returned when the context or its preferences are missing, when tce.app.dir is unset
    // or the file cannot be read, when port detection throws, or when a required key is absent.
    if (context == null) {
      Logger.getLogger().error("Context is required.");
      return null;
    }

    Properties contextPreferences = context.getPreferences();
    if (contextPreferences == null) {
      Logger.getLogger().error("Context preferences are required.");
      return null;
    }

    Properties settings = getSettings(contextPreferences);

    if (settings == null) {
      Logger.getLogger().debug("Settings cannot be loaded.");
      return null;
    }

    // Filled by processSettings as a side effect, and then owned by the created instance.
    Map<String, String> mapParts = new HashMap<String, String>();

    try {
      // The IOException comes from the added derived values; port detection is the case logged
      // here.
      settings = processSettings(settings, contextPreferences, mapParts);
    } catch (IOException e) {
      Logger.getLogger().error("Free socket cannot be found.", e);
      return null;
    }

    return createSettings(settings, mapParts);
  }

  public String[] getServerCmd() {
    return _serverCmd;
  }

  public String getServerShutdownEndpoint() {
    return _serverShutdownEndpoint;
  }

  /**
   * All map directories are null, so every part that has a template becomes an empty string in the
   * URL.
   */
  public String getUrl(String configurationId, boolean isEditable) {
    return getUrl(configurationId, null, null, null, isEditable);
  }

  /**
   * Every directory is URL-encoded before substitution, so /maps/x y becomes %2Fmaps%2Fx+y in both
   * the part and its own variable. The configuration id goes in the same way, and the read-only
   * flag is the inverse of isEditable.
   */
  public String getUrl(
    String configurationId,
    String localMapDir,
    String tcmMapDir,
    String dtpMapDir,
    boolean isEditable
  ) {
    Map<String, String> valueMap = new HashMap<String, String>();
    valueMap.put(TCE_URL_PARAMS_CONFIGURATION_ID, encode(configurationId));
    putMapPart(valueMap, TCE_URL_PARTS_LOCAL_MAP, TCE_URL_PARAMS_LOCAL_MAP_DIR, encode(localMapDir));
    putMapPart(valueMap, TCE_URL_PARTS_TCM_MAP, TCE_URL_PARAMS_TCM_MAP_DIR, encode(tcmMapDir));
    putMapPart(valueMap, TCE_URL_PARTS_DTP_MAP, TCE_URL_PARAMS_DTP_MAP_DIR, encode(dtpMapDir));

    valueMap.put(TCE_URL_PARAMS_IS_READONLY, String.valueOf(!isEditable));

    return StringUtil.substituteVariables(_url, valueMap);
  }

  public String getRuleMapEditorUrl(String localMapDir) {

    Map<String, String> valueMap = new HashMap<String, String>();

    // toURL().getFile() turns the path into an absolute, slash-separated form. For an existing
    // directory, File.toURL also appends a trailing slash.
    try {
      URL localURL = new File(localMapDir).toURL();
      localMapDir = localURL.getFile();
    } catch (MalformedURLException mfe) {
      // On failure the path passed in is used as it is.
      Logger.getLogger().error(mfe);
    }

    valueMap.put(TCE_RULE_MAP_EDITOR_URL_PARAMS_LOCAL_MAP_DIR, encode(localMapDir));

    return StringUtil.substituteVariables(_rmeUrl, valueMap);
  }

  /**
   * Also used by the tech support item to find the log files. Gives null when logging has no logs
   * directory.
   */
  public static File getTceLogsDir() {
    File logsDir = LoggingUtil.getLogsDir();
    if (logsDir == null) {
      return null;
    }
    File tceLogsDir = new File(logsDir, "tce");
    return tceLogsDir;
  }

  /**
   * With no template for partKey, nothing is added. A null directory blanks the part. Otherwise
   * the template gets the directory, and the directory is also put under its own key for the main
   * URL.
   */
  private void putMapPart(
    Map<String, String> valueMap,
    String partKey,
    String dirKey,
    String mapDir
  ) {
    String value = _mapParts.get(partKey);

    if (value == null) {
      return;
    }

    if (mapDir != null) {
      valueMap.put(partKey, StringUtil.substituteVariables(value,
                                                           Collections.singletonMap(dirKey, mapDir)));
      valueMap.put(dirKey, mapDir);
    } else {
      valueMap.put(partKey, "");
    }
  }

  private static TCWebEditorSettings createSettings(
    Properties settings,
    Map<String, String> mapParts
  ) {
    // All missing keys are gathered first, so a single log line names every one of them.
    List<String> unavailableSettings = new ArrayList<String>();
    String serverCmd = getSetting(settings, TCE_CMD, unavailableSettings);
    String serverShutdownEndpoint = getSetting(settings, TCE_SERVER_ENDPOINTS_SHUTDOWN,
                                               unavailableSettings);
    String url = getSetting(settings, TCE_URL, unavailableSettings);
    String rmeUrl = getSetting(settings, TCE_RULE_MAP_EDITOR_URL, unavailableSettings);

    if (!unavailableSettings.isEmpty()) {
      Logger.getLogger().error("The following settings are not available: " + unavailableSettings);
      return null;
    }

    // Reached only when all four values are non-null, so split always gets a command string.
    return new TCWebEditorSettings(split(_TCE_SERVER_CMD_SPLIT_PATTERN, serverCmd),
                                   serverShutdownEndpoint, url, mapParts, rmeUrl);
  }

  private static Properties processSettings(
    Properties settings,
    Properties contextPreferences,
    Map<String, String> mapParts
  ) throws IOException {
    // The part templates are taken out of the settings, so they are not in the returned
    // Properties. They are held apart because their directory values come per getUrl call.
    mapParts.put(TCE_URL_PARTS_LOCAL_MAP, (String)settings.remove(TCE_URL_PARTS_LOCAL_MAP));
    mapParts.put(TCE_URL_PARTS_TCM_MAP, (String)settings.remove(TCE_URL_PARTS_TCM_MAP));
    mapParts.put(TCE_URL_PARTS_DTP_MAP, (String)settings.remove(TCE_URL_PARTS_DTP_MAP));

    // Later puts override earlier ones: file settings beat context preferences, which beat system
    // properties. The derived values are added after all three.
    Map<String, String> map = new HashMap<String, String>();
    toMap(System.getProperties(), map);
    toMap(contextPreferences, map);
    toMap(settings, map);
    // The executable path, when set here, replaces any tce.app.executable from the sources, and
    // the logs directory likewise replaces tce.logs.dir. tce.port from any source is kept.
    addAppExecutable(map);
    addDetectedPort(map);
    addLoggingDir(map);

    for (Entry<String, String> entry : mapParts.entrySet()) {
      entry.setValue(StringUtil.substituteVariables(entry.getValue(), map));
    }

    Properties res = new Properties();
    Enumeration<?> names = settings.propertyNames();

    while (names.hasMoreElements()) {
      String key = (String)names.nextElement();
      // Each setting is substituted once against the map; the map itself holds the raw values from
      // its sources.
      res.put(key, StringUtil.substituteVariables(settings.getProperty(key), map));
    }
    return res;
  }

  private static void addDetectedPort(Map<String, String> map) throws IOException {
    // a port that is already set is kept
    String port = map.get(TCE_PORT);
    if (port == null) {
      // USocket is asked for a free server port, with the search starting at 8100; its IOException
      // goes to the caller.
      int socketPort = USocket.findFreeServerSocketPort(TCE_PORT_DETECTION_STARTING_POINT);
      map.put(TCE_PORT, String.valueOf(socketPort));
    }
  }

  /**
   * When there is no logs directory, tce.logs.dir is left to whatever the sources gave.
   */
  private static void addLoggingDir(Map<String, String> map) throws IOException {
    File tceLogsDir = getTceLogsDir();
    if (tceLogsDir == null) {
      return;
    }
    String tceLogsDirPath = tceLogsDir.getAbsolutePath();
    map.put(TCE_LOGS_DIR, tceLogsDirPath);
  }

  private static void addAppExecutable(Map<String, String> map) {
    String appDirPath = map.get(TCE_APP_DIR);
    if (appDirPath != null) {
      File appDir = new File(appDirPath);

      // tce.war is set only when the app directory exists as a directory; the war file itself is
      // not checked.
      if (appDir.isDirectory()) {
        map.put(TCE_APP_EXECUTABLE, new File(appDir, "tce.war").getAbsolutePath());
      }
    }
  }

  /**
   * Reads tce.properties from the app directory. It gives null when tce.app.dir is unset or the
   * file cannot be read, and the finally block closes the stream whether or not load succeeds.
   */
  private static Properties getSettings(Properties preferences) {
    String appDirPath = preferences.getProperty(TCE_APP_DIR);

    if (appDirPath == null) {
      Logger.getLogger().debug(TCE_APP_DIR + " is required.");
      return null;
    }

    File settingFile = new File(appDirPath, TCE_SETTINGS_FILE_NAME);
    FileInputStream is = null;
    try {
      Properties res = new Properties();
      is = new FileInputStream(settingFile);
      res.load(is);
      return res;
    } catch (IOException e) {
      Logger.getLogger().error(settingFile + " cannot be loaded.", e);
      return null;
    } finally {
      IOUtils.close(is);
    }
  }

  private static String getSetting(
    Properties properties,
    String key,
    Collection<String> unavailable
  ) {
    // A missing key is recorded and null is returned, so the caller can report all gaps together.
    String res = properties.getProperty(key);
    if (res == null) {
      unavailable.add(key);
    }
    return res;
  }

  /**
   * propertyNames also lists keys from the Properties defaults, and later puts overwrite existing
   * keys in the map.
   */
  private static void toMap(Properties properties, Map<String, String> map) {
    Enumeration<?> names = properties.propertyNames();

    while (names.hasMoreElements()) {
      String key = (String)names.nextElement();
      map.put(key, properties.getProperty(key));
    }
  }

  /**
   * Only matched tokens are kept, so an empty or whitespace-only command gives an empty array.
   */
  private static String[] split(Pattern pattern, String text) {
    Matcher matcher = pattern.matcher(text);

    List<String> splitted = new ArrayList<String>();

    while (matcher.find()) {
      splitted.add(matcher.group());
    }

    return splitted.toArray(new String[splitted.size()]);
  }

  /**
   * Null passes through so putMapPart can blank a part. Otherwise the text gets form encoding, in
   * which a space becomes a plus sign.
   */
  private String encode(String input) {
    if (input == null) {
      return input;
    }

    String enc = "UTF-8";
    try {
      return URLEncoder.encode(input, enc);
    } catch (UnsupportedEncodingException e) {
      Logger.getLogger().error(input + " cannot be encoded using " + enc + " encoding." + e);
      return input;
    }
  }

}
