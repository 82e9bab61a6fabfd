package com.ellelia.xtest.configuration.api.rules;

import com.ellelia.xtest.configuration.api.rules.mapping.IRuleMap;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Central access point for rules, categories, providers, mappings and deprecations, created
 * through the nested Factory.
 */
public interface IRulesService extends IParasoftService {

  List<IRuleDescription> getRules();

  /**
   * Returns only the rules that belong to the given group.
   */
  List<IRuleDescription> getRules( String group );

  /**
   * Looks up one rule by its id.
   */
  IRuleDescription getRule( String ruleId );

  List<ICategoryDescription> getCategories();

  ICategoryDescription getCategory( String catId );

  List<IRuleDescriptionProvider> getProviders();

  IRuleMap getRuleMap();

  List<IDeprecatedRuleDescription> getDeprecatedRules();

  /**
   * Returns a new validator on each call rather than a shared one.
   */
  IRulesValidator newValidator();

  /**
   * @param options properties typically from a user's *.properties file
   * @return runs of rules that satisfy the given settings, reducing the collection to compensate for aliasing
   */
  List<IUnifiedRule> getUnifiedRules(Properties options);

  /**
   * Returns the ids that a suppression of the given id also covers.
   */
  List<String> getSuppressionEquivalents(String suppressionId);

  /**
   * Dump rules either for the whole service or for one collection.
   * 
   * @param collectionRules All servable rule descriptions. If null, use getRules().
   * @param outputFile dump destination
   * @param indexFile optional map of positions in output file
   * @throws IOException
   */
  void dump( Collection<IRuleDescription> collectionRules, File outputFile, File indexFile ) throws IOException;

  /**
   * Dump suppressions of equivalent rules.
   * 
   * @throws IOException
   */
  void dumpSuppressionEquivalents( Properties properties, File outputFile ) throws IOException;

  interface Factory extends IParasoftServiceFactory<IRulesService, IParasoftServiceContext> {}
}
