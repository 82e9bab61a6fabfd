/*
 * Drives one analysis over a shared CBTContext: each finder is created with the context and then
 * writes its results back into it, and counts are logged at debug level after each step. The first
 * runAnalysis call runs the pre-analysis (existing resources, then failing and existing tests)
 * before the change-based pass. Later calls only clear the per-run results and repeat the
 * change-based pass, which runs the modified-resource finder and then the test-to-run finder.
 */
package com.ellelia.xtest.cbt.ci.core;

import com.ellelia.xtest.cbt.ci.core.resource.ExistingResourceFinder;
import com.ellelia.xtest.cbt.ci.core.resource.ModifiedResourceFinder;
import com.ellelia.xtest.cbt.ci.core.test.AdditionalTestFinder;
import com.ellelia.xtest.cbt.ci.core.test.TestToRunFinder;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class CBTController {

	private final CBTContext context;

	private final Logger LOGGER = LoggerFactory.getLogger(CBTController.class);

	public CBTController(CBTContext context) {
		this.context = context;
	}

	public void runAnalysis() throws ParserConfigurationException, SAXException, IOException {

		// Pre-analysis runs only once per context; later runs just reset the CBT results
		if (!context.getRanPreAnalysis()) {
			runPreAnalysis();
		} else {
			context.resetCBTAnalysis();
		}

		// Main CBT workflow
		runCBTAnalysis();
	}

	/**
	 * Runs the modified-resource finder and then the test-to-run finder, logging the context sizes
	 * each one fills.
	 */
	private void runCBTAnalysis() throws IOException, ParserConfigurationException, SAXException {

		ModifiedResourceFinder modifiedFinder = new ModifiedResourceFinder(context);
		modifiedFinder.findModifiedResources(context);
		LOGGER.debug("ModifiedResourceFinder: number of modified resources = " + context.getModifiedResources().size());
		LOGGER.debug("ModifiedResourceFinder: number of non-modified tests = " + context.getNonModifiedTests().size());

		TestToRunFinder testFinder = new TestToRunFinder(context);
		testFinder.getTests(context);
		LOGGER.debug("TestToRunFinder: number of changed based tests = " + context.getChangeBasedTests().size());
	}

	private void runPreAnalysis() throws ParserConfigurationException, SAXException, IOException {

		ExistingResourceFinder finder = new ExistingResourceFinder(context);
		finder.findExistingResources(context);
		LOGGER.debug("ExistingResourceFinder: number of existing resources = " + context.getExistingResources().size());

		AdditionalTestFinder additionalTestFinder = new AdditionalTestFinder(context);
		additionalTestFinder.getTests(context);
		LOGGER.debug("AdditionalTestFinder: number of failing tests = " + context.getFailingTests().size());
		LOGGER.debug("AdditionalTestFinder: number of existing tests = " + context.getExistingTests().size());

		// Set only after both finders return, so if either throws, the next runAnalysis call runs
		// pre-analysis again.
		context.setRanPreAnalysis(true);
	}
}
