/*
 * Wraps one input file as a testable input, exposing the file itself and naming it by the file's
 * last path component.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut.scope;

import com.ellelia.xtest.common.api.ITestableInput;

import java.io.File;

public class DesktopUnitTestingScopeElement implements ITestableInput {

	private File _file = null;
	
	public DesktopUnitTestingScopeElement(File file) {
		_file = file;
	}
		
	public File getFileLocation() {
		return _file;
	}
	
	/**
	 * @see com.ellelia.xtest.common.api.ITestableInput#getName()
	 */
	public String getName() {
		return _file.getName();
	}
}
