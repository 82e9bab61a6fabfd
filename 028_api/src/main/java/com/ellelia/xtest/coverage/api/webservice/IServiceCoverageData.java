/*
 * Attributed result linking a test id to an endpoint, an operation and a service descriptor, with
 * a flag for pen-test-tool runs.
 */
package com.ellelia.xtest.coverage.api.webservice;

import com.ellelia.xtest.results.api.IAttributedResult;

public interface IServiceCoverageData extends IAttributedResult {

   String getTestId();

   String getEndpoint();

   String getOperation();

   ICoverableService getServiceDescriptor();

   boolean isPenTestToolRun();
}
