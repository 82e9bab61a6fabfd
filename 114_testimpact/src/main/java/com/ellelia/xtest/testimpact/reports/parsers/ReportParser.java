package com.ellelia.xtest.testimpact.reports.parsers;

import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.math.ULong;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.testimpact.api.IResourceData;
import com.ellelia.xtest.testimpact.api.ITestProjectInfo;
import com.ellelia.xtest.testimpact.api.ITestSuiteInfo;
import com.ellelia.xtest.testimpact.dto.TestInfo;
import com.ellelia.xtest.testimpact.dto.TestProjectInfo;
import com.ellelia.xtest.testimpact.dto.TestSuiteInfo;
import com.ellelia.xtest.testimpact.reports.resource.Resource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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

  private static final String ID_ATR = "id";
  private static final String FAIL_ATR = "fail";
  private static final String ERROR_ATR = "err";
  private static final String TEST_TAG = "Test";
  private static final String TEST_SUITE_TAG = "TestSuite";
  private static final String TEST_DETAILS_TAG = "ExecutedTestsDetails";
  private static final String PROJECT_TAG = "Project";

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
    TestTreeHandler handler = new TestTreeHandler();

    try( BufferedInputStream bis = new BufferedInputStream( reportInputStream ) ) {
      SAXParser saxParser = XMLUtil.createSAXParser();
      saxParser.parse( bis, handler );
    }

    return new ExecutionReportData( handler.getLocations(), handler.getTestData() );
  }

  /**
   * Builds the project, suite and test tree in one SAX pass. Loc elements have to come before the
   * tests that refer to them, because lookups happen at once.
   */
  private static class TestTreeHandler extends DefaultHandler {

    private final Map<String, Properties> _locations = new HashMap<String, Properties>();
    private boolean _inTestDataSection = false;
    private final List<ITestProjectInfo> _projects = new ArrayList<>();
    private ITestProjectInfo _parentProject = null;
    private ITestSuiteInfo _parentSuite = null;


    @Override
    public void startElement( String sUri, String sName, String sQName, Attributes attributes )
      throws SAXException {
      if( "Loc".equals( sQName ) ) {
        String sLocRefAttribute = attributes.getValue( "locRef" );
        Properties location = LocationUtil.readStoredLocation( attributes );
        // A Loc with the same locRef overwrites the earlier one.
        _locations.put( sLocRefAttribute, location );
      } else if( TEST_DETAILS_TAG.equals( sQName ) ) {
        // Project, TestSuite and Test elements count only between the start and end of
        // ExecutedTestsDetails.
        _inTestDataSection = true;

      } else if( _inTestDataSection ) {
        if( PROJECT_TAG.equals( sQName ) ) {
          String id = attributes.getValue( ID_ATR );

          // A new Project becomes the parent of everything that follows. The suite pointer is not
          // reset, so the Project is assumed to start with no suite open.
          _parentProject = new TestProjectInfo( id );
          _projects.add( _parentProject );

        } else if( TEST_SUITE_TAG.equals( sQName ) ) {

          if( _parentProject == null ) {
            throw new SAXException( "Wrong format of coverage xml document." );
          }

          String sId = attributes.getValue( ID_ATR );
          String sLocRef = attributes.getValue( "locRef" );

          if( sLocRef == null ) {
            // A suite without locRef gets a placeholder resource and becomes the current suite. It
            // is not added to any children list, so its tests are left out of the project tree.
            IResourceData dummyResource = new Resource( "", 0, "-1" );
            _parentSuite = new TestSuiteInfo( sId, dummyResource, _parentSuite, _parentProject );
          } else {
            // An unknown locRef gives null here, and the next line then throws a
            // NullPointerException.
            Properties prop = _locations.get( sLocRef );

            IResourceData resource = new Resource( prop.getProperty( "uri" ),
                                                   ULong.parseLong( prop.getProperty( "hash" ) ),
                                                   sLocRef );

            ITestSuiteInfo currentSuite = new TestSuiteInfo( sId, resource, _parentSuite,
                                                             _parentProject );
            if( _parentSuite != null ) {
              _parentSuite.getChildren().add( currentSuite );
            } else {
              _parentProject.getChildren().add( currentSuite );
            }
            // Moves down one level. endElement moves back up through getParentSuite.
            _parentSuite = currentSuite;

          }

        } else if( TEST_TAG.equals( sQName ) ) {

          if( _parentProject == null ) {
            throw new SAXException( "Wrong format of coverage xml document." );
          }

          String sLocRef = attributes.getValue( "locRef" );

          // A Test without locRef is skipped completely.
          if( sLocRef != null ) {

            String sId = attributes.getValue( ID_ATR );
            String sFail = attributes.getValue( FAIL_ATR );
            String sErr = attributes.getValue( ERROR_ATR );

            // Any value other than "0" counts, so for example fail="2" marks the test as failed.
            boolean bFail = sFail != null && !"0".equals( sFail );
            boolean bIncomplete = sErr != null && !"0".equals( sErr );

            Properties prop = _locations.get( sLocRef );

            IResourceData resource = new Resource( prop.getProperty( "uri" ),
                                                   ULong.parseLong( prop.getProperty( "hash" ) ),
                                                   sLocRef );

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

          // A closing TestSuite with no open suite shows unbalanced nesting.
          if( _parentSuite == null ) {
            throw new SAXException( "Wrong format of coverage xml document." );
          }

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
   * Holds the Loc properties by locRef and the project trees together. Both are returned by
   * reference, not copied.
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


    public List<ITestProjectInfo> getTestData() {
      return _projects;
    }
  }

}
