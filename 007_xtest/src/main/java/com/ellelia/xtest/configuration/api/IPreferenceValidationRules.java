package com.ellelia.xtest.configuration.api;

import com.ellelia.xtest.services.api.IParasoftService;

import java.util.Properties;

/**
 * Provides the rules validating the values of the preferences (settings), and their messages.
 */
public interface IPreferenceValidationRules extends IParasoftService {

  /**
   * @param preferences the preferences to validate
   * @return validation rules: key - preference key, value - rule
   */
  Properties getRules( Properties preferences );

  /**
   * @param preferences the preferences to validate
   * @return messages of the rules: key - preference key, value - message
   */
  Properties getMessages( Properties preferences );
}
