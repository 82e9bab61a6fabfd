package com.ellelia.jtest.controller.api.run;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.results.api.IResult;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Should be implemented respectively for each command line operation (analysis, test execution, coverage computation, etc.).
 */
public interface IValidator {

	/**
	 * Validates if settings / arguments are valid (e.g. pointed paths exist).
	 * @param console The {@link IConsole} implementation that should be used for writing logs
	 * @param pm The {@link IProgressMonitor} implementation
	 * @return
	 * Collection of {@link IResult} that hold information about found problems
	 */
	@Nonnull
	Collection<IResult> validate(@Nonnull IConsole console, IProgressMonitor pm);

}
