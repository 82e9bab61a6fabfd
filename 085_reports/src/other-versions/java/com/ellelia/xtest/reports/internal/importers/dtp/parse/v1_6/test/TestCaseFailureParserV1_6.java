/*
 * Turns a JSON array of test failures into TestCaseFailure containers. parseFailures is the public
 * entry and hands each array object to parseFailure. parseFailure reads the scalar strings itself,
 * passes analyzer, resource and region nodes to the shared parsers, and passes category,
 * exceptions and functional details to the private helpers below. Every helper returns null for
 * null input, so an absent node becomes a null field, not an empty container.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.test;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.FunctionalTestInfo;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFailure;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFailureException;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.analyzer.AnalyzerParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceRegionParserV1_6;

import java.util.ArrayList;
import java.util.List;

public final class TestCaseFailureParserV1_6 {

   /**
    * A null array gives null, not an empty list, while an empty array gives an empty list.
    */
   public static List<TestCaseFailure> parseFailures( JSONArray failuresJson ) {
      if( failuresJson == null ) {
         return null;
      }

      final List<TestCaseFailure> _failures = new ArrayList<TestCaseFailure>( failuresJson.length() );
      // One entry is added per index, so three failures always give a three-entry list in array
      // order, even if one of them parses to null.
      for( int i = 0; i < failuresJson.length(); i++ ) {
         _failures.add( parseFailure( failuresJson.getJSONObject( i ) ) );
      }
      return _failures;
   }

   private static TestCaseFailure parseFailure( JSONObject jsonFailureNode ) {
      if( jsonFailureNode == null ) {
         return null;
      }

      final TestCaseFailure _failure = new TestCaseFailure();
      _failure.analyzer = AnalyzerParserV1_6.parseAnalyzer( jsonFailureNode.optJSONObject( "analyzer" ) );
      _failure.category = parseCategory( jsonFailureNode.optJSONObject( "category" ) );
      // Strings use a null default, so a missing owner or message stays null rather than empty.
      _failure.owner = jsonFailureNode.optString( "owner", null );
      _failure.resource = ResourceParserV1_6.parseResource( jsonFailureNode.optJSONObject( "resource" ) );
      _failure.region = ResourceRegionParserV1_6.parseResourceRegion( jsonFailureNode.optJSONObject( "region" ) );
      _failure.exceptions = parseExceptions( jsonFailureNode.optJSONArray( "exceptions" ) );
      _failure.message = jsonFailureNode.optString( "message", null );
      _failure.functionalTestInfo =
         parseFunctionalTestInfo( jsonFailureNode.optJSONObject( "functionalTestFailureDetails" ) );
      return _failure;
   }

   /**
    * Reads fatality, details and the id of the nested traffic object. isFatal is a primitive, so a
    * missing flag reads as false and cannot be told apart from an explicit false.
    */
   private static FunctionalTestInfo parseFunctionalTestInfo( JSONObject functionalTestFailureDetails ) {
      if( functionalTestFailureDetails == null ) {
         return null;
      }
      final FunctionalTestInfo _funcTestInfo = new FunctionalTestInfo();
      _funcTestInfo.isFatal = functionalTestFailureDetails.optBoolean( "isFatal", false );
      _funcTestInfo.details = functionalTestFailureDetails.optString( "details", null );
      // Flattens traffic to its id: a node whose traffic object has id t7 gives trafficId t7, and
      // a missing traffic object gives null.
      _funcTestInfo.trafficId = getTraffic( functionalTestFailureDetails.optJSONObject( "traffic" ) );
      return _funcTestInfo;
   }

   /**
    * Returns null both when the traffic object is absent and when it has no id.
    */
   private static String getTraffic( JSONObject traffic ) {
      if( traffic == null ) {
         return null;
      }
      return traffic.optString( "id", null );
   }

   private static TestCaseFailure.Category parseCategory( JSONObject category ) {
      if( category == null ) {
         return null;
      }

      final TestCaseFailure.Category _category = new TestCaseFailure.Category();
      _category.id = category.optString( "id", null );
      _category.name = category.optString( "name", null );
      return _category;
   }

   /**
    * Applies the same rules as parseFailures to a failure's exceptions array: null in gives null
    * out, with one entry per element.
    */
   private static List<TestCaseFailureException> parseExceptions( JSONArray exceptionsJson ) {
      if( exceptionsJson == null ) {
         return null;
      }
      final List<TestCaseFailureException> _exceptions = new ArrayList<TestCaseFailureException>( exceptionsJson.length() );
      for( int i = 0; i < exceptionsJson.length(); i++ ) {
         _exceptions.add( parseException( exceptionsJson.getJSONObject( i ) ) );
      }
      return _exceptions;
   }

   private static TestCaseFailureException parseException( JSONObject exception ) {
      if( exception == null ) {
         return null;
      }
      final TestCaseFailureException _exception = new TestCaseFailureException();
      _exception.type = exception.optString( "type", null );
      _exception.message = exception.optString( "message", null );
      _exception.traceElements = parseTraceElements( exception.optJSONArray( "traceElements" ) );
      return _exception;
   }

   /**
    * Trace order follows the array, with one entry per element.
    */
   private static List<TestCaseFailureException.TraceElement> parseTraceElements( JSONArray traceElementsJson ) {
      if( traceElementsJson == null ) {
         return null;
      }
      final List<TestCaseFailureException.TraceElement> _traceElements =
         new ArrayList<TestCaseFailureException.TraceElement>( traceElementsJson.length() );
      for( int i = 0; i < traceElementsJson.length(); i++ ) {
         _traceElements.add( parseTraceElement( traceElementsJson.getJSONObject( i ) ) );
      }
      return _traceElements;
   }

   /**
    * Each trace element's resource and region go through the same shared parsers as the failure
    * itself, so either may be null independently.
    */
   private static TestCaseFailureException.TraceElement parseTraceElement( JSONObject jsonTraceNode ) {
      if( jsonTraceNode == null ) {
         return null;
      }
      final TestCaseFailureException.TraceElement _trace = new TestCaseFailureException.TraceElement();
      _trace.description = jsonTraceNode.optString( "description", null );
      _trace.resource = ResourceParserV1_6.parseResource( jsonTraceNode.optJSONObject( "resource" ) );
      _trace.region = ResourceRegionParserV1_6.parseResourceRegion( jsonTraceNode.optJSONObject( "region" ) );
      return _trace;
   }
}
