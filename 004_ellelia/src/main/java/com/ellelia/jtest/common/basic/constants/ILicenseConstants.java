package com.ellelia.jtest.common.basic.constants;

/**
 * Feature labels for the license, matched as exact strings.
 */
public class ILicenseConstants {
  /**
   * Static security analysis (security rules)
   * Pack name = "Static Security Analysis"
   * Features:
   * 	- OWASP rule violations
   * 	- CWE rule violations
   * 	- PCI DSS Rules
   * 	- DISA STIG Rules
   * 
   * Available in Jtest
   */
  public static final String OWASP_RULES_FEATURE_LABEL     =  "OWASP Rules";
  public static final String CWE_RULES_FEATURE_LABEL       =  "CWE Rules";
  public static final String PCI_DSS_RULES_FEATURE_LABEL   =  "PCI DSS Rules";
  public static final String DISA_STIG_RULES_FEATURE_LABEL =  "DISA STIG Rules";
  
  /**
   * The label for the security rules feature as a whole.
   */
  public static final String SECURITY_RULES_FEATURE_LABEL  =  "Security Rules";
  

}
