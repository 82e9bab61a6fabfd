/*
 * Answers queries about rules and categories, using the IRulesService found in the service
 * context. The constructor turns the optional analyzer infos into a map from analyzer id to active
 * rule ids. getActiveRuleIds combines that map with the test configuration properties to decide
 * which rules are active. Categories form a tree linked through parent ids, and the category
 * queries walk it. When the service is missing, every public query logs a warning and returns an
 * empty array, false, null or a description of "unknown".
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

public class RulesDataProvider  {

  /**
   * Create a static helper for static analysis results.
   * 
   * @param context service context
   * @param analyzerInfos optional, may be <code>null</code>; controls which rules of which analyzers
   *          can be returned
   */
  public RulesDataProvider( IParasoftServiceContext context, Collection<IAnalyzerInfo> analyzerInfos ) {
    // This may be null, which is why every query checks it first.
    _service = ServiceUtil.getService( IRulesService.class, context );
    _context = context;
    _filteredActiveRules = new HashMap<String, Set<String>>();
    if( analyzerInfos != null ){
      for( IAnalyzerInfo element: analyzerInfos ){
        // Only analyzers that report the "static" analysis type and implement IStaticAnalyzerInfo
        // get an entry, so rules of all other analyzers pass the filter.
        IStaticAnalyzerInfo staticAnalyzerInfo = getStaticAnalyzerInfo(element);
        if(staticAnalyzerInfo ==  null){
          //This analyzer is not a static analyzer.
          continue;
        }

        Collection<String> activeRules = staticAnalyzerInfo.getActiveRules();
        // The active rules are copied into a set for fast contains checks. If two infos share an
        // id, the later one replaces the earlier.
        Set<String> rulesSet = new HashSet<String>();
        rulesSet.addAll(activeRules);
        _filteredActiveRules.put(element.getId(), rulesSet);
      }
    }
  }
  
  /**
   * Returns id of the rules which are enabled by the test configuration.
   */
  public String[] getActiveRuleIds() {
    
    if( _service == null ) {
      Logger.getLogger().warn( NO_RULE_SERVICE_MESSAGE );
      return new String[0];
    }
    
    List<String> result = new ArrayList<String>();

    // Returns an empty array unless the context is a test configuration context with a non-null
    // configuration.
    if( _context instanceof ITestConfigurationServiceContext ) {
      ITestConfigurationServiceContext testConfigContext = (ITestConfigurationServiceContext)_context;
      if( testConfigContext.getTestConfiguration() != null ) {
        ITestConfiguration testConfig = testConfigContext.getTestConfiguration();
        List<IRuleDescription> rules = _service.getRules();
        for( IRuleDescription description: rules ) {
          if( isRuleActive( description, testConfig ) ) {
            result.add( description.getRuleId() );
          }
        }
      }
    }

    return result.toArray( new String[result.size()] );
  }

  /**
   * Returns id of top-level categories.
   */
  public String[] getTopLevelCategoryIds() {
    if( _service == null ) {
      Logger.getLogger().warn( NO_RULE_SERVICE_MESSAGE );
      return new String[0];
    }

    List<String> result = new ArrayList<String>();

    List<ICategoryDescription> categories = _service.getCategories();
    for( ICategoryDescription description: categories ) {
      // A category with a null parent id counts as top-level.
      if( description.getParentId() == null ) {
        result.add( description.getCategoryId() );
      }
    }
    return result.toArray( new String[result.size()] );
  }

  /**
   * Returns id of the direct subcategories of category (does not return
   * recursively for all children of direct subcategories).
   */
  public String[] getSubCategoryIds( String sCategoryId ) {

    if( _service == null ) {
      Logger.getLogger().warn( NO_RULE_SERVICE_MESSAGE );
      return new String[0];
    }

    List<String> result = new ArrayList<String>();

    List<ICategoryDescription> categories = _service.getCategories();
    for( ICategoryDescription description: categories ) {
      // sCategoryId must be non-null, because equals is called on it.
      if( sCategoryId.equals( description.getParentId() ) ) {
        result.add( description.getCategoryId() );
      }
    }
    return result.toArray( new String[result.size()] );
  }
  
  public String[] getRuleIds( String sCategoryId, boolean bRecursive ){
    if( _service == null ) {
      Logger.getLogger().warn( NO_RULE_SERVICE_MESSAGE );
      return new String[0];
    }
    List<String> result = new ArrayList<String>();
    List<IRuleDescription> rules = _service.getRules();
    for( IRuleDescription description : rules ){
      // A rule whose own category matches is added directly. With bRecursive, a rule in any
      // descendant category is also added, at most once per rule because of the break. For
      // example, if rule R is in C, C's parent is B and B's parent is A, then getRuleIds("A",
      // true) walks C to B, then B to A, and adds R. getRuleIds("A", false) does not add it.
      String categoryId = description.getCategoryId() ;
      if(sCategoryId.equals( categoryId) ){
        result.add( description.getRuleId() );
      }
      
      if(bRecursive){
        String parentCategoryId = categoryId;
        do{
          if(parentCategoryId == null){
            break;
          }
          
          ICategoryDescription category = _service.getCategory( parentCategoryId );
          // A category missing from the service ends the walk.
          parentCategoryId = (category != null) ? category.getParentId() : null;

          if(parentCategoryId != null && sCategoryId.equals( parentCategoryId )){
            result.add( description.getRuleId() );
            break;
          }
        }while(true);
      }
    }
    return result.toArray( new String[result.size()] );
  }
  
  public RuleCategoryData getCategoryData( String sCategoryId ) {
    String sDescription = getCategoryDescription( sCategoryId );
    return new RuleCategoryData( sCategoryId, sDescription );
  }

  /**
   * Return data for the rules. Function can return a dummy information.
   * @param sRuleActualId actual id of the rule
   */
  public RuleInfoData getRuleData( String sRuleActualId ) {

    if( _service == null ) {
      Logger.getLogger().warn( NO_RULE_SERVICE_MESSAGE );
      return null;
    }

    // An unknown rule id still gets a RuleInfoData built from the id alone. A null is returned
    // only when the service is missing.
    IRuleDescription rule = _service.getRule( sRuleActualId );
    if( rule == null ) {
      return new RuleInfoData( sRuleActualId );
    }
    else {
      return new RuleInfoData( rule );
    }
  }

  /**
   * Returns false for results that are not rule violations and for rule ids the service doesn't
   * know.
   */
  public boolean hasQuickFix( IViolation violation ) {

    if( ! (violation instanceof IRuleViolation) ) {
      return false;
    }

    String sRuleId = ((IRuleViolation)violation).getRuleId();
    IRuleDescription description = getRuleDescription( sRuleId );
    if( description == null ) {
      return false;
    }

    return description.hasQuickfix();
  }

  public boolean hasQuickFixes() {
    if( _service == null ) {
      Logger.getLogger().warn( NO_RULE_SERVICE_MESSAGE );
      return false;
    }

    List<IRuleDescription> rules = _service.getRules();
    for( IRuleDescription description: rules ) {
      if( description.hasQuickfix() ) {
        return true;
      }
    }

    return false;
  }

  ////////////////////////////////////////////////////////////////////////////
  // privates
  ////////////////////////////////////////////////////////////////////////////

  private static IStaticAnalyzerInfo getStaticAnalyzerInfo(IAnalyzerInfo analyzerInfo )
  {
    // The analyzer must both list "static" among its analysis types and implement
    // IStaticAnalyzerInfo. Otherwise null is returned.
    boolean isStatic = false;
    for( String type: analyzerInfo.getAnalysisTypes() ){
      if("static".equals( type )){
        isStatic = true;
        break;
      }
    }
    if(isStatic && analyzerInfo instanceof IStaticAnalyzerInfo){
      return (IStaticAnalyzerInfo) analyzerInfo;
    }
    return null;
  }
  
  private IRuleDescription getRuleDescription( String sRuleActualId ) {

    if( _service == null ) {
      Logger.getLogger().warn( NO_RULE_SERVICE_MESSAGE );
      return null;
    }

    return _service.getRule( sRuleActualId );
  }

  /**
   * Active means three things: the property named by the rule id is "true" (Boolean.valueOf treats
   * a missing property as false); the analyzer filter allows the rule; and, for rules of a Metrics
   * provider, the "<ruleId>.ThresholdEnabled" property is also "true". For example, a metrics rule
   * with only its id property set to true is inactive.
   */
  private boolean isRuleActive( IRuleDescription description, ITestConfiguration testConfig ) {
    if( testConfig == null || description == null ) {
      return false;
    }
    // core
    Properties properties = testConfig.getProperties();
    String sRuleId = description.getRuleId();
    if( !Boolean.valueOf( properties.getProperty( sRuleId ) ) ) {
      return false;
    }
    if( !verifyAnalyzerInfo(description) ){
      return false;
    }
    
    // metrics
    IRuleDescriptionProvider provider = ViolationRuleUtil.findProvider( _service, description.getProviderId() );
    if( provider != null && RuleType.Metrics.equals( provider.getType() ) ) {
      return Boolean.valueOf( properties.getProperty( sRuleId + ".ThresholdEnabled" ) );
    }
    return true;
  }

  /**
   * Analyzers with no entry in the map are not filtered, so a constructor given null analyzer
   * infos lets every rule pass.
   */
  private boolean verifyAnalyzerInfo(IRuleDescription description ) {
    String analyzerId = description.getAnalyzerId();
    if(!_filteredActiveRules.containsKey(analyzerId)){
      return true;
    }
    String ruleId = description.getRuleId();
    Set<String> activeRules = _filteredActiveRules.get(analyzerId);
    return activeRules.contains(ruleId);
  }

  ////////////////////////////////////////////////////////////////////////////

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

  private static final String NO_RULE_SERVICE_MESSAGE = "No rule service.";

  private final IRulesService _service;
  private final IParasoftServiceContext _context;
  /**
   * Analyzer id mapped to the rule ids that analyzer reports as active. It is filled only in the
   * constructor.
   */
  private final Map<String, Set<String>> _filteredActiveRules;
}
