/*
 * Converts a list of test cases into one JSON object with a count and a testCases array, one flat
 * object per non-null test case. Each test case's id, names, test data and metadata are written
 * directly, and when it has a finding, its details add an owner, a region and a resource. Every
 * append helper writes nothing for a null input.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.serialize.canonical.test;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.Test;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCase;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFinding;

import java.util.List;

public final class TestCaseSerializer {
    public static JSONObject serializeTestCases(List<TestCase> testCases) {
        JSONObject result = new JSONObject();

        JSONArray testCasesJson = new JSONArray();
        for (TestCase testCase : testCases) {
            JSONObject testCaseJson = serializeTestCase(testCase);
            if (testCaseJson != null) {
                testCasesJson.put(testCaseJson);
            }
        }
        // count reflects serialized entries only: an input list [a, null, b] gives count 2.
        result.put("count", testCasesJson.length());
        result.put("testCases", testCasesJson);

        return result;
    }

    private static JSONObject serializeTestCase(TestCase testCase) {
        if (testCase == null) {
            return null;
        }

        JSONObject obj = new JSONObject();
        // The internal id goes under the key id here, while originalId goes under testCaseId.
        obj.put("id", testCase.id);
        obj.putOpt("testCaseId", testCase.originalId);
        obj.putOpt("testCaseName", testCase.name);
        appendTestData(obj, testCase.test);
        appendTestCaseMetadata(obj, testCase.metadata);
        TestCaseFinding finding = testCase.finding;
        // A test case without a finding is still serialized, only without owner, region or
        // resource keys.
        if (finding != null) {
            appendDetails(obj, finding.details);
        }
        return obj;
    }

    /**
     * Only the test's id and name are added; no suite data is written for test cases.
     */
    private static void appendTestData(JSONObject obj, Test test) {
        if (test == null) {
            return;
        }

        obj.put("testId", test.originalId);
        obj.put("testName", test.name);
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

    private static void appendDetails(JSONObject obj, TestCaseFinding.Details findingDetails) {
        if (findingDetails == null) {
            return;
        }

        // The owner key is filled from the details' author field.
        obj.putOpt("owner", findingDetails.author);

        appendResourceRegion(obj, findingDetails.region);
        appendResource(obj, findingDetails.resource);
    }

    private static void appendResource(JSONObject obj, Resource resource) {
        if (resource == null) {
            return;
        }

        JSONObject resourceObj = new JSONObject();
        resourceObj.putOpt("scPath", resource.sourceControlPath);
        // location carries the resource path, beside the source-control path, branch, uri and
        // hash.
        resourceObj.put("location", resource.path);
        resourceObj.putOpt("branch", resource.branch);
        resourceObj.put("uri", resource.uri);
        resourceObj.put("hash", resource.hash);
        // Project keys appear only when the resource belongs to a module.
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
}
