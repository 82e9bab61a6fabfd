package com.ellelia.xtest.testassist.api.testgen.manipulations;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;
import com.ellelia.xtest.testassist.api.testgen.TestCreatorException;

/**
 * Manipulation engine. 
 * Use implementation of the engine that operates on a set of manipulation 
 * descriptions in order to apply changes in source files.
 */
public interface ISourceManipulationEngine {
	
	/**
	 * Chooses how much of the file is reformatted after changes are applied.
	 */
	public enum CodeFormatMode {
		/** Do not format the modified code.*/
		None,
		/** Format the entire modified file.*/
		EntireFile, 
		/** If possible format only the added code block. It allows to
		 * keep other part of the file untouched.*/
		Snippet
	}
	
	/**
	 * The structure used for passing the internal state for
	 * updating the source code using backend-specific procedure. 
	 */
	public interface IManipulationEngineBackend {
	}
	
	/**
	 * Let engine know that the action should be performed on editor rather than 
	 * compilation unit.
	 */
	public void setUseEditors( boolean bUseEditors );
	
	/**
	 * The mode is handed on to the rewriter when changes are applied.
	 */
	public void setFormatMode( CodeFormatMode formatMode );
	
	/**
	 * Exposes the backend state so the change can be written to the file in a backend-specific
	 * way.
	 */
	public IManipulationEngineBackend getEngineBackend();
	
	/**
	 * Applies one description: it lets the description fill a rewriter, then applies the collected
	 * changes.
	 */
	public void run( ISourceManipulationDescription description, ITestGenerationContext ctx, 
			IProgressMonitor progress ) throws TestCreatorException;
}
