/*
 * Parses a line-oriented desktop unit testing log into test, test case and violation results; each
 * log line starts with a tag such as TCID:, TID: or RMSG:. readResults reads the file once and
 * groups lines into a TestCaseData record that starts at each TCID line and is closed by testEnd
 * when the next TCID line or the end of file arrives. Test-level name, location, static details
 * and tags live in maps keyed by test id, and every record naming that id shares them. Records
 * with the same test case id are merged. processTestCaseData then turns each record into results,
 * creating one test case per test id and reusing it through a map.
 */
package com.ellelia.xtest.cpp.integration.desktop.ut.analyzer;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingPathElement;
import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingResult;
import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingTestCase;
import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingTestCaseDetail;
import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingThrowable;
import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingUtil;
import com.ellelia.xtest.cpp.integration.desktop.ut.DesktopUnitTestingViolation;
import com.ellelia.xtest.cpp.integration.desktop.ut.scope.Logger;
import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.ObjectPool;
import com.ellelia.xtest.cpp.util.results.IssueTrackingUtil;
import com.ellelia.xtest.cpp.util.scope.DefaultProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.FileProjectInfo;
import com.ellelia.xtest.cpp.util.scope.ProjectSourceFileInput;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IThrowable;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.testcases.api.IExecutionResult.Status;
import com.ellelia.xtest.testcases.api.ITest;
import com.ellelia.xtest.testcases.api.ITestCaseDetail.Type;
import com.ellelia.xtest.testcases.api.ITestLocation;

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
import java.util.Set;

/**
 * This class is responsible for converting desktop unit testing log into the list of {@link IResult}.
 */
public class DesktopUnitTestingLogReader {

   /**
    * Log being parsed; also the fallback location for findings whose file is empty or does not
    * exist on disk.
    */
   private final File _logFile;
   /**
    * Lower-case issue tracking tag names accepted as result attributes; stays null until
    * initializeIssueTrackingTags loads it once for this reader instance.
    */
   private Set<String> _issueTrackingTags = null;

   /**
    * Line tags of the log format. TEST_NAME_PREFIX, TEST_LOC_PREFIX and the FR/PR/REQ/TASK
    * prefixes also serve as keys into the per-test-id properties map.
    */
   private static final String TEST_NAME_PREFIX = "TNAME:";
   private static final String TEST_TYPE_PREFIX = "TTYPE:";
   private static final String RESULT_MESSAGE_PREFIX = "RMSG:";
   private static final String RESULT_TRACE_PREFIX = "RTRC:";
   private static final String RESULT_LOC_PREFIX = "RLOC:";
   private static final String TEST_LOC_PREFIX = "TLOC:";
   private static final String TEST_ID_PREFIX = "TID:";
   private static final String TEST_CASE_PARAMS_PREFIX = "TCPARAMS:";
   private static final String TEST_CASE_DS_ITER = "TCDSITER:";
   private static final String TEST_CASE_ID_PREFIX = "TCID:";
   private static final String RESULT_CATEGORY_PREFIX = "RCAT:";
   private static final String TEST_PR_PREFIX = "TPR:";
   private static final String TEST_FR_PREFIX = "TFR:";
   private static final String TEST_TASK_PREFIX = "TTASK:";
   private static final String TEST_REQ_PREFIX = "TREQ:";
   private static final String TEST_ISSUE_TRACKING_TAGS_PREFIX = "ITTAG:";
   private static final String TEST_DET_PREFIX = "TDET:";

   /**
    * Status words accepted by TestCaseData.setStatus; any other word is only logged as a warning.
    */
   private static final String STATUS_INCOMPLETE = "Incomplete";
   private static final String STATUS_FAILED = "Failed";
   private static final String STATUS_PASS = "Pass";

   /**
    * Only stores the file; nothing is opened until readResults runs, so a missing file surfaces
    * there as a logged IOException.
    */
   public DesktopUnitTestingLogReader( File logFile ) {
      _logFile = logFile;
   }

   /**
    * Reads desktop unit testing log and converts it into the list of {@link IResult}.
    *
    * @return If desktop unit testing log is empty or does not exist returns empty list otherwise returns list with
    *         {@link IResult} objects.
    */
   public Collection<IResult> readResults( IResultsServiceContext context ) {
      // Parsed values are routed through this pool before being stored, and the same pool is
      // passed on to testEnd.
      ObjectPool<String> stringPool = new ObjectPool<String>();
      // Closed records keyed by test case id; testEnd merges a record into an existing entry with
      // the same id rather than replacing it.
      Map<String, TestCaseData> logEntries = new HashMap<String, TestCaseData>();

      BufferedReader reader = null;

      TestCaseData testCaseData;
      try {
         // The log is decoded with the platform's native encoding rather than a fixed charset.
         reader = new BufferedReader(new InputStreamReader(Files.newInputStream(_logFile.toPath()), EncodingUtil.getNativeEncoding()));
         String sLine = reader.readLine();
         String sTestId, sTestCaseName, sTestCategory, sTestCaseLoc, sTestCaseDet, sTestCaseId;

         // These three maps are keyed by test id rather than test case id, so TNAME, TLOC, TDET
         // and ITTAG data from any record with a given TID is visible to every record that shares
         // it.
         Map<String, Map<String, String>> testId2Properties = new HashMap<String, Map<String, String>>();
         Map<String, List<String>> testId2StaticDetails = new HashMap<String, List<String>>();
         Map<String, List<String>> testId2IssueTrackingTags = new HashMap<String, List<String>>();

         Map<String, String> properties;
         List<String> staticDetails;
         List<String> issueTrackingTags;

         // No record is open until the first TCID line; tagged lines before it are skipped by the
         // null checks in each branch.
         testCaseData = null;
         while( sLine != null ) {
            // issues with spaces
            sLine = sLine.trim();

            // A new TCID closes the previous record first, so each record holds only the lines
            // between its own TCID and the next one.
            if( sLine.startsWith( TEST_CASE_ID_PREFIX ) ) {
               if( testCaseData != null ) {
                  testEnd( logEntries,
                        testCaseData,
                        testId2Properties,
                        testId2StaticDetails,
                        testId2IssueTrackingTags,
                        stringPool );
               }

               // The test case id is trimmed after the prefix is removed; here, ":  tc1 " yields
               // "tc1".
               sTestCaseId = stringPool.get( sLine.substring( TEST_CASE_ID_PREFIX.length() ).trim() );
               testCaseData = new TestCaseData( sTestCaseId );
            }
            else if( sLine.startsWith( TEST_CASE_PARAMS_PREFIX ) ) {
               // currently not used
               Logger.getLogger().debug( "Obsolete tag, entry ignored: " + sLine );
            }
            else if( sLine.startsWith( TEST_ID_PREFIX ) ) {
               // processing TID
               sTestId = stringPool.get( sLine.substring( TEST_ID_PREFIX.length() ) );
               if( testCaseData != null ) {
                  testCaseData.sTestId = sTestId;

                  // Creates empty per-test-id containers on first sight so later TNAME, TLOC, TDET
                  // and ITTAG lines can add to them without their own null checks.
                  properties = testId2Properties.get( sTestId );
                  if( properties == null ) {
                     testId2Properties.put( sTestId, properties = new HashMap<String, String>() );
                  }

                  staticDetails = testId2StaticDetails.get( sTestId );
                  if( staticDetails == null ) {
                     testId2StaticDetails.put( sTestId, staticDetails = new ArrayList<String>() );
                  }

                  issueTrackingTags = testId2IssueTrackingTags.get( sTestId );
                  if( issueTrackingTags == null ) {
                     testId2IssueTrackingTags.put( sTestId, issueTrackingTags = new ArrayList<String>() );
                  }
               }
            }
            else if( sLine.startsWith( TEST_NAME_PREFIX ) ) {
               // Expects a TID line earlier in the same record, because the properties entry for
               // sTestId is created there; a later TNAME for the same id overwrites the earlier
               // one.
               if( testCaseData != null ) {
                  sTestCaseName = stringPool.get( sLine.substring( TEST_NAME_PREFIX.length() ) );
                  testId2Properties.get( testCaseData.sTestId ).put( TEST_NAME_PREFIX, sTestCaseName );
               }
            }
            else if( sLine.startsWith( RESULT_CATEGORY_PREFIX ) ) {
               // Closing the pending detail before storing the category makes the category belong
               // to the detail closed next, not to the one just finished.
               if( testCaseData != null ) {
                  sTestCategory = stringPool.get( sLine.substring( RESULT_CATEGORY_PREFIX.length() ) );

                  testCaseData.closeDetails();
                  testCaseData.sCategory = sTestCategory;

                  // Only failure categories change the status here; setStatus marks both the
                  // current detail and the whole record as failed.
                  if( DesktopUnitTestingUtil.isFailureCategory( sTestCategory ) ) {
                     testCaseData.setStatus( STATUS_FAILED );
                  }
               }
            }
            else if( sLine.startsWith( RESULT_LOC_PREFIX ) ) {
               if( testCaseData != null ) {
                  String locLine = sLine.substring( RESULT_LOC_PREFIX.length() ).trim();
                  testCaseData.sResultLocFile = stringPool.get( getFileFromLocLine( locLine ) );
                  testCaseData.iResultLocLine = getLineFromLocLine( locLine );
               }
            }
            else if( sLine.startsWith( TEST_LOC_PREFIX ) ) {
               if( testCaseData != null ) {
                  // Kept raw and split into file and line only in testEnd, so the last TLOC seen
                  // for a test id wins.
                  sTestCaseLoc = sLine.substring( TEST_LOC_PREFIX.length() );
                  testId2Properties.get( testCaseData.sTestId ).put( TEST_LOC_PREFIX, sTestCaseLoc );
               }
            }
            else if( sLine.startsWith( TEST_DET_PREFIX ) ) {
               if( testCaseData != null ) {
                  // Static details are collected per test id and attached as Static details to
                  // each result for that test.
                  sTestCaseDet = stringPool.get( sLine.substring( TEST_DET_PREFIX.length() ) );
                  testId2StaticDetails.get( testCaseData.sTestId ).add( sTestCaseDet );
               }
            }
            else if( sLine.startsWith( RESULT_MESSAGE_PREFIX ) ) {
               if( testCaseData != null ) {
                  // Becomes the message of the next detail created by closeDetails; no detail is
                  // formed until a message has been seen.
                  testCaseData.currentDetailMessage = stringPool.get( sLine.substring( RESULT_MESSAGE_PREFIX.length() ).trim() );
               }
            }
            else if( sLine.startsWith( TEST_TYPE_PREFIX ) ) {
               if( testCaseData != null ) {
                  // Used as the throwable type of details closed afterwards; null later falls back
                  // to "Error".
                  testCaseData.testType = stringPool.get( sLine.substring( TEST_TYPE_PREFIX.length() ).trim() );
               }
            }
            else if( sLine.startsWith( TEST_CASE_DS_ITER ) ) {
               if( testCaseData != null ) {
                  // A value of -1, either by default or after a parse failure, marks the record as
                  // not parameterized in processTestCaseData.
                  try {
                     testCaseData.dsIter = Integer.parseInt( sLine.substring( TEST_CASE_DS_ITER.length() ) );
                  }
                  catch( NumberFormatException e ) {
                     Logger.getLogger().warn( "Can't parse DS iteration to int: " + sLine );
                     testCaseData.dsIter = -1;
                  }
               }
            }
            else if( sLine.startsWith( RESULT_TRACE_PREFIX ) ) {
               if( testCaseData != null ) {
                  String trace = sLine.substring( RESULT_TRACE_PREFIX.length() ).trim();
                  String file = stringPool.get( getFileFromLocLine( trace ) );
                  int line = getLineFromLocLine( trace );

                  testCaseData.appendDetailTrace( new StringAndInt( file, line ) );
               }
            }
            else if( sLine.startsWith( TEST_FR_PREFIX ) ) {
               if( testCaseData != null ) {
                  String fr = stringPool.get( sLine.substring( TEST_FR_PREFIX.length() ) );
                  // FR, PR, REQ and TASK values are joined per prefix with ';' in the test-level
                  // properties, e.g. two TPR lines "a" and "b" give "a;b".
                  appendIssueTrackingTag( fr, TEST_FR_PREFIX, testId2Properties, testCaseData );
               }
            }
            else if( sLine.startsWith( TEST_PR_PREFIX ) ) {
               if( testCaseData != null ) {
                  String pr = stringPool.get( sLine.substring( TEST_PR_PREFIX.length() ) );
                  appendIssueTrackingTag( pr, TEST_PR_PREFIX, testId2Properties, testCaseData );
               }
            }
            else if( sLine.startsWith( TEST_ISSUE_TRACKING_TAGS_PREFIX ) ) {
               if( testCaseData != null ) {
                  String sTag = stringPool.get( sLine.substring( TEST_ISSUE_TRACKING_TAGS_PREFIX.length() ) );
                  // ITTAG values are expected in "name=value" form and are turned into result
                  // attributes by addTaskAttributes.
                  testId2IssueTrackingTags.get( testCaseData.sTestId ).add( sTag );
               }
            }
            else if( sLine.startsWith( TEST_REQ_PREFIX ) ) {
               if( testCaseData != null ) {
                  String req = stringPool.get( sLine.substring( TEST_REQ_PREFIX.length() ) );
                  appendIssueTrackingTag( req, TEST_REQ_PREFIX, testId2Properties, testCaseData );
               }
            }
            else if( sLine.startsWith( TEST_TASK_PREFIX ) ) {
               if( testCaseData != null ) {
                  String task = stringPool.get( sLine.substring( TEST_TASK_PREFIX.length() ) );
                  appendIssueTrackingTag( task, TEST_TASK_PREFIX, testId2Properties, testCaseData );
               }
            }
            else {
               // Blank lines are skipped silently; any other unrecognised line is logged and
               // ignored.
               if( sLine.length() > 0 ) {
                  Logger.getLogger().error( "Invalid desktop ut log line, ignoring: " + sLine );
               }
            }

            sLine = reader.readLine();
         }
         // Flushes the final record, which has no following TCID line to trigger testEnd.
         if( testCaseData != null ) {
            testEnd( logEntries,
                  testCaseData,
                  testId2Properties,
                  testId2StaticDetails,
                  testId2IssueTrackingTags,
                  stringPool );
         }
      }
      catch( IOException e ) {
         // On a read error, records closed so far are still processed below; the record that was
         // open at that point is not flushed.
         Logger.getLogger().error( e );
      }
      finally {
         IOUtil.close( reader );
      }

      // Must run before processTestCaseData, because handleAttributes reads _issueTrackingTags
      // without a null check.
      initializeIssueTrackingTags( context );

      // HashMap iteration gives no defined order, so the order of results does not follow the log.
      Iterator<TestCaseData> testCaseDataIterator = logEntries.values().iterator();
      DesktopUnitTestingTestCaseFactory tcFactory = new DesktopUnitTestingTestCaseFactory( context );
      Collection<IResult> results = new ArrayList<IResult>();
      DefaultProjectDataComputer projectDataComputer = new DefaultProjectDataComputer( context.getPreferences() );
      // Caches one test case object per test id across all records, which decides in
      // processTestCaseData whether a test-level result is created.
      Map<String, ITest> testsMap = new HashMap<String, ITest>();

      while( testCaseDataIterator.hasNext() ) {
         TestCaseData tcd = testCaseDataIterator.next();
         processTestCaseData( tcd, results, tcFactory, projectDataComputer, testsMap );
      }
      return results;
   }

   /**
    * Returns everything before the last colon only when that colon is not the first character;
    * "foo.cpp" and ":12" are returned whole.
    */
   private static String getFileFromLocLine( String locLine ) {
      if( locLine == null ) {
         return null;
      }
      int idx = locLine.lastIndexOf( ':' );
      if( idx > 0 ) {
         return locLine.substring( 0, idx );
      }
      else {
         return locLine;
      }
   }

   /**
    * Returns 0 when the colon is missing or first, or when the text after it is not an integer;
    * e.g. "a.cpp:x" gives 0.
    */
   private static int getLineFromLocLine( String locLine ) {
      if( locLine == null ) {
         return 0;
      }
      int line = 0;
      int idx = locLine.lastIndexOf( ':' );
      if( idx > 0 ) {
         try {
            line = Integer.parseInt( locLine.substring( idx + 1 ) );
         }
         catch( NumberFormatException e ) {
            Logger.getLogger().debug( "Unparsable line number for file data: " + locLine );
         }
      }
      return line;
   }

   /**
    * Accumulates a tag value under its prefix key in the test-level properties, separating
    * repeated values with ';'.
    */
   private static void appendIssueTrackingTag( String tag,
         String prefix,
         Map<String, Map<String, String>> testId2Properties,
         TestCaseData testCaseData ) {
      // Relies on the properties map for sTestId already existing, i.e. a TID line must precede
      // this tag in the record.
      String tags = testId2Properties.get( testCaseData.sTestId ).get( prefix );
      if( tags == null ) {
         tags = tag;
      }
      else {
         tags += ";" + tag;
      }
      testId2Properties.get( testCaseData.sTestId ).put( prefix, tags );
   }

   /**
    * Fetches issue tracking tags if not already loaded.
    *
    * @param context
    */
   private synchronized void initializeIssueTrackingTags( IResultsServiceContext context ) {
      if( _issueTrackingTags != null ) {
         return;
      }

      _issueTrackingTags = IssueTrackingUtil.getIssueTrackingTags( context );
   }

   /**
    * Finishes a record: copies test-level name, location, tags and static details from the
    * per-test-id maps, closes any pending detail, then stores or merges the record by test case
    * id.
    */
   private void testEnd( Map<String, TestCaseData> logEntries,
         TestCaseData testCaseData,
         Map<String, Map<String, String>> testId2Properties,
         Map<String, List<String>> testId2StaticDetails,
         Map<String, List<String>> testId2IssueTrackingTags,
         ObjectPool<String> stringPool ) {
      // A record without TID keeps null name and location; processTestCaseData passes those values
      // to the factory as they are.
      if( testCaseData.sTestId != null ) {
         Map<String, String> properties = testId2Properties.get( testCaseData.sTestId );
         if( properties != null ) {
            testCaseData.sTestCaseName = properties.get( TEST_NAME_PREFIX );
            String sTestLoc = properties.get( TEST_LOC_PREFIX );
            testCaseData.sTestLocFile = stringPool.get( getFileFromLocLine( sTestLoc ) );
            testCaseData.iTestLocLine = getLineFromLocLine( sTestLoc );

            testCaseData.ittags = testId2IssueTrackingTags.get( testCaseData.sTestId );
         }

         testCaseData.staticDetails = testId2StaticDetails.get( testCaseData.sTestId );
      }

      // Turns a trailing message into a detail, so a record ending without an RCAT line still
      // keeps its last message.
      testCaseData.closeDetails();

      // A repeated TCID merges into the first record: only dynamic details are appended, and a
      // Passed final status takes the later one, while a Failed or Incomplete status already
      // present is kept.
      TestCaseData previousValue = logEntries.get( testCaseData.sTestCaseId );
      if( previousValue != null ) {
         previousValue.testDynamicDetails.addAll( testCaseData.testDynamicDetails );
         if( previousValue.finalStatus == Status.Passed ) {
            previousValue.finalStatus = testCaseData.finalStatus;
         }
      }
      else {
         logEntries.put( testCaseData.sTestCaseId, testCaseData );
      }
   }

   /**
    * Builds the results for one record: creates a test-level result on first sight of the test id,
    * adds a per-iteration result for parameterized records, then spreads its dynamic details into
    * runtime details or violations.
    */
   private void processTestCaseData( TestCaseData testCaseData,
         Collection<IResult> results,
         DesktopUnitTestingTestCaseFactory tcFactory,
         DefaultProjectDataComputer projectComputer,
         Map<String, ITest> testsMap ) {
      boolean bParameterized = testCaseData.dsIter != -1;

      Status status = testCaseData.finalStatus;
      // The cast holds because only factory-created test cases are put into testsMap.
      DesktopUnitTestingTestCase testCase = (DesktopUnitTestingTestCase)testsMap.get( testCaseData.sTestId );
      DesktopUnitTestingResult result = null;
      if( testCase == null ) {
         // A null from the factory drops the whole record, including its details and findings.
         testCase = tcFactory.getTestCase( testCaseData.sTestCaseName,
               testCaseData.sTestId,
               createTestLocation( testCaseData.sTestLocFile,
                     testCaseData.iTestLocLine,
                     projectComputer ) );
         if( testCase == null ) {
            return;
         }

         testsMap.put( testCaseData.sTestId, testCase );
         // Test-level result without test case id or name; for a parameterized test its status is
         // that of whichever iteration record is processed first.
         result = new DesktopUnitTestingResult( testCase, null, null, status );
         addTaskAttributes( result, testCaseData );
         // A parameterized test adds the test-level result now, because result is replaced by the
         // per-iteration result below; a plain test uses this same object as its test case result.
         if( bParameterized ) {
            results.add( result );
         }
      }

      if( bParameterized ) {
         // parameterization case
         String sTestCaseName = testCase.getName() + "@" + testCaseData.dsIter;
         result = new DesktopUnitTestingResult( testCase, testCaseData.sTestCaseId, sTestCaseName, status );
      }
      // Reached for a non-parameterized record whose test id was already handled by an earlier
      // record, since no new result exists for it.
      if( result == null ) {
         Logger.getLogger().error( "Invalid state detected, (test / test case) result not created, tcId: " +
               testCaseData.sTestCaseId + ", tId: " + testCaseData.sTestId );
         return;
      }
      // it's a test case
      result.setMessage( testCaseData.getGetDetailsFirstLine() );

      addStaticTestDetails( result, testCaseData );

      results.add( result );

      List<TestDynamicDetail> details = testCaseData.getDetails();
      // A detail with a category always becomes a violation; without a category it becomes one
      // only when both the record and the detail are not Passed, otherwise it is attached as a
      // runtime detail.
      for( TestDynamicDetail detail : details ) {
         if( detail.sCategory == null ) {
            // not a finding
            if( status != Status.Passed && detail.testDetailStatus != Status.Passed ) {
               // might be added as a finding
               addFinding( results, testCase, testCaseData, detail, projectComputer, bParameterized );
            }
            else {
               addDynamicTestDetail( result, detail );
            }
         }
         else {
            // adding a finding
            addFinding( results, testCase, testCaseData, detail, projectComputer, bParameterized );
         }
      }

      // A result left with no details at all still gets its record's result location as one
      // runtime detail, e.g. "a.cpp:12".
      if( result.getDetails() == null && !UString.isEmptyString( testCaseData.sResultLocFile ) ) {
         result.addDetail( new DesktopUnitTestingTestCaseDetail( testCaseData.sResultLocFile + ':' +
               testCaseData.iResultLocLine, Type.Runtime ) );
      }
   }

   /**
    * Turns each "name=value" ITTAG entry into an attribute; entries without '=', or starting with
    * it, are skipped, e.g. "owner=qa" gives name "owner" and value "qa".
    */
   private void addTaskAttributes( IAttributedResult result, TestCaseData testCaseData ) {
      if( testCaseData.ittags == null || testCaseData.ittags.size() == 0 ) {
         return;
      }
      for( String sTag : testCaseData.ittags ) {
         int idx = sTag.indexOf( '=' );
         if( idx > 0 ) {
            String sTagName = sTag.substring( 0, idx );
            String sTagValue = sTag.substring( idx + 1 );

            handleAttributes( result, sTagValue, sTagName );
         }
      }
   }

   /**
    * The tag name is compared in lower case against the loaded set, so "Owner" and "owner" are
    * treated alike.
    */
   private void handleAttributes( IAttributedResult result, String attrs, String attrType ) {
      if( !_issueTrackingTags.contains( attrType.toLowerCase() ) ) {
         Logger.getLogger().debug( "Issue tracking tag is not supported, skipping: " + attrType );
         return;
      }

      if( attrs != null ) {
         result.addAttribute( attrType, attrs );
      }
   }

   /**
    * The file detail carries only the file name, without the line, and precedes the message
    * detail.
    */
   private static void addDynamicTestDetail( DesktopUnitTestingResult result, TestDynamicDetail detail ) {
      if( !UString.isEmptyString( detail.sTestDetailFile ) ) {
         result.addDetail( new DesktopUnitTestingTestCaseDetail( detail.sTestDetailFile, Type.Runtime ) );
      }
      result.addDetail( new DesktopUnitTestingTestCaseDetail( detail.testDetailMessage, Type.Runtime ) );
   }

   /**
    * Static details come from TDET lines shared by every record with the same test id, so each
    * result for that test repeats them.
    */
   private static void addStaticTestDetails( DesktopUnitTestingResult result, TestCaseData data ) {
      List<String> staticDetails = data.staticDetails;
      if( staticDetails == null ) {
         return;
      }
      for( String s : staticDetails ) {
         result.addDetail( new DesktopUnitTestingTestCaseDetail( s, Type.Static ) );
      }
   }

   /**
    * Creates a violation for one detail, falling back to the record's last result location when
    * the detail has no file or a zero line.
    */
   private void addFinding( Collection<IResult> results,
         DesktopUnitTestingTestCase testCase,
         TestCaseData testCaseData,
         TestDynamicDetail testDetail,
         DefaultProjectDataComputer projectComputer,
         boolean bParameterized ) {
      // Details without a category, which reach here only when both record and detail are not
      // Passed, are reported under category "FAIL".
      String sCategory = testDetail.sCategory == null ? "FAIL" : testDetail.sCategory;
      String sFile = UString.isEmptyString( testDetail.sTestDetailFile ) ? testCaseData.sResultLocFile
            : testDetail.sTestDetailFile;
      int line = testDetail.iTestDetailLine == 0 ? testCaseData.iResultLocLine : testDetail.iTestDetailLine;

      IThrowable throwable = createThrowable( testDetail, projectComputer );
      // A detail without any trace frames produces no violation and, not being added as a runtime
      // detail either, leaves no trace in the results.
      if( throwable == null ) {
         return;
      }

      results.add( new DesktopUnitTestingViolation( testDetail.testDetailMessage,
            sCategory,
            createResultLocation( sFile, line, projectComputer ),
            testCase.getId(),
            bParameterized ? testCaseData.sTestCaseId : null,
            throwable ) );
   }

   /**
    * Returns null when the detail has no trace frames; otherwise each frame becomes one path
    * element in log order.
    */
   private static IThrowable createThrowable( TestDynamicDetail testDetail,
         DefaultProjectDataComputer projectComputer ) {
      StringAndInt[] asDetailLines = testDetail.testDetailTraces;
      if( asDetailLines == null || asDetailLines.length == 0 ) {
         return null;
      }
      String sThrowableMessage = testDetail.testDetailMessage;

      IPathElement[] throwableElements = new IPathElement[asDetailLines.length];
      for( int i = 0; i < throwableElements.length; i++ ) {
         IResultLocation location = DesktopUnitTestingUtil.toResultLocation( asDetailLines[i].string,
               asDetailLines[i].integer,
               projectComputer );
         // Frames that cannot be resolved to a location are kept as plain "file:line" text, so
         // every frame stays in the throwable.
         if( location != null ) {
            throwableElements[i] = new DesktopUnitTestingPathElement( location );
         }
         else {
            throwableElements[i] = new DesktopUnitTestingPathElement( asDetailLines[i].string
                  + ':'
                  + asDetailLines[i].integer );
         }
      }

      String sType = testDetail.sTestType;
      if( sType == null ) {
         sType = "Error";
      }
      return new DesktopUnitTestingThrowable( sType, throwableElements, sThrowableMessage );
   }

   private IResultLocation createResultLocation( String sFile, int line, DefaultProjectDataComputer projectComputer ) {
      if( UString.isEmptyString( sFile ) ) {
         Logger.getLogger().debug( "Empty result file, returning logfile" );
         return new ResultLocation( _logFile, 0 );
      }
      File file = new File( sFile );
      if( file.exists() ) {
         FileProjectInfo fpi = projectComputer.getFileProjectInfo( file );
         if( fpi != null ) {
            ProjectSourceFileInput psfi = new ProjectSourceFileInput( fpi, null );
            return new ResultLocation( psfi, line );
         }
         return new ResultLocation( file, line );
      }
      Logger.getLogger().debug( "Non existing result file: " + file + ", returning log file" );
      return new ResultLocation( _logFile, 0 );
   }

   /**
    * Resolves the location once and exposes its source range and input through a small
    * ITestLocation view for the test case factory.
    */
   private ITestLocation createTestLocation( String sFile, int line, DefaultProjectDataComputer projectComputer ) {
      final IResultLocation resLoc = createResultLocation( sFile, line, projectComputer );
      return new ITestLocation() {

         @Override
         public ISourceRange getSourceRange() {
            return resLoc.getSourceRange();
         }

         @Override
         public ITestableInput getInput() {
            return resLoc.getTestableInput();
         }
      };
   }

   /**
    * File-and-line pair for one trace frame, filled from getFileFromLocLine and
    * getLineFromLocLine.
    */
   private static class StringAndInt {
      private String string;
      private int integer;

      public StringAndInt( String s, int i ) {
         string = s;
         integer = i;
      }
   }

   /**
    * Snapshot of one dynamic detail taken by closeDetails; the Failed default for status is
    * replaced by the record's current status at that point.
    */
   private static class TestDynamicDetail {
      private String testDetailMessage = null;
      private StringAndInt[] testDetailTraces = null;
      private String sTestType = null;
      private String sTestDetailFile = null;
      private int iTestDetailLine = 0;
      private Status testDetailStatus = Status.Failed;
      private String sCategory = null;
   }

   /**
    * Mutable state of one TCID record while it is being parsed, plus the test-level data copied in
    * by testEnd.
    */
   private static class TestCaseData {
      private String sTestId = null;

      private String sTestCaseId = null;
      private String sTestCaseName = null;

      // initially passed status
      private Status currentStatus = Status.Passed;

      /**
       * Aggregate status of the record: it only moves away from Passed, and Failed is never
       * downgraded to Incomplete.
       */
      private Status finalStatus = Status.Passed;

      /*
       * Result data - detail
       */
      private String sResultLocFile = null;
      /**
       * Last RLOC seen; copied into every detail closed after it and used as a fallback location
       * for findings.
       */
      private int iResultLocLine = 0;

      private String sTestLocFile = null;
      private int iTestLocLine = 0;

      private List<String> ittags = null;

      private String testType = null;

      /**
       * Data-source iteration; -1 means the record is not parameterized.
       */
      private int dsIter = -1;

      private String currentDetailMessage = null;
      /**
       * Trace frames of the pending detail; cleared after each closeDetails so frames do not leak
       * into the next detail.
       */
      private List<StringAndInt> currentDetailTrace = null;

      private List<TestDynamicDetail> testDynamicDetails = new ArrayList<TestDynamicDetail>();

      /**
       * Category of the pending detail; cleared in closeDetails so it applies to one detail only.
       */
      private String sCategory = null;

      // owned strings (without any postprocessing)
      private List<String> staticDetails = null;

      public TestCaseData( String testCaseId ) {
         sTestCaseId = testCaseId;
      }

      /**
       * Failed sets both statuses; Incomplete sets the current status and the final one unless
       * already Failed; Pass only resets the current detail's status.
       */
      public void setStatus( String sStatus ) {
         switch( sStatus ) {
            case STATUS_FAILED:
               currentStatus = Status.Failed;
               finalStatus = Status.Failed;
               break;
            case STATUS_INCOMPLETE:
               currentStatus = Status.Incomplete;
               if( finalStatus != Status.Failed ) {
                  finalStatus = Status.Incomplete;
               }
               break;
            case STATUS_PASS:
               currentStatus = Status.Passed;
               break;
            default:
               Logger.getLogger().warn( "Unsupported test execution status: " + sStatus );
         }
      }

      /**
       * Frames with an empty file are dropped; the list is created lazily on the first kept frame.
       */
      public void appendDetailTrace( StringAndInt detail ) {
         if( UString.isEmptyString( detail.string ) ) {
            return;
         }
         if( currentDetailTrace == null ) {
            currentDetailTrace = new ArrayList<DesktopUnitTestingLogReader.StringAndInt>();
         }
         currentDetailTrace.add( detail );
      }

      /**
       * Does nothing until a message has been seen; otherwise builds a detail from the message,
       * frames, type, result location, current status and category.
       */
      public void closeDetails() {
         if( currentDetailMessage == null ) {
            return;
         }
         TestDynamicDetail detail = new TestDynamicDetail();
         detail.testDetailMessage = currentDetailMessage;

         // An empty frame list leaves the traces null, which createThrowable treats as having no
         // throwable.
         if( currentDetailTrace != null && currentDetailTrace.size() > 0 ) {
            detail.testDetailTraces = currentDetailTrace.toArray( new StringAndInt[currentDetailTrace.size()] );
         }
         detail.sTestType = testType;

         detail.sTestDetailFile = sResultLocFile;
         detail.iTestDetailLine = iResultLocLine;
         detail.testDetailStatus = currentStatus;
         detail.sCategory = sCategory;
         sCategory = null;
         testDynamicDetails.add( detail );

         currentDetailTrace = null;
         // The next detail starts from the record's aggregate status, so after a failure all later
         // details also start as Failed.
         currentStatus = finalStatus;
      }

      public List<TestDynamicDetail> getDetails() {
         return testDynamicDetails;
      }

      /**
       * Returns the first detail's message, or "" when there are no details or that message is
       * null.
       */
      public String getGetDetailsFirstLine() {
         if( testDynamicDetails == null || testDynamicDetails.size() == 0 ) {
            return "";
         }
         String sFirstMessage = testDynamicDetails.get( 0 ).testDetailMessage;
         if( sFirstMessage == null ) {
            return "";
         }

         return sFirstMessage;
      }
   }

}
