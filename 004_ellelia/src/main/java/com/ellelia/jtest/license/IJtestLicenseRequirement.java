package com.ellelia.jtest.license;

import com.ellelia.xtest.services.api.license.ILicenseRequirement;

/**
 * License Requirement for additional rule set to be available.
 */
public interface IJtestLicenseRequirement extends ILicenseRequirement {

  /** Name of the OWASP rules set */
  String OWASP_RULES = "OWASP-Rules";
  /** Name of the CWE rules set */
  String CWE_RULES = "CWE-Rules";
  /** Name of the PCI-DSS rules set */
  String PCI_DSS_RULES = "PCI-DSS-Rules";
  /** Name of the DISA-STIG rules set */
  String DISA_STIG_RULES = "DISA-STIG-Rules";
  /** Name of the Security rules set */
  String SECURITY_RULES = "Security-Rules";
}
