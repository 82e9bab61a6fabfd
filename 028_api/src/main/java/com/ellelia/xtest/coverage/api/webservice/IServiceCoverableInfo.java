/*
 * Attributed result listing coverable services, with a flag for whether services come from the
 * tests.
 */
package com.ellelia.xtest.coverage.api.webservice;

import com.ellelia.xtest.results.api.IAttributedResult;

import java.util.List;

public interface IServiceCoverableInfo extends IAttributedResult {
   boolean useServicesFromTests();
   List<ICoverableService> getServices();
}
