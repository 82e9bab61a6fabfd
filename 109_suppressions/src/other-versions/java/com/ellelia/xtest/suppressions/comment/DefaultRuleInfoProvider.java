/*
 * Expands a rule pattern into matching rule ids, using the rules service found through the given
 * context. The pattern is first tried as a rule id, cut back at its last dash each time a lookup
 * fails. Failing that, a trailing '-N' is read as a minimum severity, and the rest is taken as
 * 'ALL' or as a category id whose rules, including those of subcategories, are collected. An
 * unavailable service or an unmatched pattern yields an empty list.
 */
package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("nls")
public class DefaultRuleInfoProvider implements IRuleInfoProvider {

  private final IParasoftServiceContext _context;

  public DefaultRuleInfoProvider( IParasoftServiceContext context ) {
    _context = context;
  }

  @Override
  public Collection<String> getRuleIds( String sRulePattern ) {
    List<String> result = new ArrayList<>();

    IRulesService service = ServiceUtil.getService( IRulesService.class, _context );
    if( service == null ) {
      return result;
    }

    int severity = -1;

    // check if matching the whole pattern
    if( checkPatternIsRule( result, service, sRulePattern ) ) {
      return result;
    }

    // check if MIN_SEVERITY suffix is used to filter rules
    int dashIndex = sRulePattern.lastIndexOf( '-' );
    // A leading dash is ignored, and only a suffix parsed to a non-negative value is taken as a
    // severity and stripped; 'ALL-3' becomes 'ALL' with severity 3, while a negative result leaves
    // the pattern whole.
    if( dashIndex > 0 ) {
      severity = UInteger.parseInt( sRulePattern.substring( dashIndex + 1 ), -1 );
      if( severity >= 0 ) {
        // set category pattern to check
        sRulePattern = sRulePattern.substring( 0, dashIndex );
      }
    }

    // check if ALL
    if( "ALL".equals( sRulePattern ) ) {
      List<IRuleDescription> ruleList = service.getRules();
      for( IRuleDescription ruleDescription : ruleList ) {
        if( matchSeverity( ruleDescription, severity ) ) {
          result.add( ruleDescription.getRuleId() );
        }
      }
      return result;
    }

    // check if matching the category
    ICategoryDescription category = service.getCategory( sRulePattern );
    if( category != null ) {
      char catSeparator = '.';
      List<IRuleDescription> ruleList = service.getRules();
      for( IRuleDescription rule : ruleList ) {
        // Each rule supplies its own separator for the subcategory walk.
        catSeparator = rule.getSeparator();
        if( matchSeverity( rule, severity ) && checkSubCategory( category.getCategoryId(), rule.getCategoryId(), catSeparator ) ) {
          result.add( rule.getRuleId() );
        }
      }
      return result;
    }

    // Nothing matched as a rule, as 'ALL' or as a category, so the list is still empty.
    return result;
  }

  /**
   * Walks up sCategoryToCheck by dropping its last segment, cut at the separator if present and
   * otherwise at the last dash, until it equals sCategoryId or nothing is left to cut. For id 'A'
   * and candidate 'A.B-1', the cut at '.' gives 'A', which matches.
   */
  private static boolean checkSubCategory( String sCategoryId, String sCategoryToCheck, char categorySeparator ) {
    if( sCategoryToCheck == null ) {
      return false;
    }

    int catSepIndex = sCategoryToCheck.lastIndexOf( categorySeparator );
    int dashIndex = sCategoryToCheck.lastIndexOf( '-' );
    if( sCategoryId.equals( sCategoryToCheck ) ) {
      return true;
    }
    else if( catSepIndex != -1 ) {
      sCategoryToCheck = sCategoryToCheck.substring( 0, catSepIndex );
      return checkSubCategory( sCategoryId, sCategoryToCheck, categorySeparator );
    }
    else if( dashIndex != -1 ) {
      sCategoryToCheck = sCategoryToCheck.substring( 0, dashIndex );
      return checkSubCategory( sCategoryId, sCategoryToCheck, categorySeparator );
    }
    else {
      return false;
    }
  }

  /**
   * Tries the pattern, then each shorter prefix cut at the last dash, as a rule id: 'X-Y-2' tries
   * 'X-Y-2', 'X-Y', then 'X'. On a hit it adds the service's id for that rule, not the trimmed
   * pattern.
   */
  private static boolean checkPatternIsRule( List<String> result, IRulesService service, String sRulePattern ) {
    IRuleDescription ruleDescription = service.getRule( sRulePattern );
    if( ruleDescription != null ) {
      result.add( ruleDescription.getRuleId() );
      return true;
    }

    int dashIndex = sRulePattern.lastIndexOf( '-' );
    if( dashIndex != -1 ) {
      sRulePattern = sRulePattern.substring( 0, dashIndex );
      return checkPatternIsRule( result, service, sRulePattern );
    }

    return false;
  }

  /**
   * -1 disables the filter; otherwise a rule passes when its severity is at least the threshold,
   * so threshold 3 keeps severities 3 and above.
   */
  private static boolean matchSeverity( IRuleDescription rule, int severity ) {
    if( severity == -1 ) {
      return true;
    }
    if( rule.getSeverity() >= severity ) {
      return true;
    }
    return false;
  }
}
