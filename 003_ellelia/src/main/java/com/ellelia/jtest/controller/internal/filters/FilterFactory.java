/*
 * Chooses the execution filter from a test configuration property. When the property parses as
 * true, only ITestResult instances are kept; otherwise every file is rejected. Both nested filters
 * report themselves as always enabled and count the files they reject.
 */
package com.ellelia.jtest.controller.internal.filters;

import com.ellelia.jtest.context.api.IExcludeFilter;
import com.ellelia.jtest.context.api.IFile;
import com.ellelia.jtest.context.api.ITestResult;
import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;

/**
 * Factory returning implementations of already defined exclude filters.
 */
public class FilterFactory {
	/**
	 * Rejects every file passed to it and counts each call.
	 */
	private static final class AllRejectingFilter implements IExcludeFilter<IFile> {
		private int _excluded = 0;

		@Override
		public int getNumberOfExcluded() {
			return _excluded;
		}

		@Override
		public boolean isEnabled() {
			//always enabled
			return true;
		}

		@Override
		public boolean isScoped( IFile testable ) {
			_excluded++;
			return false;
		}
	}

	private static class TypeFilter implements IExcludeFilter<IFile> {

		private final Class<?> _clazz;
		private int _excluded = 0;


		TypeFilter( Class<?> clazz ){
			_clazz = clazz;
		}

		@Override
		public int getNumberOfExcluded() {
			return _excluded;
		}

		@Override
		public boolean isEnabled() {
			//always enabled
			return true;
		}

		@Override
		public boolean isScoped( IFile testable ) {
			// Subclasses and implementors of the given class also pass, because isInstance checks
			// assignability.
			boolean isInstance = _clazz.isInstance( testable );
			if( isInstance ) return true;
			_excluded++;
			return false;
		}

	}

	public static IExcludeFilter getExecutionFilter(IJtestApplicationContext preferences) {

		// A missing property gives null, which parseBoolean treats as false. Unit test execution
		// is therefore off unless the value equals "true", ignoring case.
		String isEnabled = preferences.getTestConfiguration().getProperties().getProperty("jtest.execution.unittest.enabled"); //$NON-NLS-1$
		if (Boolean.parseBoolean(isEnabled)) {
			return makeInstanceCheckingFilter(ITestResult.class);
		} else {
			return new AllRejectingFilter();
		}
		
	}

	static IExcludeFilter makeInstanceCheckingFilter( Class<?> includeClass ) {
		return new TypeFilter( includeClass );
	}
}
