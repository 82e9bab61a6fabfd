/*
 * Writes each execution result as one XML element (TestSuite, TestCase or Test) through the given
 * XMLStreamWriter. For each result it gathers attributes into a map, starts the element and writes
 * all attributes, then adds child elements for issue-tracking associations, details and screenshot
 * data. The set of parent keys passed to the constructor is shared with the caller and drained as
 * it is used. When a result's parent suite still has its key in the set, the key is removed and
 * that suite is written first as a complete sibling element, with its own parents handled the same
 * way.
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
import com.ellelia.xtest.results.api.IScreenshotDetails;
import com.ellelia.xtest.results.api.issuetracking.IIssueTrackingTagsService;
import com.ellelia.xtest.results.api.issuetracking.IssueTrackingTagAssociation;
import com.ellelia.xtest.results.locations.ILocationOwner;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.testcases.api.IChangeImpactResult;
import com.ellelia.xtest.testcases.api.IExecutionResult;
import com.ellelia.xtest.testcases.api.IFunctionalOutputExecResult;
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

public class ExecutionStorage
  implements ISortableItemStorage<IExecutionResult>
{
  public ExecutionStorage( Set<TestKey> parentsToStore )
  {
    _parentsToStore = parentsToStore;
  }

  /**
   * Looks up the locations manager and the issue-tracking service once, then writes the items in
   * list order. The service lookup may return null, and storeItem then writes no associations.
   */
  public void storeItems( PartialReportGenerationInfo info, XMLStreamWriter writer, List<ISortableData<IExecutionResult>> dataItems )
    throws ReportException
  {
    ILocationsManager locationsManager = info.getSessionData().getLocationsManager();

    IIssueTrackingTagsService issueTrackingTags = ServiceUtil.getService( IIssueTrackingTagsService.class, info.getContext() );

    for( ISortableData<IExecutionResult> sorterData : dataItems ) {
      IExecutionResult executionResult = sorterData.getData();
      storeItem( writer, locationsManager, issueTrackingTags, executionResult );
    }
  }

  /**
   * Picks the element tag from the artifact type. Suites become TestSuite. A test becomes TestCase
   * only when the result's test-case id is non-null and differs from the test's id; for example
   * "tc1" against test "t1" gives TestCase, while null or "t1" gives Test. Any other artifact type
   * is logged and skipped.
   */
  protected void storeItem( XMLStreamWriter writer, ILocationsManager locationsManager,
                            IIssueTrackingTagsService issueTrackingTagsService, IExecutionResult executionResult )
    throws ReportException
  {
    ITestArtifact test = executionResult.getTest();
    if( test == null ) {
      return;
    }

    ITestSuite parent = test.getParentSuite();
    // The result built for the parent returns the parent suite from getTest, so the recursive call
    // checks that suite's parent in turn. Recursion stops at a root suite or at a parent whose key
    // was already removed. The parent's element is closed before this element starts, so suites
    // are not written as wrappers.
    if( parent != null && _parentsToStore.remove( new TestKey( parent ) ) ) {
      /* If the parent is being written for the first time, write it out first (together with its own parents)
         so that all parents used as Test Suites are written. */
      storeItem( writer, locationsManager, issueTrackingTagsService, new NullExecutionResult( parent ) );
    }

    // Attributes are collected before writing because XMLStreamWriter accepts attributes only
    // between the start tag and the first child content. A HashMap leaves attribute order
    // unspecified, and a later put for the same key replaces the earlier value.
    Map<String,String> attrMap = new HashMap<>();
    String tag = null;

    addAuthor( attrMap, executionResult );
    addCommonAttributes( attrMap, executionResult );

    if( test instanceof ITestSuite ) {
      tag = "TestSuite";
      addLocRefAttribute( attrMap, locationsManager, test );
      addTestAttributes( attrMap, test );
      // With false, a result without a status gets no status attribute; the TestCase branch passes
      // true so a missing status is written as pass.
      addStatus( attrMap, executionResult, false );
      addEnvironmentRef( attrMap, (ITestSuite)test );
      addRootFlagIfNeeded( attrMap, (ITestSuite)test );
    }
    else if( test instanceof ITest ) {
      String sTestCaseId = executionResult.getTestCaseId();
      boolean isTestCase = sTestCaseId != null && !sTestCaseId.equals( test.getId() );
      if( isTestCase ) {
        tag = "TestCase";
        addTestCaseAttributes( attrMap, executionResult );
        addStatus( attrMap, executionResult, true );
      }
      else {
        tag = "Test";
        addLocRefAttribute( attrMap, locationsManager, test );
        addTestAttributes( attrMap, test );
        addStatus( attrMap, executionResult, false );
      }
      // Applies only to Test and TestCase elements, since TestSuite results never reach this
      // branch.
      if( executionResult instanceof IFunctionalResult ) {
        addTrafficRefAttribute( attrMap, (IFunctionalResult)executionResult );
      }
    }
    else {
      // Nothing is written for this result, but a parent suite may already have been emitted by
      // the recursive call above.
      Logger.getLogger().warn( "Unrecognized test base type skipped" );
      return;
    }

    try {
      writer.writeStartElement( tag );

      for( Map.Entry<String,String> attr : attrMap.entrySet() ) {
        XMLUtil.setAttribute( writer, attr.getKey(), attr.getValue() );
      }

      if( issueTrackingTagsService != null ) {
        List<IssueTrackingTagAssociation> associations =
          IssueTrackingTagsUtil.getAssociations( executionResult, issueTrackingTagsService.getAvailableTags() );
        writeAssociations( writer, associations );
      }

      // Details are written after associations, so their child order is assoc elements first, then
      // Detail elements, then FuncResultDetails.
      writeDetails( writer, executionResult.getDetails() );

      if( executionResult instanceof IFunctionalResult ) {
        writeFunctionalResultDetails( writer, (IFunctionalResult)executionResult );
      }
      writer.writeEndElement();
    }
    catch( XMLStreamException xmlse ) {
      // Stream failures are wrapped so callers handle a single report exception type.
      throw new ReportException( xmlse );
    }
  }

  /**
   * One assoc element is written per identifier. A tag with three identifiers yields three
   * elements, and a tag with no identifiers yields none.
   */
  private static void writeAssociations( XMLStreamWriter writer, List<IssueTrackingTagAssociation> associations )
    throws XMLStreamException
  {
    for( IssueTrackingTagAssociation association : associations ) {
      String sTag = association.getTag();
      for( String sIdentifier : association.getIdentifiers() ) {
        writeAssociationElement( writer, sIdentifier, sTag );
      }
    }
  }

  private static void writeAssociationElement( XMLStreamWriter xmlw, String sIdentifier, String sType )
    throws XMLStreamException
  {
    xmlw.writeStartElement( "assoc" );
    XMLUtil.setAttribute( xmlw, "id", sIdentifier );
    XMLUtil.setAttribute( xmlw, "tag", sType );
    xmlw.writeEndElement();
  }

  /**
   * A null array writes nothing. The sev attribute is omitted when null, but type goes through
   * String.valueOf, so a null type is written as "null".
   */
  private static void writeDetails( XMLStreamWriter writer, ITestCaseDetail[] aDetails )
    throws XMLStreamException
  {
    if( aDetails == null ) {
      return;
    }

    for( ITestCaseDetail executionDetail : aDetails ) {
      writer.writeStartElement( "Detail" );
      XMLUtil.setAttribute( writer, "msg", executionDetail.getMessage() );
      ITestCaseDetail.Severity sev = executionDetail.getSeverity();
      if( sev != null ) {
        XMLUtil.setAttribute( writer, "sev", String.valueOf( sev ) );
      }
      XMLUtil.setAttribute( writer, "type", String.valueOf( executionDetail.getType() ) );

      // The Detail element is still open with no children, so the extra output attributes land on
      // the same element.
      if( executionDetail instanceof IFunctionalOutputExecResult ) {
        writeOutputExecResult( writer, (IFunctionalOutputExecResult)executionDetail );
      }
      writer.writeEndElement();
    }
  }

  private static void writeOutputExecResult( XMLStreamWriter writer, IFunctionalOutputExecResult aDetail )
    throws XMLStreamException
  {
    String status = aDetail.getStatus();
    if( status != null ) {
      XMLUtil.setAttribute( writer, "status", status );
    }

    String expected = aDetail.getExpected();
    if( expected != null ) {
      XMLUtil.setAttribute( writer, "exp", expected );
    }

    String actual = aDetail.getActual();
    if( actual != null ) {
      XMLUtil.setAttribute( writer, "act", actual );
    }

    String idRef = aDetail.getIdRef();
    if( idRef != null ) {
      XMLUtil.setAttribute( writer, "detRef", idRef );
    }
  }

  /**
   * The whole FuncResultDetails element is skipped unless a screenshot with a non-empty source URL
   * exists, so empty wrapper elements are never written.
   */
  private static void writeFunctionalResultDetails( XMLStreamWriter writer, IFunctionalResult result )
    throws XMLStreamException
  {
    if( result == null ) {
      return;
    }

    IScreenshotDetails screenshotsDetails = result.getScreenshotDetails();
    boolean bScreenshotContents = screenshotsDetails != null && UString.isNonEmpty( screenshotsDetails.getSourceURL() );
    if( !bScreenshotContents ) {
      return;
    }

    writer.writeStartElement( "FuncResultDetails" );

    // Screenshot
    writer.writeStartElement( "Screenshot" );
    XMLUtil.setAttribute( writer, "url", screenshotsDetails.getSourceURL() );
    XMLUtil.setAttribute( writer, "height", screenshotsDetails.getHeight() );
    XMLUtil.setAttribute( writer, "width", screenshotsDetails.getWidth() );
    writer.writeEndElement();

    writer.writeEndElement();
  }

  /**
   * No locRef is added when the artifact cannot be adapted to a location owner, has no location
   * attributes, or the manager returns no reference id.
   */
  private static void addLocRefAttribute( Map<String,String> attrMap, ILocationsManager locationsManager, ITestArtifact test )
  {
    ILocationOwner locOwner = ResultLocationUtil.adaptToLocationOwner( test );
    if( locOwner != null ) {
      // Get default location
      ILocationAttributes locationAttributes = ResultLocationUtil.getLocationAttributes( locOwner, null );
      if( locationAttributes != null ) {
        // Record location reference
        String sRefId = locationsManager.getReferenceId( locationAttributes );
        if( sRefId != null ) {
          attrMap.put( "locRef", sRefId );
        }
      }
    }
  }

  /**
   * The start time is written as its decimal number. Properties are joined with each one followed
   * by ";", so {"a","b"} becomes "a;b;" in the set's iteration order; a null or empty set adds no
   * execEnv.
   */
  private static void addCommonAttributes( Map<String,String> attrMap, IExecutionResult executionResult )
  {
    Long startTime = executionResult.getStartTime();
    if( startTime != null ) {
      attrMap.put( "startTime", String.valueOf( startTime ) );
    }

    Set<String> properties = executionResult.getProperties();
    if( properties == null || properties.size() <= 0 ) {
      return;
    }

    StringBuffer sbProps = new StringBuffer();
    for( String property : properties ) {
      sbProps.append( property );
      sbProps.append( ";" );
    }
    attrMap.put( "execEnv", sbProps.toString() );
  }

  /**
   * Only a suite without a parent suite is flagged, and the flag is written as "true".
   */
  protected void addRootFlagIfNeeded( Map<String,String> attrMap, ITestSuite test )
  {
    boolean isRoot = test.getParentSuite() == null;
    if( isRoot ) {
      attrMap.put( "root", Boolean.TRUE.toString() );
    }
  }

  /**
   * Blank or whitespace-only values are skipped, but a kept value is stored untrimmed.
   */
  protected void addEnvironmentRef( Map<String,String> attrMap, ITestSuite test )
  {
    String envRef = test.getAttribute( "envRef" );
    if( UString.isNonEmptyTrimmed( envRef ) ) {
      attrMap.put( "envRef", envRef );
    }
  }

  protected void addAuthor( Map<String,String> attrMap, IExecutionResult executionResult )
  {
    String sAuthor = executionResult.getAttribute( "auth" );
    if( sAuthor != null ) {
      attrMap.put( "auth", sAuthor );
    }
  }

  /**
   * Change-impact results store their status under changeStatus instead of status.
   */
  protected void addStatus( Map<String,String> attrMap, IExecutionResult executionResult, boolean bAlwaysAdd )
  {
    IExecutionResult.Status status = executionResult.getStatus();
    if( bAlwaysAdd && status == null ) {
      // Use for test cases only
      status = IExecutionResult.Status.Passed;
    }

    if( status != null ) {
      String attr = executionResult instanceof IChangeImpactResult ? "changeStatus" : "status";
      attrMap.put( attr, getStatusAttr( status ) );
    }
  }

  /**
   * Add test artifact attributes. Includes information from <code>getSourceRange()</code>, <code>getId()</code> and
   * <code>getName()</code>.
   */
  protected void addTestAttributes( Map<String,String> attrMap, ITestArtifact test )
  {
    // Source-range properties are put first, so the id and name put afterwards win if a range key
    // collides with them. The casts assume XMLUtil.storeSourceRange fills the Properties with
    // String keys and values.
    String sName = test.getName();

    ITestLocation location = test.getTestLocation();
    if( location != null ) {
      ISourceRange range = location.getSourceRange();
      if( range != null ) {
        Properties rangeProperties = XMLUtil.storeSourceRange( range );
        Set<Map.Entry<Object,Object>> entrySet = rangeProperties.entrySet();
        for( Map.Entry<Object,Object> entry : entrySet ) {
          attrMap.put( (String)entry.getKey(), (String)entry.getValue() );
        }
      }
    }

    attrMap.put( "id", test.getId() );
    attrMap.put( "name", sName );
  }

  /**
   * The id attribute holds the test-case id, and testId links back to the owning test. The name
   * falls back to the test's name when the result has none.
   */
  protected void addTestCaseAttributes( Map<String,String> attrMap, IExecutionResult executionResult )
  {
    ITestArtifact test = executionResult.getTest();

    String sName = executionResult.getTestCaseName();
    if( sName == null ) {
      sName = test.getName();
    }

    attrMap.put( "id", executionResult.getTestCaseId() );
    attrMap.put( "testId", test.getId() );
    attrMap.put( "name", sName );
  }

  private void addTrafficRefAttribute( Map<String,String> attrMap, IFunctionalResult functionalResult )
  {
    String trafficRef = functionalResult.getAttribute( "tfcRef" );
    if( UString.isNonEmptyTrimmed( trafficRef ) ) {
      attrMap.put( "tfcRef", trafficRef );
    }
  }

  /**
   * Failed maps to fail and Incomplete maps to err; every other status, including Passed, maps to
   * pass.
   */
  private static String getStatusAttr( IExecutionResult.Status status )
  {
    switch( status ) {
      case Failed:
        return "fail";
      case Incomplete:
        return "err";
      default:
        return "pass";
    }
  }

  /**
   * The set is held by reference rather than copied, so removals here are visible to whoever
   * created it.
   */
  private final Set<TestKey> _parentsToStore;

  /**
   * An execution result that carries only a suite. Because its other getters return null, the
   * element written from it has no start time, execEnv, status, author or details.
   */
  private final static class NullExecutionResult
    implements IExecutionResult
  {
    private NullExecutionResult( ITestSuite testSuite )
    {
      _testSuite = testSuite;
    }

    public void addAttribute( String sName, String sValue )
    {
      // nop
    }

    public Set<String> getAttributeNames()
    {
      return null;
    }

    public String getAttribute( String sName )
    {
      return null;
    }

    public String getMessage()
    {
      return null;
    }

    public String getAnalyzerId()
    {
      return null;
    }

    public ITestArtifact getTest()
    {
      return _testSuite;
    }

    public String getTestCaseId()
    {
      return null;
    }

    public String getTestCaseName()
    {
      return null;
    }

    public ITestCaseDetail[] getDetails()
    {
      return null;
    }

    public Set<String> getProperties()
    {
      return null;
    }

    public Status getStatus()
    {
      return null;
    }

    public Long getStartTime()
    {
      return null;
    }

    public Long getExecutionTime()
    {
      return null;
    }

    private final ITestSuite _testSuite;
  }

}
