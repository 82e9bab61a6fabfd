/*
 * Pairs the report-stage result with the modification-stage result.
 */
package com.ellelia.jtest.tiacmd.dto;

public interface IProcessedDTO
{
  public IModifiedDTO getModifiedDTO();
  public IReportDTO getReportDTO();
}
