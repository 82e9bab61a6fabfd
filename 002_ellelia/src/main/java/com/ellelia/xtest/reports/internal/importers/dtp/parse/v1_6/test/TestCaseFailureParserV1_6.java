/*
 * Turns a JSON array of test-case failures into TestCaseFailure objects, walking into each
 * failure's category, exceptions with their trace elements, and functional-test details. Only
 * parseFailures is public, and each helper is reached from it; every helper returns null for a
 * null input, so absent sections stay null in the result. Analyzer, resource and region data go to
 * the v1.6 analyzer and resource parsers. No state is kept between calls.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.test;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.FunctionalTestInfo;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFailure;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFailure.Category;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFailureException;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFailureException.TraceElement;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.analyzer.AnalyzerParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceRegionParserV1_6;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TestCaseFailureParserV1_6 {

  /**
   * Returns null rather than an empty list when the array is absent; an empty array gives an empty
   * list, and output order matches input order.
   */
  public static List<TestCaseFailure> parseFailures (JSONArray array) {
    
    if (array == null) {
      return null;
    }
    
    final List<TestCaseFailure> failures = new ArrayList<TestCaseFailure>(array.length());
    
    for (Object object : array) {
      // Every element must be a JSON object; a JSON null or a plain value makes this cast throw
      // ClassCastException, which propagates out of this parser.
      JSONObject obj = (JSONObject)object;
      failures.add(parseFailure(obj));
    }
    
    return failures;
  }
  
  /**
   * Keys read with optJSONObject or optJSONArray are null when missing or of another JSON type, so
   * the matching nested fields end up null instead of failing.
   */
  private static TestCaseFailure parseFailure (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final TestCaseFailure failure = new TestCaseFailure();
    
    failure.analyzer = AnalyzerParserV1_6.parseAnalyzer(obj.optJSONObject("analyzer"));
    failure.category = parseCategory(obj.optJSONObject("category"));
    failure.owner = obj.optString("owner", null);
    failure.resource = ResourceParserV1_6.parseResource(obj.optJSONObject("resource"));
    failure.region = ResourceRegionParserV1_6.parseResourceRegion(obj.optJSONObject("region"));
    failure.exceptions = parseExceptions(obj.optJSONArray("exceptions"));
    failure.message = obj.optString("message", null);
    // The JSON key functionalTestFailureDetails fills the functionalTestInfo field.
    failure.functionalTestInfo = parseFunctionalTestInfo(obj.optJSONObject("functionalTestFailureDetails"));
    return failure;
  }

  private static FunctionalTestInfo parseFunctionalTestInfo (JSONObject functionalTestFailureDetails) {

    if( functionalTestFailureDetails == null ) {
      return null;
    }
    
    FunctionalTestInfo functionalTestInfo = new FunctionalTestInfo();
    // isFatal defaults to false, so a details object without that key counts as non-fatal.
    functionalTestInfo.isFatal = functionalTestFailureDetails.optBoolean("isFatal", false);
    functionalTestInfo.details = functionalTestFailureDetails.optString("details", null);
    // Only the id of the nested traffic object is kept: {"traffic":{"id":"t1"}} gives trafficId
    // "t1", and a missing traffic object gives null.
    functionalTestInfo.trafficId = getTraffic(functionalTestFailureDetails.optJSONObject("traffic"));
    return functionalTestInfo;
  }

  private static String getTraffic (JSONObject traffic) {

    if( traffic == null ) {
      return null;
    }
    
    return traffic.optString("id", null);
  }

  /**
   * Builds the failure's own Category with id and name, each null when its key is missing.
   */
  private static Category parseCategory (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final Category category = new Category();
    
    category.id = obj.optString("id", null);
    category.name = obj.optString("name", null);
    
    return category;
    
  }
  
  /**
   * Same pattern as parseFailures: null in gives null out, elements must be JSON objects, and
   * their order is kept.
   */
  private static List<TestCaseFailureException> parseExceptions (JSONArray array) {
    
    if (array == null) {
      return null;
    }
    
    final List<TestCaseFailureException> exceptions = new ArrayList<TestCaseFailureException>(array.length());
    
    for (Object object : array) {
      JSONObject obj = (JSONObject)object;
      exceptions.add(parseException(obj));
    }
    
    return exceptions;
  }
  
  private static TestCaseFailureException parseException (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final TestCaseFailureException exception = new TestCaseFailureException();
    
    exception.type = obj.optString("type", null);
    exception.message = obj.optString("message", null);
    // A missing traceElements key leaves the list null, not empty.
    exception.traceElements = parseTraceElements(obj.optJSONArray("traceElements"));
    
    return exception;
  }

  private static List<TraceElement> parseTraceElements (JSONArray array) {
    
    if (array == null) {
      return null;
    }
    
    final List<TraceElement> traceElements = new ArrayList<TraceElement>(array.length());
    
    for (Object object : array) {
      JSONObject obj = (JSONObject)object;
      traceElements.add(parseTraceElement(obj));
    }
    
    return traceElements;
  }

  /**
   * Reuses the v1.6 resource and region parsers, so a trace element's resource and region follow
   * the same null rules as a failure's.
   */
  private static TraceElement parseTraceElement (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final TraceElement traceElement = new TraceElement();
    
    traceElement.description = obj.optString("description", null);
    traceElement.resource = ResourceParserV1_6.parseResource(obj.optJSONObject("resource"));
    traceElement.region = ResourceRegionParserV1_6.parseResourceRegion(obj.optJSONObject("region"));
    
    return traceElement;
  }
}
