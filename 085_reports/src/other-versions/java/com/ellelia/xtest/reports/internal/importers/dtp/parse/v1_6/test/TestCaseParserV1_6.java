/*
 * Converts a JSON array of test cases into TestCase containers, each holding its identifying
 * strings, nested test and suite, metadata and finding. parseTestCases is the public entry and
 * calls parseTestCase for each element. The private helpers each handle one nested object and
 * return null for null input. Failures inside a finding's details are parsed by
 * TestCaseFailureParserV1_6, and resources and regions by the shared resource parsers.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.test;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.Test;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCase;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFinding;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestSuite;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceRegionParserV1_6;

import java.util.ArrayList;
import java.util.List;

public final class TestCaseParserV1_6 {

   /**
    * A null array gives null. Otherwise the list has exactly one entry per element, in array
    * order, and some entries may be null.
    */
   public static List<TestCase> parseTestCases( JSONArray testCasesJson ) {
      if( testCasesJson == null ) {
         return null;
      }

      final List<TestCase> _testCases = new ArrayList<TestCase>( testCasesJson.length() );
      for( int i = 0; i < testCasesJson.length(); i++ ) {
         _testCases.add( parseTestCase( testCasesJson.getJSONObject( i ) ) );
      }
      return _testCases;
   }

   /**
    * The node's own id, name and originalId become the case's fields. The object under key test
    * becomes a separate Test with its own ids.
    */
   private static TestCase parseTestCase( JSONObject jsonTestNode ) {
      if( jsonTestNode == null ) {
         return null;
      }

      final TestCase _test = new TestCase();
      _test.id = jsonTestNode.optString( "id", null );
      _test.name = jsonTestNode.optString( "name", null );
      _test.originalId = jsonTestNode.optString( "originalId", null );

      _test.test = parseTest( jsonTestNode.optJSONObject( "test" ) );
      _test.metadata = parseMetadata( jsonTestNode.optJSONObject( "metadata" ) );
      _test.finding = parseFinding( jsonTestNode.optJSONObject( "finding" ) );
      return _test;
   }

   /**
    * Reads the Test identity and analysisType, then its nested testSuite. A test without a
    * testSuite object gets a null suite.
    */
   private static Test parseTest( JSONObject jsonTestNode ) {
      if( jsonTestNode == null ) {
         return null;
      }

      final Test _test = new Test();
      _test.id = jsonTestNode.optString( "id", null );
      _test.originalId = jsonTestNode.optString( "originalId", null );
      _test.name = jsonTestNode.optString( "name", null );

      _test.analysisType = jsonTestNode.optString( "analysisType", null );

      _test.testSuite = parseTestSuite( jsonTestNode.optJSONObject( "testSuite" ) );
      return _test;
   }

   private static TestSuite parseTestSuite( JSONObject testSuite ) {
      if( testSuite == null ) {
         return null;
      }

      final TestSuite _testSuite = new TestSuite();
      _testSuite.id = testSuite.optString( "id", null );
      _testSuite.originalId = testSuite.optString( "originalId", null );
      _testSuite.name = testSuite.optString( "name", null );
      return _testSuite;
   }

   /**
    * All five metadata values are read as strings with a null default, including dueDate, which is
    * kept as given and not parsed into a date.
    */
   private static TestCase.Metadata parseMetadata( JSONObject metadata ) {
      if( metadata == null ) {
         return null;
      }

      TestCase.Metadata _metadata = new TestCase.Metadata();
      _metadata.assignee = metadata.optString( "assignee", null );
      _metadata.classification = metadata.optString( "classification", null );
      _metadata.dueDate = metadata.optString( "dueDate", null );
      _metadata.priority = metadata.optString( "priority", null );
      _metadata.testAction = metadata.optString( "testAction", null );
      return _metadata;
   }

   /**
    * A finding only wraps its details object, so a finding node with no details yields a
    * TestCaseFinding whose details is null.
    */
   private static TestCaseFinding parseFinding( JSONObject finding ) {
      if( finding == null ) {
         return null;
      }

      final TestCaseFinding _finding = new TestCaseFinding();
      _finding.details = parseFindingDetails( finding.optJSONObject( "details" ) );
      return _finding;
   }

   /**
    * Details hold the author, the failures and the source location. A missing failures array
    * leaves failures null rather than an empty list.
    */
   private static TestCaseFinding.Details parseFindingDetails( JSONObject details ) {
      if( details == null ) {
         return null;
      }

      final TestCaseFinding.Details _details = new TestCaseFinding.Details();
      _details.author = details.optString( "author", null );
      _details.failures = TestCaseFailureParserV1_6.parseFailures( details.optJSONArray( "failures" ) );
      _details.resource = ResourceParserV1_6.parseResource( details.optJSONObject( "resource" ) );
      _details.region = ResourceRegionParserV1_6.parseResourceRegion( details.optJSONObject( "region" ) );
      return _details;
   }
}
