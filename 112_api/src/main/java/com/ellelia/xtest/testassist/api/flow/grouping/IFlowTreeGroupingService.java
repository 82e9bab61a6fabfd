/*
 * Service that turns a sequence of method calls into a sequence of grouping results.
 */
package com.ellelia.xtest.testassist.api.flow.grouping;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.testassist.api.flow.MethodCall;

public interface IFlowTreeGroupingService extends IParasoftService
{
	IGroupingResult<MethodCall>[] groupCalls(MethodCall[] calls);

}
