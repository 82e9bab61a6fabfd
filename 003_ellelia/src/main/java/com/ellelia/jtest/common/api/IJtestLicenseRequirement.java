package com.ellelia.jtest.common.api;

import com.ellelia.xtest.services.api.license.ILicenseRequirement;

/**
 * <p>The IJtestLicenseRequirement interface is defined as a collection of the license features used for feature-based product licensing.
 * </p>
 */
public interface IJtestLicenseRequirement extends ILicenseRequirement{
 
  /**
   * Feature names checked against the license; changing a value breaks matching of existing
   * licenses.
   */
  public static final String OWASP_RULES = "OWASP-Rules";
  public static final String CWE_RULES = "CWE-Rules";
  public static final String PCI_DSS_RULES = "PCI-DSS-Rules";
  public static final String SECURITY_RULES = "Security-Rules";
}
