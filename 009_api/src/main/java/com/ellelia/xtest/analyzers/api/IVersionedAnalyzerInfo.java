/*
 * Adds a result version to analyzer information: a fixed record of result id, version and data
 * version.
 */
package com.ellelia.xtest.analyzers.api;

public interface IVersionedAnalyzerInfo extends IAnalyzerInfo
{
  static public class AnalyzerResultVersion {
    public final String dataVersion;
    public final String version;
    public final String resultId; 
    
    /**
     * Arguments go id, version, dataVersion, which is not the order the fields are declared in.
     */
    public AnalyzerResultVersion(String id, String version, String dataVersion) {
      this.resultId = id;
      this.version = version;
      this.dataVersion = dataVersion;
    }
  }
  
  
  public AnalyzerResultVersion getResultVersion(); 
}
