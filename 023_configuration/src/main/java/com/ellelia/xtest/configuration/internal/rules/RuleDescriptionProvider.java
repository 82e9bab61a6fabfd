/*
 * Holds the settings of one rule description provider. The id, analyzer id and rules file are
 * fixed by the constructor. The mapping, deprecated, source directory, exclude filter, categories
 * and share values start as null, and the separator and type start at '.' and CodingStandards; all
 * of these are filled in afterwards through the setters, most of which are package-private. The
 * nested enum converts between its two constants and the strings "metrics" and "standard".
 */
package com.ellelia.xtest.configuration.internal.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;
import com.ellelia.xtest.configuration.api.rules.RuleType;

import java.net.URL;

/**
 * Implementation of the rule description provider.
 */
public class RuleDescriptionProvider implements IRuleDescriptionProvider {

  /**
   * Two-way mapping between the provider kinds and their setting strings; getValue and stringValue
   * use the same two constants, so a round trip returns the same value.
   */
  public enum RulesProviderType {
    Metrics, Standard;

    private static final String STANDARD_RULES_PROVIDER_TYPE = "standard";
    private static final String METRICS_RULES_PROVIDER_TYPE = "metrics";

    /**
     * Returns Metrics for "metrics" and Standard for every other input, including null.
     */
    static public RulesProviderType getValue(String sValue) {
      if (STANDARD_RULES_PROVIDER_TYPE.equals(sValue)) {
        return Standard;
      }
      if (METRICS_RULES_PROVIDER_TYPE.equals(sValue)) {
        return Metrics;
      }

      // Any other string, such as "Metrics" with a capital letter, an empty string or null, falls
      // back to Standard.
      return Standard;
    }

    /**
     * Returns "metrics" for Metrics and "standard" for Standard; a null argument makes the switch
     * throw NullPointerException.
     */
    static public String stringValue(RulesProviderType type) {
      switch (type) {
        case Metrics:
          return METRICS_RULES_PROVIDER_TYPE;
        default:
          return STANDARD_RULES_PROVIDER_TYPE;
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // Class data
  ////////////////////////////////////////////////////////////////////////////

  private final String _sId;
  /**
   * Fixed at construction and returned unchanged by the matching getters.
   */
  private final String _sAnalyzerId;
  private final URL _rulesFile;

  /**
   * Kept unless setSeparator is called; the factory passes only the first character of the
   * configured separator.
   */
  private char _separator = '.';
  /**
   * A null value in any optional field means the setting is absent; the factory then writes no key
   * for it when storing.
   */
  private URL _mappingFile = null;
  private URL _deprecatedFile = null;
  private URL _rulesSourceDir = null;
  private String _sRulesSourceDirExcludeFilter = null;
  private URL _categoriesDescriptionsFile = null;

  /**
   * Stored together with the share URL as "<shareId>." followed by the URL.
   */
  private String _sShareId = null;
  private String _shareURL = null;

  /**
   * Used until setType assigns the type parsed from the provider's settings.
   */
  private RuleType _providerType = RuleType.CodingStandards;

  ////////////////////////////////////////////////////////////////////////////
  // Public methods
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Create new instance of the rule description provider.
   * 
   * @param id
   *          the provider identifier
   * @param analyzerId
   *          the analyzer identifier
   * @param ruleFile
   *          the rules XML file
   */
  public RuleDescriptionProvider(String id, String analyzerId, URL ruleFile) {
    _sId = id;
    _sAnalyzerId = analyzerId;
    _rulesFile = ruleFile;
  }

  @Override
  public String getProviderId() {
    return _sId;
  }

  @Override
  public String getAnalyzerId() {
    return _sAnalyzerId;
  }

  @Override
  public char getSeparator() {
    return _separator;
  }

  @Override
  public URL getRulesFile() {
    return _rulesFile;
  }

  @Override
  public URL getMappingFile() {
    return _mappingFile;
  }

  @Override
  public URL getDeprecatedRulesFile() {
    return _deprecatedFile;
  }

  public URL getRulesSourceDir() {
    return _rulesSourceDir;
  }

  public String getRulesExcludeFilter() {
    return _sRulesSourceDirExcludeFilter;
  }

  public URL getCategoriesDescriptionsFile() {
    return _categoriesDescriptionsFile;
  }

  public String getShareId() {
    return _sShareId;
  }

  public String getShareURL() {
    return _shareURL;
  }

  @Override
  public RuleType getType() {
    return _providerType;
  }

  /**
   * Package-private, so only code in this package can change the type after construction.
   */
  void setType(RuleType providerType) {
    _providerType = providerType;
  }

  public void setSeparator(char separator) {
    _separator = separator;
  }

  void setMappingFile(URL mappingFile) {
    _mappingFile = mappingFile;
  }

  void setDeprecatedRulesFile(URL file) {
    _deprecatedFile = file;
  }

  void setRulesSourceDir(URL dir) {
    _rulesSourceDir = dir;
  }

  void setRulesSourceDirExcludeFilter(String sFilter) {
    _sRulesSourceDirExcludeFilter = sFilter;
  }

  void setCategoriesDescriptionsFile(URL file) {
    _categoriesDescriptionsFile = file;
  }

  void setShareId(String sShareId) {
    _sShareId = sShareId;
  }

  void setShareURL(String url) {
    _shareURL = url;
  }

}
