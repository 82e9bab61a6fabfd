/*
 * Tells the licensing service which license features unlock each product capability and which
 * limit value applies for a given set of features. getLicenseDefinition builds the Standard-schema
 * definition on first use and caches it in a static field. getRequiredFeatures turns a capability
 * name into a RequiredFeatures value, which is either a shared constant, a new instance, or one of
 * the ALWAYS_ENABLE and ALWAYS_DISABLE markers. getRequiredFeaturesForLimit returns an ordered
 * list of feature-to-value tiers for each named limit. getSignature hands back a fixed signature
 * string.
 */
package com.ellelia.jtest.license;

import com.ellelia.xtest.services.api.license.ILicenseDefinitionProvider;
import com.ellelia.xtest.services.api.license.LicenseDefinition;
import com.ellelia.xtest.services.api.license.LicenseFeature;
import com.ellelia.xtest.services.api.license.RequiredFeatures;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state, so every instance serves the same mappings, and all of them share the
 * cached definition.
 */
public class JtestLicenseDefinitionProvider implements ILicenseDefinitionProvider {

  /**
   * Because it is static, one definition object is shared by every instance; it stays null until
   * the first getLicenseDefinition call.
   */
  private static LicenseDefinition _licenseDefinition = null;
  
  @Override
  public synchronized LicenseDefinition getLicenseDefinition() {
    // Check-then-create runs under this instance's monitor, so repeated calls on one instance
    // build the definition only once and then return that same object.
    if( _licenseDefinition == null ) {
      _licenseDefinition = JtestLicense.createLicenseDefinition( JtestLicense.ELicenseSchema.Standard );
    }
    return _licenseDefinition;
  }
  
  @Override
  public RequiredFeatures getRequiredFeatures( String featureName ) {
    // Names must match exactly, including case. A null name matches nothing, because the literal's
    // equals(null) is false, and falls through to the null return at the end.
    if( "Main".equals( featureName ) ) {
      return new RequiredFeatures( JtestLicense.MAIN_FEATURE );
    }
    else if( "Command-Line-Execution".equals( featureName ) ) {
      // This capability lists two features together. Whether the check needs both or either is
      // decided by RequiredFeatures and its consumers, not here.
      return new RequiredFeatures( JtestLicense.DESKTOP_CMDLINE_FEATURE, JtestLicense.AUTOMATION_FEATURE );
    }
    else if( "Coding-Standards".equals( featureName ) ) {
      return _STANDARDS_REQUIRED; 
    }
    else if( "Bug-Detective".equals( featureName ) ) {
      // Returns the same shared instance as Flow-Analysis, so the two names are gated identically.
      return _FLOW_ANALYSIS_REQUIRED;
    }
    else if( "Flow-Analysis".equals( featureName ) ) {
      return _FLOW_ANALYSIS_REQUIRED;
    }
    else if( "Flow-Analysis-Data".equals( featureName) ) {
      // This name is gated by the unit test feature through the shared unit-testing instance, not
      // by the flow analysis feature.
      return _UNIT_TESTING_REQUIRED;
    }
    else if( "XML-Report-Generation".equals( featureName ) ) {
      // ALWAYS_ENABLE and ALWAYS_DISABLE are fixed markers that no feature lookup can change for
      // these names.
      return RequiredFeatures.ALWAYS_ENABLE;
    }
    else if( "Team-Share-Access".equals( featureName ) ) {
      return new RequiredFeatures( JtestLicense.MAIN_FEATURE );
    }
    else if( "Team-Share-Edit".equals( featureName ) ) {
      return RequiredFeatures.ALWAYS_ENABLE;
    }
    else if( "Team-Share-Results-Upload".equals( featureName ) ) {
      return new RequiredFeatures( JtestLicense.DTP_PUBLISH_FEATURE, JtestLicense.AUTOMATION_FEATURE );
    }
    else if( "Concerto-Access".equals( featureName ) ) {
      return RequiredFeatures.ALWAYS_ENABLE;
    }
    else if( "DTP-Access".equals( featureName ) ) {
      return RequiredFeatures.ALWAYS_ENABLE;
    }
    else if( "Rule-Wizard".equals( featureName ) ) {
      return RequiredFeatures.ALWAYS_DISABLE;
    }
    else if( "Unit-Testing".equals( featureName ) ) {     
      return _UNIT_TESTING_REQUIRED;
    }
    else if( "Coverage".equals( featureName ) ) {
      return _COVERAGE_REQUIRED;
    }
    else if( "Automation".equals( featureName ) ) {
      return _AUTOMATION_REQUIRED;
    }
    else if( "Source-Control".equals( featureName ) ) {
      return RequiredFeatures.ALWAYS_ENABLE;
    }
    else if( "Application-Monitoring".equals( featureName ) ) {
      return RequiredFeatures.ALWAYS_DISABLE;
    }
    else if( "Sniffer".equals( featureName ) ) {
      return RequiredFeatures.ALWAYS_DISABLE;
    }
    else if( "Parameterization".equals( featureName ) ) {
      return RequiredFeatures.ALWAYS_DISABLE;
    }
    else if( "Enforce-Max-Errors".equals( featureName ) ) {
      return RequiredFeatures.ALWAYS_ENABLE;
    }
    else if( "Security".equals( featureName ) ) {
      return RequiredFeatures.ALWAYS_DISABLE;
    }
    else if( "Embedded-Testing".equals( featureName ) ) {
      return RequiredFeatures.ALWAYS_DISABLE;
    }
    else if ("Native-Tests-Import".equals(featureName)) {
    	return RequiredFeatures.ALWAYS_DISABLE;
    }
    else if( "Email-Reports".equals( featureName ) ) {
    	return RequiredFeatures.ALWAYS_ENABLE;
    }
    else if( "Code-Review".equals( featureName ) ) {
    	return RequiredFeatures.ALWAYS_DISABLE;
    }
    else if( "Runtime-Error-Detection".equals( featureName ) ) {
    	return RequiredFeatures.ALWAYS_DISABLE;
    }
    else if( "Mass-Creation".equals( featureName ) ) {
      // From here on, each capability maps to a single feature through a cached constant, so every
      // call returns the same object for a given name.
      return _UT_BULK_CREATION_REQUIRED;
    }
    else if( "Spring-Framework".equals( featureName ) ) {
      return _UT_SPRING_REQUIRED;
    }
    else if( "Change-Based-Testing".equals(featureName) ) {
      return _CBT_REQUIRED;
    }
    else if( "OWASP-Rules".equals( featureName ) ) {
      return _OWASP_RULES_REQUIRED;
    }
    else if( "CWE-Rules".equals( featureName ) ) {
      return _CWE_RULES_REQUIRED;
    }
    else if( "PCI-DSS-Rules".equals( featureName ) ) {
      return _PCI_DSS_RULES_REQUIRED;
    }
    else if( "DISA-STIG-Rules".equals( featureName ) ) {
      return _DISA_STIG_RULES_REQUIRED;
    }
    else if( "Security-Rules".equals( featureName ) ) {
      return _SECURITY_RULES_REQUIRED;
    }
    else if ("LLM-Integration".equals(featureName)) {
			return _LLM_INTEGRATION_REQUIRED;
    }
    
    // Unknown or null names yield null, not ALWAYS_DISABLE, so callers must treat null as "no
    // mapping".
    return null;
  }

  /**
   * Each call builds a new list, so callers can change it without affecting later calls. Entries
   * run from the most specific feature down to an entry with an empty feature array. Unknown names
   * return null.
   */
  @Override
  public List<RequiredFeatures> getRequiredFeaturesForLimit( String limitName ) {
    if( "Max-Parallel-Jobs-Value".equals( limitName ) ) {
      List<RequiredFeatures> jobLimits = new ArrayList<>();

      // Parallel jobs: AUTOMATION_FEATURE gives -1 and DESKTOP_CMDLINE_FEATURE gives 4. The
      // empty-array entry gives 1 when neither feature applies.
      jobLimits.add( new RequiredFeatures( new LicenseFeature[]{ JtestLicense.AUTOMATION_FEATURE }, -1 ));
      jobLimits.add( new RequiredFeatures( new LicenseFeature[]{ JtestLicense.DESKTOP_CMDLINE_FEATURE }, 4 ));
      jobLimits.add( new RequiredFeatures( new LicenseFeature[]{}, 1 ));
      return jobLimits;
    }
    else if( "Max-Testables-Value".equals( limitName ) ) {
      List<RequiredFeatures> jobLimits = new ArrayList<>();
      // A single entry with no required features, so this limit is -1 whatever the license holds.
      jobLimits.add( new RequiredFeatures( new LicenseFeature[]{}, -1 ));
      return jobLimits;
    }
    else if( "Max-Unit-Test-Bulk-Testables-Value".equals( limitName ) ) {
      List<RequiredFeatures> jobLimits = new ArrayList<>();
      // Tiers go from 4 down to 1 with values -1, 5000, 2500 and 500. The bulk-creation feature
      // alone and the empty fallback both give 0.
      jobLimits.add( new RequiredFeatures( new LicenseFeature[]{ JtestLicense.UT_TIER_4_FEATURE }, -1 ));
      jobLimits.add( new RequiredFeatures( new LicenseFeature[]{ JtestLicense.UT_TIER_3_FEATURE }, 5000 ));
      jobLimits.add( new RequiredFeatures( new LicenseFeature[]{ JtestLicense.UT_TIER_2_FEATURE }, 2500 ));
      jobLimits.add( new RequiredFeatures( new LicenseFeature[]{ JtestLicense.UT_TIER_1_FEATURE }, 500 ));
      jobLimits.add( new RequiredFeatures( new LicenseFeature[]{ JtestLicense.UT_BULK_CREATION_FEATURE }, 0 ));
      jobLimits.add( new RequiredFeatures( new LicenseFeature[]{}, 0 ));
      return jobLimits;
    }
    return null;
  }

  /**
   * Returns signature of license definition.
   */
  @Override
  public String getSignature() {
    // Returns the constant below as is, with no computation.
    return SIGNATURE;
  }


  /**
   * Built at compile time by joining literal pieces into one string.
   */
  private static final String SIGNATURE =
    "ftLhk0d2edhI+xpOAl11oeijKPa35qhnqLgCRxvGUFEftoFN//N3/wwttyJHg+1vlg1JV64oEOmJYlQhXD" +
    "cKaXY9PBwbssx5DcDgAx99Y1amdEMZi7dLdQJqx6VvtEzqo9EeUk0kmNGlK2xRgXW3DWIdhtoZ2TjvxSAv" +
    "XJObun+r3TvHDWeM07vvFy8bEkC8b3zN+lPM0PeCyJgqMng+1/dit8p5EVTlIIkbduDS97FB3QqUA8qZd1" +
    "ObGVBwuo/xZkautawKMFOYv07Id5zh7KNZ9yHLMW5dEL7k4izi2qPjtyRq9mRFwd7Br5Q92LxLF82dGkUy" +
    "HrjD5KBreWAnRw==";

  /**
   * Shared, immutable references built once during class initialization, before any method can
   * run. Branches that use them never allocate, unlike the ones that call new RequiredFeatures.
   */
  private static final RequiredFeatures _STANDARDS_REQUIRED = new RequiredFeatures( JtestLicense.STANDARDS_FEATURE );
  private static final RequiredFeatures _FLOW_ANALYSIS_REQUIRED = new RequiredFeatures( JtestLicense.FLOW_ANALYSIS_FEATURE );
  private static final RequiredFeatures _AUTOMATION_REQUIRED = new RequiredFeatures( JtestLicense.AUTOMATION_FEATURE );
  private static final RequiredFeatures _UNIT_TESTING_REQUIRED = new RequiredFeatures( JtestLicense.UNIT_TEST_FEATURE );
  private static final RequiredFeatures _COVERAGE_REQUIRED = new RequiredFeatures( JtestLicense.COVERAGE_FEATURE );
  private static final RequiredFeatures _DESKTOP_CMDLINE_REQUIRED = new RequiredFeatures( JtestLicense.DESKTOP_CMDLINE_FEATURE );
  private static final RequiredFeatures _UT_BULK_CREATION_REQUIRED = new RequiredFeatures( JtestLicense.UT_BULK_CREATION_FEATURE );
  private static final RequiredFeatures _UT_SPRING_REQUIRED = new RequiredFeatures( JtestLicense.UT_SPRING_FEATURE );
  private static final RequiredFeatures _CBT_REQUIRED = new RequiredFeatures( JtestLicense.CBT_FEATURE );
  private static final RequiredFeatures _OWASP_RULES_REQUIRED = new RequiredFeatures( JtestLicense.OWASP_RULES_FEATURE );
  private static final RequiredFeatures _CWE_RULES_REQUIRED = new RequiredFeatures( JtestLicense.CWE_RULES_FEATURE );
  private static final RequiredFeatures _PCI_DSS_RULES_REQUIRED = new RequiredFeatures( JtestLicense.PCI_DSS_RULES_FEATURE );
  private static final RequiredFeatures _DISA_STIG_RULES_REQUIRED = new RequiredFeatures( JtestLicense.DISA_STIG_RULES_FEATURE );
  private static final RequiredFeatures _SECURITY_RULES_REQUIRED = new RequiredFeatures( JtestLicense.SECURITY_RULES_FEATURE );
  private static final RequiredFeatures _LLM_INTEGRATION_REQUIRED = new RequiredFeatures( JtestLicense.LLM_INTEGRATION );
}
