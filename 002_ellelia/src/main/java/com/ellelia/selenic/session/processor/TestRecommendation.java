package com.ellelia.selenic.session.processor;

import com.ellelia.selenic.session.MetaData;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * One action with locator recommendations inside one test. Instances are value objects, and equals
 * and hashCode cover every field except creationTime.
 */
public class TestRecommendation {
    private final String className;
    private final String testName;
    private final String classDisplayName;
    private final String testDisplayName;
    private final String testResultStatus;
    private final boolean actionFailedTest;

    private final int actionId;
    private final MetaData actionMetaData;
    private final MetaData healedBy;
    private final List<ILocatorRecommendation> locatorRecommendations;
    private final String creationTime;

    /**
     * Creates a new instance of type <code>TestRecommendation</code>.
     * 
     * @param creationTime
     *            The session's creation time.
     * @param className
     *            The test class to which the recommendations apply.
     * @param classDisplayName
     *            The display name of the test class to which the recommendations apply.
     * @param testName
     *            The test method to which the recommendations apply.
     * @param testDisplayName
     *            The display name of the test method to which the recommendations apply.
     * @param testResultStatus
     *            One of {@link ITestResult} statuses.
     * @param actionFailedTest
     *            True if the specified action caused the test method to fail.
     * @param actionId
     *            The id of the local action.
     * @param actionMetaData
     *            The {@link MetaData metadata} of the action.
     * @param healedBy
     *            A healer metadata object, or {@code null} if not healed.
     * @param locatorRecommendations
     *            A list of locator recommendations.
     */
    public TestRecommendation(String creationTime, String className, String classDisplayName, String testName,
                              String testDisplayName, String testResultStatus, boolean actionFailedTest, int actionId,
                              MetaData actionMetaData, MetaData healedBy,
                              List<ILocatorRecommendation> locatorRecommendations) {
        this.creationTime = creationTime;
        this.className = className;
        this.classDisplayName = classDisplayName;
        this.testName = testName;
        this.testDisplayName = testDisplayName;
        this.testResultStatus = testResultStatus;
        this.actionFailedTest = actionFailedTest;
        this.actionId = actionId;
        this.actionMetaData = actionMetaData;
        this.healedBy = healedBy;
        this.locatorRecommendations = locatorRecommendations;
    }

    /**
     * Creates a new instance of type <code>TestRecommendation</code>.
     * 
     * @param creationTime
     *            The session's creation time.
     * @param className
     *            The test class to which the recommendations apply.
     * @param testName
     *            The test method to which the recommendations apply.
     * @param testResultStatus
     *            One of {@link ITestResult} statuses.
     * @param actionFailedTest
     *            True if the specified action caused the test method to fail.
     * @param actionId
     *            The id of the local action.
     * @param actionMetaData
     *            The {@link MetaData metadata} of the action.
     * @param healedBy
     *            A healer metadata object, or {@code null} if not healed.
     * @param locatorRecommendations
     *            A list of locator recommendations.
     */
    public TestRecommendation(String creationTime, String className, String testName, String testResultStatus,
                              boolean actionFailedTest, int actionId, MetaData actionMetaData, MetaData healedBy,
                              List<ILocatorRecommendation> locatorRecommendations) {
        this(creationTime,
            className,
            null,
            testName,
            null,
            testResultStatus,
            actionFailedTest,
            actionId,
            actionMetaData,
            healedBy,
            locatorRecommendations);
    }

    /**
     * Creates a new instance of type <code>TestRecommendation</code>.
     * 
     * @param className
     *            The test class to which the recommendations apply.
     * @param testName
     *            The test method to which the recommendations apply.
     * @param testResultStatus
     *            One of {@link ITestResult} statuses.
     * @param actionFailedTest
     *            True if the specified action caused the test method to fail.
     * @param actionId
     *            The local sequential id of the action.
     * @param actionMetaData
     *            The {@link MetaData metadata} of the action.
     * @param healedBy
     *            A healer metadata object, or {@code null} if not healed.
     * @param locatorRecommendations
     *            A list of locator recommendations.
     */
    public TestRecommendation(String className, String testName, String testResultStatus, boolean actionFailedTest,
                              int actionId, MetaData actionMetaData, MetaData healedBy,
                              List<ILocatorRecommendation> locatorRecommendations) {
        this(null,
            className,
            testName,
            testResultStatus,
            actionFailedTest,
            actionId,
            actionMetaData,
            healedBy,
            locatorRecommendations);
    }

    public String getClassName() {
        return className;
    }

    public String getTestName() {
        return testName;
    }

    public String getTestResultStatus() {
        return testResultStatus;
    }

    public boolean getActionFailedTest() {
        return actionFailedTest;
    }

    public int getActionId() {
        return actionId;
    }

    public MetaData getActionMetaData() {
        return actionMetaData;
    }

    public MetaData getHealedBy() {
        return healedBy;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public List<ILocatorRecommendation> getLocatorRecommendations() {
        return locatorRecommendations;
    }

    public String getClassDisplayName() {
        return classDisplayName;
    }

    public String getTestDisplayName() {
        return testDisplayName;
    }

    @Override
    public String toString() {
        return String.format("className: %s, classDisplayName: %s, testName: %s, testDisplayName: %s," +
            "testResultStatus: %s, actionFailedTest: %s, actionId: %s, actionMetaData: %s, " +
            "healedBy: %s, locatorRecommendations: %s",
                             this.className,
                             this.classDisplayName,
                             this.testName,
                             this.testDisplayName,
                             this.testResultStatus,
                             this.actionFailedTest,
                             this.actionId,
                             this.actionMetaData,
                             this.healedBy,
                             this.locatorRecommendations);
    }

    /**
     * creationTime is left out to stay consistent with equals. Two recommendations from different
     * sessions can be equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((className == null) ? 0 : className.hashCode());
        result = prime * result + ((testName == null) ? 0 : testName.hashCode());
        result = prime * result + ((testResultStatus == null) ? 0 : testResultStatus.hashCode());
        result = prime * result + (actionFailedTest ? 1231 : 1237);
        result = prime * result + actionId;
        result = prime * result + ((actionMetaData == null) ? 0 : actionMetaData.hashCode());
        result = prime * result + ((healedBy == null) ? 0 : healedBy.hashCode());
        result = prime * result + ((locatorRecommendations == null) ? 0 : locatorRecommendations.hashCode());
        result = prime * result + ((classDisplayName == null) ? 0 : classDisplayName.hashCode());
        result = prime * result + ((testDisplayName == null) ? 0 : testDisplayName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TestRecommendation other = (TestRecommendation)obj;
        
        return Objects.equals(this.className, other.className) &&
            Objects.equals(this.testName, other.testName) &&
            Objects.equals(this.classDisplayName, other.classDisplayName) &&
            Objects.equals(this.testDisplayName, other.testDisplayName) &&
            Objects.equals(this.testResultStatus, other.testResultStatus) &&
            this.actionFailedTest == other.actionFailedTest &&
            this.actionId == other.actionId &&
            Objects.equals(this.actionMetaData, other.actionMetaData) &&
            Objects.equals(this.healedBy, other.healedBy) &&
            Objects.equals(this.locatorRecommendations, other.locatorRecommendations);
    }

    /**
     * Parses a JSON report and returns one entry for each action that had at least one
     * recommendation, in report order.
     */
    public static List<TestRecommendation> readFrom(File file) throws IOException {
        ReportHandler handler = new ReportHandler();
        try (JsonReportReader reader = new JsonReportReader(file, handler)) {
            reader.parse();
        }
        return handler.collected;
    }

    public static List<TestRecommendation> readFrom(URL url) throws IOException {
        return readFrom(url, null);
    }

    public static List<TestRecommendation> readFrom(URL url, JsonReportReaderCanceler listener) throws IOException {
        ReportHandler handler = new ReportHandler();
        try (JsonReportReader reader = new JsonReportReader(url, handler, listener)) {
            reader.parse();
        }
        return handler.collected;
    }

    /**
     * Collects recommendations from streamed parse events. The state is per test and is reset in
     * startTest, and entries are built only in endTest.
     */
    private static class ReportHandler implements IJsonReportHandler {

        private final List<TestRecommendation> collected = new ArrayList<>();
        private String className;
        private String testName;
        private String classDisplayName;
        private String testDisplayName;
        private String testResultStatus;

        // reset every startTest, counts up on every startAction
        private int actionId = 0;

        private Integer actionFailedTest;
        private String creationTime;

        private final Map<Integer, MetaData> metaData = new LinkedHashMap<>();
        // This map doesn't have entries for every action, only for healed actions
        private final Map<Integer, MetaData> healedBy = new LinkedHashMap<>();
        private final Map<Integer, List<ILocatorRecommendation>> locatorRecommendations = new LinkedHashMap<>();

        @Override
        public void sessionCreationTime(String time) {
            this.creationTime = time;
        }

        @Override
        public void startClass() {
            // Only the class name is reset here. Display names carry over between classes and
            // tests until they are sent again.
            this.className = null;
        }

        @Override
        public void endClass() {
        }

        @Override
        public void className(String name) {
            this.className = name;
        }

        @Override
        public void startTest() {
            this.testName = null;
            this.testResultStatus = null;
            this.actionId = 0;
            this.actionFailedTest = null;
            this.metaData.clear();
            this.healedBy.clear();
            this.locatorRecommendations.clear();
        }

        @Override
        public void endTest() {
            // Ids with no recommendations are skipped. Map order doesn't matter here because the
            // ids are visited in sequence.
            for (int i = 1; i <= actionId; i++) {
                List<ILocatorRecommendation> locatorRecommendations = this.locatorRecommendations.get(i);
                // actions without recommendations don't count!
                if (locatorRecommendations != null && !locatorRecommendations.isEmpty()) {
                    TestRecommendation tr = new TestRecommendation(creationTime,
                            className,
                            classDisplayName,
                            testName,
                            testDisplayName,
                            testResultStatus,
                            (this.actionFailedTest != null && this.actionFailedTest.intValue() == i),
                            i,
                            metaData.get(i),
                            healedBy.get(i),
                            locatorRecommendations);
                    collected.add(tr);
                }
            }
        }

        @Override
        public void testName(String name) {
            this.testName = name;
        }

        @Override
        public void startAction() {
            this.actionId++;
        }

        @Override
        public void endAction() {
            // an injected locator action records the healing of the previous action
            MetaData metaData = this.metaData.get(actionId);
            if ((metaData != null) &&
                Optional.ofNullable(metaData.getInjectedLocator()).orElse(false)) {
                // This runs before the removal below, so the healer metadata is kept even when the
                // injected action itself has no recommendations and its own metadata is dropped.
                healedBy.put(actionId - 1, metaData);
            }
            List<ILocatorRecommendation> locatorRecommendations = this.locatorRecommendations.get(actionId);
            if (locatorRecommendations == null || locatorRecommendations.isEmpty()) {
                // Metadata for actions without recommendations is removed so that only the entries
                // endTest will emit are kept.
                this.metaData.remove(actionId);
            }
        }

        @Override
        public void actionMetaData(MetaData metaData) {
            this.metaData.put(actionId, metaData);
        }

        @Override
        public void locatorRecommendation(ILocatorRecommendation locatorRecommendation) {
            // Recommendations are linked to the current action id, so they have to arrive between
            // startAction and endAction.
            List<ILocatorRecommendation> locatorRecommendations = this.locatorRecommendations.get(actionId);
            if (locatorRecommendations == null) {
                locatorRecommendations = new ArrayList<>();
                this.locatorRecommendations.put(actionId, locatorRecommendations);
            }
            locatorRecommendations.add(locatorRecommendation);
        }

        @Override
        public void testResult(String status, Integer causedBy) {
            this.testResultStatus = status;
            this.actionFailedTest = causedBy;
        }

        @Override
        public void classDisplayName(String displayName) {
            this.classDisplayName = displayName;
        }

        @Override
        public void testDisplayName(String displayName) {
            this.testDisplayName = displayName;
        }
    }
}
