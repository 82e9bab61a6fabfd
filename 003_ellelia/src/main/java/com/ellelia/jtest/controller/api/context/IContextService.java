package com.ellelia.jtest.controller.api.context;

import com.ellelia.jtest.context.api.IPath;
import com.ellelia.jtest.context.api.ITestingContext;
import com.ellelia.jtest.context.api.ITree;
import com.ellelia.jtest.context.api.exceptions.ContextServiceException;
import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;
import com.ellelia.jtest.controller.api.exceptions.ExitCodeException;
import com.ellelia.xtest.services.api.IParasoftService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Context service for core operations with Jtest context.
 */
public interface IContextService extends IParasoftService {

	/**
	 * Returns the classpath entries resolved from the given application context. Failures surface
	 * either as a context service error or as an exit code request for command line runs; both are
	 * declared, so callers must handle each separately.
	 */
	public Set<IPath> getClasspath(IJtestApplicationContext context) throws ContextServiceException, ExitCodeException;

	/**
	 * Returns {@link ITestingContext} instance based on preferences.
	 * @param prefs application context
	 * @return {@link ITestingContext}
	 * @throws ContextServiceException 
	 * @throws ExitCodeException 
	 */
	public @Nonnull ITestingContext getTestingContext(@Nonnull IJtestApplicationContext prefs) throws ContextServiceException, ExitCodeException;

	/**
	 * Returns testing context tree based on preferences.
	 * @param prefs application context
	 * @return context tree
	 * @throws ContextServiceException
	 * @throws ExitCodeException
	 * @see ITestingContext#getContext()
	 */
	public @Nonnull ITree getContext(@Nonnull IJtestApplicationContext prefs) throws ContextServiceException, ExitCodeException;

	/**
	 * Creates a simple classpath file.
	 */
	public String createSimpleClasspathFile(
			@Nonnull String projectName, 
			String project_work,
			String base,
			String sources,
			List<String> classpathList,
			List<String> libraries,
			String encoding,
			Map<String, Set<String>> attributes,
			String cpxRef
			) throws Exception;

	/** Cleanup all temporary resources */
	void cleanup();

}
