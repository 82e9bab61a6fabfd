package com.ellelia.xtest.cpp.util.config;

import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.util.Properties;

/**
 * Utility class for test configurations.
 */
public class TestConfigurationUtil {
  
  /**
   * Deprecated property with misleading name.
   */
  private static final String DEPRECATED_IGNORE_SUPPRESSIONS = "com.ellelia.xtest.standards.api.ignore.suppressions";
  
  /**
   * Constructor of the class.
   */
  private TestConfigurationUtil() {
    // private
  }
  
  /**
   * Returns <code>true</code> if suppressions should be ignored, <code>false</code> otherwise.
   */
  public static boolean isIgnoreSuppressions( ITestConfigurationServiceContext context ) {
    boolean bIgnoreSuppr = false;
    if( context != null ) {
      ITestConfiguration configuration = context.getTestConfiguration();
      if( configuration != null ) {
        Properties config = configuration.getProperties();
        // The current key takes precedence; the deprecated key is read only when the current one
        // is absent.
        String sIgnoreSuppr = config.getProperty( "ignore.suppressions" ); //$NON-NLS-1$
        if (sIgnoreSuppr == null) {
          sIgnoreSuppr = config.getProperty( DEPRECATED_IGNORE_SUPPRESSIONS );
        }
        // Only a case-insensitive "true" enables this; any other text gives false.
        bIgnoreSuppr = (sIgnoreSuppr != null) ? Boolean.valueOf( sIgnoreSuppr ).booleanValue() : false;
      }
    }
    return bIgnoreSuppr;
  }
}
