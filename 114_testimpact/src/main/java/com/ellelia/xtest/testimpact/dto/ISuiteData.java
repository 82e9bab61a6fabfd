/*
 * Suite record type: id-derived data plus a one-line stamp.
 */
package com.ellelia.xtest.testimpact.dto;

public interface ISuiteData extends IData, IStamp
{
	
}
