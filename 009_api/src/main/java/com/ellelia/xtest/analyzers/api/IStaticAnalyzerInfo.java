package com.ellelia.xtest.analyzers.api;

import java.util.Collection;

/**
 * Provides information for the Static analyzer
 */
public interface IStaticAnalyzerInfo extends IAnalyzerInfo
{
  /**
   * Gets identifiers of all active rules.
   */
  public Collection<String> getActiveRules();
}
