/*
 * Flattens the failures recorded on a list of test cases into one JSON object holding a count and
 * a failures array. serializeTestCaseFailures walks each test case down through finding, details
 * and failures, skipping any null level, and passes each test case and failure pair to
 * serializeTestCaseFailure. That method builds one flat object per failure and hands each optional
 * part to an append helper, which writes nothing when its input is null. Resources and regions are
 * written by the same helpers at the failure level and inside each exception trace element, so
 * both places share one shape.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.serialize.canonical.test;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.analyzer.Analyzer;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.FunctionalTestInfo;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.Test;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCase;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFailure;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFailureException;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFinding;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestSuite;

import java.util.List;

public final class TestCaseFailureSerializer {
    /**
     * The list itself must be non-null, since the loop dereferences it; null test cases, and test
     * cases without a finding, details or failures list, contribute nothing.
     */
    public static JSONObject serializeTestCaseFailures(List<TestCase> testCases) {
        JSONObject result = new JSONObject();

        JSONArray failuresJson = new JSONArray();
        for (TestCase testCase : testCases) {
            if (testCase == null) {
                continue;
            }
            TestCaseFinding finding = testCase.finding;
            if (finding == null) {
                continue;
            }
            TestCaseFinding.Details findingDetails = finding.details;
            if (findingDetails == null) {
                continue;
            }
            List<TestCaseFailure> failures = findingDetails.failures;
            if (failures == null) {
                continue;
            }

            for (TestCaseFailure failure : failures) {
                JSONObject failureJson = serializeTestCaseFailure(testCase, failure);
                if (failureJson != null) {
                    failuresJson.put(failureJson);
                }
            }
        }
        // count is taken from the built array, not from the input, so it matches what was
        // serialized: two test cases, one with failures [a, null, b] and one with no finding, give
        // count 2.
        result.put("count", failuresJson.length());
        result.put("failures", failuresJson);

        return result;
    }

    /**
     * Returns null for a null test case or failure so the caller can drop it. The resource
     * fallback below reads testCase.finding.details without checks, so callers must pass a test
     * case whose finding and details are non-null, as serializeTestCaseFailures ensures.
     */
    private static JSONObject serializeTestCaseFailure(TestCase testCase, TestCaseFailure failure) {
        if (testCase == null || failure == null) {
            return null;
        }
        JSONObject json = new JSONObject();

        // message and testCaseUuid go through put while the name fields use putOpt; testCaseUuid
        // comes from the test case id, and testCaseId from its originalId.
        json.put("message", failure.message);
        json.put("testCaseUuid", testCase.id);
        json.putOpt("testCaseId", testCase.originalId);
        json.putOpt("testCaseName", testCase.name);

        json.putOpt("owner", failure.owner);

        // A failure without its own resource falls back to the resource of the test case's finding
        // details, so the failure still points at a file when one is known there.
        appendResource(json, failure.resource != null ? failure.resource : testCase.finding.details.resource);
        appendResourceRegion(json, failure.region);

        appendExceptions(json, failure.exceptions);
        appendCategory(json, failure.category);

        // Test, analyzer and metadata fields are written as top-level keys on this same object
        // rather than nested, so their key names must stay distinct from the failure's own keys.
        appendTestData(json, testCase.test);
        appendAnalyzer(json, failure.analyzer);
        appendTestCaseMetadata(json, testCase.metadata);

        appendFunctionalTestInfo(json, failure.functionalTestInfo);

        return json;
    }

    private static void appendFunctionalTestInfo(JSONObject json, FunctionalTestInfo functionalTestInfo) {
        if (functionalTestInfo == null) {
            return;
        }

        JSONObject functionalTestInfoObj = new JSONObject();
        functionalTestInfoObj.put("isFatal", functionalTestInfo.isFatal);
        functionalTestInfoObj.put("details", functionalTestInfo.details);
        functionalTestInfoObj.put("trafficId", functionalTestInfo.trafficId);
        json.put("functionalTestInfo", functionalTestInfoObj);
    }

    private static void appendResource(JSONObject obj, Resource resource) {
        if (resource == null) {
            return;
        }

        JSONObject resourceObj = new JSONObject();
        resourceObj.putOpt("scPath", resource.sourceControlPath);
        resourceObj.putOpt("branch", resource.branch);
        resourceObj.put("uri", resource.uri);
        resourceObj.put("hash", resource.hash);
        // Project keys are written only when the resource has a module; projectResourcePath is the
        // module-relative path, so it is kept together with the module data.
        if (resource.module != null) {
            resourceObj.put("projectId", resource.module.originalId);
            resourceObj.put("projectName", resource.module.name);
            resourceObj.put("projectPath", resource.module.path);
            resourceObj.put("projectResourcePath", resource.moduleRelativePath);
        }
        obj.put("resource", resourceObj);
    }

    private static void appendResourceRegion(JSONObject obj, ResourceRegion region) {
        if (region == null) {
            return;
        }

        JSONObject regionObj = new JSONObject();
        regionObj.putOpt("startLine", region.startLine);
        regionObj.putOpt("endLine", region.endLine);
        regionObj.putOpt("startPos", region.startPos);
        regionObj.putOpt("endPos", region.endPos);

        obj.put("region", regionObj);
    }

    private static void appendExceptions(JSONObject obj, List<TestCaseFailureException> exceptions) {
        if (exceptions == null) {
            return;
        }

        // appendException skips null entries, so the array can be shorter than the source list; a
        // non-null empty list still yields an empty exceptions array.
        JSONArray exceptionsArray = new JSONArray();
        for (TestCaseFailureException exception : exceptions) {
            appendException(exceptionsArray, exception);
        }
        obj.put("exceptions", exceptionsArray);
    }

    private static void appendException(JSONArray array, TestCaseFailureException exception) {
        if (exception == null) {
            return;
        }

        JSONObject exceptionJson = new JSONObject();
        exceptionJson.putOpt("type", exception.type);
        exceptionJson.putOpt("message", exception.message);

        appendTraceElements(exceptionJson, exception.traceElements);

        array.put(exceptionJson);
    }

    private static void appendTraceElements(JSONObject obj, List<TestCaseFailureException.TraceElement> traceElements) {
        if (traceElements == null) {
            return;
        }

        // As with exceptions, null trace elements are dropped, and each kept element gets its own
        // nested resource and region objects from the same helpers used for the failure.
        JSONArray traceElementsJson = new JSONArray();
        for (TestCaseFailureException.TraceElement traceElement : traceElements) {
            appendTraceElement(traceElementsJson, traceElement);
        }
        obj.put("traces", traceElementsJson);
    }

    private static void appendTraceElement(JSONArray array, TestCaseFailureException.TraceElement traceElement) {
        if (traceElement == null) {
            return;
        }

        JSONObject obj = new JSONObject();
        obj.putOpt("description", traceElement.description);
        appendResource(obj, traceElement.resource);
        appendResourceRegion(obj, traceElement.region);

        array.put(obj);
    }

    private static void appendTestData(JSONObject obj, Test test) {
        if (test == null) {
            return;
        }

        obj.put("testId", test.originalId);
        obj.put("testName", test.name);

        appendTestSuiteData(obj, test.testSuite);
    }

    private static void appendTestSuiteData(JSONObject obj, TestSuite testSuite) {
        if (testSuite == null) {
            return;
        }

        JSONObject testSuiteObj = new JSONObject();
        testSuiteObj.putOpt("id", testSuite.originalId);
        testSuiteObj.putOpt("name", testSuite.name);
        // The single suite is wrapped in a one-element testSuites array, so the key holds a list
        // even though a test refers to only one suite.
        JSONArray testSuitesArray = new JSONArray();
        testSuitesArray.put(testSuiteObj);
        obj.put("testSuites", testSuitesArray);
    }

    private static void appendTestCaseMetadata(JSONObject obj, TestCase.Metadata metadata) {
        if (metadata == null) {
            return;
        }

        obj.putOpt("action", metadata.testAction);
        obj.putOpt("assignee", metadata.assignee);
        obj.putOpt("classification", metadata.classification);
        obj.putOpt("dueDate", metadata.dueDate);
        obj.putOpt("priority", metadata.priority);
    }

    private static void appendCategory(JSONObject obj, TestCaseFailure.Category category) {
        if (category == null) {
            return;
        }

        // Category id and name become two flat top-level keys rather than a nested object.
        obj.put("categoryId", category.id);
        obj.put("categoryName", category.name);
    }

    private static void appendAnalyzer(JSONObject obj, Analyzer analyzer) {
        if (analyzer == null) {
            return;
        }

        obj.put("analyzer", analyzer.id);
    }
}
