package com.ellelia.xtest.common;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

/**
 * Utils for Java working with FIPS140-3 compliant configuration - BouncyCastle configuration.
 */
public class FIPSUtil {

    /**
     * When true enforces FIPS140-3 and NIST800-131A. System property or jvm argument.
     */
    private static final String _APPROVED_ONLY_FLAG = "org.bouncycastle.fips.approved_only";

    /**
     * Validation of security.properties and parameters that are relevant for FIPS mode for Java.
     * @return boolean, true when BouncyCastle configuration is valid
     */
    public static boolean validateFipsJavaConfiguration() {
        // Runs privileged so the provider list and security properties can be read when a security
        // manager restricts the caller; if that is denied, the configuration counts as not
        // compliant rather than failing.
        try {
            return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
                @Override
                public Boolean run() {
                    return privilegedValidateFipsJavaConfiguration();
                }
            });
        } catch (AccessControlException e) {
            Logger.getLogger().error("FIPS=false: cannot check FIPS configuration", e);
            return false;
        }
    }

    private static boolean privilegedValidateFipsJavaConfiguration() {
        Provider[] providers = Security.getProviders();
        for (int idx = 0; idx < providers.length; idx++) {
            Logger.getLogger().info(new StringBuilder("security.provider.").append(idx + 1).append('=')
                                                    .append(providers[idx].getName()).toString());
        }

        boolean isBouncyCastleFipsConfigurationApplied = true;

        // Every check runs even after one fails, so the log lists each missing setting at once
        // instead of only the first.
        if (providers.length != 3) {
            Logger.getLogger().info(new StringBuilder("[FIPS] - Expected exactly 3 providers but was: ")
                                                    .append(providers.length).toString());
            isBouncyCastleFipsConfigurationApplied = false;
        }

        // The length guards come before indexing, so a JVM with zero or one provider logs the
        // missing entries instead of throwing ArrayIndexOutOfBoundsException.
        if (providers.length == 0 || !providers[0].getName().equals("BCFIPS")) { // BouncyCastle (BC) compliant with FIPS140-3
            Logger.getLogger().info("[FIPS] - security.provider.1=org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider");
            isBouncyCastleFipsConfigurationApplied = false;
        }
        if (providers.length < 2 || !providers[1].getName().equals("BCJSSE")) { // BouncyCastle (BC) Java Secure Socket Extension (JSSE) compliant with FIPS140-3
            Logger.getLogger().info("[FIPS] - security.provider.2=org.bouncycastle.jsse.provider.BouncyCastleJsseProvider fips:BCFIPS");
            isBouncyCastleFipsConfigurationApplied = false;
        }

        Map<String, String> expectedProperties = new HashMap<String, String>();
        expectedProperties.put("keystore.type", "fips");
        expectedProperties.put("keystore.type.compat", "false");
        expectedProperties.put("ssl.KeyManagerFactory.algorithm", "PKIX");
        expectedProperties.put("ssl.TrustManagerFactory.algorithm", "PKIX");
        for (Map.Entry<String, String> entry : expectedProperties.entrySet()) {
            String key = entry.getKey();
            String expectedValue = entry.getValue();
            // The expected value is the receiver, so an unset property (null) counts as a mismatch
            // instead of throwing; the case-insensitive match accepts "FIPS" or "False".
            if (!expectedValue.equalsIgnoreCase(Security.getProperty(key))) {
                Logger.getLogger().info(new StringBuilder("[FIPS] - ").append(key).append('=').append(expectedValue).toString());
                isBouncyCastleFipsConfigurationApplied = false;
            }
        }

        // Check org.bouncycastle.fips.approved_only flag:
        if (!isOverrideSet(_APPROVED_ONLY_FLAG)) { // NIST 800-131A
            // The logged line shows the setting that is required, not the value that was found.
            Logger.getLogger().info("[FIPS] - org.bouncycastle.fips.approved_only=true");
            isBouncyCastleFipsConfigurationApplied = false;
        }
        return isBouncyCastleFipsConfigurationApplied;
    }

    /**
    * Check if given property is set to true in java security properties or in system ones.
    * @param propertyName Name of property to check
    * @return True if it is set to true
    */
   private static boolean isOverrideSet(String propertyName) {
       // The java.security property wins over the system property of the same name, even when it
       // is set to false.
       String value = Security.getProperty(propertyName);
       if (value == null) {
           value = System.getProperty(propertyName);
           if (value == null) {
               return false;
           }
       }

       // Any value other than a case-insensitive "true" yields false.
       return Boolean.valueOf(value);
   }
}
