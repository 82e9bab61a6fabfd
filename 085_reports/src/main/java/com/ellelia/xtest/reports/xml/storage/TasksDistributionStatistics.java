/*
 * Counts violations by rule, category and severity, skipping suppressed ones. It keeps totals,
 * per-author counts, and a second set of per-author counts for urgent violations. updateStatistics
 * fills the maps. The getters then render one group's per-author counts as a string with a count
 * and a semicolon for each author, in author-list order. Total maps go straight from a key to an
 * Integer count, while per-author maps go from author to an inner map of key to count. Severity
 * maps use boxed severity Integers as keys. The author list starts from the constructor array and
 * grows as new authors appear in violations.
 */
package com.ellelia.xtest.reports.xml.storage;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.reports.internal.SuppressionsUtil;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.rules.ViolationRuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class for storing results statistics summary.
 */
public class TasksDistributionStatistics {

  // Map: <String(authorId), Map: <String(categoryId), Integer(nrOfRV)>>
  private Map _authorsRulesValues = null;
  private Map _authorsCategoriesValues = null;
  private Map _urgentAuthorsRulesValues = null;
  private Map _urgentAuthorsCategoriesValues = null;
  /**
   * Totals across all authors, keyed directly by rule id; no per-author level.
   */
  private Map _totalRulesValues = null;
  private Map _totalCategoriesValues = null;

  // severity violations
  private Map _authorsSeverityValues = null;
  /**
   * Per-author severity counts for urgent violations only, keyed by author and then by boxed
   * severity.
   */
  private Map _urgentAuthorsSeverityValues = null;
  private Map _totalSeverityValues = null;

  /**
   * Defines the column order of every convertForGroup string. updateStatistics never adds an
   * author twice, but duplicates already in the constructor array are kept.
   */
  private final List<String> _authorsList = new ArrayList<String>();

  /*----------------------------------------------------------------------------------*/
  public TasksDistributionStatistics( String[] asAuthors ) {
    _authorsRulesValues = new HashMap();
    _authorsCategoriesValues = new HashMap();
    _urgentAuthorsRulesValues = new HashMap();
    _urgentAuthorsCategoriesValues = new HashMap();
    _totalRulesValues = new HashMap();
    _totalCategoriesValues = new HashMap();

    _authorsSeverityValues = new HashMap();
    _urgentAuthorsSeverityValues = new HashMap();
    _totalSeverityValues = new HashMap();

    // Authors given up front appear in the output with zero counts even if they never own a
    // violation.
    _authorsList.addAll( Arrays.asList( asAuthors ) );
  }

  /*----------------------------------------------------------------------------------*/
  void updateStatistics( IViolation violation, boolean bUrgent ) {
    // Suppressed violations touch neither any count nor the author list.
    if( SuppressionsUtil.isSuppressed( violation ) ) {
      return; // exclude suppressed violations
    }

    String sAuthor = violation.getAttribute( "auth" );
    // A newly seen author is appended, so it takes the next column position in every later
    // rendered string.
    if( !_authorsList.contains( sAuthor ) ) {
      _authorsList.add( sAuthor );
    }

    // Violations that are not rule violations have no rule id and are counted only by category and
    // severity.
    String sRuleId = violation instanceof IRuleViolation
                     ? ((IRuleViolation) violation).getRuleId() : null;
    String sCategoryId = ViolationRuleUtil.getRuleCategory(violation);
    int severity = ViolationRuleUtil.getSeverity( violation );

    if( sRuleId != null ) {
      increaseTotalCategoryStatistics( _totalRulesValues, sRuleId );
    }
    increaseTotalCategoryStatistics( _totalCategoriesValues, sCategoryId );
    increaseTotalSeverityStatistics( _totalSeverityValues, severity );
    if( sRuleId != null ) {
      increaseCategoryStatistics( _authorsRulesValues, sAuthor, sRuleId );
    }
    increaseCategoryStatistics( _authorsCategoriesValues, sAuthor, sCategoryId );
    increaseSeverityStatistics( _authorsSeverityValues, sAuthor, severity );

    // Urgent counts are kept in addition to the normal ones, so an urgent violation is counted in
    // both sets of maps.
    if( bUrgent ) {
      if( sRuleId != null ) {
        increaseCategoryStatistics( _urgentAuthorsRulesValues, sAuthor, sRuleId );
      }
      increaseCategoryStatistics( _urgentAuthorsCategoriesValues, sAuthor,
                                  sCategoryId );
      increaseSeverityStatistics( _urgentAuthorsSeverityValues, sAuthor, severity );
    }
  }

  /*----------------------------------------------------------------------------------*/
  String[] getAuthors()
  {
    return _authorsList.toArray(new String[0]);
  }

  /*----------------------------------------------------------------------------------*/
  String getAuthorsValuesForRule( String sRuleId ) {
    return convertForGroup( _authorsList, _authorsRulesValues, sRuleId );
  }

  /*----------------------------------------------------------------------------------*/
  String getAuthorsUrgentValuesForRule( String sRuleId ) {
    return convertForGroup( _authorsList, _urgentAuthorsRulesValues, sRuleId );
  }

  /*----------------------------------------------------------------------------------*/
  String getTotalValueForRule( String sRuleId ) {
    // A rule that was never seen yields "0" rather than null.
    Integer val = (Integer) _totalRulesValues.get( sRuleId );
    if( val == null ) {
      return String.valueOf( 0 );
    } else {
      return val.toString();
    }
  }

  /*----------------------------------------------------------------------------------*/
  String getAuthorsValuesForCategory( String sCategoryId ) {
    return convertForGroup( _authorsList, _authorsCategoriesValues, sCategoryId );
  }

  /*----------------------------------------------------------------------------------*/
  String getAuthorsUrgentValuesForCategory( String sCategoryId ) {
    return convertForGroup( _authorsList, _urgentAuthorsCategoriesValues, sCategoryId );
  }

  /*----------------------------------------------------------------------------------*/
  String getTotalValueForCategory( String sCategoryId ) {
    Integer val = (Integer) _totalCategoriesValues.get( sCategoryId );
    if( val == null ) {
      return String.valueOf( 0 );
    } else {
      return val.toString();
    }
  }

  /*----------------------------------------------------------------------------------*/
  String getAuthorsValuesForSeverity( int severity ) {
    // The severity is boxed to match the Integer keys of the inner maps; Integer equality is by
    // value, so lookups match.
    return convertForGroup( _authorsList, _authorsSeverityValues, UInteger.get( severity ) );
  }

  /*----------------------------------------------------------------------------------*/
  String getAuthorsUrgentValuesForSeverity( int severity ) {
    return convertForGroup( _authorsList, _urgentAuthorsSeverityValues, UInteger.get( severity ) );
  }

  /*----------------------------------------------------------------------------------*/
  String getTotalValueForSeverity( int severity ) {
    Integer val = (Integer) _totalSeverityValues.get( UInteger.get( severity ) );
    if( val == null ) {
      return String.valueOf( 0 );
    } else {
      return val.toString();
    }
  }

  /*----------------------------------------------------------------------------------*/
  int[] getSeverities()
  {
    // One entry per distinct severity seen in any non-suppressed violation, in unspecified HashMap
    // key order.
    int[] aSeverities = new int[ _totalSeverityValues.size() ];
    Iterator keysIter = _totalSeverityValues.keySet().iterator();
    int idx = 0;
    while( keysIter.hasNext() ) {
      int sev = ( Integer )keysIter.next();
      aSeverities[ idx ] = sev;
      idx += 1;
    }
    return aSeverities;
  }

  /*----------------------------------------------------------------------------------*/
  private static void increaseTotalCategoryStatistics( Map valuesMap, String sGroupId ) {
    // An absent key starts at 1, and an existing count is replaced by a new Integer one higher,
    // for example 4 becomes 5.
    Integer value = (Integer) valuesMap.get( sGroupId );
    if( value == null ) {
      value = UInteger.get( 1 );
    } else {
      value = UInteger.get( value.intValue() + 1 );
    }
    valuesMap.put( sGroupId, value );
  }

  /*----------------------------------------------------------------------------------*/
  private static void increaseCategoryStatistics( Map valuesMap, String sAuthor, String sGroupId
                                                  ) {
    // The inner map for an author is created on that author's first counted violation.
    Map groupValues = (Map) valuesMap.get( sAuthor );
    if( groupValues == null ) {
      groupValues = new HashMap();
      valuesMap.put( sAuthor, groupValues );
    }
    Integer value = (Integer) groupValues.get( sGroupId );
    if( value == null ) {
      value = UInteger.get( 1 );
    } else {
      value = UInteger.get( value.intValue() + 1 );
    }
    groupValues.put( sGroupId, value );
  }

  /*----------------------------------------------------------------------------------*/
  private static void increaseTotalSeverityStatistics( Map valuesMap, int severity ) {
    increaseSeverityStatistics0( valuesMap, severity );
  }

  /*----------------------------------------------------------------------------------*/
  private static void increaseSeverityStatistics( Map valuesMap, String sAuthor, int severity ) {
    Map groupValues = (Map) valuesMap.get( sAuthor );
    if( groupValues == null ) {
      groupValues = new HashMap();
      valuesMap.put( sAuthor, groupValues );
    }
    // Severity counts share the same increment step for both the total and the per-author maps.
    increaseSeverityStatistics0( groupValues, severity );
  }

  /*----------------------------------------------------------------------------------*/
  private static void increaseSeverityStatistics0( Map valuesMap, int severity ) {
    Integer sev = UInteger.get( severity );
    Integer value = (Integer) valuesMap.get( sev );
    if( value == null ) {
      value = UInteger.get( 1 );
    } else {
      value = UInteger.get( value.intValue() + 1 );
    }
    valuesMap.put( sev, value );
  }

  /*----------------------------------------------------------------------------------*/
  private static String convertForGroup( List authorsList, Map values, Object groupKey ) {
    // Every author contributes "count;" including a trailing semicolon, with 0 when the author or
    // the group is missing. Authors [a, b], with a counted twice and b never, give "2;0;". An
    // empty author list gives "".
    StringBuffer sbBuffer = new StringBuffer();
    Iterator iter = authorsList.iterator();
    while( iter.hasNext() ) {
      String sAuthor = (String) iter.next();
      Map groupValues = (Map) values.get( sAuthor );
      if( groupValues == null ) {
        sbBuffer.append( 0 ).append( ";" );
        continue;
      }
      Integer value = (Integer) groupValues.get( groupKey );
      if( value == null ) {
        sbBuffer.append( 0 ).append( ";" );
        continue;
      }
      sbBuffer.append( value.intValue() ).append( ";" );
    }
    return sbBuffer.toString();
  }
}
