/*
 * Checks whether Flow Analysis may run by asking the license service from the service context
 * about two features. The general check passes if either feature is enabled. The configuration
 * check tests just one feature, chosen by a global UTA setting. When that feature is missing, it
 * writes a high-severity console message, and on the rules path it also reports a setup problem
 * listing the enabled rule ids. Under unit testing both checks return true at once and skip the
 * license service.
 */
package com.ellelia.xtest.flowanalysis.license;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.common.dev.UTesting;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.util.FASetupProblem;
import com.ellelia.xtest.flowanalysis.util.URules;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.List;

/**
 * Utility methods related to Flow Analysis license.
 */
public class UFALicense {

  /**
   * Determines whether any of the flow analysis licenses are enabled.
   */
  public static boolean isFlowAnalysisServiceLicensed( IParasoftServiceContext context ) {
    // Under unit testing no license service is consulted, so tests run regardless of licensing.
    if( UTesting.isUnitTesting() ) {
      return true;
    }

    ILicenseService licenseService = ServiceUtil.getLicenseService( context );
    // A null service counts as unlicensed; either feature alone is enough.
    return licenseService != null
           && (licenseService.isEnabled( "Flow-Analysis" ) || licenseService.isEnabled( "Flow-Analysis-Data" )); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Determines whether the flow analysis license required by the current configuration is enabled.
   * Also prints relevant messages to the console and reports a license setup problem when the
   * context supports reporting setup results.
   */
  public static boolean isFlowAnalysisConfigurationLicensed( IParasoftServiceContext context,
                                                             IConsole console,
                                                             String sAnalyzerName,
                                                             List<Rule> enabledRules ) {

    if( UTesting.isUnitTesting() ) {
      return true;
    }

    boolean bLicensed = false;

    ILicenseService licenseService = ServiceUtil.getLicenseService( context );

    // With the UTA setting on, only the data feature is checked; otherwise only the rules feature
    // is checked.
    if( FAGlobalProperties.INSTANCE.isUtaEnabled() ) {
      if( licenseService != null && licenseService.isEnabled( "Flow-Analysis-Data" ) ) { //$NON-NLS-1$
        bLicensed = true;
      }
      else if( console != null ) {
        // Messages are written only when a console is given; with a null console the method just
        // returns false.
        console.writeln( UFormat.format( Messages.FA_DATA_NOT_LICENSED, new Object[]{sAnalyzerName} ),
                         MessageSeverity.HIGH );
      }
    }
    else {
      if( licenseService != null && licenseService.isEnabled( "Flow-Analysis" ) ) { //$NON-NLS-1$
        bLicensed = true;
      }
      else if( console != null ) {
        console.writeln( UFormat.format( Messages.FA_RULES_NOT_LICENSED, new Object[]{sAnalyzerName} ),
                         MessageSeverity.HIGH );
        // This report sits inside the console branch, so with a null console no setup problem is
        // reported either.
        if( context instanceof IResultsServiceContext ) {
          // The message argument is the enabled rule ids joined by comma and space, e.g. ids A and
          // B give "A, B".
          ISetupResult problem = new FASetupProblem( "NoLicenseSetupProblem", //$NON-NLS-1$
                                                     Messages.FA_NOT_LICENSED_SETUP_PROBLEM,
                                                     new String[]{UString.join( ", ", URules.getRuleIds( enabledRules ) )}, //$NON-NLS-1$
                                                     1 );
          ((IResultsServiceContext)context).reportSetupResult( problem );
        }
      }
    }
    // Stays false unless the checked feature was found enabled.
    return bLicensed;
  }
}
