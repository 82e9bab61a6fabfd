package com.ellelia.xtest.testassist.api.testgen.manipulations;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;
import com.ellelia.xtest.testassist.api.testgen.TestCreatorException;

import java.util.List;

/**
 * Description of source manipulation that makes some changes to the source compilation unit,
 * that is adds some lines of code into proper place.
 */
public interface ISourceGenerationDescription extends ISourceManipulationDescription {

	/**
	 * Says where generated lines go relative to the reference node; the rewriter receives it as
	 * the location of addSourceChange.
	 */
	public enum ChangeLocation {
		Replace, After, Before, At, FirstElement, LastElement, Remove, None
	}

	public ChangeLocation getChangeLocation();

	/**
	 * Returns the source lines to insert, one entry per line, placed by getChangeLocation around
	 * the reference node.
	 */
	public List<String> generate( ITestGenerationContext ctx, IProgressMonitor progress ) throws TestCreatorException;
}
