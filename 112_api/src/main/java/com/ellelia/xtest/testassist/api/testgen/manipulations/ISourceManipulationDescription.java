/*
 * Declares a source edit that an ISourceManipulationEngine runs, recording its changes through the
 * given rewriter and naming where the cursor should go afterwards.
 */
package com.ellelia.xtest.testassist.api.testgen.manipulations;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.testassist.api.syntaxtree.IXSyntaxTreeNode;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;
import com.ellelia.xtest.testassist.api.testgen.TestCreatorException;

/**
 * Description of source manipulation.
 */
public interface ISourceManipulationDescription {

	/**
	 * ITextEdit.getNextSelectionRange receives the whole description, so it can read this choice.
	 */
	public enum NextSelection {
		LastLine, LineBelow, FirstReferenceLine, PreviousSelection
	}

	public NextSelection getNextSelection();

	public IXSyntaxTreeNode getReferenceNode();

	/**
	 * The rewriter only collects changes; its applyChanges turns them into a text edit.
	 */
	public void run( ISyntaxTreeRewriter rewriter, ITestGenerationContext ctx, IProgressMonitor progress )
			throws TestCreatorException;
}
