/*
 * Holds the settings and shared mutable state of one change-based test analysis: path settings,
 * run flags, resources and test ids that the finders fill in, and the derived sets of tests to run
 * or skip. Pre-analysis fills existing resources, existing tests and failing tests once. Each
 * analysis run fills modified resources, non-modified tests and change-based test ids, which
 * resetCBTAnalysis clears between runs. getTestsToExclude and getTestsToInclude combine these into
 * the final Test collections.
 */
package com.ellelia.xtest.cbt.ci.core;

import com.ellelia.xtest.cbt.ci.core.resource.Resource;
import com.ellelia.xtest.cbt.ci.core.test.Test;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CBTContext {
	private final String coverageFilePath;
	private String filePath;
	private final String testFilePath;
	private final boolean runFailingTests;
	private final boolean runModifiedTests;

	private List<Resource> existingResources = new ArrayList<>();
	private List<Resource> modifiedResources = new ArrayList<>();
	private List<Resource> existingTests = new ArrayList<>();
	private List<Resource> nonModifiedTests = new ArrayList<>();
	/**
	 * Maps each (location reference, long id) key to a test id; getTestsToExclude looks tests up
	 * here by location reference alone.
	 */
	private Map<TestKey, String> existingTestIdsByLocRefs = new HashMap<>();
	private Set<String> changeBasedTests = new HashSet<>();
	private Set<String> failingTests = new HashSet<>();
	/**
	 * Set once pre-analysis completes, so later runs skip it.
	 */
	private boolean ranPreAnalysis = false;

	public CBTContext(String coverageFilePath, String filePath) {
		// No test file path is given, failing tests are not rerun, and modified tests are run.
		this(coverageFilePath, filePath, null, false, true);
	}

	public CBTContext(String coverageFilePath, String filePath, String testFilePath, boolean runFailingTests, boolean runModifiedTests) {
		this.coverageFilePath = coverageFilePath;
		setFilePath(filePath);
		this.testFilePath = testFilePath;
		this.runFailingTests = runFailingTests;
		this.runModifiedTests = runModifiedTests;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean getRanPreAnalysis() {
		return ranPreAnalysis;
	}

	public void setRanPreAnalysis(boolean ranPreAnalysis) {
		this.ranPreAnalysis = ranPreAnalysis;
	}

	/**
	 * Replaces only the per-run outputs with new empty collections, keeping the existing
	 * resources, existing tests, failing tests and the test id map. Collections handed out before
	 * the reset keep their old contents.
	 */
	public void resetCBTAnalysis() {
		modifiedResources = new ArrayList<>();
		nonModifiedTests = new ArrayList<>();
		changeBasedTests = new HashSet<>();
	}

	/**
	 * Relative paths are resolved against filePath, e.g. filePath /work and coverage path
	 * cov/out.xml give /work/cov/out.xml; if filePath is itself relative, the result is made
	 * absolute against the working directory.
	 */
	public String getCoverageFilePath() {
		if (Paths.get(coverageFilePath).isAbsolute()) {
			return coverageFilePath;
		}
		return Paths.get(filePath, coverageFilePath).toAbsolutePath().toString();
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Resolved the same way as the coverage path.
	 */
	public String getTestFilePath() {
		if (Paths.get(testFilePath).isAbsolute()) {
			return testFilePath;
		}
		return Paths.get(filePath, testFilePath).toAbsolutePath().toString();
	}

	public boolean isRunFailingTests() {
		return runFailingTests;
	}

	public boolean isRunModifiedTests() {
		return runModifiedTests;
	}

	/**
	 * Getters return the live collections, so callers that add to them change this context.
	 */
	public List<Resource> getExistingResources() {
		return existingResources;
	}

	public void addExistingResource(Resource resource) {
		existingResources.add(resource);
	}

	public List<Resource> getExistingTests() {
		return existingTests;
	}

	public void addExistingTest(Resource resource) {
		existingTests.add(resource);
	}

	/**
	 * Builds a new set on each call; resources that share a location reference give one entry.
	 */
	public Set<String> getModifiedResourceIds() {
		HashSet<String> locRefs = new HashSet<>();
		for (Resource resource : getModifiedResources()) {
			locRefs.add(resource.getLocRef());
		}
		return locRefs;
	}

	public List<Resource> getModifiedResources() {
		return modifiedResources;
	}

	public void addModifiedResource(Resource resource) {
		modifiedResources.add(resource);
	}

	public List<Resource> getNonModifiedTests() {
		return nonModifiedTests;
	}

	public void addNonModifiedTest(Resource resource) {
		nonModifiedTests.add(resource);
	}

	public Set<String> getChangeBasedTests() {
		return changeBasedTests;
	}

	public void addChangeBasedTest(String changeBasedTest) {
		changeBasedTests.add(changeBasedTest);
	}

	public Set<String> getFailingTests() {
		return failingTests;
	}

	public void addFailingTest(String failingTest) {
		failingTests.add(failingTest);
	}

	public Map<TestKey, String> getExistingTestIdsByLocRefs() {
		return existingTestIdsByLocRefs;
	}

	/**
	 * A null map is ignored and the current map kept; otherwise the given map itself is stored,
	 * not a copy.
	 */
	public void setExistingTestIdsByLocRefs(Map<TestKey, String> existingTestIdsByLocRefs) {
		if (existingTestIdsByLocRefs != null) {
			this.existingTestIdsByLocRefs = existingTestIdsByLocRefs;
		}
	}

	/**
	 * Collects every known test id under the location reference of each non-modified test, keyed
	 * by fully qualified name so duplicates collapse. It then drops change-based tests and, when
	 * failing tests are rerun, failing ones. Example: non-modified ref a with keys (a,1)->T1 and
	 * (a,2)->T2, and change-based T2, leaves only T1.
	 */
	public Collection<Test> getTestsToExclude() {
		Map<String, Test> nonModifiedTestIds = new HashMap<>();

		for (Resource nonModifiedTest : nonModifiedTests) {
			Set<TestKey> existingLocRefs = getTestKeysByLocRef(existingTestIdsByLocRefs.keySet(), nonModifiedTest.getLocRef());
			for (TestKey existingLocRef : existingLocRefs) {
				String testId = existingTestIdsByLocRefs.get(existingLocRef);
				Test test = new Test(testId);
				nonModifiedTestIds.put(test.getFullyQualifiedName(), test);
			}
		}

		// Change-based tests must run, so they are never excluded
		for (String changeBasedTestId : changeBasedTests) {
			Test test = new Test(changeBasedTestId);
			nonModifiedTestIds.remove(test.getFullyQualifiedName());
		}

		// Failing tests are never excluded when they are to be rerun
		if (runFailingTests) {
			for (String failingTestId : failingTests) {
				Test test = new Test(failingTestId);
				nonModifiedTestIds.remove(test.getFullyQualifiedName());
			}
		}

		return nonModifiedTestIds.values();
	}

	/**
	 * Unions change-based ids with failing ids when failures are rerun; an id in both appears
	 * once, and the result order follows hash iteration, not insertion.
	 */
	public Collection<Test> getTestsToInclude() {
		List<Test> tests = new ArrayList<>();
		Set<String> testIds = new HashSet<>();

		for (String changeBasedTestId : changeBasedTests) {
			testIds.add(changeBasedTestId);
		}

		if (runFailingTests) {
			for (String failingTestId : failingTests) {
				testIds.add(failingTestId);
			}
		}

		for (String testId : testIds) {
			tests.add(new Test(testId));
		}

		return tests;
	}

	/**
	 * Linear scan over all keys comparing only the location reference; returns an empty set when
	 * nothing matches.
	 */
	public static final Set<TestKey> getTestKeysByLocRef(Set<TestKey> keySet, String locRef) {
		Set<TestKey> testIds = new HashSet<>();
		for (TestKey testId : keySet) {
			if (testId.getLocRef().equals(locRef)) {
				testIds.add(testId);
			}
		}
		return testIds;
	}
}
