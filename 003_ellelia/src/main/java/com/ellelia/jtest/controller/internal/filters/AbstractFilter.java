/*
 * Holds the state shared by pattern-based filters. init takes the console and a multi-valued
 * preference named by the subclass flag, enables the filter only when that preference has
 * patterns, and hands them to the subclass. excludeLog writes a low-severity line and counts the
 * exclusion.
 */
package com.ellelia.jtest.controller.internal.filters;

import com.ellelia.jtest.context.api.IExcludeFilter;
import com.ellelia.jtest.context.api.IFile;
import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;

/**
 * Abstract implementation of exclude filter including common methods for all filters.
 */
public abstract class AbstractFilter<T extends ITestableInput> implements IExcludeFilter<IFile> {

	protected boolean _isEnabled = false;
	private IConsole _console = null;
	private int _numberOfExcluded = 0;

	public void excludeLog( String sLog ) {
		_console.writeln(sLog, MessageSeverity.LOW );
		_numberOfExcluded++;
	}

	@Override
	public int getNumberOfExcluded() {
		return _numberOfExcluded;
	}

	/**
	 * Must run before excludeLog is called, because excludeLog writes to the console set here.
	 */
	public IExcludeFilter init( IJtestApplicationContext context ) {
		_console = context.getConsole();
		String[] patternList = context.getDecodedMultiplePreference( getFlagName() );
		// With no patterns the filter stays disabled and initPatterns is never called.
		if( patternList.length == 0 ) return this;
		_isEnabled = true;
		initPatterns( patternList );
		return this;
	}

	@Override
	public boolean isEnabled(){
		return _isEnabled;
	}

	protected abstract String getFlagName();

	protected abstract void initPatterns(String[] asPatterns);

	protected abstract boolean matches( T objectToMatch );

}
