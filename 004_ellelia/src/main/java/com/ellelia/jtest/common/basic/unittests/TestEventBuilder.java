/*
 * Fluent builder that gathers TestEvent fields one setter at a time and passes them to the
 * package-private constructor in build. Every setter returns this for chaining. build does not
 * copy the children or tags lists. So events built twice from one builder share those lists, and
 * addChild or addTag after build changes events already built. Unset object fields stay null,
 * while timestamp defaults to 0.
 */
package com.ellelia.jtest.common.basic.unittests;

import java.util.ArrayList;
import java.util.List;

public class TestEventBuilder {
    private TestEventKind eventKind;
    private String displayName;
    private String className;
    private String methodName;
    private String legacyReportName;
    private TestEvent.FailureResult failureResult;
    /**
     * Starts at 0 rather than null, so an event built without setTimestamp reports 0.
     */
    private Long timestamp = 0L;
    private String methodParameterType;
    private boolean isSuite;
    private boolean isTest;
    private boolean isSubExecution;
    private String listener;
    private List<TestEvent> children;
    private List<TestEvent.Tag> tags;
    private String skipReason;
    /**
     * Package-private, unlike the other fields; it is set through setParentID.
     */
    String parentId;
    private TestEvent.Location location;
    private String scenarioName;
    private String stepName;

    public TestEventBuilder setSkipReason(String skipReason) {
        this.skipReason = skipReason;
        return this;
    }

    /**
     * Replaces any earlier children with a fresh copy, so later changes to the caller's list do
     * not reach the builder. A null argument makes addAll throw NullPointerException.
     */
    public TestEventBuilder setChildren(List<TestEvent> children) {
        this.children = new ArrayList<TestEvent>();
        this.children.addAll(children);
        return this;
    }
    
    /**
     * Creates the list on first use, so a builder with no children yields an event whose children
     * are null rather than empty.
     */
    public TestEventBuilder addChild(TestEvent child) {
        if (this.children == null) {
            this.children = new ArrayList<TestEvent>();
        }
        this.children.add(child);
        return this;
    }
    
    /**
     * Same lazy creation as addChild: with no tags added, the event's tags are null.
     */
    public TestEventBuilder addTag(TestEvent.Tag tag){
      if(this.tags == null) {
        this.tags = new ArrayList<>();
      }
      this.tags.add(tag);
      return this;
    }
    
    public TestEventBuilder setListener(String listener) {
        this.listener = listener;
        return this;
    }


    public TestEventBuilder setSuite(boolean suite) {
        isSuite = suite;
        return this;
    }


    public TestEventBuilder setTest(boolean test) {
        isTest = test;
        return this;
    }


    public TestEventBuilder setMethodParameterType(String methodParameterType) {
        this.methodParameterType = methodParameterType;
        return this;
    }


    public TestEventBuilder setEventKind(TestEventKind eventKind) {
        this.eventKind = eventKind;
        return this;
    }


    public TestEventBuilder setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }


    public TestEventBuilder setClassName(String className) {
        this.className = className;
        return this;
    }


    public TestEventBuilder setMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }


    public TestEventBuilder setLegacyReportName(String legacyReportName) {
        this.legacyReportName = legacyReportName;
        return this;
    }


    public TestEventBuilder setFailureResult(TestEvent.FailureResult failureResult) {
        this.failureResult = failureResult;
        return this;
    }


    public TestEventBuilder setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
        return this;
    }


    public TestEventBuilder setLocation(TestEvent.Location location) {
        this.location = location;
        return this;
    }
    
    public TestEventBuilder setIsSubExecution(boolean isSubExecution){
    	this.isSubExecution = isSubExecution;
    	return this;
    }
    
    public TestEventBuilder setScenarioName(String scenarioName) {
        this.scenarioName = scenarioName;
        return this;
    }

    public TestEventBuilder setStepName(String stepName) {
        this.stepName = stepName;
        return this;
    }

    /**
     * Argument order must match the TestEvent constructor exactly, because neighbouring parameters
     * share types and a swap would still compile.
     */
    public TestEvent build() {
        return new TestEvent(
                eventKind,
                listener,
                displayName,
                className,
                methodName,
                legacyReportName,
                failureResult,
                timestamp,
                methodParameterType,
                isSuite,
                isTest,
                children,
                skipReason,
                parentId,
                location,
                isSubExecution,
                scenarioName,
                stepName,
                tags
        );
    }

	/**
	 * Stored as given; the built event exposes it through getParentId.
	 */
	public TestEventBuilder setParentID(String parentId) {
		this.parentId = parentId;
		return this;
	}
}
