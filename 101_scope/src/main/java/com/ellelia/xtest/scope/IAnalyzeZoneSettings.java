/*
 * Declares only getters: start and end marker arrays plus two boolean flags, with no behavior.
 */
package com.ellelia.xtest.scope;

/**
 * Settings for analysis zone filter. 
 */
public interface IAnalyzeZoneSettings {
  
  String[] getStartZoneMarkers();
  
  String[] getEndZoneMarkers();
  
  boolean isAnalyzeZoneEnabled();
  
  boolean skipAnalysisForNotMarkedFiles();

}
