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
 * Service for managing rule descriptions and rule collection.
 */
public interface IRulesService extends IParasoftService
{
  /**
   * Returns a list of rules which are provided by this plug-in.
   * @return list of rules.
   */
  public List<IRuleDescription> getRules();

  /**
   * Returns a list of rules (as per {@link #getRules()}) which belongs to specified category
   * (see {@link IRuleDescription#getCategory()}).
   * @param sCategory category of rules.
   * @return list of rules.
   */
  public List<IRuleDescription> getRules( String sCategory );

  /**
   * Returns rule description of a rule which is provided by the XTest plugin, 
   * null if rule description of the given rule id is not contained.
   * 
   * @param sRuleId id of the rule
   * @return rule description.
   */
  public IRuleDescription getRule( String sRuleId );

  /**
   * Returns list of known categories.
   * @return list of known categories.
   */
  public List<ICategoryDescription> getCategories();

  /**
   * Returns category with given id or null if such category is not known. 
   * @param sId ID of category being searched.
   * @return category object or null if category was not found.
   */
  public ICategoryDescription getCategory( String sId );

  /**
   * Returns list of available rule description providers.
   * @return list of rule description providers.
   */
  public List<IRuleDescriptionProvider> getProviders();

  /**
   * Returns locale-independent (english) rule map.
   * @return rule map.
   */
  public IRuleMap getRuleMap();

  /**
   * Returns list of deprecated rules (rules which were accessible some time ago, but they are no longer accessible).
   * @return list of deprecated rules.
   */
  public List<IDeprecatedRuleDescription> getDeprecatedRules();

  /**
   * Returns rule validator.
   * @return rule validator.
   */
  public IRulesValidator newValidator();

  /**
   * Dumps rule descriptions to a configuration file in XML format.
   * @param rules list of rule descriptions to be dumped.
   * @param dumpFile file to save the rules to.
   * @param templateDumpFile file to be used as template for creating the dump file.
   * @throws IOException in case of I/O error during dump file creation
   */
  public void dump( Collection<IRuleDescription> rules, File dumpFile, File templateDumpFile )
      throws IOException;

  /**
   * Returns list of Unified Rules specified in given properties.
   * @param prop properties from which Unified Rules should be read.
   * @return Unified Ruleset to be used based on current properties.
   */
  public List<IUnifiedRule> getUnifiedRules( Properties prop );

  /**
   * Factory type for obtaining IRulesService instances through the service framework. It adds no
   * members of its own and only fixes the type parameters: the service type is IRulesService and
   * the context is IParasoftServiceContext. Code that looks the rules service up by factory type
   * depends on this nested interface, so it must keep its name and stay nested in IRulesService.
   * Changing either generic argument alters what every registered factory has to produce.
   */
  public interface Factory extends IParasoftServiceFactory<IRulesService,IParasoftServiceContext>
  {
  }
}
