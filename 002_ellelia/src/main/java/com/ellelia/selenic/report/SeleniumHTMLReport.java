/*
 * Collects the results of a test session and renders them into an HTML file through the FreeMarker
 * template report.ftlh, with this object as the data model, so the public getters and has/is
 * methods are what the template reads. Callers first pass in the session results, start time,
 * flags and license error, and register failing and executed tests through createTestToFix and
 * addExecutionTest; write then runs the template. The two ring charts are drawn with JFreeChart
 * and, like the icons read from the classpath, returned as Base64 strings, which are empty when
 * encoding or reading throws an IOException.
 */
package com.ellelia.selenic.report;

import com.ellelia.selenic.logger.ULogger;
import com.ellelia.selenic.session.AvgExecTimeCalculator;
import com.ellelia.selenic.session.DisplayNameUtil;
import com.ellelia.selenic.session.ITestInvocation;
import com.ellelia.selenic.session.processor.ApplitoolsSessionResults;
import com.ellelia.selenic.session.processor.ITestResult;
import com.ellelia.selenic.session.processor.SelenicSessionResults;
import com.ellelia.selenic.session.processor.TestSessionResults;
import com.ellelia.selenic.util.BuildInfoUtil;
import com.ellelia.selenic.util.NumberFormatUtil;
import com.ellelia.selenic.util.TimestampUtil;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.encoders.EncoderUtil;

/**
 * SeleniumHTMLReport is the main entry point when creating the html report
 * and passing in the main data used by the report.
 */
public class SeleniumHTMLReport {
	
	/**
	 * One FreeMarker configuration shared by every report instance and set up once in the static
	 * block below.
	 */
	private static final freemarker.template.Configuration CONFIGURATION = 
		new freemarker.template.Configuration(freemarker.template.Configuration.VERSION_2_3_28);
	private static final org.slf4j.Logger LOGGER = Logger.getLogger();
	/**
	 * Legend text of the form "label: count/total"; for a label L, 6 of 10 gives "L: 6/10".
	 */
	private static final String NL_CHART_LEGEND_PATTERN = "%s: %d/%d";

	/**
	 * Slice colors for the two ring charts; each SeriesInfo built below takes one of these as its
	 * color.
	 */
	private static final String SUCCESSFUL_TEST_COLOR = "#9ccf70";
	private static final String FAILURE_TEST_COLOR = "#e66a62";
	private static final String SKIPPED_TEST_COLOR = "#999999";
	private static final String BAD_LOCATOR_FAILURE_COLOR = "#f0ad4e";
	private static final String HEALED_WAIT_CONDITIONS = "#f8d143";
	private static final String OTHER_FAILURES_COLORS = "#ba3535";
	private static final String EXECUTION_TIME_EXCEEDED_COLORS = "#B76BAB";
	private static final String APPLITOOLS_CHANGE_COLORS = "#01b8ac";
	private static final String HEALED_LOCATOR_COLOR = "#f0ad4e";
	
	/**
	 * Image resource names; getImageContent resolves them through the class loader, so they are
	 * read from the classpath root, not from this class's package as the template is.
	 */
	private static final String LOGO = "parasoft-logo.png";
	private static final String RECOMMENDATION_ICON = "lightbulb.svg";
	private static final String FAILED_TEST_ICON = "red_x.svg";
	private static final String CHECKMARK_ICON = "checkmark.svg";
	private static final String CHECKMARK_CIRCLE_ICON = "checkmark_circle.svg";
	private static final String CAMERA_ICON = "camera.svg";
	private static final String CAMERA_MOUSEOVER_ICON = "camera_mouseover.svg";
	private static final String CAMERA_DISABLED_ICON = "camera_disabled.svg";
	private static final String HEALED_LOCATOR_ICON = "healed_locator.svg";
	private static final String HEALING_FAILED_ICON = "healing_failed.svg";
	private static final String RED_EXCLAMATION_ICON = "red_exclamation.svg";
	private static final String WARNING_ICON = "warning.svg";
	private static final String APPLITOOLS_ICON = "applitools.svg";
	private static final String CLOCK_ICON = "clock.svg";
	private static final String GRAY_INFO_ICON = "gray_info.svg";
	private static final String MINUS_CIRCLE_ICON = "minus_circle.svg";
	private static final String CARET_RIGHT_ICON = "caret_right.svg";
	private static final String CARET_DOWN_ICON = "caret_down.svg";
	
	/**
	 * Keyed by "testClassName.testName"; the LinkedHashMap keeps the order in which failures were
	 * first registered, and getTestsToFix returns them in that order.
	 */
	private final Map<String, TestWrapper> testsToFix = new LinkedHashMap<>();
	/**
	 * Keyed by test class name, kept in the order in which each class's first test was added.
	 */
	private final Map<String, ExecutionClassWrapper> executionClasses = new LinkedHashMap<>();
	/**
	 * Built on the first getMessages call and reused afterwards.
	 */
	private TemplateModel i18nMessages;
	/**
	 * Already converted to display text by setStartTime, so the template receives a string.
	 */
	private String startTime;
	
	/**
	 * Null means no license error; getLicenseErrors splits it into lines.
	 */
	private String licenseError;
	
	private boolean singleSessionRecorded = false;
	/**
	 * The test and selenic results must be set before write, because the totals and both charts
	 * dereference them without a null check; the visual results may stay null and then count as
	 * zero.
	 */
	private TestSessionResults testResults;
	private SelenicSessionResults selenicResults;
	private ApplitoolsSessionResults applitoolsResults;
	/**
	 * Turns on the execution-threshold slice and count; see getNumOfTestsExceededExecutionTime.
	 */
	private boolean isPerformanceBenchmarking;
	
	static {
		// An empty base path makes template names resolve relative to this class's package on the
		// classpath.
		CONFIGURATION.setClassForTemplateLoading(SeleniumHTMLReport.class, "");
	}
	
	public SeleniumHTMLReport() {}
	
	/**
	 * Renders report.ftlh into the given file as UTF-8, replacing its contents; template and I/O
	 * errors are logged, not thrown, so the caller gets no signal and the file may be left partly
	 * written.
	 */
	public void write(File htmlReport) {
		try (Writer out = Files.newBufferedWriter(htmlReport.toPath(), StandardCharsets.UTF_8)) {
			final Template template = CONFIGURATION.getTemplate("report.ftlh");
			// This object is the data model, so template expressions resolve to the getters and
			// has/is methods of this class.
			template.process(this, out);
		} catch (final IOException | TemplateException e) {
			ULogger.logThrowable(LOGGER, "failed to create Selenium HTML report", e);
		}
	}
	
	public int getTotalFailedTests() {
		return testResults.getTotalFailedTests();
	}
	
	public int getTotalBadLocators() {
		return selenicResults.getTotalBadLocators();
	}
	
	/**
	 * Falls back to an empty string so the template never receives null when no build version is
	 * available.
	 */
	public String getVersion() {
		final String version = BuildInfoUtil.getDisplayVersion();
		return version != null ? version : "";
	}

	public int getTotalTests() {
	  return testResults.getTotalTests();
	}
	
	public int getTotalHealedTests() {
	  return selenicResults.getTotalHealedTests();
	}

	public int getTotalSkippedTests() {
	  return testResults.getTotalSkippedTests();
	}
	
	public int getTotalHealedLocators() {
		return selenicResults.getTotalHealedLocators();
	}

	public int getTotalBadWaitConditions() {
	  return selenicResults.getTotalBadWaitConditions();
	}
	
	public int getTotalHealedWaitConditions() {
	  return selenicResults.getTotalHealedWaitConditions();
	}
	
	public int getTotalMiscFailures() {
		return testResults.getTotalMiscFailures();
	}
	
	/**
	 * Zero when no visual results were set.
	 */
	public int getTotalVisualDifferences() {
		return applitoolsResults != null ? applitoolsResults.getTotalDifferences() : 0;
	}

	public void setTestResults(TestSessionResults testResults) {
		this.testResults = testResults;
	}
	
	public void setSelenicResults(SelenicSessionResults selenicResults) {
		this.selenicResults = selenicResults;
	}
	
	public void setApplitoolsResults(ApplitoolsSessionResults applitoolsResults) {
		this.applitoolsResults = applitoolsResults;
	}
	
	public boolean hasApplitoolsResults() {
		return applitoolsResults != null;
	}

	public String getStartTime() {
		return startTime;
	}
	
	/**
	 * Converts the time through TimestampUtil once here, so getStartTime hands the template text
	 * rather than a number.
	 */
	public void setStartTime(long startTime) {
		this.startTime = TimestampUtil.getTimestampAsString(startTime);
	}
	
	public boolean hasTestsToFix() {
		return !testsToFix.isEmpty();
	}
	
	/**
	 * The key must use the "testClassName.testName" form built by createTestToFix.
	 */
	public boolean hasTestToFix(String key) {
		return testsToFix.containsKey(key);
	}
	
	/**
	 * The logo and icon getters reread and re-encode their resource on every call; nothing is
	 * cached.
	 */
	public String getLogoContent() {
		return getImageContent(LOGO);
	}

	/**
	 * A view of the map's values, in registration order.
	 */
	public Collection<TestWrapper> getTestsToFix() {
		return testsToFix.values();
	}
	
	public Collection<ExecutionClassWrapper> getExecutionClasses() {
		return executionClasses.values();
	}
	
	public String getRecommendationIconContent() {
		return getImageContent(RECOMMENDATION_ICON);
	}
	
	public String getFailedTestIconContent() {
		return getImageContent(FAILED_TEST_ICON);
	}
	
	public String getCheckmarkIconContent() {
		return getImageContent(CHECKMARK_ICON);
	}
	
	public String getCheckmarkCircleIconContent() {
		return getImageContent(CHECKMARK_CIRCLE_ICON);
	}
	
	public String getCameraIconContent() {
		return getImageContent(CAMERA_ICON);
	}
	
	public String getCameraMouseoverIconContent() {
		return getImageContent(CAMERA_MOUSEOVER_ICON);
	}
	
	public String getCameraDisabledIconContent() {
		return getImageContent(CAMERA_DISABLED_ICON);
	}
	
	public String getHealedLocatorIconContent() {
		return getImageContent(HEALED_LOCATOR_ICON);
	}
	
	public String getHealingFailedIconContent() {
		return getImageContent(HEALING_FAILED_ICON);
	}
	
	public String getApplitoolsIconContent() {
		return getImageContent(APPLITOOLS_ICON);
	}

	public String getRedExclamationIconContent() {
		return getImageContent(RED_EXCLAMATION_ICON);
	}
	
	public String getWarningIconContent() {
		return getImageContent(WARNING_ICON);
	}
	
	public String getClockIconContent() {
		return getImageContent(CLOCK_ICON);
	}
	
	public String getGrayInfoIconContent() {
		return getImageContent(GRAY_INFO_ICON);
	}

	/**
	 * Get inline svg for minus-circle
	 */
	public String getMinusCircleIconContent() {
		return getImageContent(MINUS_CIRCLE_ICON);
	}
	
	public String getCaretRightIconContent() {
		return getImageContent(CARET_RIGHT_ICON);
	}
	
	public String getCaretDownIconContent() {
		return getImageContent(CARET_DOWN_ICON);
	}

	/**
	 * Exposes the static members of Messages to the template through FreeMarker's static models,
	 * so the template can use its fields directly.
	 */
	public TemplateModel getMessages() throws TemplateModelException {
		if (i18nMessages == null) {
			final DefaultObjectWrapper wrapper = new DefaultObjectWrapper(freemarker.template.Configuration.VERSION_2_3_28);
			final TemplateHashModel staticModels = wrapper.getStaticModels();
			i18nMessages = staticModels.get(Messages.class.getName());
		}

		return i18nMessages;
	}
	
	public String getTestFailuresChart() {
		final int totalFailedTests = getTotalFailedTests();
		final int totalTests = getTotalTests();
		final int totalHealedTests = getTotalHealedTests();
		final int totalSkippedTests = getTotalSkippedTests();
		// Passed is derived by subtraction: 10 total, 2 failed, 1 healed and 1 skipped give
		// 10-2-1-1 = 6 passed, with legend "...: 6/10"; every slice uses the overall total as its
		// denominator.
		final int passedTests = totalTests - totalFailedTests - totalHealedTests - totalSkippedTests;
		final List<SeriesInfo> info = new ArrayList<>();
		info.add(new SeriesInfo(passedTests, "passed", SUCCESSFUL_TEST_COLOR, String.format(NL_CHART_LEGEND_PATTERN, 
				Messages.TEST_PASSED, passedTests, totalTests), true));
		info.add(new SeriesInfo(totalHealedTests, "healed", HEALED_LOCATOR_COLOR, String.format(NL_CHART_LEGEND_PATTERN,
				Messages.TESTS_HEALED, totalHealedTests, totalTests), true));
		info.add(new SeriesInfo(totalFailedTests, "failed", FAILURE_TEST_COLOR, String.format(NL_CHART_LEGEND_PATTERN,
				Messages.TEST_FAILURES, totalFailedTests, totalTests), true));
		// Only the skipped slice is optional; passed, healed and failed always appear, even at
		// zero.
		if (totalSkippedTests > 0) {
			info.add(new SeriesInfo(totalSkippedTests, "skipped", SKIPPED_TEST_COLOR, String.format(NL_CHART_LEGEND_PATTERN,
					Messages.TEST_SKIPPED, totalSkippedTests, totalTests), true));
		}
		// Renders the chart as a 420x260 image with title padding 120 and legend font 17.
		return createRingChartImage(Messages.TESTS, info, 420, 260, 120, 17);
	}
	
	public String getFailureTypesChart() {
		int leftTitlePadding = 100;
		final int totalNonHealedIssues = selenicResults.calculateNonHealedIssues();
		final int totalVisualDifferences = applitoolsResults != null ? applitoolsResults.getTotalDifferences() : 0;
		final int totalMiscFailures = testResults.getTotalMiscFailures();
		final int totalTestsExceededExecutionTime = getNumOfTestsExceededExecutionTime();
		// One denominator for every legend: the selenic total plus visual differences, misc
		// failures and threshold-exceeding actions, e.g. 5 + 0 + 2 + 1 = 8 gives legends "x/8".
		final int totalIssues = selenicResults.calculateTotalIssues() + totalVisualDifferences + totalMiscFailures + totalTestsExceededExecutionTime;
		final int totalHealedLocators = selenicResults.getTotalHealedLocators();
		final int totalHealedWaitConditions = selenicResults.getTotalHealedWaitConditions();
		final List<SeriesInfo> info = new ArrayList<>();
		info.add(new SeriesInfo(totalHealedLocators, "healedLocators", BAD_LOCATOR_FAILURE_COLOR, String.format(
				NL_CHART_LEGEND_PATTERN, Messages.HEALED_LOCATORS, totalHealedLocators, totalIssues), true));
		info.add(new SeriesInfo(totalHealedWaitConditions, "healedWaitConditions", HEALED_WAIT_CONDITIONS, String.format(
				NL_CHART_LEGEND_PATTERN, Messages.HEALED_WAIT_CONDITIONS, totalHealedWaitConditions, totalIssues), true));
		info.add(new SeriesInfo(totalNonHealedIssues, "badLocatorsAndWaitConditions", FAILURE_TEST_COLOR, String.format(
				NL_CHART_LEGEND_PATTERN, Messages.BAD_LOCATORS_AND_WAIT_CONDITIONS, totalNonHealedIssues, totalIssues), true));
		info.add(new SeriesInfo(totalMiscFailures, "miscFailures", OTHER_FAILURES_COLORS, String.format(
				NL_CHART_LEGEND_PATTERN, Messages.OTHER_FAILURES, totalMiscFailures, totalIssues), true));
		// The threshold slice is added only under performance benchmarking, and the left padding
		// drops from 100 to 85 with it; outside benchmarking the exceeded count is already 0.
		if (isPerformanceBenchmarking) {
			leftTitlePadding = 85;
			info.add(new SeriesInfo(totalTestsExceededExecutionTime, "executionTimeExceeded", EXECUTION_TIME_EXCEEDED_COLORS, String.format(
					NL_CHART_LEGEND_PATTERN, Messages.EXECUTION_TIME_THRESHOLD_EXCEEDED, totalTestsExceededExecutionTime, totalIssues), true));
		}
		// The visual-differences slice appears only when those results were set.
		if (applitoolsResults != null) {
			info.add(new SeriesInfo(totalVisualDifferences, "applitoolsChanges", APPLITOOLS_CHANGE_COLORS, String.format(
					NL_CHART_LEGEND_PATTERN, Messages.APPLITOOLS_VISUAL_CHANGES, totalVisualDifferences, totalIssues), true));
		}
		return createRingChartImage(Messages.ISSUES, info, 540, 260, leftTitlePadding, 15);
	}
	
	/**
	 * True as soon as one registered test to fix has screenshots.
	 */
	public boolean hasScreenshots() {
		return testsToFix.values().stream()
			.filter(test -> test.hasScreenshots()).count() > 0;
	}

	/**
	 * Registers a failing test under "testClassName.testName"; a later call with the same key
	 * ignores its directory and result and returns the wrapper created first.
	 */
	public TestWrapper createTestToFix(String directory, 
			String testClassName, 
			ITestInvocation testInvocation,
			ITestResult testResult) {
		final String key = testClassName + '.' + testInvocation.getTestName();
		if (!testsToFix.containsKey(key)) { // only capture the very first test failure in each test method
			testsToFix.put(key, new TestWrapper(directory, testInvocation, testClassName, testResult));
		}
		return testsToFix.get(key);
	}
	
	/**
	 * Groups executed tests by class name; the class wrapper and its display name, taken from the
	 * invocation's parent, are created on that class's first test only, and later tests are
	 * appended to it.
	 */
	public void addExecutionTest(String testClassName,
			ITestInvocation testInvocation, 
			ITestResult testResult,
			AvgExecTimeCalculator.ExecTimeStats timeStats,
			boolean testWasHealed,
			boolean thresholdExceeded,
			boolean notEnoughDataForBenchmarking) {
		ExecutionClassWrapper currentExecutionClass = executionClasses.get(testClassName);
		if (currentExecutionClass == null) {
			currentExecutionClass = new ExecutionClassWrapper(testClassName, DisplayNameUtil.getNestedDisplayName(testInvocation.getParent()));
			executionClasses.put(testClassName, currentExecutionClass);
		}
		currentExecutionClass.addExecutionTest(testInvocation.getTestName(), testInvocation,
				testResult, timeStats, testWasHealed, thresholdExceeded, notEnoughDataForBenchmarking);
	}

	/**
	 * Uses the same key format as createTestToFix; returns null when that test was never
	 * registered.
	 */
	public TestWrapper getTestToFix(String testClassName, ITestInvocation testInvocation) {
		final String key = testClassName + '.' + testInvocation.getTestName();
		return testsToFix.get(key);
	}

	/**
	 * Renders the chart to a JPEG at quality 1.0 and returns it Base64-encoded; an IOException is
	 * logged and yields an empty string. RingChart always receives 260, whatever width and height
	 * are passed here.
	 */
	private static String createRingChartImage(String title, 
			List<SeriesInfo> data, 
			int width, 
			int height,
			int leftTitlePadding,
			Integer legendFontSize) {
		final RingChart chart = new RingChart(data, title, 260);
		chart.setLeftTitlePadding(leftTitlePadding);
		chart.setLegendFontSize(legendFontSize);
		final JFreeChart jFreeChart = chart.getJFreeChart();
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// TYPE_INT_RGB carries no alpha channel, which matches JPEG, since JPEG cannot store
			// transparency.
			final BufferedImage image = jFreeChart.createBufferedImage(width, height, BufferedImage.TYPE_INT_RGB, null);
			EncoderUtil.writeBufferedImage(image, "jpeg", out , 1.0f);
			return new String(Base64.getEncoder().encode(out.toByteArray()));
		} catch (IOException e) {
			LOGGER.error("Problem creating ring charts for failed tests", e);
		}
		return "";
	}
	
	/**
	 * Reads the classpath resource one byte at a time into a buffer and returns its Base64 text;
	 * after an IOException it logs and returns the empty string it started with.
	 */
	private static String getImageContent(String imageName) {
		final ClassLoader classLoader = SeleniumHTMLReport.class.getClassLoader();
		String result = "";

		try (InputStream is = classLoader.getResourceAsStream(imageName)) {
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			for(int next; (next = is.read()) != -1;) {
				buffer.write(next);
			}
			result = Base64.getEncoder().encodeToString(buffer.toByteArray());
		} catch (IOException e) {
			LOGGER.error(String.format("problem injecting %s icon into HTML report", imageName), e);
		}
		
		return result;
	}
	
	/**
	 * Splits on LF or CRLF into one entry per line, e.g. "a\r\nb" gives ["a", "b"]; null gives an
	 * empty list.
	 */
	public List<String> getLicenseErrors() {
		final String err = licenseError;
		return err != null? Arrays.asList(err.split("\\r?\\n")) : Collections.emptyList();
	}
	
	/**
	 * Sets license error message
	 * @param licenseError Detailed license error message or null (no license error)
	 */
	public void setLicenseError(String licenseError) {
		this.licenseError = licenseError;
	}
	
	/**
	 * Unlike getLicenseErrors, this also treats an empty string as no error.
	 */
	public boolean hasLicenseErrors() {
		return licenseError != null && !licenseError.isEmpty();
	}

	public boolean isSingleSessionRecorded() {
		return singleSessionRecorded;
	}

	public void setSingleSession(boolean singleSessionRecorded) {
		this.singleSessionRecorded = singleSessionRecorded;
	}
	
	/**
	 * Sums over all execution classes, e.g. classes with 3 of 4 and 4 of 5 passed give "7/9".
	 */
	public String getTotalPassedTestsText() {
		final Collection<ExecutionClassWrapper> tests = getExecutionClasses();
		final int passedTests = tests.stream().mapToInt(test -> test.getPassedTestsCount()).sum();
		final int totalTests = tests.stream().mapToInt(test -> test.getTotalTestsCount()).sum();
		return passedTests + "/" + totalTests;
	}
	
	/**
	 * Counts only classes with at least one timed test; with none, the not-available text is
	 * returned, otherwise their summed time is put into the seconds message.
	 */
	public String getTotalExecutionTimeText() {
		final Collection<ExecutionClassWrapper> tests = getExecutionClasses();
		final List<ExecutionClassWrapper> testsWithExecutionTime = tests.stream()
				.filter(test -> !test.getTestsWithExecutionTime().isEmpty())
				.collect(Collectors.toList());
		if (testsWithExecutionTime.isEmpty()) {
			return Messages.EXECUTION_TIME_NA;
		} else {
			final double executionTime = testsWithExecutionTime.stream()
					.mapToDouble(test -> test.getExecutionTime())
					.sum();
			
			return MessageFormat.format(Messages.EXECUTION_TIME_IN_SEC, NumberFormatUtil.format(executionTime));			
		}
	}
	
	/**
	 * Adds the per-class average times together, a sum rather than a mean; with no class having an
	 * averaged test, the not-available text is returned.
	 */
	public String getTotalAverageTimeText() {
		final Collection<ExecutionClassWrapper> tests = getExecutionClasses();
		final List<ExecutionClassWrapper> testsWithAverageTime = tests.stream()
				.filter(test -> !test.getTestsWithAverageTime().isEmpty())
				.collect(Collectors.toList());

		if (testsWithAverageTime.isEmpty()) {
			return Messages.EXECUTION_TIME_NA;
		} else {
			final double averageTime = testsWithAverageTime.stream()
					.mapToDouble(test -> test.getAverageTime())
					.sum();
			
			return MessageFormat.format(Messages.EXECUTION_TIME_IN_SEC, NumberFormatUtil.format(averageTime));			
		}
	}
	
	/**
	 * Counts flagged actions, not tests: each action in a registered test to fix whose threshold
	 * flag is set adds one, so one test with two such actions counts 2; returns 0 outside
	 * benchmarking.
	 */
	protected int getNumOfTestsExceededExecutionTime() {
		return isPerformanceBenchmarking
				? testsToFix.values().stream()
					.map(test -> test.getActions())
					.flatMap(Collection::stream)
					.filter(action -> action.isExceedExecutionThreshold())
					.map(x -> 1)
					.reduce(0, Integer::sum)
				: 0;
	}
	
	public void setIsPerformanceBenchmarking(boolean isPerformanceBenchmarking) {
		this.isPerformanceBenchmarking = isPerformanceBenchmarking;
	}
	
	public boolean isPerformanceBenchmarking() {
		return this.isPerformanceBenchmarking;
	}
	
	/**
	 * Derived from the skipped total, so it also needs the test results to be set.
	 */
	public boolean hasSkippedTests() {
		return getTotalSkippedTests() > 0;
	}
	
}
