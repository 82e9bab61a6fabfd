package com.ellelia.xtest.scope.internal.settings;

import com.ellelia.xtest.scope.IAnalyzeZoneSettings;

/**
 * Interface for classes which provide Scope Processor Settings.
 */
public interface IScopeProcessorSettings {
  
  /**
   * Returns literal filtering settings.
   */
  public ILiteralFilteringSettings getLiteralFilteringSettings();
  
  /**
   * Returns state filtering settings.
   */
  public IStateFilteringSettings getStateFilteringSettings();
  
  /**
   * Returns analyze zone settings.
   */
  public IAnalyzeZoneSettings getAnalyzeZoneSettings();
  
}
