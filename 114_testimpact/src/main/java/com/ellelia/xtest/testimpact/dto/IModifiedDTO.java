package com.ellelia.xtest.testimpact.dto;

import com.ellelia.xtest.testimpact.reports.resource.Resource;

import java.util.List;
import java.util.Set;

/**
 * Modification data written by DTOStampPrinter after the report data.
 */
public interface IModifiedDTO extends com.ellelia.xtest.testimpact.api.IModifiedDTO
{
	/**
	 * @return all resources that were modified
	 */
	List<Resource> getModifiedResources();
	
	/**
	 * @return all modified resources that were test related, note
	 * that test means test or suite
	 */
	List<Resource> getModifiedTestResources();
	
	/**
	 * @return all modified resources that were suite related
	 */
	List<Resource> getModifiedSuiteResources();
	
	/**
	 * @return ids of tests that are related to modified methods
	 */
	Set<String> getModifiedRelatedTests();
	
	/**
	 * @return test resources that were selected as affected by changes
	 */
	List<Resource> getAffectedTestResources();
}
