/*
 * Writes execution results as a flat sequence of XML elements, one per result, choosing the
 * TestSuite, Test or TestCase tag from the kind of test artifact and whether the result carries
 * its own test case ID. storeItems looks up the locations manager and the issue tracking service
 * once, then hands each result to storeItem. storeItem gathers attributes into a map through the
 * add helpers and then writes the element with its assoc and Detail children. The set of parent
 * keys given at construction is shared mutable state: when a result's parent suite is found in it,
 * the key is removed and a placeholder element for that suite is written first.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.issuetracking.IssueTrackingTagsUtil;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.sorter.ISortableData;
import com.ellelia.xtest.reports.xml.sorter.ISortableItemStorage;
import com.ellelia.xtest.results.api.issuetracking.IIssueTrackingTagsService;
import com.ellelia.xtest.results.api.issuetracking.IssueTrackingTagAssociation;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.testcases.api.IExecutionResult;
import com.ellelia.xtest.testcases.api.IFunctionalResult;
import com.ellelia.xtest.testcases.api.ITest;
import com.ellelia.xtest.testcases.api.ITestArtifact;
import com.ellelia.xtest.testcases.api.ITestCaseDetail;
import com.ellelia.xtest.testcases.api.ITestLocation;
import com.ellelia.xtest.testcases.api.ITestSuite;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Implementation of {@link ISortableItemStorage} for {@link IExecutionResult}, writing them as XML elements.
 */
public class ExecutionStorage
   implements ISortableItemStorage<IExecutionResult> {

  /**
   * Keys of parent suites that still need a placeholder element; the reference is kept as passed,
   * and storeItem removes entries as it writes them, so the caller's set shrinks during storing
   * and must support remove.
   */
  private final Set<TestKey> _parentsToStore;


  public ExecutionStorage( Set<TestKey> parentsToStore ) {
    _parentsToStore = parentsToStore;
  }


  /**
   * Results are written in list order; a null issue tracking service only suppresses the assoc
   * children, and every other attribute is still written.
   */
  public void storeItems( PartialReportGenerationInfo generationInfo, XMLStreamWriter writer, List<ISortableData<IExecutionResult>> results )
    throws ReportException {
    ILocationsManager locationsManager = generationInfo.getSessionData().getLocationsManager();
    IIssueTrackingTagsService issueTrackingTagsService = ServiceUtil.getService( IIssueTrackingTagsService.class, generationInfo.getContext() );
    for( ISortableData<IExecutionResult> sortableData : results ) {
      storeItem( writer, locationsManager, issueTrackingTagsService, sortableData.getData() );
    }
  }


  /**
   * Each element is closed before the next one starts, so the output has no XML nesting between
   * suites, tests and test cases; their relation is carried only by attributes such as id, testId
   * and root.
   */
  protected void storeItem( XMLStreamWriter writer, ILocationsManager locationsManager,
                            IIssueTrackingTagsService issueTrackingTagsService,
                            IExecutionResult executionResult )
    throws ReportException {

    ITestArtifact test = executionResult.getTest();
    // A result without a test artifact writes nothing and does not trigger a placeholder for any
    // parent.
    if( test == null ) {
      return;
    }

    // check if dummy non-executed test suite of executed test needs to be added also
    ITestSuite parent = test.getParentSuite();
    // Set.remove returns true only while the key is still present, so each pending suite is
    // written at most once. The recursive call runs the same check on that suite's own parent, so
    // a chain of pending ancestors is written outermost first, and all of them come before the
    // current element.
    if( parent != null && _parentsToStore.remove( new TestKey( parent ) ) ) {
      storeItem( writer, locationsManager, issueTrackingTagsService, new NullExecutionResult( parent ) );
    }

    // prepare attributes map
    Map<String, String> attrMap = new HashMap<String, String>();
    String tag = null;

    // add author attribute
    addAuthor( attrMap, executionResult );

    // add common attributes
    addCommonAttributes( attrMap, executionResult );

    // branch operations for specific test bases
    if( test instanceof ITestSuite ) {
      // set tag name
      tag = "TestSuite";

      // add properties specific to test
      addLocRefAttribute( attrMap, locationsManager, test );
      addTestAttributes( attrMap, test );
      addStatus( attrMap, executionResult, false /*bAlwaysAdd*/ );
      addRootFlagIfNeeded( attrMap, (ITestSuite)test );

    } else if( test instanceof ITest ) {
      // determine if test or test case
      String sTestCaseId = executionResult.getTestCaseId();
      // test cases have their own ID, in such case report a test case (otherwise report a test)
      boolean isTestCase = sTestCaseId != null && !sTestCaseId.equals( test.getId() );

      // For a result with test ID T and test case ID T#1, isTestCase is true and a TestCase
      // element gets id T#1 and testId T. If the test case ID is null or equals T, a Test element
      // is written instead, carrying location and source range attributes.
      if( isTestCase ) {
        // set tag name
        tag = "TestCase";
        // add properties
        addTestCaseAttributes( attrMap, executionResult );
        // Test cases always get a status attribute, defaulting to pass when the result has none,
        // while suites and tests leave it out when the status is null.
        addStatus( attrMap, executionResult, true /*bAlwaysAdd*/ );
      } else {
        // set tag name
        tag = "Test";
        // add properties specific to test
        addLocRefAttribute( attrMap, locationsManager, test );
        addTestAttributes( attrMap, test );
        addStatus( attrMap, executionResult, false /*bAlwaysAdd*/ );
      }

      // Only functional results can carry a traffic reference, and suites never get one.
      if( executionResult instanceof IFunctionalResult ) {
        addTrafficRefAttribute( attrMap, (IFunctionalResult)executionResult );
      }
    } else {
      // unsupported test base type
      Logger.getLogger().warn( "Unrecognized test base type skipped" );
      // Unrecognized artifacts produce no element, although a placeholder for their parent may
      // already have been written above.
      return;
    }

    // write element with attributes
    try {
      writer.writeStartElement( tag );
      // Attributes come out in HashMap iteration order, so their order in the XML is not fixed.
      for( Map.Entry<String, String> attr : attrMap.entrySet() ) {
        XMLUtil.setAttribute( writer, attr.getKey(), attr.getValue() );
      }

      if( issueTrackingTagsService != null ) {
        // assoc children are written after the attributes and before the Detail children, while
        // the element is still open.
        List<IssueTrackingTagAssociation> associations = IssueTrackingTagsUtil.getAssociations( executionResult, issueTrackingTagsService.getAvailableTags() );
        writeAssociations( writer, associations );
      }

      writeDetails( writer, executionResult.getDetails() );
      writer.writeEndElement();
    } catch( XMLStreamException xmlse ) {
      // Stream errors are wrapped, so callers only handle ReportException.
      throw new ReportException( xmlse );
    }
  }


  private static void writeAssociations( XMLStreamWriter writer,
                                         List<IssueTrackingTagAssociation> associations )
    throws XMLStreamException {
    // One assoc element is written per identifier, so a tag with three identifiers yields three
    // elements that share the same tag attribute.
    for( IssueTrackingTagAssociation association : associations ) {
      String sTag = association.getTag();
      for( String sIdentifier : association.getIdentifiers() ) {
        writeAssociationElement( writer, sIdentifier, sTag );
      }
    }
  }


  private static void writeAssociationElement( XMLStreamWriter xmlw, String sIdentifier, String sType )
    throws XMLStreamException {
    xmlw.writeStartElement( "assoc" );
    XMLUtil.setAttribute( xmlw, "id", sIdentifier );
    XMLUtil.setAttribute( xmlw, "tag", sType );
    xmlw.writeEndElement();
  }


  private static void writeDetails( XMLStreamWriter writer, ITestCaseDetail[] aDetails )
    throws XMLStreamException {
    // Null details, as the placeholder result returns, add no Detail children.
    if( aDetails == null ) {
      return;
    }

    for( ITestCaseDetail executionDetail : aDetails ) {
      writer.writeStartElement( "Detail" );
      XMLUtil.setAttribute( writer, "msg", executionDetail.getMessage() );
      // Severity and type are written as their String.valueOf text, not as names.
      XMLUtil.setAttribute( writer, "sev",
                            String.valueOf( executionDetail.getSeverity() ) );
      XMLUtil.setAttribute( writer, "type",
                            String.valueOf( executionDetail.getType() ) );
      writer.writeEndElement();
    }
  }


  private static void addLocRefAttribute( Map<String, String> attrMap,
                                          ILocationsManager locationsManager,
                                          ITestArtifact test ) {
    // Location attributes are resolved with a new empty map on each call; locRef is set only when
    // both the attributes and a reference ID resolve.
    ILocationAttributes locationAttributes = ResultLocationUtil.getLocationAttributes( test, new HashMap<>() );
    if( locationAttributes != null ) {
      String sRefId = locationsManager.getReferenceId( locationAttributes );
      if( sRefId != null ) {
        attrMap.put( "locRef", sRefId );
      }
    }
  }


  private static void addCommonAttributes( Map<String, String> attrMap, IExecutionResult executionResult ) {
    // attach start time
    Long startTime = executionResult.getStartTime();
    if( startTime != null ) {
      // The start time is written as the raw number, with no formatting.
      attrMap.put( "startTime", String.valueOf( startTime ) );
    }

    // add execution environment
    Set<String> properties = executionResult.getProperties();
    if( properties != null && properties.size() > 0 ) {
      StringBuffer sbProps = new StringBuffer();
      for( String property : properties ) {
        // Each property is followed by a semicolon, so a set holding a and b gives "a;b;" in the
        // set's iteration order.
        sbProps.append( property ).append( ";" );
      }
      attrMap.put( "execEnv", sbProps.toString() );
    }
  }


  protected void addRootFlagIfNeeded( Map<String, String> attrMap, ITestSuite test ) {
    // Only suites with no parent suite are marked as root; the attribute is left out rather than
    // set to false.
    boolean isRoot = test.getParentSuite() == null;
    if( isRoot ) {
      attrMap.put( "root", Boolean.TRUE.toString() );
    }
  }


  protected void addAuthor( Map<String, String> attrMap, IExecutionResult executionResult ) {
    // The author comes from the result's auth attribute and is copied under the same name.
    String sAuthor = executionResult.getAttribute( "auth" );
    if( sAuthor != null ) {
      attrMap.put( "auth", sAuthor );
    }
  }


  protected void addStatus(
    Map<String, String> attrMap,
    IExecutionResult executionResult,
    boolean bAlwaysAdd ) {
    IExecutionResult.Status status = executionResult.getStatus();
    // With bAlwaysAdd, a missing status becomes Passed; without it, a null status adds no
    // attribute.
    if( bAlwaysAdd && status == null ) {
      status = IExecutionResult.Status.Passed;
    }
    if( status != null ) {
      attrMap.put( "status", getStatusAttr( status ) );
    }
  }


  protected void addTestAttributes( Map<String, String> attrMap, ITestArtifact test ) {
    String sName = test.getName();

    // add source location
    ITestLocation location = test.getTestLocation();
    if( location != null ) {
      ISourceRange range = location.getSourceRange();
      if( range != null ) {
        // Source range properties are merged into the map, with keys and values cast to String; id
        // and name are put afterwards, so they replace any range entry that has the same key.
        Properties rangeProperties = XMLUtil.storeSourceRange( range );
        Set<Map.Entry<Object, Object>> entrySet = rangeProperties.entrySet();
        for( Map.Entry<Object, Object> entry : entrySet ) {
          attrMap.put( (String)entry.getKey(), (String)entry.getValue() );
        }
      }
    }

    // add test id
    attrMap.put( "id", test.getId() );
    attrMap.put( "name", sName );
  }


  protected void addTestCaseAttributes( Map<String, String> attrMap, IExecutionResult executionResult ) {
    ITestArtifact test = executionResult.getTest();
    String sName = executionResult.getTestCaseName();
    // When the result has no test case name, the name of the owning test is used.
    if( sName == null ) {
      sName = test.getName();
    }
    attrMap.put( "id", executionResult.getTestCaseId() );
    attrMap.put( "testId", test.getId() );
    attrMap.put( "name", sName );
  }


  private void addTrafficRefAttribute( Map<String, String> attrMap, IFunctionalResult functionalResult ) {
    String trafficRef = functionalResult.getAttribute( "tfcRef" );
    // The traffic reference is copied only when UString.isNonEmptyTrimmed accepts it.
    if( UString.isNonEmptyTrimmed( trafficRef ) ) {
      attrMap.put( "tfcRef", trafficRef );
    }
  }


  private static String getStatusAttr( IExecutionResult.Status status ) {
    // Incomplete is written as err, Failed as fail, and Passed or any other status as pass.
    switch( status ) {
      case Passed:
        return "pass";
      case Failed:
        return "fail";
      case Incomplete:
        return "err";
      default:
        return "pass";
    }
  }

  /**
   * Null execution result to handle test suites that did not execute.
   */
  private final static class NullExecutionResult
     implements IExecutionResult {

    /**
     * The placeholder returns null or does nothing for everything except getTest, so storeItem
     * writes only the suite's location, source range, id, name and root attributes, with no
     * status, author or children.
     */
    private final ITestSuite _testSuite;


    private NullExecutionResult( ITestSuite testSuite ) {
      _testSuite = testSuite;
    }


    /**
     * @see com.ellelia.xtest.testcases.api.IExecutionResult#addAttribute(java.lang.String, java.lang.String)
     */
    public void addAttribute( String sName, String sValue ) {
      // no-op
    }


    /**
     * @see com.ellelia.xtest.testcases.api.IExecutionResult#getAttributeNames()
     */
    public Set<String> getAttributeNames() {
      return null;
    }


    /**
     * @see com.ellelia.xtest.testcases.api.IExecutionResult#getAttribute(java.lang.String)
     */
    public String getAttribute( String sName ) {
      return null;
    }


    /**
     * @see com.ellelia.xtest.testcases.api.IExecutionResult#getMessage()
     */
    public String getMessage() {
      return null;
    }


    /**
     * @see com.ellelia.xtest.testcases.api.IExecutionResult#getAnalyzerId()
     */
    public String getAnalyzerId() {
      return null;
    }


    /**
     * @see com.ellelia.xtest.testcases.api.IExecutionResult#getTest()
     */
    public ITestArtifact getTest() {
      return _testSuite;
    }


    /**
     * @see com.ellelia.xtest.testcases.api.IExecutionResult#getTestCaseId()
     */
    public String getTestCaseId() {
      return null;
    }


    /**
     * @see com.ellelia.xtest.testcases.api.IExecutionResult#getTestCaseName()
     */
    public String getTestCaseName() {
      return null;
    }


    /**
     * @see com.ellelia.xtest.testcases.api.IExecutionResult#getDetails()
     */
    public ITestCaseDetail[] getDetails() {
      return null;
    }


    /**
     * @see com.ellelia.xtest.testcases.api.IExecutionResult#getProperties()
     */
    public Set<String> getProperties() {
      return null;
    }


    /**
     * @see com.ellelia.xtest.testcases.api.IExecutionResult#getStatus()
     */
    public IExecutionResult.Status getStatus() {
      return null;
    }


    /**
     * @see com.ellelia.xtest.testcases.api.IExecutionResult#getStartTime()
     */
    public Long getStartTime() {
      return null;
    }


    /**
     * @see com.ellelia.xtest.testcases.api.IExecutionResult#getExecutionTime()
     */
    public Long getExecutionTime() {
      return null;
    }

  }

}
