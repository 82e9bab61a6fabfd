/*
 * Supplies extra per-session data to the session processor by combining the analyzer's options
 * with parsed Surefire results. It delegates locator recommendations, copies each action's
 * screenshot into the report's screenshot folder and returns a map from file name to relative
 * path. It looks up a test's outcome in session metadata or Surefire results. It also appends
 * tests and test classes that only Surefire knows about as placeholder invocations that carry no
 * actions. The Surefire map is keyed by class names that use '$' for nested classes, so every name
 * match converts '$' to '.' before comparing with session names.
 */
package com.ellelia.selenic.analyzer;

import com.ellelia.selenic.analyzer.locator.LocatorRecommendation;
import com.ellelia.selenic.report.ScreenshotUtil;
import com.ellelia.selenic.session.CachingTestAction;
import com.ellelia.selenic.session.ISession;
import com.ellelia.selenic.session.ITestAction;
import com.ellelia.selenic.session.ITestClassInvocation;
import com.ellelia.selenic.session.ITestInvocation;
import com.ellelia.selenic.session.SessionTestInfo;
import com.ellelia.selenic.session.SuiteMetaData;
import com.ellelia.selenic.session.TestMetaData;
import com.ellelia.selenic.session.TestStatus;
import com.ellelia.selenic.session.TimeMetaData;
import com.ellelia.selenic.session.processor.AnalyzerSettings;
import com.ellelia.selenic.session.processor.IAuxilliarySessionDataProvider;
import com.ellelia.selenic.session.processor.ILocatorRecommendation;
import com.ellelia.selenic.session.processor.ITestResult;
import com.ellelia.selenic.surefire.SurefireReportParser;
import com.ellelia.selenic.surefire.SurefireTest;
import com.ellelia.selenic.surefire.SurefireTestClass;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class AuxilliarySessionDataProvider implements IAuxilliarySessionDataProvider {

	private final boolean isRecommendingAllLocators;
	private final Path screenshotFolder;
	/**
	 * Keyed by Surefire class name, in which nested classes use '$'. This map may be empty but is
	 * assumed non-null by both merge methods.
	 */
	private final Map<String, SurefireTestClass> testResults;
	private final File[] sourceLocations;
	private final AnalyzerSettings settings;
	private final boolean performanceBenchmarking;

	public AuxilliarySessionDataProvider(boolean isRecommendingAllLocators, Path screenshotFolder,
			Map<String, SurefireTestClass> testResults, File[] sourceLocations, AnalyzerSettings settings, boolean performanceBenchmarking) {
		this.isRecommendingAllLocators = isRecommendingAllLocators;
		this.screenshotFolder = screenshotFolder;
		this.testResults = testResults;
		this.sourceLocations = sourceLocations;
		this.settings = settings;
		this.performanceBenchmarking = performanceBenchmarking;
	}

	@Override
	public List<? extends ILocatorRecommendation> getRecommendations(CachingTestAction action, List<ISession> previousSessions, boolean actionFailedOrHealed)
			throws IOException {
		return LocatorRecommendation.getLocatorRecommendations(action, previousSessions, actionFailedOrHealed, isRecommendingAllLocators);
	}

	@Override
	public Map<String, String> getScreenshotLocations(String sessionId, List<ITestAction> actions) {
		Map<String, String> screenshotMap = new HashMap<>();
		// Actions without a screenshot are dropped, and when none remain an empty map is returned
		// without touching the file system.
		List<File> screenshotFiles = actions.stream().map(action -> action.getScreenshotFile()).filter(Objects::nonNull).collect(Collectors.toList());
		if (screenshotFiles.isEmpty()) {
			return screenshotMap; //empty
		}
		try {
			for (File screenshotFile : screenshotFiles) {
				//Create screenshot path relative to the given session
				String orginalSubdirectory = screenshotFile.getParent();
				// This keeps the part of the screenshot's parent path after the session id, so the
				// session's subfolder layout is rebuilt under screenshotFolder. Example: parent
				// "/runs/abc/t1" with session "abc" gives "/t1".
				String screenshotPath = orginalSubdirectory.substring(orginalSubdirectory.indexOf(sessionId) + sessionId.length());
				Path targetSubdirectory = Paths.get(screenshotFolder.toString(), screenshotPath);
				// createDirectories does not fail when the folder already exists, so screenshots
				// sharing a subfolder can reuse it.
				targetSubdirectory = Files.createDirectories(targetSubdirectory);

				//Copy image to new directory under a shortened name
				Path target = Files.copy(screenshotFile.toPath(), Paths.get(targetSubdirectory.toString(), ScreenshotUtil.shortenScreenshotName(screenshotFile.getName())));
				String targetAsStr = target.toString();
				// The key is the original file name. The value is the copied path made relative to
				// the parent of screenshotFolder, using forward slashes. Example: folder
				// "/out/shots" and target "/out/shots/t1/a.png" give "shots/t1/a.png".
				screenshotMap.put(screenshotFile.getName(), targetAsStr.substring(screenshotFolder.getParent().toString().length() + 1).replace('\\', '/'));
			}
		} catch (IOException e) {
			Logger.getLogger().error("Error when creating screenshot directory", e);
		}
		return screenshotMap;
	}

	@Override
	public ITestResult getTestClassResult(String testClassName, String testInvocationName, TestMetaData metadata) {
		SurefireTestClass testClassResults = getSurefireTestClass(testClassName);
		SurefireTest result = testClassResults != null ? testClassResults.getTest(testInvocationName) : null;
		if (result == null && metadata == null) {
			return null;
		}
		SurefireTestResult surefireTestResult = null;
		if (result != null) {
			surefireTestResult = new SurefireTestResult(result);
		}

		if (metadata == null) {
			return surefireTestResult;
		}
		return new TestResult(metadata, surefireTestResult != null ? surefireTestResult.getSystemError() : null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ITestClassInvocation> mergeTestClassInvocations(ISession session, List<? extends ITestClassInvocation> sessionTestClassInvocations) {
		// With no Surefire data, the caller's own list is returned unchanged through the unchecked
		// cast.
		if (testResults.isEmpty()) {
			return (List<ITestClassInvocation>) sessionTestClassInvocations;
		}

		// Session classes are named by their original suite name when metadata has one, so they
		// match Surefire's names.
		Set<String> sessionTestClassNames = sessionTestClassInvocations.stream()
				.map(AuxilliarySessionDataProvider::getOriginalClassName)
				.collect(Collectors.toCollection(HashSet::new));

		List<ITestClassInvocation> mergedTestClassInvocations = new ArrayList<>(sessionTestClassInvocations);
		for (Map.Entry<String, SurefireTestClass> entry : testResults.entrySet()) {
			// The regex turns each '$' into '.', so "a.Outer$Inner" is compared as
			// "a.Outer.Inner". Any class seen only by Surefire is appended as a placeholder with
			// no tests.
			if (!sessionTestClassNames.contains(entry.getKey().replaceAll("\\$", "\\."))) {
				mergedTestClassInvocations.add(new SurefireTestClassInvocation(session, entry.getValue()));
			}
		}
		return mergedTestClassInvocations;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ITestInvocation> mergeTestInvocations(ITestClassInvocation testClassInvocation, List<? extends ITestInvocation> sessionTestInvocations) {
		SurefireTestClass testClassResults = getSurefireTestClass(getOriginalClassName(testClassInvocation));
		// If Surefire has no entry for this class, or it recorded zero tests, the session's tests
		// are returned as they are.
		if (testClassResults == null || testClassResults.getTotalCount() == 0) {
			return (List<ITestInvocation>) sessionTestInvocations;
		}
		// Only the first invocation is checked. If it carries test metadata, the session list is
		// taken as complete and no Surefire tests are added.
		if (!sessionTestInvocations.isEmpty() && sessionTestInvocations.get(0).getTestMetaData() != null) {
			return (List<ITestInvocation>) sessionTestInvocations;
		}

		Set<String> sessionTestNames = sessionTestInvocations.stream()
				.map(AuxilliarySessionDataProvider::getOriginalTestName)
				.collect(Collectors.toCollection(HashSet::new));

		List<ITestInvocation> mergedTestInvocations = new ArrayList<>(sessionTestInvocations);
		// Tests that Surefire ran but the session lacks are appended, carrying only their
		// execution time.
		for (String testName : testClassResults.getTestNames()) {
			if (!sessionTestNames.contains(testName)) {
				SurefireTest testResult = testClassResults.getTest(testName);
				mergedTestInvocations.add(new SurefireTestInvocation(testClassInvocation, testName, testResult.getExecutionTime()));
			}
		}
		return mergedTestInvocations;
	}

	/**
	 * An exact key match is tried first. Otherwise a linear scan compares keys with '$' turned
	 * into '.', and the first match in the map's iteration order is used.
	 */
	private SurefireTestClass getSurefireTestClass(String className) {
		SurefireTestClass testClassResults = testResults.get(className);
		if (testClassResults == null) {
			// Surefire keys use '$' for nested classes, while session names use '.'
			testClassResults = testResults.entrySet().stream()
					.filter(entry -> entry.getKey().replace('$', '.').equals(className))
					.map(Map.Entry::getValue).findFirst().orElse(null);
		}
		return testClassResults;
	}

	@Override
	public File[] getSourceLocations() {
		return sourceLocations;
	}

	@Override
	public AnalyzerSettings getAnalyzerSettings() {
		return settings;
	}

	@Override
	public boolean isPerformanceBenchmarking() {
		return performanceBenchmarking;
	}

	/**
	 * A placeholder for a class found only in Surefire results. It exposes its class name and
	 * parent, reports no tests, and createTestInvocationIfAbsent returns null instead of creating
	 * one.
	 */
	private static class SurefireTestClassInvocation implements ITestClassInvocation {
		private final ISession parent;
		private final SurefireTestClass surefireTestClass;

		SurefireTestClassInvocation(ISession parent, SurefireTestClass surefireTestClass) {
			this.parent = parent;
			this.surefireTestClass = surefireTestClass;
		}

		@Override
		public String getClassName() {
			return surefireTestClass.getClassName();
		}

		@Override
		public ITestInvocation createTestInvocationIfAbsent(String testName) throws IOException {
			return null; // does not add tests
		}

		@Override
		public ITestInvocation getTestInvocation(String testName) throws IOException {
			return null;
		}

		@Override
		public List<? extends ITestInvocation> getTestInvocations() throws IOException {
			return Collections.emptyList();
		}

		@Override
		public ISession getParent() {
			return parent;
		}

		@Override
		public SuiteMetaData getSuiteMetaData() {
			return null;
		}

		@Override
		public SessionTestInfo getSessionTestInfo() {
			return null;
		}

		@Override
		public List<ITestClassInvocation> getEnclosingTestClassInvocations() {
			return null;
		}

	}

	/**
	 * A placeholder for a test found only in Surefire results. It has no actions or metadata, only
	 * a name, a parent and an optional duration.
	 */
	private static class SurefireTestInvocation implements ITestInvocation {

		final ITestClassInvocation parent;
		final String testName;
		final Long testDurationMs;

		SurefireTestInvocation(ITestClassInvocation parent, String testName, Long testDurationMs) {
			this.parent = parent;
			this.testName = testName;
			this.testDurationMs = testDurationMs;
		}

		@Override
		public String getTestName() {
			return testName;
		}

		@Override
		public ITestAction getAction(int id) throws IOException {
			return null; // Surefire reports have no action data
		}

		@Override
		public List<ITestAction> getActions() throws IOException {
			return Collections.emptyList(); // Surefire reports have no action data
		}

		@Override
		public Integer errorCausedBy() throws IOException {
			return null; // Surefire reports have no action data
		}

		@Override
		public ITestClassInvocation getParent() {
			return parent;
		}

		@Override
		public TestMetaData getTestMetaData() {
			return null;
		}

		@Override
		public TimeMetaData getTimeMetaData() {
			// A null duration yields no time metadata instead of a TimeMetaData object.
			if (testDurationMs != null) {
				return new TimeMetaData(null, testDurationMs);
			}
			return null;
		}
	}

	/**
	 * Passes every query straight to the wrapped Surefire test record.
	 */
	private static class SurefireTestResult implements ITestResult {
		private final SurefireTest result;

		private SurefireTestResult(SurefireTest result) {
			this.result = result;
		}

		@Override
		public boolean hasError() {
			return result.hasError();
		}

		@Override
		public boolean hasFailure() {
			return result.hasFailure();
		}

		@Override
		public String getErrorMsg() {
			return result.getErrorMsg();
		}

		@Override
		public String getStacktraceMsg() {
			return result.getStacktraceMsg();
		}

		@Override
		public String getSystemError() {
			return result.getSystemError();
		}

		@Override
		public boolean isSkipped() {
			return result.isSkipped();
		}
	}

	/**
	 * Derives error, failure and skipped state from the session's own TestMetaData status, and
	 * uses Surefire only for the system error text.
	 */
	private static class TestResult implements ITestResult {
		private final TestMetaData metadata;
		private final String errorMsg;
		private final String systemError;

		private TestResult(TestMetaData metadata, String systemError) {
			this.metadata = metadata;
			this.systemError = systemError;
			// The error message is extracted once here from the stack trace. Metadata must be
			// non-null, which getTestClassResult ensures before constructing this.
			this.errorMsg = SurefireReportParser.getCurrentErrorMessage(metadata.getStackTrace());
		}

		@Override
		public boolean hasError() {
			return metadata.getStatus() == TestStatus.ERROR;
		}

		@Override
		public boolean hasFailure() {
			return metadata.getStatus() == TestStatus.FAILURE;
		}

		@Override
		public String getErrorMsg() {
			return errorMsg;
		}

		@Override
		public String getStacktraceMsg() {
			return metadata.getStackTrace();
		}

		@Override
		public String getSystemError() {
			return systemError;
		}

		@Override
		public boolean isSkipped() {
			return metadata.getStatus() == TestStatus.SKIPPED;
		}
	}

	/**
	 * Name preference is the metadata's original name, then its name, then the invocation's class
	 * name. Example: metadata with only name "Login" gives "Login".
	 */
	private static String getOriginalClassName(ITestClassInvocation testClassInvocation) {
		SuiteMetaData metaData = testClassInvocation.getSuiteMetaData();
		if (metaData != null) {
			String name = metaData.getOriginalName();
			if (name == null) {
				name = metaData.getName();
			}
			if (name != null) {
				return name;
			}
		}
		return testClassInvocation.getClassName();
	}

	/**
	 * This uses the same preference order as the class version, applied to test names so they line
	 * up with Surefire's test names.
	 */
	private static String getOriginalTestName(ITestInvocation testInvocation) {
		TestMetaData metaData = testInvocation.getTestMetaData();
		if (metaData != null) {
			String name = metaData.getOriginalName();
			if (name == null) {
				name = metaData.getName();
			}
			if (name != null) {
				return name;
			}
		}
		return testInvocation.getTestName();
	}
}
