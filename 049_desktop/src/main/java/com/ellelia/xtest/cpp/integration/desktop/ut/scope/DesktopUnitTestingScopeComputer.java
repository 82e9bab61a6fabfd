/*
 * Builds the test scope from two command-line options, turning each named file into a scope
 * element. Paths from "-desktoplog" are taken whatever their extension, while "-input" paths are
 * taken only when they end in ".desktop_ut" and are then marked as handled on the command-line
 * data. Both options feed one aggregator, with desktop-log entries first. The first path that is
 * not an existing regular file aborts the computation with an exception.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut.scope;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.scope.IScopeComputer;
import com.ellelia.xtest.cpp.api.scope.ScopeComputationException;
import com.ellelia.xtest.cpp.integration.desktop.ut.CommandLineContributor;
import com.ellelia.xtest.cpp.util.IterableUtil;
import com.ellelia.xtest.cpp.util.scope.InputOptionCommandLineContributor;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DesktopUnitTestingScopeComputer implements IScopeComputer {

	private static final String INPUT_FILE_EXTENSION = ".desktop_ut";
	
	/**
	 * @see com.ellelia.xtest.cpp.api.scope.IScopeComputer#computeScope(com.ellelia.xtest.cpp.api.commandline.ICommandLineData, com.ellelia.xtest.results.api.IResultsServiceContext)
	 */
	public Iterable<ITestableInput> computeScope(ICommandLineData commandLineData, IResultsServiceContext context) throws ScopeComputationException {
		// Each accepted argument adds its own one-element list here; the result is empty if
		// neither option yields a file.
		IterableUtil.IterableAggregator<ITestableInput> testableInputs = new IterableUtil.IterableAggregator<ITestableInput>();
		
		List<String[]> arguments = commandLineData.getOptionArguments("-desktoplog", CommandLineContributor.ID);
		if(arguments != null) {
			for(String[] asInputArguments : arguments) {
				// An option occurrence given without a value is skipped, not treated as an error.
				if(asInputArguments.length < 1) {
					continue;
				}
				String inputFile = asInputArguments[0];
				if(inputFile != null) {
					Collection<ITestableInput> scope = new ArrayList<ITestableInput>();
					File utlogFile = new File(inputFile);
					// isFile is false for directories and missing paths alike, so either one
					// throws and discards every input gathered so far.
					if(utlogFile.isFile()) {
						scope.add(new DesktopUnitTestingScopeElement(utlogFile));
					} else {
						throw new ScopeComputationException(Messages.getFormatted(Messages.UtlogFileReader_NON_EXISTING_UTLOG_FILE, new Object[] {utlogFile.getAbsolutePath()}));
					}
					testableInputs.addIterable(scope);
				}
			}
		}
		
		arguments = commandLineData.getOptionArguments("-input", InputOptionCommandLineContributor.ID);
		if(arguments != null) {
			for(String[] asInputArguments : arguments) {
				if(asInputArguments.length < 1) {
					continue;
				}
				String inputFile = asInputArguments[0];
				// For example "a.desktop_ut" is accepted while "a.log" is skipped and left
				// unmarked.
				if(inputFile != null && inputFile.endsWith(INPUT_FILE_EXTENSION)) {
					// The path is marked as handled before the existence check, so a missing file
					// is still recorded when the exception follows.
					commandLineData.addHandledInputArgument(inputFile);
					Collection<ITestableInput> scope = new ArrayList<ITestableInput>();
					File utlogFile = new File(inputFile);
					if(utlogFile.isFile()) {
						scope.add(new DesktopUnitTestingScopeElement(utlogFile));
					} else {
						throw new ScopeComputationException(Messages.getFormatted(Messages.UtlogFileReader_NON_EXISTING_UTLOG_FILE, new Object[] {utlogFile.getAbsolutePath()}));
					}
					testableInputs.addIterable(scope);
				}
			}
		}
		
		return testableInputs;
	}
}
