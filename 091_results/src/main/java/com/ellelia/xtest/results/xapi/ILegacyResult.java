package com.ellelia.xtest.results.xapi;

import com.ellelia.xtest.results.api.IResult;

/**
 * A result carrying the id assigned when it was imported.
 */
public interface ILegacyResult extends IResult {

	/**
	 * Returns result id assigned during import of result. 
	 * If result comes from session, id will be null
	 * @return result id
	 */
	public String getResultId();
}
