/*
 * Reads XML execution reports with SAX in three ways: Loc elements filtered by locRef into
 * resources, a flat list of tests each tagged with the suites wrapping it, and a
 * project/suite/test tree together with every Loc location keyed by locRef. Each public method
 * creates a fresh handler, runs one parse over a buffered stream, and then reads the collections
 * the handler filled. The handlers keep all parse state in fields, so one instance serves one
 * parse. The two result holders keep the handler's collections as given, without copying.
 */
package com.ellelia.xtest.testimpact.reports.parsers;

import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.math.ULong;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.testimpact.api.IResourceData;
import com.ellelia.xtest.testimpact.api.ITestProjectInfo;
import com.ellelia.xtest.testimpact.api.ITestSuiteInfo;
import com.ellelia.xtest.testimpact.dto.SuiteData;
import com.ellelia.xtest.testimpact.dto.TestData;
import com.ellelia.xtest.testimpact.dto.TestInfo;
import com.ellelia.xtest.testimpact.dto.TestProjectInfo;
import com.ellelia.xtest.testimpact.dto.TestSuiteInfo;
import com.ellelia.xtest.testimpact.reports.resource.Resource;
import com.ellelia.xtest.testimpact.utils.ParserUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The class for parsing coverage.xml in two ways:
 * 
 * <br>
 * of related artifact to created mapping uri -> hash<br>
 * of test data and creation of model for test impact analysis
 * 
 */

public class ReportParser {

  /**
   * Element and attribute names shared by the handlers; fail and err are read as flags where an
   * absent attribute or "0" means false.
   */
  private static final String ID_ATR = "id";
  private static final String FAIL_ATR = "fail";
  private static final String ERROR_ATR = "err";
  private static final String TEST_TAG = "Test";
  private static final String TEST_SUITE_TAG = "TestSuite";
  private static final String TEST_DETAILS_TAG = "ExecutedTestsDetails";
  private static final String PROJECT_TAG = "Project";

  /**
   * Like the coverage Loc parsing, but only Loc elements whose locRef passes the filter are kept;
   * the filter receives null when locRef is absent.
   *
   * @param reportFile - xml report file
   * @param locRefFilter - selects the locRefs to keep
   * @return parsed loc resources
   */
  public static List<Resource> parseLocResource( File reportFile, Predicate<String> locRefFilter )
    throws IOException,
    ParserConfigurationException,
    SAXException {
    LocHandler handler = new LocHandler( locRefFilter );
    try( BufferedInputStream bis = new BufferedInputStream( new FileInputStream( reportFile ) ) ) {
      SAXParser saxParser = XMLUtil.createSAXParser();
      saxParser.parse( bis, handler );
    }
    // The handler's own list, in document order.
    return handler.getLocs();
  }

  /**
   * Reads every Test of the report with the TestSuite elements wrapping it.
   *
   * @param reportFile - xml report file
   * @return the tests and the suites that hold at least one test
   */
  public static UnprocessedStructureData parseTestData( File reportFile )
    throws IOException,
    ParserConfigurationException,
    SAXException {
    TestDataHandler handler = new TestDataHandler();
    try( BufferedInputStream bis = new BufferedInputStream( new FileInputStream( reportFile ) ) ) {
      SAXParser saxParser = XMLUtil.createSAXParser();
      saxParser.parse( bis, handler );
    }
    return new UnprocessedStructureData( handler.getSuiteData(), handler.getTestData() );
  }

  /**
   * Generate list of tests united within test hierarchy using xml input stream provided
   * by user
   * 
   * @param reportInputStream - xml report stream, closed after parsing
   * @return parsed locations by locRef and the test tree of every project
   * @throws IOException
   * @throws ParserConfigurationException
   * @throws SAXException
   */
  public static ExecutionReportData parseTestDataAsTree( InputStream reportInputStream )
    throws IOException,
    ParserConfigurationException,
    SAXException {
    // A new handler per call is needed because it keeps the current project and suite in fields.
    TestTreeHandler handler = new TestTreeHandler();

    // Closing the buffered wrapper in try-with-resources also closes reportInputStream, even when
    // parsing throws.
    try( BufferedInputStream bis = new BufferedInputStream( reportInputStream ) ) {
      SAXParser saxParser = XMLUtil.createSAXParser();
      saxParser.parse( bis, handler );
    }

    return new ExecutionReportData( handler.getLocations(), handler.getTestData() );
  }

  /**
   * Builds the tree by tracking the current project and innermost suite: a TestSuite start makes
   * that suite the current parent, and its end tag steps back to the suite's parent, so XML
   * nesting becomes children lists. Loc elements must come before the suites and tests that
   * reference them, because locRef lookups happen as each element starts.
   */
  private static class TestTreeHandler extends DefaultHandler {

    /**
     * Location properties keyed by locRef; a repeated locRef keeps the last Loc read.
     */
    private final Map<String, Properties> _locations = new HashMap<String, Properties>();
    /**
     * True only between the start and end of ExecutedTestsDetails; Project, TestSuite and Test
     * elements outside it are ignored.
     */
    private boolean _inTestDataSection = false;
    private final List<ITestProjectInfo> _projects = new ArrayList<>();
    private ITestProjectInfo _parentProject = null;
    /**
     * Null while the next child belongs directly to the current project.
     */
    private ITestSuiteInfo _parentSuite = null;


    @Override
    public void startElement( String sUri, String sName, String sQName, Attributes attributes )
      throws SAXException {
      if( "Loc".equals( sQName ) ) {
        String sLocRefAttribute = attributes.getValue( "locRef" );
        Properties location = LocationUtil.readStoredLocation( attributes );
        _locations.put( sLocRefAttribute, location );
      } else if( TEST_DETAILS_TAG.equals( sQName ) ) {
        _inTestDataSection = true;

      } else if( _inTestDataSection ) {
        if( PROJECT_TAG.equals( sQName ) ) {
          String id = attributes.getValue( ID_ATR );

          // A new Project replaces the current one; _parentSuite is not reset here, so this relies
          // on every earlier TestSuite having been closed.
          _parentProject = new TestProjectInfo( id );
          _projects.add( _parentProject );

        } else if( TEST_SUITE_TAG.equals( sQName ) ) {

          // A suite or test before any Project would have no owner, so the document is rejected.
          if( _parentProject == null ) {
            throw new SAXException( "Wrong format of coverage xml document." );
          }

          String sId = attributes.getValue( ID_ATR );
          String sLocRef = attributes.getValue( "locRef" );

          // A suite without locRef gets a placeholder resource with an empty uri, hash 0 and
          // locRef "-1". It still becomes the current parent, so its end tag steps back correctly,
          // but it is not added to any children list.
          if( sLocRef == null ) {
            IResourceData dummyResource = new Resource( "", 0, "-1" );
            _parentSuite = new TestSuiteInfo( sId, dummyResource, _parentSuite, _parentProject );
          } else {
            // If no earlier Loc had this locRef, prop is null and getProperty throws
            // NullPointerException, ending the parse.
            Properties prop = _locations.get( sLocRef );

            IResourceData resource = new Resource( prop.getProperty( "uri" ),
                                                   ULong.parseLong( prop.getProperty( "hash" ) ),
                                                   sLocRef );

            ITestSuiteInfo currentSuite = new TestSuiteInfo( sId, resource, _parentSuite,
                                                             _parentProject );
            // A top-level suite hangs off the project; a nested one hangs off the enclosing suite.
            if( _parentSuite != null ) {
              _parentSuite.getChildren().add( currentSuite );
            } else {
              _parentProject.getChildren().add( currentSuite );
            }
            // Stays the parent of following suites and tests until its end tag.
            _parentSuite = currentSuite;

          }

        } else if( TEST_TAG.equals( sQName ) ) {

          if( _parentProject == null ) {
            throw new SAXException( "Wrong format of coverage xml document." );
          }

          String sLocRef = attributes.getValue( "locRef" );

          // Tests without locRef are skipped, so they appear nowhere in the tree.
          if( sLocRef != null ) {

            String sId = attributes.getValue( ID_ATR );
            String sFail = attributes.getValue( FAIL_ATR );
            String sErr = attributes.getValue( ERROR_ATR );

            // An absent attribute or "0" gives false; any other value, such as "1" or "3", gives
            // true.
            boolean bFail = sFail != null && !"0".equals( sFail );
            boolean bIncomplete = sErr != null && !"0".equals( sErr );

            Properties prop = _locations.get( sLocRef );

            IResourceData resource = new Resource( prop.getProperty( "uri" ),
                                                   ULong.parseLong( prop.getProperty( "hash" ) ),
                                                   sLocRef );

            // The suite constructor takes the project from the suite; a test directly in a project
            // leaves its parent suite null.
            if( _parentSuite != null ) {
              _parentSuite.getChildren().add( new TestInfo( sId, resource, _parentSuite, bFail, bIncomplete ) );
            } else {
              _parentProject.getChildren().add( new TestInfo( sId, resource, _parentProject, bFail, bIncomplete ) );
            }
          }
        }
      }

    }

    @Override
    public void endElement( String sUri, String sName, String sQName )
      throws SAXException {
      if( TEST_DETAILS_TAG.equals( sQName ) ) {
        _inTestDataSection = false;
      } else if( _inTestDataSection ) {
        if( TEST_SUITE_TAG.equals( sQName ) ) {

          // A closing TestSuite with no current suite means the start and end tags do not pair up.
          if( _parentSuite == null ) {
            throw new SAXException( "Wrong format of coverage xml document." );
          }

          // When the closed suite was top-level its parent is null, which returns the handler to
          // project level.
          _parentSuite = _parentSuite.getParentSuite();
        }
      }
    }

    public List<ITestProjectInfo> getTestData() {
      return _projects;
    }

    public Map<String, Properties> getLocations() {
      return _locations;
    }
  }


  /**
   * Collects resources for the Loc elements whose locRef passes the filter, in document order. The
   * hash is parsed only for kept elements, so a Loc that is filtered out never has its hash read.
   */
  private static class LocHandler extends DefaultHandler {

    private final Predicate<String> _locRefFilter;
    private final List<Resource> _cResource = new ArrayList<>();

    public LocHandler( Predicate<String> locRefFilter ) {
      _locRefFilter = locRefFilter;
    }

    @Override
    public void startElement( String sUri, String sName, String sQName, Attributes attributes ) {
      if( "Loc".equals( sQName ) ) {
        String sLocRefAttribute = attributes.getValue( "locRef" );
        // The filter is called with null when locRef is absent, so it has to accept a null
        // argument.
        if( _locRefFilter.test( sLocRefAttribute ) ) {
          long hash = ULong.parseLong( attributes.getValue( "hash" ) );
          _cResource.add( new Resource( attributes.getValue( "uri" ), hash, sLocRefAttribute ) );
        }
      }
    }

    public List<Resource> getLocs() {
      return _cResource;
    }
  }


  /**
   * Produces a flat test list where each test carries the suites open around it, kept as a stack
   * that TestSuite starts push and TestSuite ends pop.
   */
  private static class TestDataHandler extends DefaultHandler {

    private final List<TestData> _cTestData = new ArrayList<>();
    /**
     * Filled only from the Test branch, so a suite with no test beneath it never appears.
     */
    private final Set<SuiteData> _cSuiteData = new HashSet<>();
    /**
     * Currently open TestSuite elements, outermost first.
     */
    private final LinkedList<SuiteData> _cWrappingSuites = new LinkedList<>();

    @Override
    public void startElement( String sUri, String sName, String sQName, Attributes attributes ) {
      if( TEST_TAG.equals( sQName ) ) {
        String sLocRef = attributes.getValue( "locRef" );
        String sId = attributes.getValue( ID_ATR );
        String sTestName = attributes.getValue( "name" );
        String sFail = attributes.getValue( FAIL_ATR );
        String sErr = attributes.getValue( ERROR_ATR );
        boolean bFail = sFail != null && !"0".equals( sFail );
        boolean bIncomplete = sErr != null && !"0".equals( sErr );
        // A suite sharing the test's own locRef is not one of its wrappers.
        List<SuiteData> wrappingSuites = _cWrappingSuites.stream()
                                                         .filter( suite -> !Objects.equals( sLocRef, suite.getLocRef() ) )
                                                         .collect( Collectors.toList() );
        // Example: with suites A (locRef "1") and B (locRef "2") open, a test with locRef "2" gets
        // only A as wrapper; Objects.equals also drops a suite when both locRefs are null.
        for( SuiteData suite : wrappingSuites ) {
          // A suite takes its project and class from the first test under it.
          if( !suite.isFullyInitialized() ) {
            suite.refillParentQualifies( sId );
            _cSuiteData.add( suite );
          }
        }
        // The test keeps the filtered copy, outermost first, not the live stack, so later pushes
        // and pops leave it unchanged.
        _cTestData.add( new TestData( sLocRef, sId, sTestName, bFail, bIncomplete,
                                      ParserUtils.createClassId( sLocRef, sId, sTestName ), wrappingSuites ) );
      } else if( TEST_SUITE_TAG.equals( sQName ) ) {
        // Pushed even without locRef or id, so every closing TestSuite has an entry to remove.
        _cWrappingSuites.add( new SuiteData( attributes.getValue( "locRef" ), attributes.getValue( ID_ATR ),
                                             attributes.getValue( "name" ) ) );
      }
    }

    @Override
    public void endElement( String sUri, String sName, String sQName ) {
      if( TEST_SUITE_TAG.equals( sQName ) ) {
        // Drops the innermost suite; a closing TestSuite with none open makes removeLast throw
        // NoSuchElementException.
        _cWrappingSuites.removeLast();
      }
    }

    public List<TestData> getTestData() {
      return _cTestData;
    }

    public Set<SuiteData> getSuiteData() {
      return _cSuiteData;
    }
  }


  /**
   * Tests and suites of a report, not yet matched to resources.
   */
  public static class UnprocessedStructureData {

    /**
     * Stores the handler's collections as given; later changes to them show through the getters.
     */
    private final Set<SuiteData> _suiteDataList;
    private final List<TestData> _testDataList;

    public UnprocessedStructureData( Set<SuiteData> suiteDataList, List<TestData> testDataList ) {
      _suiteDataList = suiteDataList;
      _testDataList = testDataList;
    }

    public Set<SuiteData> getSuiteDataList() {
      return _suiteDataList;
    }

    public List<TestData> getTestDataList() {
      return _testDataList;
    }
  }


  /**
   * Pairs the locRef-to-location map with the project trees built by the tree handler.
   */
  public static class ExecutionReportData {

    private final Map<String, Properties> _locations;
    private final List<ITestProjectInfo> _projects;

    public ExecutionReportData( Map<String, Properties> locations,
                                List<ITestProjectInfo> projects ) {
      _locations = locations;
      _projects = projects;
    }

    public Map<String, Properties> getLocations() {
      return _locations;
    }


    /**
     * Returns the project roots of the tree, not a flat list of tests.
     */
    public List<ITestProjectInfo> getTestData() {
      return _projects;
    }
  }

}
