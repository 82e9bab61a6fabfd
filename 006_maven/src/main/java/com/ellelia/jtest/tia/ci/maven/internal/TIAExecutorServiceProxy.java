/*
 * Adapts an arbitrary service object to ITIAExecutorService by finding and invoking its public
 * callGetIncludesExcludes method through reflection. Each call repeats the lookup, passes every
 * argument straight through, and logs a missing method or failed invocation as a warning,
 * returning an empty array.
 */
package com.ellelia.jtest.tia.ci.maven.internal;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;

class TIAExecutorServiceProxy implements ITIAExecutorService {

	private final Object _serviceInstance;
	private final Log _log;
	
	TIAExecutorServiceProxy(Object serviceInstance, Log log) {
		this._serviceInstance = serviceInstance;
		this._log = log;
	}
	
	@Override
	public Object[] callGetIncludesExcludes(String sCoverageFile, String sRootDir, String sTestFile, MavenProject project,
			File jtestHome, File[] settingsList, boolean runModifiedTests, boolean runFailedTests,
			boolean test) throws MojoExecutionException {
		// The lookup matches on name only, so with several overloads the first one getMethods
		// reports is used.
		Method method = findMethod();
		if(method == null) {
			_log.warn("callGetIncludesExcludes method was not found!");
			return new Object[0];
		}
		Object invoke = new Object[0];
		try {
			invoke = method.invoke(_serviceInstance, sCoverageFile, sRootDir, sTestFile, project, jtestHome, settingsList, runModifiedTests, runFailedTests, test);
		} catch (IllegalAccessException | InvocationTargetException e) {
			_log.warn(e);
		}
		return (Object[]) invoke;
	}
	
	private Method findMethod() {
		// getMethods lists only public methods, inherited ones included.
		Method[] methods = _serviceInstance.getClass().getMethods();
		for(Method method : methods) {
			if(method.getName().equals("callGetIncludesExcludes")) { //$NON-NLS-1$
				return method;
			}
		}
		return null;
	}
}
