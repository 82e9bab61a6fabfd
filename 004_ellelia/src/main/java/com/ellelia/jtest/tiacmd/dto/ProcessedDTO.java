/*
 * Bundles the report and modification results. The constructor and setters store the given
 * references as they are, including null.
 */
package com.ellelia.jtest.tiacmd.dto;

public class ProcessedDTO implements IProcessedDTO
{
  private IReportDTO _reportDTO = null;
  private IModifiedDTO _modifiedDTO = null;

  public ProcessedDTO(final IReportDTO reportDTO, final IModifiedDTO modifiedDTO)
  {
    this._reportDTO = reportDTO;
    this._modifiedDTO = modifiedDTO;
  }

  @Override
  public IModifiedDTO getModifiedDTO()
  {
    return _modifiedDTO;
  }

  /**
   * Replacing either part after construction changes what later getters return for every holder of
   * this object.
   */
  public void setModifiedDTO(final IModifiedDTO modifiedDTO)
  {
    this._modifiedDTO = modifiedDTO;
  }

  @Override
    public IReportDTO getReportDTO()
  {
    return _reportDTO;
  }

  public void setReportDTO(final IReportDTO reportDTO)
  {
    this._reportDTO = reportDTO;
  }
}
