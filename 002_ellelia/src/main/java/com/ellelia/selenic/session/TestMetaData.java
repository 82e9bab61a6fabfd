package com.ellelia.selenic.session;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * What the recorder knows about one test run (test.json): its names, outcome, timing and extra
 * data. Null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TestMetaData {

    /**
     * The test name used for storage and matching.
     */
    private String name;

    /**
     * The name the test framework reports, when it differs from name (e.g. a parameterized run).
     */
    private String originalName;

    private String displayName;

    /**
     * The top-level class that declares the test, used to find its source file.
     */
    private String enclosingClassName;

    /**
     * Null when unknown, and then left out of test.json.
     */
    private TestStatus status;

    private String stackTrace;

    /**
     * Both of its fields may be null on their own, so a present TimeMetaData does not guarantee
     * any timing.
     */
    private TimeMetaData timeMetaData;

    /**
     * When null, the applitools entry is left out of test.json entirely.
     */
    private ApplitoolsMetaData applitools;

    /**
     * Null and empty differ in the JSON: null leaves the field out, while an empty list is written
     * as [].
     */
    private List<WorkItem> workItems;

    /**
     * Lets a JSON reader create the object before filling the fields through the setters.
     */
    public TestMetaData() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEnclosingClassName() {
        return enclosingClassName;
    }

    public void setEnclosingClassName(String enclosingClassName) {
        this.enclosingClassName = enclosingClassName;
    }

    public TestStatus getStatus() {
        return status;
    }

    public void setStatus(TestStatus status) {
        this.status = status;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public TimeMetaData getTimeMetaData() {
        return timeMetaData;
    }

    public void setTimeMetaData(TimeMetaData timeMetaData) {
        this.timeMetaData = timeMetaData;
    }

    public ApplitoolsMetaData getApplitools() {
        return applitools;
    }

    public void setApplitools(ApplitoolsMetaData applitools) {
        this.applitools = applitools;
    }

    public List<WorkItem> getWorkItems() {
        return workItems;
    }

    public void setWorkItems(List<WorkItem> workItems) {
        this.workItems = workItems;
    }
}
