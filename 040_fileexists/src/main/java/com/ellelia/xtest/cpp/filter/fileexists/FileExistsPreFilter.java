/*
 * Marks file-based scope inputs whose file does not exist as rejected, without dropping them from
 * the stream. attachFilter wraps the given iterable lazily, and each element is checked only as
 * the wrapper's next() yields it. Rejected elements are tagged with this filter's class name as
 * the id.
 */
package com.ellelia.xtest.cpp.filter.fileexists;

import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.api.IScopeFilter;
import com.ellelia.xtest.scope.api.ScopeAttributes;

import java.io.File;
import java.util.Iterator;

public class FileExistsPreFilter implements IScopeFilter {
	public static final String ENABLED_KEY = "cpptest.scope.filter.fileexists.enabled";

	/**
	 * Only the text "true", in any letter case, enables the filter; a missing property gives null,
	 * which equalsIgnoreCase treats as false.
	 */
	public boolean isEnabled(ITestConfigurationServiceContext context) {
		if ("true".equalsIgnoreCase(context.getPreferences().getProperty(ENABLED_KEY))) {
			return true;
		}

		return false;
	}

	public String getId() {
		return getClass().getName();
	}

	public Iterable<ITestableInput> attachFilter(final Iterable<ITestableInput> input,
			IResultsServiceContext context, IProgressMonitor progress) {
		// A null input, or any exception while wrapping, leaves the caller with the unwrapped
		// iterable.
		Iterable<ITestableInput> output = input;
		try {
			if (input != null) {
				output = new Iterable<ITestableInput>() {
					
					public Iterator<ITestableInput> iterator() {
						// Each iterator() call gets a fresh wrapper, so the existence check runs
						// again on every pass.
						return new FileExistsFilterWrapper(input.iterator());
					}
				};
			}
		} catch (Exception exc) {
			Logger.getLogger().error(exc);
		}
		
		return output;
	}

	/**
	 * Wrapper of {@link Iterator} that marks inputs of non-existing files as rejected.
	 */
	private class FileExistsFilterWrapper implements Iterator<ITestableInput> {

		private final Iterator<ITestableInput> _originalIterator;

		FileExistsFilterWrapper(Iterator<ITestableInput> originalIterator) {
			_originalIterator = originalIterator;
		}

		
		public boolean hasNext() {
			return _originalIterator.hasNext();
		}

		
		public ITestableInput next() {			
			ITestableInput next = _originalIterator.next();
			// Inputs that are not attributed cannot carry the rejected mark, so they pass through
			// unchanged.
			if (next instanceof IAttributedTestableInput && !isAccepted(next)) {			
				ScopeAttributes.setRejected((IAttributedTestableInput) next,
						getId());
				// The cast holds because isAccepted returns false only for IFileTestableInput
				// elements.
				Logger.getLogger().debug(
						"Rejecting non-existing file: "
								+ ((IFileTestableInput) next).getFileLocation());
			}
			
			return next;
		}

		
		public void remove() {
			_originalIterator.remove();
		}

		private boolean isAccepted(ITestableInput scopeInput) {
			boolean bAccepted = true;
			if (scopeInput instanceof IFileTestableInput) {
				File file = ((IFileTestableInput) scopeInput).getFileLocation();
				// A null location counts as missing, so such an input is rejected.
				bAccepted = (file == null) ? false : file.exists();
			}
			
			return bAccepted;
		}
	}
}
