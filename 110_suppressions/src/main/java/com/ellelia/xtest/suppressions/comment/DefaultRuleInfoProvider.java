/*
 * Turns a rule pattern from a suppression comment into concrete rule ids, using the rules service
 * found in the context on each call. An exact rule id is tried first, then the same id with
 * trailing "-suffix" parts cut off one at a time. If no rule matches, a trailing "-N" is read as a
 * minimum severity, and the rest of the pattern is taken as "ALL" or as a category id. A rule
 * matches a category when its own category id, shortened step by step, reaches that id. With no
 * service or no match, the list is empty.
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

/**
 * Default implementation of <code>IRuleInfoProvider</code> interface.
 * 
 * @see IRuleInfoProvider
 */
public class DefaultRuleInfoProvider implements IRuleInfoProvider {

  private final IParasoftServiceContext _context;

  public DefaultRuleInfoProvider( IParasoftServiceContext context ) {
    _context = context;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.ellelia.xtest.suppressions.comment.IRuleInfoProvider#getRuleIds(java
   * .lang.String)
   */
  public Collection<String> getRuleIds( String sRulePattern ) {
    // This list is filled and returned; an empty list means nothing matched.
    List<String> result = new ArrayList<String>();

    IRulesService service = ServiceUtil.getService( IRulesService.class, _context );
    if( service == null ) {
      return result;
    }

    int severity = -1;
    // Rule lookup comes before severity parsing, so "X-3" resolves to rule X when X exists and is
    // never read as "category X, severity 3 and above".
    if( checkPatternIsRule( result, service, sRulePattern ) ) {
      return result;
    }

    // The sRulePattern could specify severity
    int dashIndex = sRulePattern.lastIndexOf( '-' );
    if( dashIndex > 0 ) {
      severity = UInteger.parseInt( sRulePattern.substring( dashIndex + 1 ), -1 );
      if( severity >= 0 ) {
        sRulePattern = sRulePattern.substring( 0, dashIndex );
      }
    }

    if( "ALL".equals( sRulePattern ) ) {
      for( IRuleDescription rule : service.getRules() ) {
        if( matchSeverity( rule, severity ) ) {
          result.add( rule.getRuleId() );
        }
      }
      return result;
    }

    // An unknown category gives the empty list.
    ICategoryDescription category = service.getCategory( sRulePattern );
    if( category == null ) {
      return result;
    }

    char catSeparator = '.';
    for( IRuleDescription rule : service.getRules() ) {
      //Make sure that the catSeparator will be set.
      catSeparator = rule.getSeparator();
      if( matchSeverity( rule, severity )
          && checkSubCategory( category.getCategoryId(), rule.getCategoryId(), catSeparator ) ) {
        result.add( rule.getRuleId() );
      }
    }
    return result;
  }

  /**
   * Cuts the last separator segment first and dash segments only when no separator is left, then
   * recurses until the id equals categoryId or nothing can be cut. For example, category "A"
   * against "A-1.B" gives "A-1", then "A", which matches. A null rule category is false.
   */
  private static boolean checkSubCategory( String categoryId, String ruleCategory, char catSeparator ) {
    if( ruleCategory == null ) {
      return false;
    }

    int catSepIndex = ruleCategory.lastIndexOf( catSeparator );
    int dashIndex = ruleCategory.lastIndexOf( '-' );
    if( categoryId.equals( ruleCategory ) ) {
      return true;
    }
    else if( catSepIndex != -1 ) {
      ruleCategory = ruleCategory.substring( 0, catSepIndex );
      return checkSubCategory( categoryId, ruleCategory, catSeparator );
    }
    else if( dashIndex != -1 ) {
      ruleCategory = ruleCategory.substring( 0, dashIndex );
      return checkSubCategory( categoryId, ruleCategory, catSeparator );
    }
    else {
      return false;
    }
  }

  /**
   * Tries the full pattern, then cuts the last dash segment each time. For example, "R-2-x" tries
   * "R-2-x", "R-2", then "R". Only the first match is added, using the rule's own id.
   */
  private static boolean checkPatternIsRule( List<String> result,
                                             IRulesService service,
                                             String sRulePattern ) {
    IRuleDescription rule = service.getRule( sRulePattern );
    if( rule != null ) {
      result.add( rule.getRuleId() );
      return true;
    }

    // The sRulePattern could specify checker property.
    int dashIndex = sRulePattern.lastIndexOf( '-' );
    if( dashIndex != -1 ) {
      sRulePattern = sRulePattern.substring( 0, dashIndex );
      return checkPatternIsRule( result, service, sRulePattern );
    }

    return false;
  }

  /**
   * -1 turns the filter off; otherwise a rule passes when its severity is at least the threshold.
   * For example, threshold 3 accepts severities 3 and 4 and rejects 2.
   */
  private static boolean matchSeverity( IRuleDescription rule, int severity ) {
    if( severity == -1 ) {
      return true; //severity does not matter
    }
    if( rule.getSeverity() >= severity ) {
      return true; //only higher or equal severity than given are acceptable
    }
    return false;
  }
}
