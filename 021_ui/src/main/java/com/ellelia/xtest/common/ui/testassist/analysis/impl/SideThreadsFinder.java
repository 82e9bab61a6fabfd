/*
 * Reports threads other than the main one that executed method calls during a test run. visit acts
 * only on TestRunThread nodes. For each such thread it submits an anonymous result whose node is
 * that thread, whose message names it, and whose hints hold a single subtitle.
 */
package com.ellelia.xtest.common.ui.testassist.analysis.impl;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.ui.testassist.analysis.AbstractPostRunVisitor;
import com.ellelia.xtest.common.ui.testassist.analysis.AbstractPostRunVisitorResult;
import com.ellelia.xtest.common.ui.testassist.analysis.HintsBuilder;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.testassist.flow.TestRunThread;

/**
 * Error when test run spawns another thread.<br>
 * Running in another thread may affect test environment, result in different test behavior in same or other test case.
 */
public class SideThreadsFinder extends AbstractPostRunVisitor {

	@Override
	public void visit( FlowTreeNode object ) {
		if( !(object instanceof TestRunThread) ) {
			return;
		}

		// Final so the anonymous result below can capture it.
		final TestRunThread thread = (TestRunThread)object;
		// A side thread with no recorded method calls is ignored; the main thread is never
		// reported.
		if( !thread.isMain() && !UArrays.isEmpty( thread.getMethodCalls() ) ) {
			submit( new AbstractPostRunVisitorResult( "Clean test environment" ) {

				@SuppressWarnings( "nls" )
				@Override
				public String getMessage() {
					return NLS.getFormatted( "A side thread ''{0}'' is working during test run, it may affect the state of your test",
							thread.getName() );
				}

				@Override
				public TestRunThread getNode() {
					return thread;
				}

				@Override
				protected void buildHints( HintsBuilder builder ) {
					@SuppressWarnings( "nls" )
					String message = "Avoid writing test cases with side effects. Background threads may change the state of your system and cause random test failures.";
					builder.subtitle( message );
				}
			} );
		}
	}

}
