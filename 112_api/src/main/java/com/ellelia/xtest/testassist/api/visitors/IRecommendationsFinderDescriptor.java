package com.ellelia.xtest.testassist.api.visitors;

/**
 * Describes one finder for the preference page and creates finder instances bound to a results
 * collector. The id should stay stable because it identifies the finder.
 */
public interface IRecommendationsFinderDescriptor {

  /**
   * Returns ID used to identify this visitor.
   */
  public String getId();

  /**
   * Returns name that is shown for user in Test Assistant preference page.
   */
  public String getName();

  /**
   * Returns <code>true</code> when visitor works base on tracing data, this will be
   * not collected when Test Assistant will not be used.
   */
  public boolean isTracingData();

  /**
   * Returns whether visitor should be enabled by default.
   */
  public boolean isEnabledByDefault();

  /**
   * Returns <code>true</code> when visitor should be visible in Test Assistant Preference UI
   */
  public boolean showInPreferences();

  /**
   * Creates instance of finder.
   */
  public IRecommendationsFinder createFinder( IVisitorResultsCollector collector );

}
