/*
 * Parses a line-oriented test execution log into results. readResults scans the file once and
 * builds a TestCaseData for each TestStart/TestEnd block, storing it by test case identifier
 * together with the status, file, attribute and detail lines found in between. Each stored block
 * is then turned into a UnitTestingResult through one UnitTestingTestCaseFactory, which also
 * places it in a suite tree. Each detail group becomes either extra details on that result or a
 * separate UnitTestingViolation. Attribute lines starting with "@" are handed to the issue
 * tracking services that claim the matching tag.
 */
package com.ellelia.xtest.cpp.integration.unittesting.analyzer;

import com.ellelia.xtest.cpp.integration.unittesting.UnitTestingPathElement;
import com.ellelia.xtest.cpp.integration.unittesting.UnitTestingResult;
import com.ellelia.xtest.cpp.integration.unittesting.UnitTestingTestCase;
import com.ellelia.xtest.cpp.integration.unittesting.UnitTestingTestCaseDetail;
import com.ellelia.xtest.cpp.integration.unittesting.UnitTestingThrowable;
import com.ellelia.xtest.cpp.integration.unittesting.UnitTestingViolation;
import com.ellelia.xtest.cpp.integration.unittesting.scope.Logger;
import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.api.issuetracking.IIssueTrackingTagsService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.testcases.api.IExecutionResult;
import com.ellelia.xtest.testcases.api.IExecutionResult.Status;
import com.ellelia.xtest.testcases.api.ITestCaseDetail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Analyze execution log file content and produce result(s).
 *
 */
public class UnitTestingLogReader {

   /**
    * The log being parsed; it is also the fallback location for violations whose file cannot be
    * resolved.
    */
   private final File _logFile;

   //
   // Following strings are used as prefix tags to identify which line of the file contains test name/status/result (assertion failed/exception).
   //
   private static final String TEST_START_PREFIX  = "TestStart:";
   /**
    * Closes the current block; the name after it replaces the start-tag name when the two differ.
    */
   private static final String TEST_END_PREFIX    = "TestEnd:";
   //Test_type can be any of: "Incomplete", "Pass" or "Failed"
   private static final String TEST_TYPE_PREFIX    = "Test_type:";
   /**
    * Opens a detail group; untagged lines that follow are appended to it until the next recognized
    * tag.
    */
   private static final String TEST_DETAILS_PREFIX = "Test_details:";
   
   /**
    * Sets the file for detail groups closed later; the value may end in ":line", which
    * createResultLocation parses.
    */
   private static final String TEST_FILE_PREFIX    = "Test_file:";
   /**
    * Free-form attribute values; those starting with "@" are matched against issue tracking tags.
    */
   private static final String TEST_ATTRIBUTE_PREFIX = "Test_attribute:";
   
   /**
    * Matched exactly and case-sensitively after Test_type:; any other value only logs a warning
    * and leaves both statuses unchanged.
    */
   private static final String STATUS_INCOMPLETE = "Incomplete";
   private static final String STATUS_FAILED = "Failed";
   private static final String STATUS_PASS = "Pass";

   private static final String ASSOCIATIONS_TAG_PREFIX = "@";

   public UnitTestingLogReader( File logFile ) {
      _logFile = logFile;
   }

   /**
    * Reads log file content and builds results.
    */
   public Collection<IResult> readResults( IResultsServiceContext context )
   {
      // Keyed by identifier, so a later block with the same name replaces an earlier one, and
      // results come out in HashMap order rather than file order.
      Map<String, TestCaseData> logEntries = new HashMap<String, TestCaseData>();

      BufferedReader reader = null;
      try {

         // Decoded with the platform native encoding from EncodingUtil, not a fixed charset.
         reader = new BufferedReader( new InputStreamReader( Files.newInputStream( _logFile.toPath() ),
               EncodingUtil.getNativeEncoding() ) );
         String sLine = reader.readLine();

         TestCaseData testCaseData = null;
         // True only between a Test_details: line and the next recognized tag, so plain lines in
         // that span become continuation lines of the detail.
         boolean bInisideDetails = false;
         while( sLine != null ) {
            // Trimming lets indented tags be recognized, and it strips leading whitespace from
            // continuation lines.
            sLine = sLine.trim();

            if( sLine.startsWith( TEST_START_PREFIX ) ) {
               bInisideDetails = false;
               // A new start tag drops any unfinished block without storing it.
               testCaseData = new TestCaseData( sLine.substring( TEST_START_PREFIX.length() ).trim() );
            } else if( sLine.startsWith( TEST_END_PREFIX ) ) {
               bInisideDetails = false;
               String sTestCaseNameEnd = sLine.substring( TEST_END_PREFIX.length() ).trim();

               if( testCaseData == null ) {
                  // An end tag with no start still yields an entry, but with no status, file or
                  // details it is reported as Passed.
                  testCaseData = new TestCaseData( sTestCaseNameEnd );
                  Logger.getLogger().warn("No start tag for test case: " + sTestCaseNameEnd);
               } else if( !testCaseData.sTestCaseIdentifier.equals( sTestCaseNameEnd ) ) {
                  Logger.getLogger().warn("Start and end test case name mismatch: " + testCaseData.sTestCaseIdentifier + " <> " + sTestCaseNameEnd);
                  // The end-tag name wins, so the entry is stored under that identifier.
                  testCaseData.sTestCaseIdentifier = sTestCaseNameEnd;
               }

               // Flushes the pending detail group so the lines just before the end tag are kept.
               testCaseData.closeDetails();

               if( testCaseData.sTestCaseIdentifier.length() > 0 ) {
                  // store test case data
                  TestCaseData previousValue = logEntries.put( testCaseData.sTestCaseIdentifier, testCaseData );
                  if( previousValue != null ) {
                     Logger.getLogger().debug( "Found duplicated test case data entry: " + testCaseData.sTestCaseIdentifier );
                  }
               }
               // Lines between this end tag and the next start tag are ignored, because each
               // handler below requires a block in progress.
               testCaseData = null;
            } else if( sLine.startsWith( TEST_TYPE_PREFIX ) ) {
            	// got status information
               if( testCaseData != null ) {
                 // Closing first makes the open group keep the status in force while its lines
                 // were read; the new status applies only to later groups.
                 testCaseData.closeDetails();
                 testCaseData.setStatus( sLine.substring( TEST_TYPE_PREFIX.length() ).trim() );
                 bInisideDetails = false;
               }
            } else if( sLine.startsWith( TEST_FILE_PREFIX ) ) {
              	// got file information
               if( testCaseData != null ) {
                 testCaseData.closeDetails();
                 testCaseData.sCurrentFile = sLine.substring( TEST_FILE_PREFIX.length() ).trim();
                 bInisideDetails = false;
               }            	
            } else if( sLine.startsWith( TEST_ATTRIBUTE_PREFIX ) ) {
               if( testCaseData != null ) {
                 // Attribute lines leave the open group pending but stop further plain lines from
                 // being added to it.
                 testCaseData.addAttribute(sLine.substring( TEST_ATTRIBUTE_PREFIX.length() ).trim());
                 bInisideDetails = false;
               }
            } else if( sLine.startsWith( TEST_DETAILS_PREFIX ) ) {
               if( testCaseData != null ) {
                  testCaseData.closeDetails();
                  // Text on the tag line itself becomes the group's first line, later used as the
                  // violation message; if it is empty, the first continuation line takes that
                  // role.
                  testCaseData.appendDetails( sLine.substring( TEST_DETAILS_PREFIX.length() ).trim() );
                  bInisideDetails = true;
               }
            } else {
              if( testCaseData != null && bInisideDetails ) {
                testCaseData.appendDetails( sLine );
              } else if( sLine.length() > 0 ) {
                Logger.getLogger().debug( "Log line ignored: " + sLine );
              }
           }

            sLine = reader.readLine();
         }
      } catch( IOException e ) {
         // Read errors are only logged; entries stored before the error are still converted below.
         Logger.getLogger().error( e );
      } finally {
         IOUtil.close( reader );
      }

      Iterator<TestCaseData> testCaseDataIterator = logEntries.values().iterator();
      // One factory for the whole log, so all test cases share one suite tree.
      UnitTestingTestCaseFactory tcFactory = new UnitTestingTestCaseFactory(context);
      // Services are looked up once and reused for every test case.
      Map<String, IIssueTrackingTagsService> tag2Service = getIssueTrackingServices(context);
      Collection<IResult> results = new ArrayList<IResult>();
      TestCaseData tcd;

      while( testCaseDataIterator.hasNext() ) {
         tcd = testCaseDataIterator.next();
         processTestCaseData(tcd, results, tcFactory, tag2Service);
      }

      return results;
   }

   /**
    * Skips entries whose identifier the factory cannot parse. For a passed test, or a group
    * recorded while the status was Pass, the detail lines go onto the result; every other group
    * becomes its own violation in results. For example, a Failed test with two failing groups adds
    * three results.
    */
   private void processTestCaseData(TestCaseData testCaseData, Collection<IResult> results, UnitTestingTestCaseFactory tcFactory,
                                    Map<String, IIssueTrackingTagsService> tag2Service) {

      UnitTestingTestCase testCase = tcFactory.getTestCase( testCaseData.sTestCaseIdentifier );
      if (testCase == null) {
         return;
      }

      IExecutionResult.Status status = testCaseData.finalStatus;
      UnitTestingResult result = new UnitTestingResult(testCase, status);
      // First line of the first group, even when that group becomes a violation; an empty string
      // when there are no groups.
      result.setMessage(testCaseData.getGetDetailsFirstLine());


      List<TestDetail> details = testCaseData.getDetails();
      for (TestDetail detail : details) {
         if (status == IExecutionResult.Status.Passed ||
                 detail.testDetailStatus == IExecutionResult.Status.Passed) {

            addTestDetail(result, detail);

         } else {

            addViolation(results, testCase, testCaseData, detail);

         }
      }

      ITestCaseDetail [] aDetails = result.getDetails();

      // When getDetails returns null and the test named a file, that file is added as the only
      // detail so the result still points somewhere.
      if (aDetails == null && !UString.isEmptyString(testCaseData.sCurrentFile)) {
         result.addDetail( new UnitTestingTestCaseDetail( testCaseData.sCurrentFile ) );
      }

      handleIssueTrackingTags(result, testCaseData.getAttributes(), tag2Service);
      results.add(result);
   }

   /**
    * Adds the group's file first, then one detail per line, in order.
    */
   private static void addTestDetail(UnitTestingResult result, TestDetail detail) {

      if (!UString.isEmptyString(detail.sTestDetailFile)) {
         result.addDetail( new UnitTestingTestCaseDetail( detail.sTestDetailFile ) );
      }

      String [] asDetailLines = detail.testDetailLines;
      if (asDetailLines == null) {
         return;
      }

      for (String sDetailLine : asDetailLines) {
         result.addDetail( new UnitTestingTestCaseDetail( sDetailLine ) );
      }
   }

   /**
    * The first line is the message and the remaining lines become path elements, so a three-line
    * group gives a message plus two elements.
    */
   private void addViolation(Collection<IResult> results, UnitTestingTestCase testCase, TestCaseData testCaseData, TestDetail testDetail) {
      String[] asDetailLines = testDetail.testDetailLines;

      // Can not make throwable information
      if( asDetailLines == null || asDetailLines.length == 0 )
         return;

      String sThrowableMessage = asDetailLines[0];
      IPathElement [] throwableElements = new IPathElement[asDetailLines.length - 1];
      for (int i = 0; i < throwableElements.length; ++i) {
         throwableElements[i] = new UnitTestingPathElement( asDetailLines[i + 1] );
      }

      // The raw test case id is used as the throwable type.
      String sType = testCase.getRawId();
      UnitTestingThrowable throwable = new UnitTestingThrowable(sType, throwableElements, sThrowableMessage);

      // Uses the group's own file, falling back to the test's last Test_file: value.
      String sFile = UString.isEmptyString( testDetail.sTestDetailFile ) ? testCaseData.sCurrentFile : testDetail.sTestDetailFile;
      results.add( new UnitTestingViolation(testDetail.testDetailLines[0], createResultLocation( sFile ), testCase.getId(), throwable) );
   }

   private static void handleIssueTrackingTags( IAttributedResult result, List<String> tagStrings,
                                                Map<String, IIssueTrackingTagsService> tag2Service ) {
      int ASSOCIATIONS_TAG_PREFIX_LEN = ASSOCIATIONS_TAG_PREFIX.length();

      for( String tagString : tagStrings ) {
         if( tagString.startsWith( ASSOCIATIONS_TAG_PREFIX ) ) {

            for( String tag : tag2Service.keySet() ) {
               if( tagString.substring( ASSOCIATIONS_TAG_PREFIX_LEN ).startsWith( tag ) ) {
                  List<String> tokens = new ArrayList<String>();

                  StringTokenizer tokenizer = new StringTokenizer(tagString.substring( tag.length() + ASSOCIATIONS_TAG_PREFIX_LEN ).trim(), " ,");

                  while( tokenizer.hasMoreTokens() ) {
                     tokens.add( tokenizer.nextToken() );
                  }

                  if( !tokens.isEmpty() ) {
                     tag2Service.get( tag ).addAssociation( result, tag, tokens.toArray( new String[tokens.size()] ) );
                  }
                  break;
               }
            }
         }      
      }
   }

   /**
    * Asks each registered factory for a service, skipping nulls, and maps every tag a service
    * offers to it; when two services offer the same tag, the later one wins.
    */
   private static Map<String, IIssueTrackingTagsService> getIssueTrackingServices(IParasoftServiceContext context) {
      List<IIssueTrackingTagsService> services = new ArrayList<IIssueTrackingTagsService>();

      List<IIssueTrackingTagsService.Factory> factories = ServiceUtil.getServices(IIssueTrackingTagsService.Factory.class);
      for( IIssueTrackingTagsService.Factory factory : factories ) {
         IIssueTrackingTagsService service = factory.getService(context);
         if( service != null ) {
            services.add( service );
         }
      }

      Map<String, IIssueTrackingTagsService> tag2Service = new HashMap<String, IIssueTrackingTagsService>();

      for( IIssueTrackingTagsService service : services ) {
         List<String> supportedTags = service.getAvailableTags();
         for( String supportedTag : supportedTags ) {
            tag2Service.put( supportedTag, service );
         }
      }

      return tag2Service;
   }

   private IResultLocation createResultLocation(String sFile) {

      if( UString.isEmptyString( sFile ) ) {
         return new ResultLocation(_logFile, 0);
      }

      int line = 0;
      int idx = sFile.lastIndexOf( ':' );
      // Requiring idx > 0 ignores a leading colon. For "C:\a.cpp" the suffix "\a.cpp" does not
      // parse, so the whole string is kept as the path and the line stays 0.
      if( idx > 0 ) {
         try {
            line = Integer.parseInt( sFile.substring( idx + 1 ) );
            sFile = sFile.substring( 0, idx );
         } catch( NumberFormatException e ) {
            Logger.getLogger().debug( "Unparsable line number for file data: " + sFile );
         }
      }

      File file = new File(sFile);
      if( file.exists() ) {
        return new ResultLocation(file, line);
      }

      return new ResultLocation(_logFile, 0);
   }

   /**
    * One closed detail group, carrying the file and status in force when it was closed.
    */
   private static class TestDetail {

      private String    []     testDetailLines = null;
      private String           sTestDetailFile = null;
      private IExecutionResult.Status testDetailStatus = Status.Failed;

      public TestDetail() {}
   }

   /**
    * Holds one block while it is read; closeDetails turns the pending lines into TestDetail
    * entries.
    */
   private static class TestCaseData {
      private String                 sTestCaseIdentifier = null;
      /**
       * currentStatus is stamped on the group being collected and reset to finalStatus after each
       * close; finalStatus only moves from Passed to Incomplete to Failed.
       */
      private IExecutionResult.Status      currentStatus = Status.Passed;
      private IExecutionResult.Status      finalStatus = Status.Passed;
      private String                 sCurrentFile = null;
      private List<String>           currentDetails = null;
      private List<TestDetail>       testDetails = new ArrayList<TestDetail>();
      private List<String>           attributes = new ArrayList<String>();

      public TestCaseData(String sTestCaseName) {
        sTestCaseIdentifier = sTestCaseName;
      }

      /**
       * For example, Pass, Failed, Pass, Incomplete ends with finalStatus Failed: Incomplete never
       * replaces Failed, and Pass changes only currentStatus.
       */
      public void setStatus(String sStatus) {
      
        switch (sStatus) {
          case STATUS_INCOMPLETE: 
            currentStatus = Status.Incomplete;
            if (finalStatus != Status.Failed) {
               finalStatus = Status.Incomplete;
            }
            break;
            
          case STATUS_FAILED:
            currentStatus = Status.Failed;
            finalStatus = Status.Failed;
            break;
            
          case STATUS_PASS:
            currentStatus = Status.Passed;
            break;
            
          default:
            Logger.getLogger().warn("Unsupported test execution status: " + sStatus);
            break;
        }
      }

      /**
       * Empty messages are skipped, and the list is created lazily so closeDetails can tell that
       * no group is pending.
       */
      public void appendDetails(String sMessage) {

        if( UString.isEmptyString( sMessage ) ) {
           return;
        }

        if( currentDetails == null ) {
          currentDetails = new ArrayList<String>();
        }

        currentDetails.add( sMessage );
      }

      /**
       * Does nothing when no lines are pending, so callers can invoke it before every tag without
       * creating empty groups.
       */
      public void closeDetails() {
         if( currentDetails == null || currentDetails.size() == 0 ) {
           return;
         }

         TestDetail assertion = new TestDetail();
         assertion.testDetailLines = currentDetails.toArray( new String[currentDetails.size()] );
         assertion.sTestDetailFile = this.sCurrentFile;
         assertion.testDetailStatus = this.currentStatus;
         testDetails.add( assertion );
         currentDetails = null;
         // A Pass therefore covers only the group directly after it; once that group closes, later
         // groups revert to the overall status, e.g. Failed.
         currentStatus  = finalStatus;
      }

      public List<TestDetail> getDetails () {
        return testDetails;
      }

      public String getGetDetailsFirstLine () {
        if (testDetails == null || testDetails.size() == 0) {
           return "";
        }

        String [] asDetails = testDetails.get(0).testDetailLines;

        if (asDetails == null || asDetails.length == 0) {
          return "";
        } else {
          return asDetails[0];
        }
      }

      public void addAttribute(String sAttr) {
        attributes.add (sAttr);
      }
      
      public List<String> getAttributes () {
         return attributes; 
      }
    }

}
