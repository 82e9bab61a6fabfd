/*
 * Rejects only files whose type is test result, logging each one at low severity and counting it.
 * It needs no patterns and is always enabled.
 */
package com.ellelia.jtest.controller.internal.filters;

import com.ellelia.jtest.context.api.IExcludeFilter;
import com.ellelia.jtest.context.api.IFile;
import com.ellelia.jtest.context.api.IResource;
import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;

/**
 * This filter excludes test results and accepts all other files.
 */
public class ExecutionFilter implements IExcludeFilter<IFile> {

	private int _numberOfExcluded = 0;
	private IConsole _console = null;
	
	/**
	 * Must be called before isScoped meets a test result, because the log line uses the console
	 * set here.
	 */
	public ExecutionFilter init( IJtestApplicationContext context ) {
		 _console = context.getConsole();
		return this;
	}

	@Override
	public boolean isScoped( IFile testable ) {

		// Files of any other type pass without being logged or counted.
		if( !IResource.TYPE.TEST_RESULT.equals( testable.getType() )) return true;
		_console.writeln(Messages.EXCLUDED_ELEMENT + testable.getName(), MessageSeverity.LOW );
		_numberOfExcluded++;
		return false;

	}

	@Override
	public int getNumberOfExcluded() {
		return _numberOfExcluded;
	}

	@Override
	public boolean isEnabled() {
		//always enabled
		return true;
	}

}
