package com.ellelia.jtest.controller.internal.filters;

import com.ellelia.jtest.context.api.IFile;

public class ResourceFilter extends AbstractFilter<IFile> {
	/**
	 * Matcher for resource patterns
	 */
	private final IMatcher _matcher = StandardMatcher.getInstance();

	/**
	 * In scope only when matched; without patterns nothing is scoped, and nothing is counted as
	 * excluded.
	 */
	@Override
	public boolean isScoped( IFile source ) {
		return matches( source );
	}

	@Override
	protected String getFlagName() {
		return "jtest.resource"; //$NON-NLS-1$
	}

	@Override
	protected void initPatterns(String[] asPatterns) {
		Matchers.initMatcher(asPatterns, _matcher);

	}

	@Override
	protected boolean matches( IFile objectToMatch ) {

		/**
		 * Pattern that matters here is constructed as project name
		 * plus the project relative path of the resource
		 */

		String sPathToPattern = objectToMatch.getProjectName() + "/" + objectToMatch.getProjectRelativePath(); //$NON-NLS-1$

		return _matcher.matches( sPathToPattern );
	}

}
