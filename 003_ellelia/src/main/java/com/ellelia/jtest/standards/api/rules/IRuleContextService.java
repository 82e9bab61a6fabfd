package com.ellelia.jtest.standards.api.rules;

import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Holds the data the rules share during a run.
 */
public interface IRuleContextService extends IParasoftService {

  /**
   * Releases the data collected for the rules, at the end of a run.
   */
  void cleanContext();
}
