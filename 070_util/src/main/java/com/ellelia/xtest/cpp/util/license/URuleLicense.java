/*
 * Decides whether a rule is licensed by matching its ID against per-feature patterns and asking
 * the license service about each feature that matches. Each feature's answer is cached. Refused
 * rules are recorded per feature; reportUnlicensedRules turns that record into one setup result
 * per feature, and the getters expose it. Both maps are plain static HashMaps that this class
 * never clears, so answers and records last as long as the class stays loaded.
 */
package com.ellelia.xtest.cpp.util.license;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.cpp.util.results.SetupResult;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class URuleLicense {

  /**
   * Maps a feature name to the rule IDs refused for it. The TreeSet keeps the IDs sorted and drops
   * repeats when the same rule is checked twice.
   */
  private static final Map<String, Collection<String>> _notLicensed = new HashMap<>();
  /**
   * A false answer caused by a missing license service is cached too, so that feature is not asked
   * about again even if a service becomes available later.
   */
  private static final Map<String, Boolean> _LicCache = new HashMap<>();
  /**
   * The patterns are applied with matches(), so the whole ID must fit. For example,
   * "MISRA2004-1_1" matches here, but "MISRAC2012-1_1" does not, because "C" follows "MISRA" where
   * "-" or a year is required; that ID matches only the MISRA C 2012 pattern.
   */
  private static final Pattern MISRA_RULES_REGEXP =
      Pattern.compile( "(MISRA|MISRA2004|MISRA2008|MISRA2012)-.*" );
  private static final Pattern SECURITY_RULES_REGEXP = Pattern.compile( "(SECURITY|BD-SECURITY)-.*" );
  private static final Pattern MISRA_C_2012_RULES_REGEXP = Pattern.compile( "(MISRAC2012|MISRAC2025)-.*" );
  private static final Pattern MISRA_CPP_2023_RULES_REGEXP = Pattern.compile( "MISRACPP2023-.*" );
  private static final Pattern AUTOSAR_RULES_REGEXP = Pattern.compile( "AUTOSAR-.*" );
  private static final Pattern SEI_CERT_C_RULES_REGEXP = Pattern.compile( "CERT_C-.*" );
  private static final Pattern SEI_CERT_CPP_RULES_REGEXP = Pattern.compile( "CERT_CPP-.*" );
  private static final Pattern HICPP_RULES_REGEXP = Pattern.compile( "HICPP-.*" );
  private static final Pattern JSF_RULES_REGEXP = Pattern.compile( "JSF-.*" );
  private static final Pattern CWE_RULES_REGEXP = Pattern.compile( "CWE-.*" );
  private static final Pattern OWASP_RULES_REGEXP = Pattern.compile( "(OWASP2017|OWASP2019|OWASP2021|OWASP2023)-.*" );
  private static final Pattern DISA_STIG_RULES_REGEXP = Pattern.compile( "APSC_DV-.*" );

  /**
   * Each key is passed verbatim to ILicenseService.isEnabled and also appears in the setup-problem
   * message. Each value currently holds a single pattern.
   */
  private static final Map<String, Collection<Pattern>> _RULE_LICENSE_DEFINITION = new HashMap<>();
  static {
    _RULE_LICENSE_DEFINITION.put( "Security Rules",
      Stream.of( SECURITY_RULES_REGEXP )
        .collect( Collectors.toSet() ) );
    _RULE_LICENSE_DEFINITION.put( "MISRA Rules",
      Stream.of( MISRA_RULES_REGEXP )
        .collect( Collectors.toSet() ) );
    _RULE_LICENSE_DEFINITION.put( "MISRA C 2012 Rules",
      Stream.of( MISRA_C_2012_RULES_REGEXP )
        .collect( Collectors.toSet() ) );
    _RULE_LICENSE_DEFINITION.put( "MISRA C++ 2023 Rules",
        Stream.of( MISRA_CPP_2023_RULES_REGEXP )
          .collect( Collectors.toSet() ) );
    _RULE_LICENSE_DEFINITION.put( "AUTOSAR Rules",
        Stream.of( AUTOSAR_RULES_REGEXP )
          .collect( Collectors.toSet() ) );
    _RULE_LICENSE_DEFINITION.put( "SEI CERT C Rules",
        Stream.of( SEI_CERT_C_RULES_REGEXP )
          .collect( Collectors.toSet() ) );
    _RULE_LICENSE_DEFINITION.put( "SEI CERT C++ Rules",
      Stream.of( SEI_CERT_CPP_RULES_REGEXP )
        .collect( Collectors.toSet() ) );
    _RULE_LICENSE_DEFINITION.put( "HIC++ Rules",
        Stream.of( HICPP_RULES_REGEXP )
          .collect( Collectors.toSet() ) );
    _RULE_LICENSE_DEFINITION.put( "JSF Rules",
        Stream.of( JSF_RULES_REGEXP )
          .collect( Collectors.toSet() ) );
    _RULE_LICENSE_DEFINITION.put( "CWE Rules",
        Stream.of( CWE_RULES_REGEXP )
          .collect( Collectors.toSet() ) );
    _RULE_LICENSE_DEFINITION.put( "OWASP Rules",
        Stream.of( OWASP_RULES_REGEXP )
          .collect( Collectors.toSet() ) );
    _RULE_LICENSE_DEFINITION.put( "DISA STIG Rules",
        Stream.of( DISA_STIG_RULES_REGEXP )
          .collect( Collectors.toSet() ) );
  }

  public static boolean isRuleLicensed( IParasoftServiceContext context, IRuleDescription rule ) {

    return isRuleLicensed(context, rule.getRuleId());
  }

  /**
   * A rule that matches no pattern counts as licensed. Every feature whose pattern matches must be
   * licensed. Features are visited in HashMap order, and the first refusal returns false and is
   * the only one recorded.
   */
  public static boolean isRuleLicensed( IParasoftServiceContext context, String sRuleId ) {

    for( Map.Entry<String, Collection<Pattern>> entry : _RULE_LICENSE_DEFINITION.entrySet() ) {
      for( Pattern regexp : entry.getValue() ) {
        if( regexp.matcher( sRuleId ).matches() ) {
          final boolean bRuleIsLicensed = isLicensed(context, entry.getKey());
          if( !bRuleIsLicensed ) {
            _notLicensed.computeIfAbsent( entry.getKey(), k -> new TreeSet<>() ).add( sRuleId );
            Logger.getLogger().debug("Rule not licensed: " + sRuleId);
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Nothing is reported until isRuleLicensed has refused at least one rule.
   */
  public static void reportUnlicensedRules( IResultsServiceContext context ) {
    if( _notLicensed.isEmpty() ) {
      return;
    }

    // Produces one setup result per feature: the message names the feature, and the detail lists
    // its rule IDs joined with ", " in sorted order.
    _notLicensed.forEach( ( key, value ) -> context.reportSetupResult( new SetupResult(
        Messages.getFormatted( Messages.URuleLicense_RULE_LICENSE_SETUP_PROBLEM, key ),
        1,
        Messages.URuleLicense_RULE_LICENSE_SETUP_PROBLEM_TYPE,
        UString.join( ", ", value ) ) ) );
  }

  public static boolean hasUnlicensedRules(){
    return !_notLicensed.isEmpty();
  }

  public static Collection<String> getUnlicensedFeatures(){
    // Returns the map's live key set rather than a copy, so features refused later show up in it.
    return getCollectionSafe( _notLicensed.keySet() );
  }

  public static Collection<String> getUnlicensedRules( String sFeature ){
    // An unknown or never-refused feature gives an empty, unmodifiable list instead of null.
    return getCollectionSafe( _notLicensed.get(sFeature) );
  }

  /**
   * Returns non-null collection
   * @param c A collection that may be null.
   * @return The Collection parameter if not null, or unmodifiable empty collection otherwise
   */
  private static Collection<String> getCollectionSafe( Collection<String> c ){
    if( c == null ) {
      return Collections.emptyList();
    }
    return c;
  }

  private static boolean isLicensed(IParasoftServiceContext context, String sRequirement) {
    // The license service is consulted at most once per feature name; later calls read the cached
    // Boolean.
    Boolean result = _LicCache.get( sRequirement );
    if(result == null) {
      ILicenseService licenseService = ULicense.getLicenseService(context);
      if( licenseService == null ) {
        result = false;
      } else {
        result = licenseService.isEnabled(sRequirement, "c++test");
      }
      _LicCache.put( sRequirement, result );
    }
    return result;
  }
}
