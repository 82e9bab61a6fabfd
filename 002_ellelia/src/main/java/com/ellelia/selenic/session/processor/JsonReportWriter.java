/*
 * Streams a session report as one pretty-printed JSON document through a single Jackson generator,
 * driven by the session-handler callbacks. Each begin call opens an object or array and its
 * matching end call closes it, so callers must nest the calls as session, test class, test
 * invocation, actions, then action; the generator's open nesting is the only state the callbacks
 * share. Object-valued fields are serialized by the ObjectMapper set as codec. Most optional
 * fields are written only when their source value is non-null.
 */
package com.ellelia.selenic.session.processor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ellelia.selenic.logger.ULogger;
import com.ellelia.selenic.session.ApplitoolsMetaData;
import com.ellelia.selenic.session.AvgExecTimeCalculator;
import com.ellelia.selenic.session.CachingTestAction;
import com.ellelia.selenic.session.DisplayNameUtil;
import com.ellelia.selenic.session.ISession;
import com.ellelia.selenic.session.ITestClassInvocation;
import com.ellelia.selenic.session.ITestInvocation;
import com.ellelia.selenic.session.MetaData;
import com.ellelia.selenic.session.PerformanceStatistics;
import com.ellelia.selenic.session.TestMetaData;
import com.ellelia.selenic.session.TestPerformanceBenchmarking;
import com.ellelia.selenic.session.TimeMetaData;
import com.ellelia.selenic.session.WorkItem;
import com.ellelia.selenic.util.TimestampUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class JsonReportWriter implements ISessionHandler, Closeable {
    
    /**
     * Shared by every writer; each instance still builds its own generator over its own file.
     */
    private static final JsonFactory JSON_FACTORY = new JsonFactory();
    
    /**
     * Streaming generator holding the currently open objects and arrays; every callback appends to
     * it in call order, so a call out of order corrupts or breaks the document.
     */
    private final JsonGenerator output;

    public JsonReportWriter(File jsonReportFile) throws IOException {
        // Opening the stream creates or truncates the report file; the stream is released when
        // close() closes the generator, under Jackson's default settings.
        output = JSON_FACTORY.createGenerator(new FileOutputStream(jsonReportFile));
        // writeObject needs a codec to serialize settings, work items, metadata and statistics;
        // without one those calls throw instead of writing.
        output.setCodec(new ObjectMapper());
        output.setPrettyPrinter(new DefaultPrettyPrinter());
    }

    @Override
    public void beginSession(ISession session, AnalyzerSettings settings) throws IOException {
        // Opens the root object, left open until endSession; the scenarios array stays open to
        // receive the test-class objects written between the two calls.
        output.writeStartObject();
        output.writeFieldName("sessionCreationTime");
        output.writeString(TimestampUtil.getTimestampAsString(session.getCreationTime()));
        output.writeFieldName("analyzerSettings");
        output.writeObject(settings);
        output.writeFieldName("scenarios");
        output.writeStartArray();
    }

    @Override
    public void endSession(TestSessionResults testResults, SelenicSessionResults selenicResults,
                           ApplitoolsSessionResults applitoolsResults) throws IOException {
        // Closes the scenarios array and root object from beginSession; none of the result
        // arguments are written to the report.
        output.writeEndArray();
        output.writeEndObject();
    }

    @Override
    public void beginTestClassInvocation(ITestClassInvocation testClassInvocation) throws IOException {
        // Each test class becomes one element of scenarios, with its tests array left open for the
        // test invocations that follow.
        output.writeStartObject();
        output.writeFieldName("class");
        output.writeString(testClassInvocation.getClassName());
        String displayName = DisplayNameUtil.getNestedDisplayName(testClassInvocation);
        // The displayName field is omitted, not written as null, when no nested name is found.
        if (displayName != null) {
            output.writeFieldName("displayName");
            output.writeString(displayName);
        }
        output.writeFieldName("tests");
        output.writeStartArray();
    }

    @Override
    public void endTestClassInvocation() throws IOException {
        output.writeEndArray();
        output.writeEndObject();
    }

    @Override
    public void beginTestInvocation(ITestInvocation testInvocation, ITestResult testInvocationResult,
                                    String sourceFilePath, AvgExecTimeCalculator.ExecTimeStats timeStats, TestPerformanceBenchmarking testPerformanceBenchmarking,
                                    boolean testFailed) throws IOException {
        // The test object stays open so later callbacks can add fields such as actions;
        // endTestInvocation closes it.
        output.writeStartObject();
        output.writeFieldName("name");
        output.writeString(testInvocation.getTestName());
        TestMetaData metaData = testInvocation.getTestMetaData();
        if (metaData != null) {
            List<WorkItem> items = metaData.getWorkItems();
            if (items != null) {
                output.writeFieldName("workItems");
                output.writeObject(items);
            }
            String displayName = metaData.getDisplayName();
            if (displayName != null) {
                output.writeFieldName("displayName");
                output.writeString(displayName);
            }
        }
        TimeMetaData timeMetaData = testInvocation.getTimeMetaData();
        if (timeMetaData != null) {
            output.writeFieldName("timeMetaData");
            output.writeObject(timeMetaData);
        }
        // Statistics are written only when timing stats were passed in; average and run count are
        // boxed into a PerformanceStatistics object for serialization.
        if (timeStats != null) {
            output.writeFieldName("performanceStatistics");
            output.writeObject(new PerformanceStatistics(Long.valueOf(timeStats.getAverage()),
                    Long.valueOf(timeStats.getRunCount())));
        }
    }

    @Override
    public void endTestInvocation(ITestInvocation testInvocation, ITestResult testResult, AvgExecTimeCalculator.ExecTimeStats timeStats,
                                  Map<String, String> screenshotLocations, TestPerformanceBenchmarking testPerformanceBenchmarking,
                                  boolean notEnoughDataForBenchmarking, boolean waitConditionHealingAttempted, boolean testFailed,
                                  boolean testWasHealed) throws IOException {
        // Applitools data is the last field added before the test object is closed, so it follows
        // every field written by earlier callbacks.
        TestMetaData testMetaData = testInvocation.getTestMetaData();
        if (testMetaData != null) {
            ApplitoolsMetaData applitools = testMetaData.getApplitools();
            if (applitools != null) {
                output.writeFieldName("applitools");
                output.writeObject(applitools);
            }
        }
        output.writeEndObject();
    }

    @Override
    public void beginActions(int numActions, String testClassName, String testInvocationName) throws IOException {
        // Writes a field name, so this must run while the test object is open; the generator
        // rejects a field name inside an array.
        output.writeFieldName("actions");
        output.writeStartArray();
    }

    @Override
    public void endActions() throws IOException {
        output.writeEndArray();
    }

    @Override
    public void beginAction(ITestResult testResult, CachingTestAction action,
                            List<? extends ILocatorRecommendation> recommendedLocators, String screenshotRelativePath,
                            boolean healingAttempted, boolean healed, boolean actionFailedTest, long originalWaitTime, long injectedWaitTime, boolean injectedIgnore)
            throws IOException {
        // Each action is one object in the actions array, closed later by endAction.
        output.writeStartObject();
        MetaData metaData = null;
        // A failure reading the metadata is logged and the action is still written, only without
        // its metadata field.
        try {
            metaData = action.getMetaData();
        } catch (IOException e) {
            ULogger.logThrowable(Logger.getLogger(), "Failed to process selenium action", e);
        }
        if (metaData != null) {
            output.writeFieldName("metadata");
            output.writeObject(metaData);
        }
        // Locator recommendations take precedence; wait times are reported only when there are no
        // recommendations, the action was healed and a positive wait was injected.
        if (recommendedLocators != null && !recommendedLocators.isEmpty()) {
            output.writeFieldName("recommendedLocators");
            output.writeObject(recommendedLocators);
        } else if (healed && injectedWaitTime > 0) {
            // healed by an injected wait: report the original and recommended wait times
            output.writeFieldName("originalWaitTime");
            output.writeNumber(originalWaitTime);
            output.writeFieldName("recommendedWaitTime");
            // The recommended wait is the original plus the injected wait, e.g. 2000 and 3000 give
            // 5000.
            output.writeNumber(originalWaitTime + injectedWaitTime);
        } else if (healingAttempted) {
            // Nothing is written in this case; the outcome appears only in the debug log.
            Logger.getLogger().debug("no recommendations found");
        }
        if (screenshotRelativePath != null) {
            output.writeStringField("screenshot", screenshotRelativePath);
        }
    }

    @Override
    public void endAction() throws IOException {
        output.writeEndObject();
    }
    
    @Override
    public void beginTestResult(ITestResult testResult, Integer causedBy) throws IOException {
        // Status precedence is error, failure, skipped, then passed, so a result with both an
        // error and a failure reports error; causedBy is written only alongside error.
        if (testResult != null) {
            output.writeFieldName("result");
            output.writeStartObject();
            output.writeFieldName("status");
            if (testResult.hasError()) {
                output.writeString("error");
                if (causedBy != null) {
                    output.writeFieldName("causedBy");
                    output.writeNumber(causedBy);
                }
            } else if (testResult.hasFailure()) {
                output.writeString("failure");
            } else if (testResult.isSkipped()) {
                output.writeString("skipped");
            } else {
                output.writeString("passed");
            }
            output.writeEndObject();
        } else if (causedBy != null) {
            output.writeFieldName("result");
            output.writeStartObject();
            output.writeFieldName("status");
            output.writeString("error");
            output.writeFieldName("causedBy");
            output.writeNumber(causedBy);
            output.writeEndObject();
        }
    }

    @Override
    public void close() throws IOException {
        // Under Jackson's default features this also ends any objects or arrays still open and
        // closes the underlying file stream.
        output.close();
    }
}
