package com.ellelia.xtest.testassist.api.visitors.base;

import com.ellelia.xtest.testassist.api.visitors.IRecommendationsFinderDescriptor;

/**
 * Base descriptor with defaults: no tracing data, disabled by default, and shown in preferences.
 */
public abstract class AbstractRecommendationsFinderDescriptor implements IRecommendationsFinderDescriptor {

  /**
   * Return <code>false</code> by default, overwrite if you need other semantic.
   */
  @Override
  public boolean isTracingData() {
    return false;
  }

  /**
   * Return <code>false</code> by default, overwrite if you need other semantic.
   */
  @Override
  public boolean isEnabledByDefault() {
    return false;
  }

  /**
   * Return <code>true</code> by default, overwrite if you need other semantic.
   */
  @Override
  public boolean showInPreferences() {
    return true;
  }

  /**
   * Whether finder is configured properly and can be shown; <code>true</code> by default.
   */
  public boolean isConfigured() {
    return true;
  }
}
