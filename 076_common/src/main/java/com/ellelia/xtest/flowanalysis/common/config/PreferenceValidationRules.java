/*
 * Supplies validation rules for Flow Analysis preferences: one pattern-keyed rule and an empty
 * message set.
 */
package com.ellelia.xtest.flowanalysis.common.config;

import com.ellelia.xtest.configuration.api.IPreferenceValidationRules;

import java.util.Properties;

/**
 * Sets rules for validation of Flow Analysis options.
 */
public class PreferenceValidationRules implements IPreferenceValidationRules {

   /**
    * {@inheritDoc}
    */
   public Properties getRules(Properties prefs) {
      Properties rules = new Properties();

      // The escaped backslash makes the regex dot literal, so the pattern matches names starting
      // with "flowanalysis." followed by anything.
      rules.setProperty("$REGEXP{flowanalysis\\..*}", "$ANY");

      return rules;
   }

   /**
    * {@inheritDoc}
    */
   public Properties getMessages(Properties prefs) {
      Properties messages = new Properties();

      // Both methods ignore prefs.
      return messages;
   }

}
