/*
 * Holds the inputs and collected results of one change-based test analysis: the coverage file
 * path, the project root path, the test report path, and two flags that choose the selection mode.
 * Analysis code fills the resource, test, id-map and failing-test collections through the add and
 * set methods. resetCBTAnalysis clears only the per-run collections, so known resources, known
 * tests, failing tests and the id map carry over into the next run on the same instance.
 * getTestsToExclude and getTestsToInclude turn the collected test ids into Test objects that a
 * test runner can filter on.
 */
package com.ellelia.xtest.cbt.ci.core;

import com.ellelia.xtest.cbt.ci.core.resource.Resource;
import com.ellelia.xtest.cbt.ci.core.test.Test;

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
	/**
	 * Getters return these live collections rather than copies, so callers can change the
	 * context's state through them.
	 */
	private List<Resource> existingResources = new ArrayList<Resource>();
	private List<Resource> modifiedResources = new ArrayList<Resource>();
	private List<Resource> existingTests = new ArrayList<Resource>();
	private List<Resource> nonModifiedTests = new ArrayList<Resource>();
	/**
	 * Maps a resource locRef to the '#'-separated test id reported for it, and is the only link
	 * from non-modified test resources to test ids.
	 */
	private Map<String, String> existingTestIdsByLocRefs = new HashMap<String, String>();
	private Set<String> changeBasedTests = new HashSet<String>();
	private Set<String> failingTests = new HashSet<String>();
	
	private boolean ranPreAnalysis = false;
	
	public CBTContext(String coverageFilePath, String filePath) {
		// Defaults to no test report, failing tests not forced to run, and modified-test mode on.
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
	 * Assigns new instances rather than clearing in place, so a list or set obtained earlier from
	 * a getter keeps its old contents and no longer reflects the context.
	 */
	public void resetCBTAnalysis() {
		modifiedResources = new ArrayList<Resource>();
		nonModifiedTests = new ArrayList<Resource>();
		changeBasedTests = new HashSet<String>();
	}
	
	public String getCoverageFilePath() {
		return coverageFilePath;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public String getTestFilePath() {
		return testFilePath;
	}
	
	public boolean isRunFailingTests() {
		return runFailingTests;
	}
	
	public boolean isRunModifiedTests() {
		return runModifiedTests;
	}
	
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
	 * Builds a new set on each call, so duplicate locRefs among modified resources collapse to one
	 * entry.
	 */
	public Set<String> getModifiedResourceIds() {
		HashSet<String> locRefs = new HashSet<String>();
		for(Resource resource : getModifiedResources()) {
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
	
	public Map<String, String> getExistingTestIdsByLocRefs() {
		return existingTestIdsByLocRefs;
	}

	/**
	 * A null argument is ignored and the previous map is kept; a non-null map is stored by
	 * reference, not copied.
	 */
	public void setExistingTestIdsByLocRefs(Map<String, String> existingTestIdsByLocRefs) {
		if(existingTestIdsByLocRefs!=null) this.existingTestIdsByLocRefs = existingTestIdsByLocRefs;
	}
	
	/**
	 * Works per class, not per method: tests are keyed by fully qualified class name, so a later
	 * test of the same class replaces an earlier one. For example, non-modified tests mapping to
	 * p#A#x.A#m1 and p#B#x.B#m2 give keys x.A and x.B; a change-based id p#A#x.A#m3 removes x.A,
	 * leaving only x.B to exclude. When runFailingTests is set, classes with failing tests are
	 * also removed, so they are kept in the run.
	 */
	public Collection<Test> getTestsToExclude() {
		Map<String, Test> nonModifiedTestIds = new HashMap<String, Test>();
		for(Resource nonModifiedTest : nonModifiedTests) {
			String testId = existingTestIdsByLocRefs.get(nonModifiedTest.getLocRef());
			Test test = new Test(testId);
			nonModifiedTestIds.put(test.getFullyQualifiedClassName(), test);
		}
		for(String changeBasedTestId : changeBasedTests) {
			Test test = new Test(changeBasedTestId);
			nonModifiedTestIds.remove(test.getFullyQualifiedClassName());
		}
		if(runFailingTests) {
			for(String failingTestId : failingTests) {
				Test test = new Test(failingTestId);
				nonModifiedTestIds.remove(test.getFullyQualifiedClassName());
			}
		}
		
		return nonModifiedTestIds.values();
	}
	
	/**
	 * Merges change-based ids with failing ids (only when runFailingTests is set) in a set, so
	 * repeated ids appear once; two methods of one class still yield two Tests, and the order
	 * follows HashSet iteration, which is unspecified.
	 */
	public Collection<Test> getTestsToInclude() {
		List<Test> tests = new ArrayList<Test>();
		Set<String> testIds = new HashSet<String>();
		for(String changeBasedTestId : changeBasedTests) {
			testIds.add(changeBasedTestId);
		}
		if(runFailingTests) {
			for(String failingTestId : failingTests) {
				testIds.add(failingTestId);
			}
		}
		for(String testId : testIds) {
			tests.add(new Test(testId));
		}
		return tests;
	}
	
}
