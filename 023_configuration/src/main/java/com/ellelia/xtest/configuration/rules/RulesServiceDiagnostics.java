/*
 * Builds diagnostic text and stored settings for a RulesService. For each of the service's
 * providers, getDiagnosticInfo writes a header line with the analyzer and provider ids, then calls
 * listRules. listRules lists that analyzer's rules from that provider with their severity, and the
 * original rule id for mapped or cloned rules, then a count. Settings come from handing the same
 * provider list to the provider factory's storeProviders.
 */
package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.configuration.api.rules.IClonedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IMappedRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;
import com.ellelia.xtest.configuration.internal.rules.RulesDescriptionProviderFactory;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

final class RulesServiceDiagnostics {

  private RulesServiceDiagnostics() {}

  /**
   * Returns whatever Properties the provider factory builds from the service's current providers;
   * nothing is filtered or added here.
   */
  static Properties getServiceSettings(RulesService service) {
    return RulesDescriptionProviderFactory.storeProviders(service.getProviders());
  }

  static String getDiagnosticInfo(RulesService service) {
    StringBuilder sb = new StringBuilder();
    // Two providers with the same analyzer id each get their own section, because listRules also
    // filters by provider id.
    for (IRuleDescriptionProvider provider : service.getProviders()) {
      String header =
          MessageFormat.format("{0} rules (providerId={1}):", //$NON-NLS-1$
                               new Object[] {
                                            provider.getAnalyzerId(),
                                            provider.getProviderId()
                               });
      sb.append(header);
      sb.append(IStringConstants.LINE_SEPARATOR);
      sb.append(listRules(service, provider.getAnalyzerId(), provider.getProviderId()));
    }
    return sb.toString();
  }

  private static String listRules(RulesService service, String sAnalyzerId, String sProviderId) {
    int count = 0;
    StringBuilder sb = new StringBuilder();
    // getRules returns every rule of the analyzer, whatever its provider, so the provider-id check
    // below keeps each section to its own provider's rules.
    List<IRuleDescription> rules = service.getRules(sAnalyzerId);
    for (IRuleDescription rule : rules) {
      if (rule.getProviderId().equals(sProviderId)) {
        count++;
        sb.append("    ").append(toString(rule)); //$NON-NLS-1$
        sb.append(IStringConstants.LINE_SEPARATOR);
      }
    }
    // The count line is written even when nothing matched, so a provider without rules still
    // yields "Rules count: 0".
    sb.append("Rules count: ").append(count); //$NON-NLS-1$
    sb.append(IStringConstants.LINE_SEPARATOR);
    return sb.toString();
  }

  /**
   * MessageFormat formats the severity as a locale-formatted number, so a severity of 1000 may
   * print as "1,000" rather than "1000".
   */
  private static String toString(IRuleDescription rule) {
    String text =
        MessageFormat.format("{0} (severity={1})", new Object[] { //$NON-NLS-1$
                                                                 rule.getRuleId(),
                                                                 Integer.valueOf(rule.getSeverity())
        });
    StringBuilder sb = new StringBuilder(text);
    // The mapped check runs first, so a rule that implements both interfaces is reported only as
    // mapped.
    if (rule instanceof IMappedRuleDescription) {
        String sOriginal = ((IMappedRuleDescription) rule).getOriginal().getRuleId();
        sb.append(" Mapped From -> ").append(sOriginal); //$NON-NLS-1$
      } else if (rule instanceof IClonedRuleDescription) {
        String sOriginal = ((IClonedRuleDescription) rule).getOriginal().getRuleId();
        sb.append(" Cloned From -> ").append(sOriginal); //$NON-NLS-1$
      }
    return sb.toString();
  }
}
