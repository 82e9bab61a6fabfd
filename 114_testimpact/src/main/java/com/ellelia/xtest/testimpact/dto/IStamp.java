package com.ellelia.xtest.testimpact.dto;

/**
 * Implemented by anything DTOStampPrinter writes as a record line.
 */
public interface IStamp
{
	/**
	 * @return single line that gives a summary with information about element
	 * state.
	 */
	String getStamp();
}
