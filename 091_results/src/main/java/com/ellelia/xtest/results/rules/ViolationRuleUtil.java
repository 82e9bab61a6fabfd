package com.ellelia.xtest.results.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.configuration.api.rules.RuleScope;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.List;

/**
 * Reads the rule data (severity, category, header, scope) of a violation. The data is taken from
 * the attributes that {@link RulesProcessor} (or an importer) stored on the violation; for a rule
 * violation without them it is taken from the rule description of the rules service.
 */
public final class ViolationRuleUtil {

  /** Attribute holding the severity. */
  public static final String SEVERITY_ATTR = "severity"; //$NON-NLS-1$

  /** Attribute holding the rule category id. */
  public static final String RULE_CATEGORY_ATTR = "rule.category"; //$NON-NLS-1$

  /** Attribute holding the rule header. */
  public static final String RULE_HEADER_ATTR = "rule.header"; //$NON-NLS-1$

  /** Attribute holding the rule scope name. */
  public static final String RULE_SCOPE_ATTR = "rule.scope"; //$NON-NLS-1$

  private ViolationRuleUtil() {}

  /**
   * @return the severity of the violation, or -1 when it is not known
   */
  public static int getSeverity( IViolation violation ) {
    String sSeverity = violation.getAttribute( SEVERITY_ATTR );
    if( sSeverity != null ) {
      try {
        // Trimmed so a value such as " 3 " still parses.
        return Integer.parseInt( sSeverity.trim() );
      } catch( NumberFormatException e ) {
        // A severity that does not parse falls back to the rule description instead of failing.
        Logger.getLogger().warn( "Invalid severity: " + sSeverity ); //$NON-NLS-1$
      }
    }
    IRuleDescription rule = getRule( violation );
    // -1 when there is neither a valid attribute nor a known rule.
    return rule != null ? rule.getSeverity() : -1;
  }

  /**
   * Stores the severity of the violation.
   */
  public static void setSeverity( IViolation violation, int severity ) {
    // Overwrites any earlier severity, and getSeverity then prefers it over the rule description.
    violation.addAttribute( SEVERITY_ATTR, Integer.toString( severity ) );
  }

  /**
   * @return the rule category id, or <code>null</code> when it is not known
   */
  public static String getRuleCategory( IViolation violation ) {
    String sCategory = violation.getAttribute( RULE_CATEGORY_ATTR );
    // A stored attribute wins over the rule description, even when it is empty.
    if( sCategory != null ) {
      return sCategory;
    }
    IRuleDescription rule = getRule( violation );
    return rule != null ? rule.getCategoryId() : null;
  }

  /**
   * @return the rule header (title), or <code>null</code> when it is not known
   */
  public static String getRuleTitle( IViolation violation ) {
    String sHeader = violation.getAttribute( RULE_HEADER_ATTR );
    if( sHeader != null ) {
      return sHeader;
    }
    IRuleDescription rule = getRule( violation );
    return rule != null ? rule.getHeader() : null;
  }

  /**
   * @return the rule scope; {@link RuleScope#line} when it is not known
   */
  public static RuleScope getRuleScope( IViolation violation ) {
    // The stored scope name is tried first; when adapt gives null, the rule description is asked.
    RuleScope scope = RuleScope.adapt( violation.getAttribute( RULE_SCOPE_ATTR ) );
    if( scope == null ) {
      IRuleDescription rule = getRule( violation );
      if( rule != null ) {
        scope = rule.getScope();
      }
    }
    // Never returns null; line is the default scope.
    return scope != null ? scope : RuleScope.line;
  }

  /**
   * @return the provider with the given id, or <code>null</code>
   */
  public static IRuleDescriptionProvider findProvider( IRulesService service, String sProviderId ) {
    // A missing service or id gives null instead of failing.
    if( (service == null) || (sProviderId == null) ) {
      return null;
    }
    List<IRuleDescriptionProvider> providers = service.getProviders();
    // A null provider list is treated as empty.
    if( providers != null ) {
      for( IRuleDescriptionProvider provider : providers ) {
        if( sProviderId.equals( provider.getProviderId() ) ) {
          return provider;
        }
      }
    }
    return null;
  }

  private static IRuleDescription getRule( IViolation violation ) {
    // Only rule violations have a rule id to look up.
    if( !(violation instanceof IRuleViolation) ) {
      return null;
    }
    String sRuleId = ((IRuleViolation)violation).getRuleId();
    if( sRuleId == null ) {
      return null;
    }
    // When the rules service is not registered, nothing is known about the rule.
    IRulesService service = ServiceUtil.getService( IRulesService.class );
    return service != null ? service.getRule( sRuleId ) : null;
  }

}
