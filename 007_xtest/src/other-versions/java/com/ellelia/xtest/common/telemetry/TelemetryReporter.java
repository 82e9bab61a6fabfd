/*
 * Sends usage events to the Application Insights TelemetryClient, after the constructor has
 * decided once whether telemetry can ever be enabled. That decision takes the instrumentation key
 * from an environment variable or from the single registered configuration service, decrypts the
 * key when it looks encrypted, and then checks the disabling switches. Each reportEvent call first
 * picks up a company name carried in the event and then checks the user preference or a trial
 * license at run time. It then builds the client and the merged default properties lazily, and
 * sends and flushes the event. User, session and company identifiers are cached in fields after
 * first use, and the company name is also kept encrypted in a local cache file.
 */
package com.ellelia.xtest.common.telemetry;

import com.microsoft.applicationinsights.TelemetryClient;
import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.SafeRunnable;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.telemetry.ITelemetryConfiguration;
import com.ellelia.xtest.common.api.telemetry.ITelemetryEvent;
import com.ellelia.xtest.common.api.telemetry.ITelemetryReporter;
import com.ellelia.xtest.common.application.IApplication;
import com.ellelia.xtest.common.application.UApplication;
import com.ellelia.xtest.common.console.ConsoleUtil;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.runner.IdeRuntimeUtil;
import com.ellelia.xtest.common.services.IParasoftServiceWithDispose;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Default implementation of ITelemetryReporter using Azure Application Insights.
 */
public class TelemetryReporter implements ITelemetryReporter, IDiagnosableService, IParasoftServiceWithDispose {

  /**
   * Stays null until getTelemetryClient succeeds; a failed creation leaves it null, so the next
   * event tries again, and dispose only waits when it is set.
   */
  private Object _telemetryClient = null;

  private final IParasoftServiceContext _context;
  private final ITelemetryConfiguration _config;
  private final String _instrumentationKey;
  /**
   * Fixed at construction and checked first by isEnabled, so a later preference change can turn
   * reporting on only when this is true.
   */
  private final boolean _canBeEnabled;

  /**
   * These four fields are filled lazily on first use and then reused for the life of the reporter;
   * _companyName can also be replaced by updateCompanyName.
   */
  private Map<String, String> _defaultProperties = null;
  private String _companyName = null;
  private String _userId = null;
  private String _sessionId = null;

  /**
   * Counts every reportEvent call, including ignored ones, while _trackCounter counts only events
   * actually sent; the debug log prints them as sent/received.
   */
  private volatile int _reportCounter = 0;
  private volatile int _trackCounter = 0;

  public static final String TELEMETRY_DISABLED_ENV = "PARASOFT_TELEMETRY_DISABLED";
  public static final String TELEMETRY_KEY_ENV = "PARASOFT_TELEMETRY_KEY";

  public static final String TELEMETRY_DISABLED_PROPERTY = "parasoft.telemetry.disabled";

  private static final String _TELEMETRY_DISABLED_MSG_KEY = "telemetry_disabled_msg";
  private static final String _TELEMETRY_ENABLED_MSG_KEY = "telemetry_enabled_msg";
  private static final String _TELEMETRY_ENABLED_TRIAL_MSG_KEY = "telemetry_enabled_trial_msg";
  
  public static final String STATE_MODULE_ID = "com.ellelia.xtest.common.telemetry";

  /**
   * Order matters here: the key lookup needs _config, and the enablement check needs the key.
   */
  public TelemetryReporter(IParasoftServiceContext context) {
    _context = context;
    _config = findTelemetryConfiguration();
    _instrumentationKey = findInstrumentationKey(_config);
    _canBeEnabled = checkIfTelemetryCanBeEnabled(_instrumentationKey);

    if (_canBeEnabled) {
      _companyName = findCompanyName(_context);

      // The console notice is printed only in command-line runs that the IDE does not control; it
      // runs on its own thread, so the constructor returns without waiting for the license lookup.
      if (UApplication.isCommandLineMode() && !IdeRuntimeUtil.isIdeControlled(context)) {
        Thread telemetryInfo = new Thread(new SafeRunnable() {

          @Override
          protected void runImpl() {
            if (isTrialLicenseActive()) {
              ConsoleUtil.writeMessageOnce(context, Messages.TELEMETRY_ENABLED_TRIAL_CONSOLE_INFO, _TELEMETRY_ENABLED_TRIAL_MSG_KEY);
            } else {
              final String telemetryEnabledProperty = context.getPreferences().getProperty("usage.reporting.enabled");

              // An unset preference prints the disabled notice, "true" (any case) prints the
              // enabled notice, and any other value prints nothing; writeMessageOnce is keyed by
              // the message key.
              if (telemetryEnabledProperty == null) {
                ConsoleUtil.writeMessageOnce(context, Messages.TELEMETRY_DISABLED_CONSOLE_INFO, _TELEMETRY_DISABLED_MSG_KEY);
              } else if (Boolean.valueOf(telemetryEnabledProperty)) {
                ConsoleUtil.writeMessageOnce(context, Messages.TELEMETRY_ENABLED_CONSOLE_INFO, MessageSeverity.LOW,
                    _TELEMETRY_ENABLED_MSG_KEY);
              }
            }
          }

        });
        telemetryInfo.start();
      }
    }
  }
  
  protected boolean isTrialLicenseActive() {
    return UTelemetry.isTrialLicenseActive(_context);
  }

  /**
   * Returns a configuration only when exactly one is registered; with zero or several it returns
   * null, so no additional event properties or tool name are used and the key can come only from
   * the environment.
   */
  private static ITelemetryConfiguration findTelemetryConfiguration() {
    List<ITelemetryConfiguration> configs = ServiceUtil.getServices(ITelemetryConfiguration.class);
    Logger.getLogger().info("Number of telemetry configurations: " + configs.size());
    if (configs.size() == 1) {
      return configs.get(0);
    }
    return null;
  }

  /**
   * The environment variable wins over the configuration whenever it is set. A plain key is
   * returned as is, an encrypted one is returned decrypted, and if decryption fails the
   * still-encrypted string is returned.
   */
  private String findInstrumentationKey(ITelemetryConfiguration config) {
    // Search in environment variable first
    String encryptedOrNotInstrumentationKey;

    String encryptedEnvironmentInstrumentationKey = getTelemetryKeyEnvValue();
    if (encryptedEnvironmentInstrumentationKey == null) {
      if (config != null) {
        encryptedOrNotInstrumentationKey = config.getInstrumentationKey();

        Logger.getLogger().info("Setting instrumentation key by configuration service");
      } else {
        encryptedOrNotInstrumentationKey = null;
      }
    } else {
      encryptedOrNotInstrumentationKey = encryptedEnvironmentInstrumentationKey;
      Logger.getLogger().info("Setting instrumentation key by environment variable");
    }

    String decryptedInstrumentationKey = null;

    if (UString.isNonEmpty(encryptedOrNotInstrumentationKey) && CryptUtil
        .isEncryptedPassword(encryptedOrNotInstrumentationKey)) {
      try {
        decryptedInstrumentationKey = CryptUtil.decryptPassword(encryptedOrNotInstrumentationKey);
      } catch (UnsupportedEncodingException uee) {
        Logger.getLogger().error(uee);
      }
    }

    return decryptedInstrumentationKey != null ? decryptedInstrumentationKey : encryptedOrNotInstrumentationKey;
  }

  /**
   * The checks run in order and the first failing one returns false: missing key, environment
   * switch, system property, then library availability.
   */
  private boolean checkIfTelemetryCanBeEnabled(String instrumentationKey) {
    // Check if tracking doesn't have configuration
    if (UString.isEmpty(instrumentationKey)) {
      Logger.getLogger().info("Telemetry cannot be enabled because of missing instrumentation key");
      return false;
    }
    // Check if tracking doesn't have disabled via environment variable
    String telemetryDisabledEnv = getTelemetryDisabledEnvValue();
    // Only exactly "0" or "false" keep telemetry on; any other set value, such as "1", "true" or
    // "FALSE" (the comparison is case-sensitive), disables it.
    if (telemetryDisabledEnv != null && (!"0".equals(telemetryDisabledEnv)) && (!"false".equals(telemetryDisabledEnv))) {
      Logger.getLogger().info("Telemetry is disabled by environment variable");
      return false;
    }

    // Check if tracking doesn't have disabled via java system property
    String telemetryDisabledProperty = getTelemetryDisabledPropertyValue();
    if (telemetryDisabledProperty != null && (!"0".equals(telemetryDisabledProperty)) && (
        !"false".equals(telemetryDisabledProperty))) {
      Logger.getLogger().info("Telemetry is disabled by java property");
      return false;
    }

    // Check if MS runtime library is available
    try {
      // Loading the class by name here turns a missing library into a logged false, instead of a
      // linkage error at the first use of TelemetryClient.
      Class.forName("com.microsoft.applicationinsights.TelemetryClient");
    } catch (ClassNotFoundException cnfe) {
      Logger.getLogger()
          .error("Telemetry cannot be enabled because of missing applicationinsights library on classpath", cnfe);
      return false;
    }

    return true;
  }

  /**
   * These three getters are overridable hooks for the key and the disabling switches, so
   * subclasses can supply values without touching the real environment.
   */
  protected String getTelemetryKeyEnvValue() {
    return System.getenv(TELEMETRY_KEY_ENV);
  }

  protected String getTelemetryDisabledEnvValue() {
    return System.getenv(TELEMETRY_DISABLED_ENV);
  }

  protected String getTelemetryDisabledPropertyValue() {
    return System.getProperty(TELEMETRY_DISABLED_PROPERTY);
  }

  /**
   * Looks in the preferences first, then in the cache file; a value that is not in encrypted form
   * is ignored in both places, because decryptCompanyName returns null for it.
   */
  private static String findCompanyName(IParasoftServiceContext context) {
    String companyName = decryptCompanyName(
        context.getPreferences().getProperty("usage.reporting.company.id"));
    if (companyName != null) {
      // Logs the re-encrypted form, so the plain company name does not appear in the log.
      Logger.getLogger().debug("Found company id in settings: " + CryptUtil.encryptPassword(companyName));
    } else {
      companyName = getCachedCompanyName(context);
      if (companyName != null) {
        Logger.getLogger().debug("Found company id in cache: " + CryptUtil.encryptPassword(companyName));
      } else {
        Logger.getLogger().debug("Cannot find company name. Probably will be provided by license event.");
      }
    }
    return companyName;
  }

  /**
   * The company name is taken from the event before the enablement check, so an event carrying a
   * company name updates the stored name even while reporting is off.
   */
  @Override
  @SuppressWarnings("deprecation")
  public synchronized void reportEvent(final String name, final Map<String, Object> properties,
      Map<String, Double> metrics) {
    _reportCounter++;

    if (canBeEnabled()) {
      // Check if we're getting a company name in event
      updateCompanyName(properties);
    }

    if (!isEnabled()) {
      // Looks like tracking was disabled in runtime.
      Logger.getLogger().debug("Ignoring telemetry event: " + name);
      return;
    }

    TelemetryClient telemetryClient = getTelemetryClient();
    if (telemetryClient == null) {
      return;
    }

    // Merge order is defaults, then configuration extras, then event properties, then the company
    // name; a later put replaces an earlier value with the same key. Event values are turned into
    // strings through JSONObject.wrap.
    Map<String, String> finalProperties = new HashMap<>();
    finalProperties.putAll(getDefaultProperties());
    if (_config != null) {
      Map<String, String> additionalProperties = _config.getAdditionalEventProperties();
      if (additionalProperties != null) {
        finalProperties.putAll(additionalProperties);
      }
    }
    if (properties != null) {
      for (Map.Entry<String, Object> propertyEntry : properties.entrySet()) {
        finalProperties.put(propertyEntry.getKey(), JSONObject.wrap(propertyEntry.getValue()).toString());
      }
    }
    // Put last, so the stored trimmed company name overrides any raw value for this key that the
    // event supplied.
    if (_companyName != null) {
      finalProperties.put("xtest.common.company", _companyName);
    }

    Logger.getLogger().debug("Reporting telemetry event: " + name);
    telemetryClient.trackEvent(name, finalProperties, metrics);
    // Flushing after each event pushes it out at once instead of leaving it buffered in the
    // client.
    telemetryClient.flush();
    _trackCounter++;
    Logger.getLogger().debug("Reported events: " + _trackCounter + "/" + _reportCounter);
  }

  @Override
  public void reportEvent(ITelemetryEvent event) {
    reportEvent(event.getName(), event.getProperties(), event.getMetrics());
  }

  /**
   * Returns true only when telemetry can be enabled and either the preference parses as true or a
   * trial license is active. The preference is read on every call, so changes take effect without
   * rebuilding the reporter; a null preference counts as false.
   */
  @Override
  public boolean isEnabled() {
    if (!_canBeEnabled) {
      return false;
    }
    // Check if user has enabled tracking
    final String telemetryEnabledProp = _context.getPreferences()
        .getProperty("usage.reporting.enabled");

    if (!Boolean.valueOf(telemetryEnabledProp) && !isTrialLicenseActive()) {
      return false;
    }
    return true;
  }

  @Override
  public boolean canBeEnabled() {
    return _canBeEnabled;
  }

  /**
   * Exposes only the enabled preference, and leaves it out entirely when it is unset.
   */
  @Override
  public Properties getServiceSettings(IParasoftServiceContext context) {
    String telemetryEnabledProperty = context.getPreferences()
        .getProperty("usage.reporting.enabled");
    Properties props = new Properties();
    if (telemetryEnabledProperty != null) {
      props.setProperty("usage.reporting.enabled", telemetryEnabledProperty);
    }
    return props;
  }

  /**
   * The key is shown only as empty or not empty, so its value never reaches the diagnostic output,
   * while the disabling variable is printed as read.
   */
  @Override
  public String getDiagnosticInfo(IParasoftServiceContext context, final IDiagnosableService.VerbosityLevel level) {
    String instrumentationKeyValue = UString.isEmpty(_instrumentationKey) ? "empty" : "not empty";

    StringBuilder sb = new StringBuilder();
    sb.append("Settings from TelemetryReporter:").append(IStringConstants.LINE_SEPARATOR)
        .append("PARASOFT_TELEMETRY_KEY: " + instrumentationKeyValue).append(IStringConstants.LINE_SEPARATOR)
        .append("PARASOFT_TELEMETRY_DISABLED: " + getTelemetryDisabledEnvValue()).append(IStringConstants.LINE_SEPARATOR)
        .append("Disabled permanently: " + !_canBeEnabled);

    return sb.toString();
  }

  /**
   * Waits one second only when a client was actually created.
   */
  @Override
  public void dispose() {
    if (_telemetryClient != null) {
      try {
        // Give pending records a moment to be sent before the application closes.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Logger.getLogger().warn(e);
      }
    }
  }

  /**
   * Prefers the stored preference, then a base-36 hash of host name plus user name, and falls back
   * to "UNKNOWN" when either part is missing or the host lookup fails. The result, including
   * "UNKNOWN", is cached for later calls.
   */
  public String getUserId() {
    if (_userId == null) {
      String userId = _context.getPreferences()
          .getProperty("usage.reporting.user.id");
      if (userId == null) {
        try {
          String hostName = InetAddress.getLocalHost().getHostName();
          String userName = USystem.getUserName();
          if (UString.isNonEmpty(hostName) && UString.isNonEmpty(userName)) {
            // Hash of host name with user name; a leading minus sign is replaced by longToId
            userId = longToId(UString.hash64(hostName + userName));
          }
        } catch (UnknownHostException exc) {
          Logger.getLogger().warn("Cannot obtain host name by telemetry reporter", exc);
        }
      }
      if (userId == null) {
        userId = "UNKNOWN";
      }
      _userId = userId;
    }
    return _userId;
  }

  /**
   * Uses the stored preference, or else combines the hash of the user id with the current time in
   * milliseconds, so each new reporter without a stored session gets a fresh id that is then
   * cached.
   */
  public String getSessionId() {
    if (_sessionId == null) {
      String sessionId = _context.getPreferences()
          .getProperty("usage.reporting.session.id");
      if (sessionId == null) {
        sessionId = longToId((UString.hash64(getUserId()) + new Date().getTime()));
      }
      _sessionId = sessionId;
    }
    return _sessionId;
  }

  public String getCompanyName() {
    return _companyName;
  }

  /**
   * Only non-blank String values are accepted, and they are trimmed. The cache file is rewritten
   * only when the trimmed name differs from the current one, so repeated events with the same
   * company do no file I/O.
   */
  private synchronized void updateCompanyName(Map<String, Object> properties) {
    if (properties == null) {
      return;
    }
    final Object licenseCompanyName = properties.get("xtest.common.company");
    if (!(licenseCompanyName instanceof String) || UString.isEmptyTrimmed((String) licenseCompanyName)) {
      return;
    }

    final String newCompanyName = ((String) licenseCompanyName).trim();
    if (!newCompanyName.equals(_companyName)) {
      // Update decrypted company name
      _companyName = newCompanyName;
      // Cache encrypted company name
      cacheCompanyName(_context, _companyName);

      Logger.getLogger().debug("Updated company id to " + CryptUtil.encryptPassword(_companyName));
    }
  }

  /**
   * Catches Throwable, so linkage or configuration errors from the library are logged and return
   * null, and reportEvent then drops the event.
   */
  private TelemetryClient getTelemetryClient() {
    if (_telemetryClient == null) {
      Logger.getLogger().debug("Creating telemetry client");
      try {
        TelemetryClient telemetryClient = createTelemetryClient();
        initializeTelemetryClientBuiltinProperties(telemetryClient);

        _telemetryClient = telemetryClient;
      } catch (Throwable thr) {
        Logger.getLogger().error(thr);
      }
    }
    return (TelemetryClient) _telemetryClient;
  }

  /**
   * Overridable factory, so subclasses can supply a different client.
   */
  protected TelemetryClient createTelemetryClient() {
    return new TelemetryClient();
  }

  /**
   * Sets the key, session id and user id, and clears device id, node name and role instance to
   * null, so the client sends the ids chosen here instead of the host details it fills in itself.
   */
  private void initializeTelemetryClientBuiltinProperties(TelemetryClient telemetryClient) {
    telemetryClient.getContext().setInstrumentationKey(_instrumentationKey);
    // Clear the built-in device identification
    telemetryClient.getContext().getDevice().setId(null);
    // Keep everything sent in one session
    telemetryClient.getContext().getSession().setId(getSessionId());
    telemetryClient.getContext().getUser().setId(getUserId());
    // Clear the built-in host identification
    telemetryClient.getContext().getInternal().setNodeName(null);
    telemetryClient.getContext().getCloud().setRoleInstance(null);
  }

  /**
   * Built once and reused for every event, so values read here, such as the IDE-controlled flag,
   * reflect the state at the first sent event. Each entry is added only when its source is
   * non-null.
   */
  private Map<String, String> getDefaultProperties() {
    if (_defaultProperties == null) {
      Map<String, String> defaultProperties = new HashMap<>();
      defaultProperties.put("xtest.common.version", "2023.2.0");

      String javaVersion = System.getProperty("java.version");
      if (javaVersion != null) {
        defaultProperties.put("xtest.common.java.version", javaVersion);
      }

      String javaVendor = System.getProperty("java.vendor");
      if (javaVendor != null) {
        defaultProperties.put("xtest.common.java.vendor", javaVendor);
      }

      IApplication app = ServiceUtil.getService(IApplication.class);
      if (app != null) {
        String appId = app.getId();
        if (appId != null) {
          defaultProperties.put("xtest.common.ide.id", appId);
        }

        // Joins the version parts with dots, for example {4, 2, 1} becomes "4.2.1".
        Integer[] version = app.getVersion();
        if (version != null) {
          StringBuilder sb = new StringBuilder();
          boolean notFirst = false;
          for (Integer v : version) {
            if (notFirst) {
              sb.append(".");
            }
            sb.append(v);
            notFirst = true;
          }
          defaultProperties.put("xtest.common.ide.version", sb.toString());
        }
      }

      if (_config != null) {
        String toolName = _config.getToolName();
        if (toolName != null) {
          defaultProperties.put("xtest.common.tool.name", toolName);
        }
        String toolVersion = _config.getToolVersion();
        if (toolVersion != null) {
          defaultProperties.put("xtest.common.tool.version", toolVersion);
        }
      }

      boolean isControlledByIde = IdeRuntimeUtil.isIdeControlled(_context);
      // Added only when true; a missing key means the run was not IDE-controlled.
      if (isControlledByIde) {
        defaultProperties.put("xtest.common.run.from.ide", "true");
      }

      for (Map.Entry<String, String> defaultProperty : defaultProperties.entrySet()) {
        Logger.getLogger()
            .debug("Telemetry default Property: " + defaultProperty.getKey() + "=" + defaultProperty.getValue());
      }

      _defaultProperties = defaultProperties;
    }
    return _defaultProperties;
  }

  /**
   * Renders the value in base 36 and swaps the leading minus for 'M', for example 255 gives "73"
   * and -255 gives "M73".
   */
  private static String longToId(long value) {
    String id = Long.toString(value, 36);
    if (value < 0) {
      id = id.replace('-', 'M');
    }
    return id;
  }

  /**
   * Returns null when the file is absent, cannot be read, or holds no value in encrypted form.
   */
  private static String getCachedCompanyName(IParasoftServiceContext context) {
    File cacheFile = getTelemetryCacheFile(context);

    if (cacheFile.isFile()) {
      Properties props = new Properties();
      FileReader reader = null;
      try {
        reader = new FileReader(cacheFile);
        props.load(reader);
        return decryptCompanyName(props.getProperty("usage.reporting.company.id"));
      } catch (IOException e) {
        Logger.getLogger().error("Cannot read telemetry cache file");
      } finally {
        UIO.close(reader);
      }
    }
    return null;
  }

  /**
   * The results of mkdirs and createNewFile are ignored; a write failure is only logged. The file
   * holds just the encrypted company id and is overwritten on each call.
   */
  private static void cacheCompanyName(IParasoftServiceContext context, String companyName) {
    FileWriter writer = null;
    try {
      File cacheFile = getTelemetryCacheFile(context);

      // Create cache file
      //noinspection ResultOfMethodCallIgnored
      cacheFile.getParentFile().mkdirs();
      //noinspection ResultOfMethodCallIgnored
      cacheFile.createNewFile();

      Properties props = new Properties();
      props.put("usage.reporting.company.id", CryptUtil.encryptPassword(companyName));
      writer = new FileWriter(cacheFile);
      props.store(writer, null);
    } catch (IOException e) {
      Logger.getLogger().error("Cannot write to telemetry cache file");
    } finally {
      UIO.close(writer);
    }
  }

  /**
   * The cache lives in the local storage directory for STATE_MODULE_ID, under the name
   * cache.properties.
   */
  private static File getTelemetryCacheFile(IParasoftServiceContext context) {
    File cacheDir = FileUtil.getLocalStorageDir(context, STATE_MODULE_ID);
    return new File(cacheDir, "cache.properties");
  }

  /**
   * Returns null for empty or non-encrypted input as well as on decryption failure, so callers
   * treat all three cases as "no company name".
   */
  private static String decryptCompanyName(String companyId) {
    if (!UString.isEmpty(companyId) && CryptUtil.isEncryptedPassword(companyId)) {
      try {
        return CryptUtil.decryptPassword(companyId);
      } catch (UnsupportedEncodingException uee) {
        Logger.getLogger().error(uee);
      }
    }
    return null;
  }
}
