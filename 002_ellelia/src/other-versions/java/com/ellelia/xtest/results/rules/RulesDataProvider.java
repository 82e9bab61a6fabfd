/*
 * Answers questions about rules and rule categories for a service context, using the IRulesService
 * found in that context. The constructor records, for each analyzer that reports static analysis
 * and implements IStaticAnalyzerInfo, the set of rules it has active. getActiveRuleIds keeps rules
 * switched on in the test configuration, drops those that a recorded analyzer does not list, and
 * for metrics rules also requires the threshold flag. Category queries walk parent IDs across the
 * service's category descriptions. When the service is missing, each public method logs a warning
 * and falls back to an empty array, false, null or "unknown".
 */
package com.ellelia.xtest.results.rules;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IStaticAnalyzerInfo;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionProvider;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.configuration.api.rules.RuleType;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class RulesDataProvider {

  private static final String NO_RULE_SERVICE_MESSAGE = "No rule service.";

  private final IRulesService _service;
  private final IParasoftServiceContext _context;
  /**
   * Maps analyzer ID to the rule IDs that analyzer has active; analyzers absent from the map put
   * no restriction on their rules.
   */
  private final Map<String, Set<String>> _filteredActiveRules;

  /**
   * C'tor
   */
  public RulesDataProvider( IParasoftServiceContext context, Collection<IAnalyzerInfo> analyzerInfos ) {
    _service = ServiceUtil.getService( IRulesService.class, context );
    _context = context;
    _filteredActiveRules = new HashMap<String, Set<String>>();
    if(analyzerInfos != null ) {
      IStaticAnalyzerInfo staticAnalyzerInfo;
      // If two infos share an ID, the later one's set replaces the earlier.
      for(IAnalyzerInfo analyzerInfo: analyzerInfos ) {
        staticAnalyzerInfo = getStaticAnalyzerInfo(analyzerInfo);
        if(staticAnalyzerInfo == null ) {
          continue;
        }
        Collection<String> activeRules = staticAnalyzerInfo.getActiveRules();
        // Copied into a HashSet so verifyAnalyzerInfo gets fast membership checks and the
        // analyzer's own collection is not held.
        Set<String> rulesSet = new HashSet<String>();
        rulesSet.addAll( activeRules );
        _filteredActiveRules.put(analyzerInfo.getId(), rulesSet );
      }
    }
  }

  /**
   * Returns IDs of all active rules.
   */
  public String[] getActiveRuleIds() {
    if( _service == null ) {
      Logger.getLogger().warn( NO_RULE_SERVICE_MESSAGE );
      return new String[0];
    }
    // Without a test-configuration context, or with a null configuration, the result is an empty
    // array even though the service exists.
    List<String> result = new ArrayList<String>();
    if( _context instanceof ITestConfigurationServiceContext ) {
      ITestConfigurationServiceContext testConfigContext = (ITestConfigurationServiceContext) _context;
      if( testConfigContext.getTestConfiguration() != null ) {
        ITestConfiguration testConfig = testConfigContext.getTestConfiguration();
        List<IRuleDescription> rules = _service.getRules();
        for( IRuleDescription description : rules ) {
          if( isRuleActive( description, testConfig ) ) {
            result.add( description.getRuleId() );
          }
        }
      }
    }
    return (String[])result.toArray( new String[result.size()] );
  }

  /**
   * Returns IDs of top level categories (rule categories which have no parent category).
   */
  public String[] getTopLevelCategoryIds() {
    if( _service == null ) {
      Logger.getLogger().warn( NO_RULE_SERVICE_MESSAGE );
      return new String[0];
    }

    List<String> result = new ArrayList<String>();
    List<ICategoryDescription> categories = _service.getCategories();
    for( ICategoryDescription description : categories ) {
      // A null parent ID marks a top-level category.
      if( description.getParentId() == null ) {
        result.add( description.getCategoryId() );
      }
    }
    return (String[])result.toArray( new String[result.size()] );
  }

  /**
   * Returns IDs of subcategories for category with given ID.
   */
  public String[] getSubCategoryIds( String sCategoryId ) {
    if( _service == null ) {
      Logger.getLogger().warn( NO_RULE_SERVICE_MESSAGE );
      return new String[0];
    }

    List<String> result = new ArrayList<String>();
    List<ICategoryDescription> categories = _service.getCategories();
    for( ICategoryDescription description : categories ) {
      // Only direct children match; sCategoryId must not be null, since equals is called on it.
      if( sCategoryId.equals( description.getParentId() ) ) {
        result.add( description.getCategoryId() );
      }
    }
    return (String[])result.toArray( new String[result.size()] );
  }

  /**
   * Returns IDs of rules which are in the category specified by given ID.
   * @param sCategoryId category ID
   * @param bRecursive if true rules form subcategories are also included
   */
  public String[] getRuleIds( String sCategoryId, boolean bRecursive ) {
    if( _service == null ) {
      Logger.getLogger().warn( NO_RULE_SERVICE_MESSAGE );
      return new String[0];
    }

    List<String> result = new ArrayList<String>();
    List<IRuleDescription> rules = _service.getRules();
    for( IRuleDescription description : rules ) {

      String categoryId = description.getCategoryId();
      // Direct membership is checked first; the walk below compares only parent IDs, so a rule in
      // the category itself is not added twice.
      if( sCategoryId.equals( categoryId ) ) {
        result.add( description.getRuleId() );
      }
      if( bRecursive ) {
        // Climbs from the rule's category through parent IDs until it finds sCategoryId, reaches a
        // category with no parent, or reaches one the service does not know. Example: a rule in C,
        // where C's parent is B and B's parent is A; asking for A adds the rule when the walk
        // steps from B to A.
        for( String parentCategoryId = categoryId; parentCategoryId != null; ) {
          ICategoryDescription category = _service.getCategory( parentCategoryId );
          parentCategoryId = category != null ? category.getParentId() : null;
          if( parentCategoryId != null && sCategoryId.equals( parentCategoryId ) ) {
            result.add( description.getRuleId() );
            break;
          }
        }
      }
    }

    return (String[])result.toArray( new String[result.size()] );
  }

  /**
   * Returns RuleCategoryData of category with given ID.
   */
  public RuleCategoryData getCategoryData( String sCategoryId ) {
    // The description falls back to "unknown" when there is no service or no such category.
    String sDescription = getCategoryDescription( sCategoryId );
    return new RuleCategoryData( sCategoryId, sDescription );

  }

  /**
   * Returns RuleInfoData of rule with given ID.
   */
  public RuleInfoData getRuleData( String sRuleActualId ) {
    if( _service == null ) {
      Logger.getLogger().warn( NO_RULE_SERVICE_MESSAGE );
      return null;
    }

    IRuleDescription rule = _service.getRule( sRuleActualId );
    // An unknown rule still yields data built from its ID alone, whereas a missing service yields
    // null.
    if( rule == null ) {
      return new RuleInfoData( sRuleActualId );
    }
    return new RuleInfoData( rule );
  }

  /**
   * Returns if quick fix exists for rule which reported given violation. 
   */
  public boolean hasQuickFix( IViolation violation ) {
    // Only rule violations can have a quick fix; a rule the service does not know also gives
    // false.
    if( !( violation instanceof IRuleViolation ) ) {
      return false;
    }
    String sRuleId = ( (IRuleViolation)violation ).getRuleId();
    IRuleDescription description = getRuleDescription( sRuleId );
    if( description == null ) {
      return false;
    }
    return description.hasQuickfix();
  }

  /**
   * Returns if at least one quick fix exists for any rule.
   */
  public boolean hasQuickFixes() {
    if( _service == null ) {
      Logger.getLogger().warn( NO_RULE_SERVICE_MESSAGE );
      return false;
    }

    List<IRuleDescription> rules = _service.getRules();
    for( IRuleDescription description : rules ) {
      if( description.hasQuickfix() ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns IStaticAnalyserInfo from an analyzerInfo or null if not static analyzer info
   */
  private static IStaticAnalyzerInfo getStaticAnalyzerInfo(IAnalyzerInfo analyzerInfo) {
    // An analyzer is returned only if it lists the "static" analysis type and also implements
    // IStaticAnalyzerInfo.
    boolean isStatic = false;
    for( String type : analyzerInfo.getAnalysisTypes() ) {
      if( "static".equals( type ) ) {
        isStatic = true;
        break;
      }
    }
    if( isStatic && analyzerInfo instanceof IStaticAnalyzerInfo ) {
      return (IStaticAnalyzerInfo)analyzerInfo;
    } else {
      return null;
    }
  }

  //////////////////////////////////////////
  // PRIVATE
  //////////////////////////////////////////

  private IRuleDescription getRuleDescription( String sRuleActualId ) {
    if( _service == null ) {
      Logger.getLogger().warn( NO_RULE_SERVICE_MESSAGE );
      return null;
    }

    return _service.getRule( sRuleActualId );
  }

  /**
   * Three checks must pass in order: the property named by the rule ID reads true with
   * Boolean.valueOf, so a missing property means inactive; the analyzer's recorded active set
   * allows the rule; and for metrics-type providers the "<ruleId>.ThresholdEnabled" property is
   * also true.
   */
  private boolean isRuleActive( IRuleDescription description, ITestConfiguration testConfig ) {

    if ( testConfig == null || description == null ) {
      return false;
    }

    // if this rule is select or not
    Properties properties = testConfig.getProperties();
    String sRuleId = description.getRuleId();
    if ( !Boolean.valueOf( properties.getProperty( sRuleId ) )) {
      return false;
    }

    //check analyzer rules
    if(!verifyAnalyzerInfo(description)) {
      return false;
    }
    // metrics rules are active only when their threshold is enabled
    IRuleDescriptionProvider provider = ViolationRuleUtil.findProvider( _service, description.getProviderId() );
    if( provider != null && RuleType.Metrics.equals( provider.getType() ) ) {
      return Boolean.valueOf( properties.getProperty( new StringBuilder( String.valueOf( sRuleId ) ).append( ".ThresholdEnabled" ).toString() ) ).booleanValue();
    }

    return true;
  }

  /**
   * Returns true for analyzers not in the constructor's map, so this filter applies only to the
   * static analyzers supplied at construction.
   */
  private boolean verifyAnalyzerInfo( IRuleDescription description ) {
    String analyzerId = description.getAnalyzerId();
    if(!_filteredActiveRules.containsKey( analyzerId )) {
      return true;
    }
    String ruleId = description.getRuleId();
    Set<String> activeRules = _filteredActiveRules.get(analyzerId);
    return activeRules.contains( ruleId );
  }

  private String getCategoryDescription( String sCategoryId ) {
    if( _service == null ) {
      Logger.getLogger().warn( NO_RULE_SERVICE_MESSAGE );
      return "unknown";
    }
    
    ICategoryDescription category = _service.getCategory( sCategoryId );
    if( category == null ) {
      return "unknown";
    }
    return category.getDescription();
  }

}
