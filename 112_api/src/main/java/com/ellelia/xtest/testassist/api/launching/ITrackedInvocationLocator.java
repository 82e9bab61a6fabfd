/*
 * Finds the tracked method invocation for a model method, then, for that invocation within a model
 * unit, returns a map entry of two strings for the monitored calls; the first lookup may throw
 * TestClassProviderException.
 */
package com.ellelia.xtest.testassist.api.launching;

import com.ellelia.xtest.testassist.api.model.IModelMethod;
import com.ellelia.xtest.testassist.api.model.IModelUnit;
import com.ellelia.xtest.testassist.api.syntaxtree.expression.IXMethodInvocation;
import com.ellelia.xtest.testassist.api.testgen.TestClassProviderException;

import java.util.Map;

public interface ITrackedInvocationLocator {

    public IXMethodInvocation getTrackedInvocation( IModelMethod mtd ) throws TestClassProviderException;

    public Map.Entry<String, String> getMonitoredCalls( IXMethodInvocation trackedInvocation, IModelUnit mUnit );
}
