/*
 * Checks that the test configuration has at least one rule that is both enabled and licensed, and
 * stops the run when none is. It first rebuilds the rules XML, then returns early when the
 * standards property is "false" or no rules service can be obtained. Rules come from the service
 * and are matched against configuration properties keyed by rule id. Unlicensed features are
 * written to the console and, with no active rules, also reported as a setup result. A
 * BreakExecutionException ends the run unless UTA or dependency analysis is enabled.
 */
package com.ellelia.xtest.cpp.config.rulesvalidator;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.cpp.api.config.ITestConfigValidator;
import com.ellelia.xtest.cpp.util.BreakExecutionException;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.license.URuleLicense;
import com.ellelia.xtest.cpp.util.results.SetupResult;
import com.ellelia.xtest.cpp.util.rules.URules;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class TestConfigRulesValidator implements ITestConfigValidator {

  @Override
  public void validateTestConfiguration(IResultsServiceContext context) {
    // The rules XML is rebuilt even when the standards check below returns early.
    URules.rebuildRulesXml(context);

    final String standardsEnabled = context.getTestConfiguration().getProperties().getProperty("com.ellelia.xtest.standards.api.enabled");

    // Only an explicit "false", in any case, skips validation; a missing property gives null,
    // which never equals "false", so validation goes on.
    if ("false".equalsIgnoreCase(standardsEnabled)) {
      return;
    }

    final IRulesService.Factory rulesServicesFactory = ServiceUtil.getService(IRulesService.Factory.class);
    IRulesService rulesService = null;

    if (rulesServicesFactory != null) {
      rulesService = rulesServicesFactory.getService(context);
    } else {
      com.ellelia.xtest.cpp.util.Logger.getLogger().warn("IRulesService.Factory not found - rules early validation skipped");
      return;
    }

    if (rulesService == null) {
      com.ellelia.xtest.cpp.util.Logger.getLogger().warn("Failed to create IRulesService - rules early validation skipped");
      return;
    }

    final ITestConfiguration testConfig = context.getTestConfiguration();
    final List<IRuleDescription> rules = rulesService.getRules();
    final Properties properties = testConfig.getProperties();

    boolean bActiveRulesFound = false;

    // Check if any rules enabled and licensed
    for (IRuleDescription rule : rules) {
      // A rule with no property, or with any value other than "true" in any case (for example
      // "yes"), does not count as active.
      final String sValue = properties.getProperty(rule.getRuleId());

      if (sValue != null && "true".equals(sValue.toLowerCase())) {
        // The licence is looked up only for enabled rules.
        if (URuleLicense.isRuleLicensed(context, rule)) {
          bActiveRulesFound = true;
        }
      }
    }

    final IConsole console = ConsoleServiceUtil.getConsoleSafe(context);

    // If any unlicensed features, warn user; report a setup problem when no active rules remain
    if (URuleLicense.hasUnlicensedRules()) {
      final Collection<String> features = URuleLicense.getUnlicensedFeatures();

      if (!features.isEmpty()) {
        final String sFeatures = UString.join(", ", features);

        // When other rules are still active, the warning lets the run go on; otherwise a setup
        // problem is also reported.
        if (bActiveRulesFound) {
          console.writeln(Messages.getFormatted(Messages.TestConfigRulesValidator_RULE_LICENSE_CONSOLE_FEATURES_CONTINUE, sFeatures), MessageSeverity.HIGH);
        } else {
          console.writeln(Messages.getFormatted(Messages.TestConfigRulesValidator_RULE_LICENSE_CONSOLE_FEATURES_BREAK, sFeatures), MessageSeverity.HIGH);

          context.reportSetupResult(new SetupResult(Messages.TestConfigRulesValidator_RULE_LICENSE_SETUP_PROBLEM_FEATURES,
                  2,
                  Messages.TestConfigRulesValidator_RULE_LICENSE_SETUP_PROBLEM_TYPE, sFeatures));
        }
      }
    }

    /*
     * Fail the analysis if there are no active rules
     */
    if (!bActiveRulesFound && !ConfigurationUtil.isUtaAnalyzerEnabled(context) && !ConfigurationUtil.isDependencyAnalyzerEnabled(context)) {
      // 134 is kept when unlicensed rules exist; otherwise the console reports that the
      // configuration has no rules and 136 is used.
      int exitCode = 134;

      if (!URuleLicense.hasUnlicensedRules()) {
        console.writeln(Messages.TestConfigRulesValidator_NO_RULES_IN_TEST_CONFIG, MessageSeverity.HIGH);
        exitCode = 136;
      }


      // The run is broken off here even if a setup result was already reported above.
      throw new BreakExecutionException("No active/licensed rules found.", null, exitCode);
    }
  }
}
