package com.ellelia.xtest.cpp.api.license;

/**
 * C++ feature entitlement definitions
 */
public interface ICppLicenseRequirement {
  /**
   * MISRA rules
   */
  String MISRA_RULES_FEATURE = "MISRA Rules";
  
  /**
   * Security rules
   */
  String SECURITY_RULES_FEATURE = "Security Rules";
  
  /**
   * MISRA C 2012 rules
   */
  String MISRA_C_2012_RULES_FEATURE = "MISRA C 2012 Rules";
  
  /**
   * MISRA C++ 2023 rules
   */
  String MISRA_CPP_2023_RULES_FEATURE = "MISRA C++ 2023 Rules";
  
  /**
   * AUTOSAR rules
   */
  String AUTOSAR_RULES_FEATURE = "AUTOSAR Rules";
  
  /**
   * SEI CERT C rules
   */
  String SEI_CERT_C_RULES_FEATURE = "SEI CERT C Rules";
  
  /**
   * SEI CERT C++ rules
   */
  String SEI_CERT_CPP_RULES_FEATURE = "SEI CERT C++ Rules";
  
  /**
   * HIC++ rules
   */
  String HICPP_RULES_FEATURE = "HIC++ Rules";
  
  /**
   * JSF Rules
   */
  String JSF_RULES_FEATURE = "JSF Rules";
  
  /**
   * CWE Rules
   */
  String CWE_RULES_FEATURE = "CWE Rules";

  /**
   * OWASP Rules
   */
  String OWASP_RULES_FEATURE = "OWASP Rules";
  
  /**
   * Like the other constants, this string is a feature name used in entitlement checks, so
   * changing its text changes which feature is checked.
   */
  String DISA_STIG_RULES_FEATURE = "DISA STIG Rules";
    
  /**
   * Code Dependency Export Feature
   */
  String CODE_DEPENDENCY_EXPORT_FEATURE = "Code Dependency Export";
}
