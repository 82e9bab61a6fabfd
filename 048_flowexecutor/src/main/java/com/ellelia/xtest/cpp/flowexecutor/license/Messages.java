/*
 * Holds the localized strings for the license package as public static fields. The static
 * initializer passes this class to NLS.initMessages, and no code here assigns the fields, so each
 * one gets its value only through that call; a field that the call leaves unset stays null.
 * Callers read the fields directly and format them, as LicenseScopeFilter does through
 * Messages.getFormatted.
 */
package com.ellelia.xtest.cpp.flowexecutor.license;

import com.ellelia.xtest.cpp.util.nls.NLS;

/**
 * Messages for license.
 * 
 */
public class Messages extends NLS {

    public static String CpptestLicenseDefinitionProvider_CODING_STANDARDS_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_BUG_DETECTIVE_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_AUTOMATION_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_DTP_PUBLISH_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_UNIT_TEST_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_COVERAGE_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_MISRA_RULES_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_SECURITY_RULES_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_MISRA_C_2012_RULES_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_MISRA_CPP_2023_RULES_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_AUTOSAR_RULES_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_SEI_CERT_C_RULES_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_SEI_CERT_CPP_RULES_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_HICPP_RULES_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_JSF_RULES_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_CWE_RULES_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_OWASP_RULES_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_DISA_STIG_RULES_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_COVERAGE_ADVISOR_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_DESKTOP_COMMAND_LINE_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_DESKTOP_EDITION_NAME;
    public static String CpptestLicenseDefinitionProvider_SERVER_EDITION_NAME;
    public static String CpptestLicenseDefinitionProvider_DESKTOP_COMPLIANCE_EDITION_NAME;
    public static String CpptestLicenseDefinitionProvider_SERVER_COMPLIANCE_EDITION_NAME;
    public static String CpptestLicenseDefinitionProvider_CODE_DEPENDENCY_EXPORT_FEATURE_NAME;
    public static String CpptestLicenseDefinitionProvider_LLM_INTEGRATION_FEATURE_NAME;

    /**
     * Format that LicenseScopeFilter prints when the testable count exceeds the license limit; it
     * is given the limit as its single argument.
     */
    public static String LicenseScopeFilter_TESTED_FILES_LICENSE_LIMIT;
    static {
        // Runs once when the class is first loaded, before any field can be read, so the fields
        // are filled in before their first use.
        NLS.initMessages(Messages.class);
    }

    /**
     * Private so the class is never instantiated; everything in it is static.
     */
    private Messages() {
    }
}
