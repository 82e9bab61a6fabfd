/*
 * Turns preference properties into RuleDescriptionProvider objects and writes providers back as
 * properties. loadProviders finds key prefixes such as "rules.provider1" and passes each one to
 * createProvider, which reads "<prefix>.<name>" keys, resolving most values through
 * VariablesResolverUtil. It then adds providers built from old "<id>.custom.rules.dir" keys.
 * storeProviders writes the reverse mapping, using 1-based indexes. resolveShareUrl reconciles the
 * share URL in the settings with the "rulemap" property of the test configuration and prints each
 * console notice only once.
 */
package com.ellelia.xtest.configuration.internal.rules;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.console.ConsoleUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;
import com.ellelia.xtest.configuration.api.rules.RuleType;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The factory of the rule description providers.
 */
public final class RulesDescriptionProviderFactory {

  /**
   * The MessageFormat pattern used to parse old keys; for example, "cpp.custom.rules.dir" yields
   * the id "cpp".
   */
  private static final String OLD_RULES_DIR_KEY_FMT = "{0}.custom.rules.dir"; //$NON-NLS-1$

  /**
   * Key prefix shared by all provider settings; the constants below are the names that follow
   * "<prefix>.".
   */
  private static final String PROVIDER_PREFIX = "rules.provider"; //$NON-NLS-1$
  private static final String RULES_PROVIDER_ID = "id"; //$NON-NLS-1$
  private static final String RULES_PROVIDER_ANALYZER = "analyzer"; //$NON-NLS-1$
  private static final String RULES_PROVIDER_TYPE = "type"; //$NON-NLS-1$
  private static final String RULES_PROVIDER_SEPARATOR = "separator"; //$NON-NLS-1$
  private static final String RULES_PROVIDER_DATA = "data"; //$NON-NLS-1$
  private static final String RULES_PROVIDER_MAPPING = "mapping"; //$NON-NLS-1$
  private static final String RULES_PROVIDER_DEPRECATED = "deprecated"; //$NON-NLS-1$
  private static final String RULES_PROVIDER_DIR = "dir"; //$NON-NLS-1$
  private static final String RULES_PROVIDER_DIR_EXCLUDE = "dir.exclude"; //$NON-NLS-1$
  private static final String RULES_PROVIDER_CATEGORIES = "categories"; //$NON-NLS-1$
  private static final String RULES_PROVIDER_SHARE_URL = "share.url"; //$NON-NLS-1$

  ////////////////////////////////////////////////////////////////////////////
  // Class methods
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Create the rule description providers described by the given application context and
   * initialize their states.
   *
   * @param context the application context
   * @return the created rule description providers
   */
  public static List<RuleDescriptionProvider> loadProviders(IParasoftServiceContext context) {
    List<RuleDescriptionProvider> result = new ArrayList<>();

    final Properties properties = context.getPreferences();
    // The prefixes are collected in a HashSet, so the order of the providers does not follow the
    // order of the keys.
    Set<String> providerPrefixes = getProviderPrefixes(properties);

    for (String sPrefix : providerPrefixes) {
      // createProvider returns null when the analyzer or data key is missing, or when the share
      // URL resolves to "true"; such providers are skipped.
      RuleDescriptionProvider provider = createProvider(context, sPrefix);
      if (provider != null) {
        result.add(provider);
      }
    }

    // Back compatibility for old rules directory settings
    result.addAll(getBackCompatibilityProviders(properties));

    // Providers from old-style keys come after all the indexed providers.
    return result;

  }

  /**
   * Stores the given providers in Properties object.
   *
   * @return properties object
   */
  public static Properties storeProviders(List<IRuleDescriptionProvider> providers) {
    Properties result = new Properties();

    // Indexes start at 1, so the first provider's id is written under "rules.provider1.id".
    int index = 1;
    String sKeyPattern = "rules.provider{0}.{1}"; //$NON-NLS-1$
    for (IRuleDescriptionProvider prov : providers) {
      // Properties.setProperty rejects null values, so each provider must have a non-null id,
      // analyzer id, type and rules file.
      result.setProperty(getFullKey(sKeyPattern, index, "id"), prov.getProviderId()); //$NON-NLS-1$
      result.setProperty(getFullKey(sKeyPattern, index, "analyzer"), prov.getAnalyzerId()); //$NON-NLS-1$

      RuleType providerType = prov.getType();
      // Written with toSettingValue and read back by createProvider through
      // RuleType.parseSettingValue.
      result.setProperty(getFullKey(sKeyPattern, index, "type"),
          providerType.toSettingValue()); //$NON-NLS-1$

      char separator = prov.getSeparator();
      result.setProperty(getFullKey(sKeyPattern, index, "separator"),
          String.valueOf(separator)); //$NON-NLS-1$

      final URL rulesFileURL = prov.getRulesFile();
      result.setProperty(getFullKey(sKeyPattern, index, "data"),
          rulesFileURL.toString()); //$NON-NLS-1$

      // Optional files are written only when they are set, so reloading leaves the missing ones
      // null.
      if (prov.getMappingFile() != null) {
        final String sFile = prov.getMappingFile().toString();
        result.setProperty(getFullKey(sKeyPattern, index, "mapping"), sFile); //$NON-NLS-1$
      }

      if (prov.getDeprecatedRulesFile() != null) {
        final String sFile = prov.getDeprecatedRulesFile().toString();
        result.setProperty(getFullKey(sKeyPattern, index, "deprecated"), sFile); //$NON-NLS-1$
      }

      // implementation specific data
      storeImplementationSpecificData(prov, result, sKeyPattern, index);

      // The index advances once per provider, including providers that wrote only the common keys.
      index++;
    }

    return result;
  }

  ////////////////////////////////////////////////////////////////////////////
  // Private methods
  ////////////////////////////////////////////////////////////////////////////

  private static void storeImplementationSpecificData(IRuleDescriptionProvider prov,
      Properties target, String sKeyPattern, int index) {
    // Only the concrete class carries the source directory, filter, categories and share values;
    // other implementations get only the common keys.
    if (!(prov instanceof RuleDescriptionProvider)) {
      return;
    }

    final RuleDescriptionProvider provider = (RuleDescriptionProvider) prov;

    if (provider.getRulesSourceDir() != null) {
      final String sDir = provider.getRulesSourceDir().toString();
      target.setProperty(getFullKey(sKeyPattern, index, "dir"), sDir); //$NON-NLS-1$
    }

    if (provider.getRulesExcludeFilter() != null) {
      String sDirFilter = provider.getRulesExcludeFilter();
      target.setProperty(getFullKey(sKeyPattern, index, "dir.exclude"), sDirFilter); //$NON-NLS-1$
    }

    if (provider.getCategoriesDescriptionsFile() != null) {
      final String sFile = provider.getCategoriesDescriptionsFile().toString();
      target.setProperty(getFullKey(sKeyPattern, index, "categories"), sFile); //$NON-NLS-1$
    }

    if (provider.getShareURL() != null) {
      // Starts empty, so without a share id only the URL is written; with the id "cpp" and URL U,
      // the stored value is "cpp." followed by U.
      String sFullShareUrl = new String();
      if (provider.getShareId() != null) {
        sFullShareUrl = provider.getShareId() + "."; //$NON-NLS-1$
      }

      sFullShareUrl += provider.getShareURL();

      target.setProperty(getFullKey(sKeyPattern, index, "share.url"), sFullShareUrl); //$NON-NLS-1$
    }
  }

  /**
   * Reduces every key that starts with "rules.provider" to its provider prefix, so a provider with
   * many keys is processed once.
   */
  private static Set<String> getProviderPrefixes(Properties properties) {
    Set<String> result = new HashSet<>();

    for (Object key : properties.keySet()) {
      // The cast assumes that every key is a String; any other key type throws ClassCastException.
      String sKey = (String) key;
      if (!sKey.startsWith(PROVIDER_PREFIX)) {
        continue;
      }

      // The search starts at position 14, the length of the prefix; for "rules.provider2.data" it
      // finds the dot at 15, so the base is "rules.provider2".
      int index = sKey.indexOf('.', PROVIDER_PREFIX.length());
      // Keys with no dot after the prefix, such as "rules.provider3", are ignored.
      if (index < 0) {
        continue;
      }

      String sKeyBase = sKey.substring(0, index);
      result.add(sKeyBase);
    }

    return result;
  }

  /**
   * Returns null for a blank setting, the value from the test configuration when one is available,
   * and otherwise the value from the settings. The literal "true" means that the URL should come
   * from the test configuration.
   */
  private static String resolveShareUrl(IParasoftServiceContext context, String sProviderPrefix) {
    final String sShareUrl = VariablesResolverUtil.getResolvedProperty(
        getPropertyKey(sProviderPrefix, RULES_PROVIDER_SHARE_URL), context);
    if (UString.isEmptyTrimmed(sShareUrl)) {
      return null;
    }
    Logger.getLogger().debug("Rules share url from settings: " + sShareUrl); //$NON-NLS-1$
    // Matched case-insensitively here, but createProvider drops a provider only on the exact
    // lowercase "true".
    final boolean bShareUrlFromConfig = Boolean.TRUE.toString().equalsIgnoreCase(sShareUrl);
    String sTestConfigShareURL = null;
    ITestConfiguration testConfig = null;
    // Only a context that has a test configuration is consulted; for any other context the
    // settings value is returned at the blank check below.
    if (context instanceof ITestConfigurationServiceContext) {
      testConfig = ((ITestConfigurationServiceContext) context).getTestConfiguration();
      if (testConfig == null) {
        Logger.getLogger()
            .warn("The rules share URL cannot be obtained, because " //$NON-NLS-1$
                + "the test configuration unavailable."); //$NON-NLS-1$
        // Without a test configuration the raw setting is returned, so "true" reaches
        // createProvider and the provider is dropped.
        return sShareUrl;
      }
      sTestConfigShareURL = testConfig.getProperties().getProperty("rulemap"); //$NON-NLS-1$
    }
    // An empty "rulemap" leaves the settings value in effect; the info message is logged only when
    // the settings asked for the configuration's URL.
    if (UString.isEmptyTrimmed(sTestConfigShareURL)) {
      if (bShareUrlFromConfig) {
        Logger.getLogger().info("The rules share URL is undefined in the test configuration."); //$NON-NLS-1$
      }
      return sShareUrl;
    }

    if (testConfig != null) {
      // The message key makes writeMessageOnce print this notice a single time, not once per
      // provider.
      ConsoleUtil.writeMessageOnce(context,
          NLS.getFormatted(Messages.SHARE_URL_TEST_CONFIG,
              new Object[] {sTestConfigShareURL, testConfig.getName()}),
          SHARE_URL_CONFIG_PRESENT_MSG);
    }
    Logger.getLogger().debug("Rules share url from test configuration: " + sTestConfigShareURL); //$NON-NLS-1$
    // A concrete settings URL that differs from "rulemap" triggers a HIGH-severity console
    // warning; in every branch that reaches here, the test configuration's URL is returned.
    if (!bShareUrlFromConfig && !sShareUrl.equals(sTestConfigShareURL)) {
      final String name = testConfig != null ? testConfig.getName() : "N/A"; //$NON-NLS-1$
      ConsoleUtil.writeMessageOnce(context, NLS.getFormatted(Messages.SHARE_URL_OVERWRITTEN,
          new Object[] {sTestConfigShareURL, name}), MessageSeverity.HIGH,
          SHARE_URL_OVERWRITTEN_MSG);
      Logger.getLogger().warn("The rule share URL from the test configuration " //$NON-NLS-1$
          + "has overwritten the URL specified in the settings file."); //$NON-NLS-1$
    }
    return sTestConfigShareURL;
  }

  /**
   * Allow to create rule provider using existed provider prefix
   * 
   * @param context
   *          services context used to retrieve settings
   * @param sProviderPrefix
   *          the provider prefix which identify provider data
   * @return rule provider
   */
  public static RuleDescriptionProvider createProvider(IParasoftServiceContext context,
      String sProviderPrefix) {
    // The analyzer and data values are required; the id, mapping, type, separator, directory,
    // filter, categories and share values are optional.
    final Properties properties = context.getPreferences();

    // The analyzer id, id and separator are read raw, while the other values go through variable
    // resolution.
    String sAnalyzerId = getProperty(properties, sProviderPrefix, RULES_PROVIDER_ANALYZER);
    if (UString.isEmpty(sAnalyzerId)) {
      Logger.getLogger().error("The analyzer identifier of the rule provider: " //$NON-NLS-1$
          + sProviderPrefix + " is missing"); //$NON-NLS-1$
      return null;
    }

    String sRuleFile = VariablesResolverUtil.getResolvedProperty(
        getPropertyKey(sProviderPrefix, RULES_PROVIDER_DATA), context);
    // toURL returns null for an empty string, so a missing data key and an empty one are both
    // rejected.
    final URL ruleFile = toURL(sRuleFile);
    if (ruleFile == null) {
      Logger.getLogger().error("The data file of the rule provider: " //$NON-NLS-1$
          + sProviderPrefix + " is missing"); //$NON-NLS-1$
      return null;

    }

    String sId = getProperty(properties, sProviderPrefix, RULES_PROVIDER_ID);
    if (UString.isEmpty(sId)) {
      // Without an explicit id, the analyzer id also serves as the provider id.
      sId = sAnalyzerId; // old id
    }

    RuleDescriptionProvider result = new RuleDescriptionProvider(sId, sAnalyzerId, ruleFile);

    String sMappingFile = VariablesResolverUtil.getResolvedProperty(
        getPropertyKey(sProviderPrefix, RULES_PROVIDER_MAPPING), context);
    result.setMappingFile(toURL(sMappingFile));

    String sDeprecatedFile = VariablesResolverUtil.getResolvedProperty(
        getPropertyKey(sProviderPrefix, RULES_PROVIDER_DEPRECATED), context);
    result.setDeprecatedRulesFile(toURL(sDeprecatedFile));

    String sProviderType = VariablesResolverUtil.getResolvedProperty(
        getPropertyKey(sProviderPrefix, RULES_PROVIDER_TYPE), context);
    result.setType(RuleType.parseSettingValue(sProviderType));

    String sSeparator = getProperty(properties, sProviderPrefix, RULES_PROVIDER_SEPARATOR);
    if (UString.isNonEmpty(sSeparator)) {
      // Only the first character is used; for example, "::" gives ':'. An empty value keeps the
      // default '.'.
      result.setSeparator(sSeparator.charAt(0));
    }

    // implementation specific data
    String sRulesSourceDir = VariablesResolverUtil.getResolvedProperty(
        getPropertyKey(sProviderPrefix, RULES_PROVIDER_DIR), context);
    result.setRulesSourceDir(toURL(sRulesSourceDir));

    String sRulesSourceFilter = VariablesResolverUtil.getResolvedProperty(
        getPropertyKey(sProviderPrefix, RULES_PROVIDER_DIR_EXCLUDE), context);
    // Stored as text after variable resolution, with no URL conversion; it may be null.
    result.setRulesSourceDirExcludeFilter(sRulesSourceFilter);

    String sCategoriesDescriptionsFile = VariablesResolverUtil.getResolvedProperty(
        getPropertyKey(sProviderPrefix, RULES_PROVIDER_CATEGORIES), context);
    result.setCategoriesDescriptionsFile(toURL(sCategoriesDescriptionsFile));

    String sShareUrl = resolveShareUrl(context, sProviderPrefix);
    // "true" surviving resolution means that no test-configuration URL replaced it, and the
    // provider is not created.
    if (Boolean.TRUE.toString().equals(sShareUrl)) {
      return null;
    } else if (sShareUrl != null) {
      // The share id comes from the analyzer id of the configuration URL, and the stored URL is
      // the value with the tool part stripped by ConfigurationUrl.
      final ConfigurationUrl configUrl = new ConfigurationUrl(sShareUrl);
      result.setShareId(configUrl.getAnalyzerId());
      result.setShareURL(ConfigurationUrl.stripTool(sShareUrl));
    }

    final String sharePathKey = getPropertyKey(sProviderPrefix, RULES_PROVIDER_SHARE_PATH);
    // The share.path key is never applied; its presence only produces a warning.
    if (properties.getProperty(sharePathKey) != null) {
      Logger.getLogger().warn("Share path from settings will be ignored - share is not supported " + //$NON-NLS-1$
          "since 10.6.2: " + sharePathKey); //$NON-NLS-1$
    }

    return result;
  }

  /**
   * Builds a provider for each old "<id>.custom.rules.dir" key whose value names an existing
   * directory, using that directory's rules.xml as the data file.
   */
  private static List<RuleDescriptionProvider> getBackCompatibilityProviders(
      Properties properties) {
    List<RuleDescriptionProvider> result = new ArrayList<>();

    // old rules for analyzer -> rules directory
    try {
      final MessageFormat format = new MessageFormat(OLD_RULES_DIR_KEY_FMT);
      for (Object key : properties.keySet()) {
        String sKey = (String) key;
        // A fresh ParsePosition for each key, because parse advances it and the check below reads
        // its final index.
        ParsePosition pos = new ParsePosition(0);
        Object[] objs = format.parse(sKey, pos);
        // Requires the pattern to consume the whole key, so "cpp.custom.rules.dir.x" is skipped.
        if (UArrays.isEmpty(objs) || pos.getIndex() != sKey.length()) {
          continue;
        }

        String sId = (String) objs[0];
        String sAnalyzerId = sId;

        final String sDir = properties.getProperty(sKey);
        final File dir = new File(sDir);
        // Values that are not existing directories are skipped silently.
        if (dir.isDirectory()) {
          String sDataFile = new File(sDir, "rules.xml").getAbsolutePath(); //$NON-NLS-1$
          RuleDescriptionProvider prov = new RuleDescriptionProvider(sId, sAnalyzerId,
              toURL(sDataFile));
          prov.setRulesSourceDir(toURL(sDir));

          result.add(prov);
        }
      }
    } catch (final Throwable thr) {
      // Any failure is logged as a warning, and the providers built before it are still returned.
      Logger.getLogger().warn(thr);
    }

    return result;
  }

  private static String getPropertyKey(String sPrefix, String sKey) {
    return sPrefix + '.' + sKey;
  }

  private static String getProperty(Properties properties, String sPrefix, String sKey) {
    return properties.getProperty(getPropertyKey(sPrefix, sKey));
  }

  /**
   * For example, index 2 and "data" give "rules.provider2.data".
   */
  private static String getFullKey(String sKeyPattern, int index, String sKey) {
    return MessageFormat.format(sKeyPattern, new Object[] {Integer.valueOf(index), sKey});
  }

  /**
   * Treats null and empty strings as absent so that optional settings map to null fields.
   */
  private static URL toURL(String sUrl) {
    if (UString.isEmpty(sUrl)) {
      return null;
    }
    return UURL.toURL(sUrl);
  }

  ////////////////////////////////////////////////////////////////////////////
  // Class data
  ////////////////////////////////////////////////////////////////////////////

  private static final String SHARE_URL_CONFIG_PRESENT_MSG =
      RulesDescriptionProviderFactory.class.getName() + ".configPresentMsg"; //$NON-NLS-1$
  /**
   * The message keys passed to writeMessageOnce, which keep each share-URL notice from repeating.
   */
  private static final String SHARE_URL_OVERWRITTEN_MSG =
      RulesDescriptionProviderFactory.class.getName() + ".shareUrlOverwrittenMsg"; //$NON-NLS-1$
  /**
   * Used only to detect the share.path setting and warn that it is ignored.
   */
  private static final String RULES_PROVIDER_SHARE_PATH = "share.path"; //$NON-NLS-1$

  // creates class instance forbidden
  private RulesDescriptionProviderFactory() {
    // empty
  }

}
