/*
 * Turns a JSON array of test cases into TestCase objects, each holding its test and test suite,
 * its metadata, and a finding whose details carry failures, a resource and a region.
 * parseTestCases is the only entry point; each helper takes one nested JSON object and returns
 * null when it is absent, so the built tree mirrors whichever sections the input holds. Failure
 * lists go to TestCaseFailureParserV1_6 and resource data to the v1.6 resource parsers.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.test;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.Test;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCase;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCase.Metadata;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFinding;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFinding.Details;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestSuite;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceRegionParserV1_6;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TestCaseParserV1_6 {  
  
  /**
   * Returns null, not an empty list, for a missing array; otherwise one TestCase per element, in
   * input order.
   */
  public static List<TestCase> parseTestCases (JSONArray array) {
    
    if (array == null) {
      return null;
    }
    
    final List<TestCase> testCases = new ArrayList<TestCase>(array.length());
        
    for (Object object : array) {
      // A non-object element, JSON null included, makes this cast throw ClassCastException.
      JSONObject obj = (JSONObject)object;
      testCases.add(parseTestCase(obj));
    }
    
    return testCases;
  }

  /**
   * Reads the scalar keys first, with null for any missing one, then the three nested objects; a
   * missing nested key makes optJSONObject return null and the matching helper return null.
   */
  private static TestCase parseTestCase (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final TestCase testCase = new TestCase();
    
    testCase.id = obj.optString("id", null);
    testCase.name = obj.optString("name", null);
    testCase.originalId = obj.optString("originalId", null);
    
    testCase.test = parseTest(obj.optJSONObject("test"));
    testCase.metadata = parseMetadata(obj.optJSONObject("metadata"));
    testCase.finding = parseFinding(obj.optJSONObject("finding"));
    
    return testCase;
  }
  
  private static Test parseTest (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final Test test = new Test();
    
    test.id = obj.optString("id", null);
    test.originalId = obj.optString("originalId", null);
    test.name = obj.optString("name", null);
    test.analysisType = obj.optString("analysisType", null);
    // A test links to its suite through the nested testSuite object; the field is null when that
    // object is absent.
    test.testSuite = parseTestSuite(obj.optJSONObject("testSuite"));
    
    return test;
  }

  private static TestSuite parseTestSuite (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final TestSuite testSuite = new TestSuite();
    
    testSuite.id = obj.optString("id", null);
    testSuite.originalId = obj.optString("originalId", null);
    testSuite.name = obj.optString("name", null);
    
    return testSuite;
  }

  private static Metadata parseMetadata (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final Metadata metadata = new Metadata();
    
    metadata.assignee = obj.optString("assignee", null);
    metadata.classification = obj.optString("classification", null);
    // dueDate is kept as the raw string with no date parsing; a missing key gives null.
    metadata.dueDate = obj.optString("dueDate", null);
    metadata.priority = obj.optString("priority", null);
    metadata.testAction = obj.optString("testAction", null);
    
    return metadata;
  }

  private static TestCaseFinding parseFinding (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final TestCaseFinding finding = new TestCaseFinding();
    
    // Only the details object is read from a finding; any other keys on it are ignored.
    finding.details = parseFindingDetails(obj.optJSONObject("details"));
    
    return finding;
  }
  
  private static Details parseFindingDetails (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final Details details = new Details();
    
    details.author = obj.optString("author", null);
    // A missing failures array leaves details.failures null, while an empty array gives an empty
    // list.
    details.failures = TestCaseFailureParserV1_6.parseFailures(obj.optJSONArray("failures"));
    
    // Resource and region here describe the finding itself, apart from those attached to each
    // failure.
    details.resource = ResourceParserV1_6.parseResource(obj.optJSONObject("resource"));
    details.region = ResourceRegionParserV1_6.parseResourceRegion(obj.optJSONObject("region"));
    
    return details;
  }
}
