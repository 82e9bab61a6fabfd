package com.ellelia.jtest.controller.api.analyzers;

import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;
import com.ellelia.jtest.controller.api.run.IValidator;
import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Provides the validators of the settings of the selected features (coding standards, ...).
 */
public interface ICodingStandardsValidatorService extends IParasoftService {

  /**
   * Returns the validators for the settings held by the given application context.
   */
  IValidator[] getValidators( IJtestApplicationContext context );
}
