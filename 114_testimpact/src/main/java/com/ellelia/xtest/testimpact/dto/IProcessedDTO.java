package com.ellelia.xtest.testimpact.dto;

/**
 * Pairs report data with modification data so both can be printed together.
 */
public interface IProcessedDTO extends com.ellelia.xtest.testimpact.api.IProcessedDTO
{
	/**
	 * @return DTO with required data connected with actual report and coverage
	 * information
	 */
	IModifiedDTO getModifiedDTO();
	
	/**
	 * @return DTO with required data connected with data collected from build
	 */
	IReportDTO getReportDTO();
}
