/*
 * Describes one event of a test run as a node in a tree. Each event may carry child events, tags,
 * a failure result and a source location. Instances come from TestEventBuilder through the
 * package-private constructor. All fields are set once at construction except uniqueId, whose
 * setter pushes the same id down through every descendant. Lookup helpers filter the children by
 * event kind.
 */
package com.ellelia.jtest.common.basic.unittests;

import java.util.ArrayList;
import java.util.List;

public class TestEvent {
    /**
     * The only field changed after construction; it stays null until setUniqueId is called.
     */
    private Long uniqueId;
    private String parentId;
    private final TestEventKind eventKind;
    private final String classFQName;
    private final String listener;
    private final String methodName;
    private final String legacyReportingName;
    private final String displayName;
    /**
     * Holds the list passed to the constructor, not a copy; it is null when the builder had no
     * children.
     */
    private final List<TestEvent> children;
    private final List<Tag> tags;

    private final String scenarioName;
    private final String stepName;

    private final String methodParameterType;
    private boolean isSuite;
    private boolean isTest;
    private boolean isSubExecution;
    private final FailureResult failureResult;
    private final String skipReason;
    private final Long timestamp;

    private final Location location;


    /**
     * Package-private, so events are made through TestEventBuilder; every argument is stored as
     * given, with no null checks.
     */
    TestEvent(
            TestEventKind eventKind,
            String listener,
            String displayName,
            String classFQName,
            String methodName,
            String legacyReportingName,
            FailureResult failureResult,
            Long timestamp,
            String methodParameterType,
            boolean isSuite,
            boolean isTest,
            List<TestEvent> children,
            String skipReason,
            String parentId,
            Location location,
            boolean isSubExecution,
            String scenarioName,
            String stepName,
            List<Tag> tags
    ) {
        this.eventKind = eventKind;
        this.listener = listener;
        this.displayName = displayName;
        this.classFQName = classFQName;
        this.methodName = methodName;
        this.legacyReportingName = legacyReportingName;
        this.failureResult = failureResult;
        this.timestamp = timestamp;
        this.methodParameterType = methodParameterType;
        this.isSuite = isSuite;
        this.isTest = isTest;
        this.children = children;
        this.skipReason = skipReason;
        this.parentId = parentId;
        this.location = location;
        this.isSubExecution = isSubExecution;
        this.scenarioName = scenarioName;
        this.stepName = stepName;
        this.tags = tags;
    }

    public String getScenarioName() {
      return this.scenarioName;
    }
  
    public String getStepName() {
      return this.stepName;
    }

    public boolean isSubExecution(){
    	return isSubExecution;
    }

	public String getParentId() {
		return parentId;
	}

	public String getClassName(){
        return classFQName;
    }


    public TestEventKind getEventKind() {
        return eventKind;
    }


    public Long getUniqueId() {
        return uniqueId;
    }


    /**
     * Recurses depth-first, so after the call every descendant reports the same id as this event.
     */
    public void setUniqueId(Long uniqueId) {
        this.uniqueId = uniqueId;
        if (children != null) {
            for (TestEvent child : children) {
                child.setUniqueId(uniqueId);
            }
        }
    }

    public String getListener() {
        return listener;
    }

    public String getMethodName() {
        return methodName;
    }


    public String getLegacyReportingName() {
        return legacyReportingName;
    }

    /**
     * Returns the same value as getLegacyReportingName.
     */
    public String getTestCaseName() {
    	return legacyReportingName;
    }

    public String getDisplayName() {
        return displayName;
    }


    /**
     * Returns the stored list itself, so changes made through it alter this event's children.
     */
    public List<TestEvent> getChildren() {
        return children;
    }

    public String getMethodParameterType() {
        return methodParameterType;
    }

    public boolean isSuite() {
        return isSuite;
    }


    public boolean isTest() {
        return isTest;
    }


    public FailureResult getFailureResult() {
        return failureResult;
    }

    public String getSkipReason() {
        return skipReason;
    }

    public Long getTimestamp() {
        return timestamp;
    }


    public Location getLocation() {
        return location;
    }

    /**
     * Returns null, not an empty list, when there are no children, but an empty list when children
     * exist and none match. For example, children of kind START_TEST and LOCATION with kind TAG
     * give an empty list. A child whose kind is null throws NullPointerException at equals.
     */
    public List<TestEvent> getChildren(TestEventKind eventKind) {
        List<TestEvent> events = new ArrayList<TestEvent>();
        if (children == null || children.isEmpty()) {
            return null;
        }
        for (TestEvent testEvent : children) {
            if (testEvent.getEventKind().equals(eventKind)) {
                events.add(testEvent);
            }
        }
        return events;
    }

    /**
     * Returns the first child in list order with the given kind, or null if none matches or there
     * are no children.
     */
    public TestEvent getChild(TestEventKind eventKind) {
        if (children == null || children.isEmpty()) {
            return null;
        }
        for (TestEvent testEvent : children) {
            if (testEvent.getEventKind().equals(eventKind)) {
                return testEvent;
            }
        }
        return null;
    }

    public List<Tag> getTags() {
        return tags;
    }



    /**
     * Pairs a failure's stack trace text with its FailureState classification.
     */
    public static class FailureResult {
        private final String stackTrace;
        private final FailureState state;

        public FailureResult(String stackTrace, FailureState failureState) {
            this.stackTrace = stackTrace;
            state = failureState;
        }

        public String getStackTrace() {
            return stackTrace;
        }

        public FailureState getState() {
            return state;
        }
    }

    /**
     * Source position kept as a path and a range string, both stored as given.
     */
    public static class Location {
        private final String path;
        private final String sourceRange;

        public Location(String path, String sourceRange) {
            this.path = path;
            this.sourceRange = sourceRange;
        }

        public String getPath() {
            return path;
        }

        public String getSourceRange() {
            return sourceRange;
        }

        @Override
        public String toString() {
            // Renders as path:sourceRange, e.g. Foo.java and 10-12 give Foo.java:10-12; a null
            // part prints as null.
            StringBuilder sb = new StringBuilder();
            sb.append(path).append(":").append(sourceRange);
            return sb.toString();
        }
    }

    /**
     * Wraps the text of one tag.
     */
    public static class Tag {

      private final String text;

      public Tag(String text) {
        this.text = text;
      }

      public String getText() {
        return text;
      }

      @Override
      public String toString() {
        // Produces for example Tag{text='slow'}.
        final StringBuilder sb = new StringBuilder("Tag{");
        sb.append("text='").append(text).append('\'');
        sb.append('}');
        return sb.toString();
      }
    }

    /**
     * Prints children through their own toString, so the output covers the whole subtree. It
     * leaves out parentId, tags, scenario and step names and the sub-execution flag. FailureResult
     * has no toString of its own, so it prints in the default Object form.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TestEvent{");
        sb.append("uniqueId=").append(uniqueId);
        sb.append(", eventKind=").append(eventKind);
        sb.append(", classFQName='").append(classFQName).append('\'');
        sb.append(", listener='").append(listener).append('\'');
        sb.append(", methodName='").append(methodName).append('\'');
        sb.append(", legacyReportingName='").append(legacyReportingName).append('\'');
        sb.append(", displayName='").append(displayName).append('\'');
        sb.append(", children=").append(children);
        sb.append(", methodParameterType='").append(methodParameterType).append('\'');
        sb.append(", isSuite=").append(isSuite);
        sb.append(", isTest=").append(isTest);
        sb.append(", failureResult=").append(failureResult);
        sb.append(", location=").append(location);
        sb.append(", skipReason='").append(skipReason).append('\'');
        sb.append(", timestamp=").append(timestamp);
        sb.append('}');
        return sb.toString();
    }
}
