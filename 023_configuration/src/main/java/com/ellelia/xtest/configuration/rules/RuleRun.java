package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleRun;

import java.util.List;
import java.util.Map;

/**
 * Pairs a group of rules with the parameter values they share for one run.
 */
public class RuleRun implements IRuleRun {

   private final List<IRuleDescription> _rulesWithCommonProperties;
   /**
    * {parameterId: value} map
    */
   private final Map<String, String> _commonProperties;

   /**
    * @param rulesWithCommonProperties
    * @param commonProperties parameterIds are simple ids
    */
   public RuleRun( List<IRuleDescription> rulesWithCommonProperties, Map<String, String> commonProperties ) {
      // The list and map are stored as given, not copied, so later changes by the caller show
      // through the getters.
      _rulesWithCommonProperties = rulesWithCommonProperties;
      _commonProperties = commonProperties;
   }

   /**
    * @return the list of rules to be run
    */
   @Override
   public List<IRuleDescription> getRules() {
      return _rulesWithCommonProperties;
   }

   /**
    * {parameterId: value} map with values of parameters common to all rules returned by {@link #getRules()}.
    * 
    * @return all common run parameters
    */
   public Map<String, String> getParameters() {
      return _commonProperties;
   }

}
