package com.ellelia.xtest.testimpact.dto;

/**
 * Pairs the parsed report with the status DTO derived from it. Both may be null, and nothing here
 * checks them.
 */
public class ProcessedDTO implements IProcessedDTO {

  private IReportDTO _reportDTO = null;
  private IModifiedDTO _modifiedDTO = null;

  /**
   * Creates DTO with necessary reports and statistics for further processing.
   * 
   * @param reportDTO - general report with motivations for every test and test data
   * @param modifiedDTO - special user-friendly DTO that generates from report on the
   *          fly and contains status of resources and tests
   */
  public ProcessedDTO( IReportDTO reportDTO, IModifiedDTO modifiedDTO ) {
    _reportDTO = reportDTO;
    _modifiedDTO = modifiedDTO;
  }

  @Override
  public IModifiedDTO getModifiedDTO() {
    return _modifiedDTO;
  }

  /**
   * Either part may be swapped after construction, so callers should not cache the result of an
   * earlier getter.
   */
  public void setModifiedDTO( IModifiedDTO modifiedDTO ) {
    _modifiedDTO = modifiedDTO;
  }

  @Override
  public IReportDTO getReportDTO() {
    return _reportDTO;
  }

  public void setReportDTO( IReportDTO reportDTO ) {
    _reportDTO = reportDTO;
  }


}
