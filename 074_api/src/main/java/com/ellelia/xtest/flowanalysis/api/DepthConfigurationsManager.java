/*
 * Static lookup from the depth-of-analysis preference to one of five fixed
 * AnalysisDepthConfiguration entries; getCurrent reads the preference value and delegates to
 * getByPosition.
 */
package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.flowanalysis.api.preferences.IFAPreferences;
import com.ellelia.xtest.flowanalysis.common.dev.UTLoggerWrapper;

public final class DepthConfigurationsManager
{
  private DepthConfigurationsManager()
  {
    
  }
  
  /**
   * Valid positions are 0 to 4; for example position 3 yields path length 100 with up to 2000
   * paths, while -1 or 5 logs a warning and returns null, so callers must handle null.
   */
  public static AnalysisDepthConfiguration getByPosition(int position)
  {
    if (position >= 0 && position < _ANALYSIS_DEPTH_CONFIGURATIONS.length)
    {
      return _ANALYSIS_DEPTH_CONFIGURATIONS[position];
    }
    else
    { 
      UTLoggerWrapper.warn(Logger.INSTANCE.getParasoftLogger(), "No analysis depth configuration exists for the position: " + position);
      return null;
    }
  }
  
  public static AnalysisDepthConfiguration getCurrent(IFAPreferences properties)
  {
    return getByPosition(properties.getDepthOfAnalysis());
  }
  
  // indexed by the depth of analysis preference
  private static final AnalysisDepthConfiguration[] _ANALYSIS_DEPTH_CONFIGURATIONS = new AnalysisDepthConfiguration[] 
  {
    new AnalysisDepthConfiguration(20,20),
    new AnalysisDepthConfiguration(40,40),
    new AnalysisDepthConfiguration(100,100),
    new AnalysisDepthConfiguration(100,2000),
    new AnalysisDepthConfiguration(350,5000)
  };
  
}
