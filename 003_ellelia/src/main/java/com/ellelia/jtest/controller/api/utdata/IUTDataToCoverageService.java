/*
 * Declares a service that takes either test results or a collection of testable inputs and exposes
 * a map from ids to insertion-ordered sets of test nodes.
 */
package com.ellelia.jtest.controller.api.utdata;

import com.ellelia.jtest.context.api.ITestResult;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

public interface IUTDataToCoverageService extends IParasoftService{
    public String getPreIdForTest(String paramString1, String paramString2);
    public void processInput(ITestResult paramITestResult);
    public Map<String, LinkedHashSet<ITestNode>> getMappedIdToNode();

    void processInput(Collection<? extends ITestableInput> files);
    
    /**
     * Lets the service framework create this service from the generic service context.
     */
    public interface Factory extends IParasoftServiceFactory<IUTDataToCoverageService, IParasoftServiceContext> {}
    
}
