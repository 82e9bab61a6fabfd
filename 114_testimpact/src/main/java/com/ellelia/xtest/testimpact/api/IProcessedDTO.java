/*
 * Analysis result pairing modified-resource data with the report's data.
 */
package com.ellelia.xtest.testimpact.api;

public interface IProcessedDTO {

  public IModifiedDTO getModifiedDTO();
  
  public IReportDTO getReportDTO();
  
  
}
