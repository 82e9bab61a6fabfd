/*
 * Reads coverage reports and coverage storage files, then works out which tests are impacted by
 * modified code locations. StAX readers pull the location section (`Loc` elements) into
 * `Properties` keyed by location reference. SAX handlers walk `Item`, `DynCvg` and `CtxCvg`
 * elements to build nested `CoverableItem` chains with their hashes and attached test references.
 * The `getTestsForModified*` methods compare baseline item hashes against current source files or
 * target report items and map the test references of changed items to `TestCaseIdentifier` values.
 * Each handler keeps mutable per-parse state, so every public read builds a fresh handler and
 * brackets its work with a profiler meter and a progress task closed in `finally`.
 */
package com.ellelia.xtest.testimpact.utils;

import com.ellelia.xtest.common.api.io.ICodeBlockFileInfo;
import com.ellelia.xtest.common.api.io.ICodeBlockFileInfoBuilder;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.io.CodeBlockFileInfoBuilder;
import com.ellelia.xtest.common.io.CodeBlockFileUtil;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.math.ULong;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.xml.TestReferencesReader;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;
import com.ellelia.xtest.testimpact.Messages;
import com.ellelia.xtest.testimpact.TIAMethodLevelService;
import com.ellelia.xtest.testimpact.api.IResourceData;
import com.ellelia.xtest.testimpact.api.ITestArtifactInfo;
import com.ellelia.xtest.testimpact.api.ITestInfo;
import com.ellelia.xtest.testimpact.api.ITestSuiteInfo;
import com.ellelia.xtest.testimpact.api.TIAExplainedException;
import com.ellelia.xtest.testimpact.reports.parsers.ReportParser;
import com.ellelia.xtest.testimpact.reports.resource.Resource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stateless static entry points; all parsing state lives in the nested reader instances created
 * per call.
 */
public class ReadersUtil {

  /**
   * Message of the `SAXException` both item readers throw when an `Item` lacks `id`, `name` or
   * `itemRef`, or when an `Item` end tag arrives with no open parent item.
   */
  public static final String WRONG_FORMAT_MESSAGE = "Wrong format of coverage xml document.";

  /**
   * Location-filtered item reader that also attaches test references. Each `CtxCvg` element inside
   * a modified location adds its `testRefs` to the item named by the enclosing `DynCvg` element's
   * `itemRef`.
   */
  static class CvgItemWithTestsReader extends CvgItemReader<CvgItemWithTests> {

    public CvgItemWithTestsReader( Set<String> modifiedLocRefs ) {
      super( modifiedLocRefs );
    }

    @Override
    protected CvgItemWithTests createCvgItem( String sItemRef, CoverableItem item, int itemHash ) {
      return new CvgItemWithTests( sItemRef, item, itemHash );
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes )
        throws SAXException {
      // `CtxCvg` is consumed here only inside a modified location. Everything else, including
      // `CtxCvg` outside such a location, goes to the base handler, which ignores `CtxCvg` and
      // keeps tracking `Item`, `DynCvg` and `CvgData`.
      if( _bModifiedLocation && "CtxCvg".equals( qName ) ) {
        String testRefs = attributes.getValue( "testRefs" );
        if( _sItRef != null && testRefs != null ) {
          // `testRefs` is space-separated, so "t1 t7" adds "t1" and "t7". The lookup relies on the
          // `Item` with that `itemRef` having been read earlier in the same location, because
          // `_items` holds only the open location's items.
          String[] testRefsArray = testRefs.split( " " );
          CvgItemWithTests itemWithTests = _items.get( _sItRef );
          for( String testRef : testRefsArray ) {
            itemWithTests.getItemTestRefs().add( testRef );
          }
        }
      } else {
        super.startElement( uri, localName, qName, attributes );
      }
    }
  }

  /**
   * Storage-file variant with no location or coverage-type filter: every item is recorded. Every
   * start and end event is also forwarded to a `TestReferencesReader`, so one parse yields both
   * the items and the test case identifiers.
   */
  static class StorageItemWithTestsReader extends StorageItemReader<CvgItemWithTests> {

    /**
     * The identity adapter is passed, so the test identifiers are used as they are read;
     * `getTestsForModifiedStorageLocations` later looks them up by the raw reference strings.
     */
    private final TestReferencesReader _testRefsReader = new TestReferencesReader( ITestIdentifierService.IDENTITY_ADAPTER );

    public StorageItemWithTestsReader() {}

    @Override
    protected CvgItemWithTests createCvgItem( String sItemRef, CoverableItem item, int itemHash ) {
      return new CvgItemWithTests( sItemRef, item, itemHash );
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes )
        throws SAXException {
      // Forwarded before the dispatch below, so the test reader sees every element, including the
      // `CtxCvg` elements that never reach the base handler.
      _testRefsReader.startElement( uri, localName, qName, attributes );
      // Unlike `CvgItemWithTestsReader`, there is no modified-location guard: any `CtxCvg` seen
      // while a `DynCvg` item reference is set contributes its tests.
      if( "CtxCvg".equals( qName ) ) {
        String testRefs = attributes.getValue( "testRefs" );
        if( _sItRef != null && testRefs != null ) {
          String[] testRefsArray = testRefs.split( " " );
          CvgItemWithTests itemWithTests = _items.get( _sItRef );
          for( String testRef : testRefsArray ) {
            itemWithTests.getItemTestRefs().add( testRef );
          }
        }
      } else {
        super.startElement( uri, localName, qName, attributes );
      }
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException {
      // Both handlers receive each end event, with the test reader first, so their element stacks
      // stay in step.
      _testRefsReader.endElement( uri, localName, qName );
      super.endElement( uri, localName, qName );
    }

    /**
     * Valid only after a parse has fed this handler.
     */
    public Map<String, TestCaseIdentifier> getTestCaseIds() {
      return _testRefsReader.getTestCaseIds();
    }
  }

  /**
   * Returns location reference to stored-location properties for the `Loc` elements of a coverage
   * report. Parsing stops at the end of the `Locations` element, so the coverage data after it is
   * never scanned. A wrong or missing report version, a `Loc` without `locRef`, or an I/O failure
   * is logged and rethrown as `TIAExplainedException`.
   */
  public static Map<String, Properties> readLocations( InputStream cvgReportStream ) throws TIAExplainedException {
    final Map<String, Properties> locations = new HashMap<>();
    try (BufferedInputStream bis = new BufferedInputStream( cvgReportStream )) {
      // The `BufferedInputStream` closes the caller's stream when the try block ends, on success
      // or failure.
      StaxCvgLocReader reader = new StaxCvgLocReader( XMLUtil.getXmlInputFactory().createXMLStreamReader( bis ) );
      reader.read();
      // The lambda reads from the reader's own map, which is complete here because `read()` has
      // returned.
      reader.getLocationRefs().forEach( locRef -> {
        locations.put( locRef, reader.getStoredLocation( locRef ) );
      } );
    } catch( XMLStreamException | IOException e ) {
      Logger.getLogger().error( "Failed to read locations", e );
      throw new TIAExplainedException( Messages.IO_PROBLEM_LOC_READING, e );
    }
    return locations;
  }

  /**
   * Unlike `readLocations`, failures are only logged and reported as `null`, never thrown. The
   * storage reader stores at most the first `Loc` under key "1", so the size check below rejects a
   * file with no location at all.
   */
  public static Properties readLocation( InputStream cvgStorageFileStream ) {
    try (BufferedInputStream bis = new BufferedInputStream( cvgStorageFileStream )) {
      StaxCvgStorageLocReader reader = new StaxCvgStorageLocReader( XMLUtil.getXmlInputFactory().createXMLStreamReader( bis ) );
      reader.read();
      Set<String> locations = reader.getLocationRefs();
      if( locations.size() != 1 ) {
        Logger.getLogger().error( "Single location reference expected." );
        return null;
      }
      String locRef = locations.iterator().next();
      return reader.getStoredLocation( locRef );
    } catch( XMLStreamException | IOException e ) {
      Logger.getLogger().error( "Failed to read locations", e );
    }
    return null;
  }

  /**
   * Overload for callers that need only the locations, not the collected test and resource data.
   */
  public static Map<String, Properties> readTestLocations( TIAMethodLevelService.IReportSource reportSrc ) throws TIAExplainedException {
    return readTestLocations( reportSrc, null );
  }

  /**
   * Parses the execution report into a tree, flattens its tests and suites, and returns the
   * report's location map. When `modLocations` is given, it also appends the flattened tests, the
   * raw test tree and the matched resources to that object's collections. The report stream is
   * closed before the collection step, which works only on the already parsed data.
   */
  public static Map<String, Properties> readTestLocations( TIAMethodLevelService.IReportSource reportSrc,
                                                           TestImpactUtil.ModifiedLocations modLocations ) throws TIAExplainedException {
    TestDataContainer testDataContainer = new TestDataContainer();
    ReportParser.ExecutionReportData reportTestData;
    try {
      try (InputStream reportStream = reportSrc.openReport()) {
        reportTestData = ReportParser.parseTestDataAsTree( reportStream );
        // Each top-level entry is a project whose children are walked recursively.
        reportTestData.getTestData().forEach( proj -> extractTestData( proj.getChildren(), testDataContainer ) );
      }
      if( modLocations != null ) {
        modLocations.getExistingReportTestsInfo().addAll( testDataContainer.getTests() );
        modLocations.getTestData().addAll( reportTestData.getTestData() );
        collectExistingResources( reportTestData.getLocations(), testDataContainer, modLocations );
      }
      return reportTestData.getLocations();
    } catch( ParserConfigurationException | SAXException | IOException e ) {
      Logger.getLogger().error( "Failed to read locations", e );
      throw new TIAExplainedException( Messages.IO_PROBLEM_TEST_LOC_READING, e );
    }
  }

  /**
   * Depth-first flattening. Tests are added to the test list. Suites are added to the suite list
   * and their children are visited. Artifacts that are neither are skipped along with anything
   * beneath them.
   */
  private static void extractTestData( List<ITestArtifactInfo> artifacts,
                                       TestDataContainer testsAndSuites ) {
    for( ITestArtifactInfo artifact : artifacts ) {
      if( artifact instanceof ITestInfo ) {
        testsAndSuites.getTests().add( (ITestInfo)artifact );
      } else if( artifact instanceof ITestSuiteInfo ) {
        testsAndSuites.getSuites().add( (ITestSuiteInfo)artifact );
        extractTestData( ((ITestSuiteInfo)artifact).getChildren(), testsAndSuites );
      }
    }
  }

  /**
   * For each report location, looks up a test resource and a suite resource with the same location
   * reference. Each match goes into its own list in `modLocations`. The resource placed in the
   * combined list is the suite's when both exist, the test's when only it exists, and otherwise a
   * new `Resource` built from the location's `uri` and `hash` properties.
   */
  private static void collectExistingResources( Map<String, Properties> locations,
                                                TestDataContainer testsData,
                                                TestImpactUtil.ModifiedLocations modLocations ) throws IOException, ParserConfigurationException, SAXException {
    // The merge function keeps the first artifact's resource when several tests share a location
    // reference; without it `Collectors.toMap` would throw `IllegalStateException` on the
    // duplicate key.
    Map<String, IResourceData> existingTestLocRef = testsData.getTests().stream()
      .collect( Collectors.toMap( k -> k.getResource().getLocRef(), ITestArtifactInfo::getResource, ( k1, k2 ) -> k1 ) );
    Map<String, IResourceData> existingSuiteLocRef = testsData.getSuites().stream()
      .collect( Collectors.toMap( k -> k.getResource().getLocRef(), ITestArtifactInfo::getResource, ( k1, k2 ) -> k1 ) );
    locations.forEach( ( refId, v ) -> {
      Resource resource = null;
      Resource testResource = (Resource)existingTestLocRef.get( refId );
      if( testResource != null ) {
        modLocations.getExistingTestResources().add( testResource );
        resource = testResource;
      }
      Resource suiteResource = (Resource)existingSuiteLocRef.get( refId );
      if( suiteResource != null ) {
        modLocations.getExistingSuiteResources().add( suiteResource );
        // Assigned after the test resource, so a suite sharing the location reference takes
        // precedence in the combined list.
        resource = suiteResource;
      }
      if( resource == null ) {
        resource = new Resource( v.getProperty( "uri" ), ULong.parseLong( v.getProperty( "hash" ) ), refId ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      modLocations.getExistingResources().add( resource );
    } );
  }

  /**
   * Parses the whole coverage stream with a `TestReferencesReader` and returns test reference to
   * `TestCaseIdentifier`. Any exception, including runtime ones, is logged and wrapped. The
   * progress task declares 100 units but reports no ticks; the `finally` block ends the task and
   * stops the meter on every path.
   */
  public static Map<String, TestCaseIdentifier> getTestCases( InputStream cvgStream, SAXParser parser,
                                                              IProgressMonitor progress ) throws TIAExplainedException {
    PerformanceMeter meter = Profiler.getProfiler( "Test Impact Analysis Profiler" ).getMeter( ReadersUtil.class, "ReadersUtil.getTestCases()" ); //$NON-NLS-1$ //$NON-NLS-2$
    try {
      meter.start();
      progress.startTask( Messages.GET_TEST_CASES, 100L );
      ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter = ITestIdentifierService.IDENTITY_ADAPTER;
      TestReferencesReader testReader = new TestReferencesReader( testIdentifierAdapter );
      try (BufferedInputStream bis = new BufferedInputStream( cvgStream )) {
        parser.parse( bis, testReader );
      }
      return testReader.getTestCaseIds();
    } catch( Exception e ) {
      Logger.getLogger().error( "Failed to get test cases", e );
      throw new TIAExplainedException( Messages.IO_PROBLEM_TEST_CASE_READING, e );
    } finally {
      progress.endTask();
      meter.stop();
    }
  }

  /**
   * Returns location reference to (item reference to item with tests), limited to locations in
   * `modifiedLocationRefs` within coverage data of type "LC". The result is read after the
   * `finally` block, which is only reached when parsing did not throw.
   */
  public static Map<String, Map<String, CvgItemWithTests>> getItemsWithTestRefs( InputStream cvgStream,
                                                                                 Set<String> modifiedLocationRefs,
                                                                                 SAXParser parser,
                                                                                 IProgressMonitor progress ) throws TIAExplainedException {
    PerformanceMeter meter = Profiler.getProfiler( "Test Impact Analysis Profiler" ).getMeter( ReadersUtil.class, "ReadersUtil.getItemsWithTestRefs()" ); //$NON-NLS-1$ //$NON-NLS-2$
    CvgItemWithTestsReader itemDataReader = new CvgItemWithTestsReader( modifiedLocationRefs );
    try {
      meter.start();
      progress.startTask( Messages.GET_ITEMS_FOR_BASELINE_LOC, 100L );
      try (BufferedInputStream bis = new BufferedInputStream( cvgStream )) {
        parser.parse( bis, itemDataReader );
      }
    } catch( Exception e ) {
      Logger.getLogger().error( "Failed to get data for items with test references", e );
      throw new TIAExplainedException( Messages.IO_PROBLEM_GET_COV_BASELINE_DATA, e );
    } finally {
      progress.endTask();
      meter.stop();
    }
    return itemDataReader.getItemsData();
  }

  /**
   * Same filtering as `getItemsWithTestRefs`, but items carry only identity and hash; this is used
   * for the target report, where only hashes are compared.
   */
  public static Map<String, Map<String, CvgItem>> getItems( InputStream cvgStream,
                                                            Set<String> modifiedLocationRefs,
                                                            SAXParser parser,
                                                            IProgressMonitor progress ) throws TIAExplainedException {
    PerformanceMeter meter = Profiler.getProfiler( "Test Impact Analysis Profiler" ).getMeter( ReadersUtil.class, "ReadersUtil.getItems()" ); //$NON-NLS-1$ //$NON-NLS-2$
    CvgItemWithoutTestsReader itemDataReader = new CvgItemWithoutTestsReader( modifiedLocationRefs );
    try {
      meter.start();
      progress.startTask( Messages.GET_ITEMS_FOR_TARGET_LOC, 100L );
      try (BufferedInputStream bis = new BufferedInputStream( cvgStream )) {
        parser.parse( bis, itemDataReader );
      }
    } catch( Exception e ) {
      Logger.getLogger().error( "Failed to get items for desired locations", e );
      throw new TIAExplainedException( Messages.IO_PROBLEM_GET_COV_TARGET_DATA, e );
    } finally {
      progress.endTask();
      meter.stop();
    }
    return itemDataReader.getItemsData();
  }

  /**
   * Storage-file overload. There is no location filter, and the result is one flat item-reference
   * map across all `CvgData` sections. Errors are only logged, so a failed parse returns whatever
   * was collected before the failure, possibly an empty map.
   */
  public static Map<String, CvgItem> getItems( InputStream cvgStorageFileStream, SAXParser parser, IProgressMonitor progress ) {
    PerformanceMeter meter = Profiler.getProfiler( "Test Impact Analysis Profiler" ).getMeter( ReadersUtil.class, "ReadersUtil.getItems()" ); //$NON-NLS-1$ //$NON-NLS-2$
    StorageItemWithoutTestsReader itemDataReader = new StorageItemWithoutTestsReader();
    try {
      meter.start();
      progress.startTask( Messages.GET_ITEMS_FOR_TARGET_LOC, 100L );
      try (BufferedInputStream bis = new BufferedInputStream( cvgStorageFileStream )) {
        parser.parse( bis, itemDataReader );
      }
    } catch( Exception e ) {
      Logger.getLogger().error( "Failed to get items for desired locations", e );
    } finally {
      progress.endTask();
      meter.stop();
    }
    return itemDataReader.getItemsData();
  }

  /**
   * Decides impacted tests by comparing baseline item hashes with the current source files. For
   * each baseline location it resolves the file path and skips paths that are not readable regular
   * files, without a progress tick. It builds code-block info for the file and adds the tests of
   * items whose methods changed. The `LinkedHashSet` removes duplicates while keeping first-found
   * order.
   */
  public static List<TestCaseIdentifier> getTestsForModifiedLocations( Map<String, Map<String, CvgItemWithTests>> itemsWithTestRefs,
                                                                       Map<String, Path> modifiedLocPaths,
                                                                       Map<String, TestCaseIdentifier> testCases,
                                                                       IProgressMonitor progress ) {
    PerformanceMeter meter =
        Profiler.getProfiler( "Test Impact Analysis Profiler" ).getMeter( ReadersUtil.class, "ReadersUtil.getTestsForModifiedLocations() - for sources" ); //$NON-NLS-1$ //$NON-NLS-2$
    try {
      meter.start();
      CodeBlockFileInfoBuilder builder = new CodeBlockFileInfoBuilder();
      progress.startTask( Messages.GET_TESTS_FOR_LOC, itemsWithTestRefs.size() );
      Set<TestCaseIdentifier> testsToRun = new LinkedHashSet<>();
      for( String locRef : itemsWithTestRefs.keySet() ) {
        Path targetLoc = modifiedLocPaths.get( locRef );
        if( !isValidLocation( targetLoc ) ) {
          Logger.getLogger().warn( "Invalid location path: " + targetLoc );
          continue;
        }
        // `build` may return `null`; that case is handled below by treating every item of the
        // location as impacted.
        ICodeBlockFileInfo fileInfo = ((ICodeBlockFileInfoBuilder)builder).build( targetLoc.toFile() );
        Map<String, Integer> methodXmlData = new HashMap<>();
        Map<String, CvgItemWithTests> items = itemsWithTestRefs.get( locRef );
        Map<String, CvgItemWithTests> itemIdToValue = new HashMap<>();
        if( fileInfo != null ) {
          // An item with hash -1 has no recorded hash and cannot be compared, so its tests always
          // run. Example: A (hash 5) and B (hash -1) put only A:5 into `methodXmlData`, while B's
          // tests are added at once.
          items.forEach( ( key, value ) -> {
            int itemHash = value.getItemHash();
            if( itemHash != -1 ) {
              methodXmlData.put( value.getItem().getId(), itemHash );
              itemIdToValue.put( value.getItem().getId(), value );
            } else {
              value.getItemTestRefs().forEach( testRef -> testsToRun.add( testCases.get( testRef ) ) );
            }
          } );
          // Only ids returned as modified contribute tests. In the example, a result of {A} adds
          // A's tests; an empty set leaves just B's.
          Set<String> modifiedMethods = fileInfo.findModifiedMethods( methodXmlData );
          modifiedMethods.stream()
            .map( itemIdToValue::get )
            .map( CvgItemWithTests::getItemTestRefs )
            .flatMap( Collection::stream )
            .forEach( testRef -> testsToRun.add( testCases.get( testRef ) ) );
        } else {
          // Without file info no comparison is possible, so the tests of every item in the
          // location are added.
          items.forEach( ( key, value ) -> value.getItemTestRefs()
            .forEach( testRef -> testsToRun.add( testCases.get( testRef ) ) ) );
        }
        progress.tick();
      }
      return new ArrayList<>( testsToRun );
    } finally {
      progress.endTask();
      meter.stop();
    }
  }

  /**
   * Variant for storage data, where test identifiers are kept per baseline location. The provider
   * looks up the nested map by baseline location reference first, then by test id.
   */
  public static List<TestCaseIdentifier> getTestsForModifiedStorageLocations( Map<String, String> modifiedLocationRefs,
                                                                              Map<String, Map<String, CvgItemWithTests>> baselineItemsWithTestRefs,
                                                                              Map<String, Map<String, CvgItem>> targetItems,
                                                                              Map<String, Map<String, TestCaseIdentifier>> testCases,
                                                                              IProgressMonitor progress ) {
    return getTestsForModifiedLocations( modifiedLocationRefs,
      baselineItemsWithTestRefs,
      targetItems,
      ( baselineLocationRef, testId ) -> testCases.get(baselineLocationRef).get(testId),
      progress );
  }

  /**
   * Variant for a single report-wide test map; the provider ignores the location reference.
   */
  public static List<TestCaseIdentifier> getTestsForModifiedLocations( Map<String, String> modifiedLocationRefs,
                                                                       Map<String, Map<String, CvgItemWithTests>> baselineItemsWithTestRefs,
                                                                       Map<String, Map<String, CvgItem>> targetItems,
                                                                       Map<String, TestCaseIdentifier> testCases,
                                                                       IProgressMonitor progress ) {
    return getTestsForModifiedLocations( modifiedLocationRefs,
      baselineItemsWithTestRefs,
      targetItems,
      (baselineLocationRef, testId ) -> testCases.get( testId ),
      progress );
  }

  /**
   * `modifiedLocationRefs` maps each baseline location reference to its target location reference.
   * A baseline location with no items is skipped after a tick. If the target location has no items
   * at all, every baseline test is impacted. Test ids are resolved through `testIdProvider`;
   * `null` results are dropped, and the `LinkedHashSet` removes duplicates across locations.
   */
  private static List<TestCaseIdentifier> getTestsForModifiedLocations( Map<String, String> modifiedLocationRefs,
                                                                       Map<String, Map<String, CvgItemWithTests>> baselineItemsWithTestRefs,
                                                                       Map<String, Map<String, CvgItem>> targetItems,
                                                                        BiFunction<String, String, TestCaseIdentifier> testIdProvider,
                                                                       IProgressMonitor progress ) {
    PerformanceMeter meter =
        Profiler.getProfiler( "Test Impact Analysis Profiler" ).getMeter( ReadersUtil.class, "ReadersUtil.getTestsForModifiedLocations() - for target report" ); //$NON-NLS-1$ //$NON-NLS-2$
    try {
      meter.start();
      progress.startTask( Messages.GET_TESTS_FOR_LOC, modifiedLocationRefs.size() );
      LinkedHashSet<TestCaseIdentifier> result = new LinkedHashSet<>();
      for( Map.Entry<String, String> modifiedLocationEntry : modifiedLocationRefs.entrySet() ) {
        // Collected per location, so the provider receives that location's baseline reference for
        // each id.
        Set<String> impactedTestIds = new LinkedHashSet<>();
        String baselineLocationRef = modifiedLocationEntry.getKey();
        String targetLocationRef = modifiedLocationEntry.getValue();
        Map<String, CvgItemWithTests> baselineLocationItems = baselineItemsWithTestRefs.get( baselineLocationRef );
        if( baselineLocationItems == null ) {
          progress.tick();
          continue;
        }
        Map<String, CvgItem> targetLocationItems = targetItems.get( targetLocationRef );
        if( targetLocationItems != null ) {
          // Indexes target items by item id. Two target items sharing an id in one location make
          // `toMap` throw `IllegalStateException`.
          Map<String, CvgItem> targetItemsById = targetLocationItems.values()
            .stream()
            .collect( Collectors.toMap( x -> x.getItem().getId(), x -> x ) );
          for( Map.Entry<String, CvgItemWithTests> baselineLocationItemEntry : baselineLocationItems.entrySet() ) {
            CvgItemWithTests baselineItem = baselineLocationItemEntry.getValue();
            CvgItem targetItem = targetItemsById.get( baselineItem.getItem().getId() );
            if( targetItem == null ) {
              impactedTestIds.addAll( baselineItem.getItemTestRefs() );
              continue;
            }
            int baselineItemHashData = baselineItem.getItemHash();
            int targetItemHashData = targetItem.getItemHash();
            // A baseline item is impacted when it has no hash (-1) or its hash differs. Example:
            // baseline X(7){t1}, Y(3){t2}, Z(-1){t3} against target X(7), Y(4) gives Y and Z, so
            // t2 and t3.
            if( baselineItemHashData == -1 || baselineItemHashData != targetItemHashData ) {
              impactedTestIds.addAll( baselineItem.getItemTestRefs() );
            }
          }
        } else {
          baselineLocationItems.values().forEach( item -> impactedTestIds.addAll( item.getItemTestRefs() ) );
        }
        impactedTestIds.stream()
          .map( id -> testIdProvider.apply( baselineLocationRef, id ) )
          .filter( Objects::nonNull )
          .forEach( result::add );
        progress.tick();
      }
      return new ArrayList<>( result );
    } finally {
      progress.endTask();
      meter.stop();
    }
  }

  /**
   * Single pass over a storage file that collects both the test case identifiers and the flat item
   * map. Errors are only logged, so partial data from a failed parse is still returned.
   */
  public static StorageTestsAndItemsData getItemsWithTests( InputStream cvgStream, SAXParser parser, IProgressMonitor progress ) {
    PerformanceMeter meter = Profiler.getProfiler( "Test Impact Analysis Profiler" ).getMeter( ReadersUtil.class, "ReadersUtil.getItemsWithTests()" ); //$NON-NLS-1$ //$NON-NLS-2$
    StorageItemWithTestsReader itemDataReader = new StorageItemWithTestsReader();
    try {
      meter.start();
      progress.startTask( Messages.GET_ITEMS_FOR_BASELINE_LOC, 100L );
      try (BufferedInputStream bis = new BufferedInputStream( cvgStream )) {
        parser.parse( bis, itemDataReader );
      }
    } catch( Exception e ) {
      Logger.getLogger().error( "Failed to get data for items with test references", e );
    } finally {
      progress.endTask();
      meter.stop();
    }
    return new StorageTestsAndItemsData( itemDataReader.getTestCaseIds(), itemDataReader.getItemsData() );
  }

  /**
   * Accepts only a non-null path to a readable regular file; directories and missing files are
   * rejected.
   */
  private static boolean isValidLocation( Path targetLoc ) {
    if( targetLoc != null && Files.isReadable( targetLoc ) && Files.isRegularFile( targetLoc ) ) {
      return true;
    }
    return false;
  }

  /**
   * Holds the two results of `getItemsWithTests` in public final fields, storing the maps it is
   * given as they are.
   */
  public static class StorageTestsAndItemsData {
    public final Map<String, TestCaseIdentifier> _testCaseIds;
    public final Map<String, CvgItemWithTests> _itemsWithTestRefs;

    StorageTestsAndItemsData( Map<String, TestCaseIdentifier> testCaseIds, Map<String, CvgItemWithTests> itemsWithTestRefs ) {
      _testCaseIds = testCaseIds;
      _itemsWithTestRefs = itemsWithTestRefs;
    }
  }

  /**
   * Base for the StAX location readers. It stores one `Properties` per location reference and can
   * translate a `repRef` attribute through a repository mapping. Both subclasses use the
   * no-argument constructor, so their mapping is `null` and no translation happens.
   */
  static class StaxLocationsReader {

    private final Map<String, String> _repositoriesMapping;
    private Map<String, Properties> _locations = new HashMap<>();

    protected StaxLocationsReader() {
      this( null );
    }

    protected StaxLocationsReader( Map<String, String> repositoriesMapping ) {
      _repositoriesMapping = repositoriesMapping;
    }

    /**
     * The `locRef` attribute is mandatory; without it the whole read fails with
     * `XMLStreamException`.
     */
    protected void readLocation( XMLStreamReader reader ) throws XMLStreamException {
      String sLocRef = reader.getAttributeValue( null, "locRef" ); //$NON-NLS-1$
      if( sLocRef == null ) {
        throw new XMLStreamException( "Location ref attribute not found." ); //$NON-NLS-1$
      }
      readLocation( sLocRef, reader );
    }

    /**
     * Returns `null` for an unknown reference.
     */
    public Properties getStoredLocation( String sLocRef ) {
      if( _locations == null ) {
        return null;
      }
      return _locations.get( sLocRef );
    }

    /**
     * Returns the live key view of the internal map, not a copy.
     */
    public Set<String> getLocationRefs() {
      return _locations.keySet();
    }

    /**
     * The reader must be positioned on a `Loc` start element. With a mapping present, every
     * `repRef` found must map to a value, or all mapping entries are logged and the read fails. A
     * mapped value overwrites `repRef` in the properties returned by `LocationUtil`, and a
     * repeated location reference replaces the earlier entry.
     */
    protected void readLocation( String sLocRef, XMLStreamReader reader ) throws XMLStreamException {
      String sReadRepRef = reader.getAttributeValue( null, "repRef" ); //$NON-NLS-1$
      String sRepRef = null;
      if( _repositoriesMapping != null && sReadRepRef != null ) {
        sRepRef = _repositoriesMapping.get( sReadRepRef );
        if( sRepRef == null ) {
          Logger.getLogger().error( "Ref matching failed for repository mappings: " ); //$NON-NLS-1$
          Iterator<Map.Entry<String, String>> iter = _repositoriesMapping.entrySet().iterator();
          while( iter.hasNext() ) {
            Map.Entry<String, String> entry = iter.next();
            Logger.getLogger().error( "    " + entry.getKey() + " -> " + entry.getValue() ); //$NON-NLS-1$ //$NON-NLS-2$
          }
          throw new XMLStreamException( "Repository ref not matched: " + sReadRepRef ); //$NON-NLS-1$
        }
      }
      Properties storedLocation = LocationUtil.readStoredLocation( reader );
      if( sRepRef != null ) {
        storedLocation.setProperty( "repRef", sRepRef ); //$NON-NLS-1$
      }
      _locations.put( sLocRef, storedLocation );
    }
  }

  /**
   * Pull reader for full coverage reports. The `Coverage` element must carry a `ver` equal to
   * `COVERAGE_REPORT_VER2`, otherwise reading fails. Each `Loc` element is stored, and the loop
   * ends at the close of `Locations`.
   */
  static class StaxCvgLocReader extends StaxLocationsReader {

    private final XMLStreamReader _reader;

    public StaxCvgLocReader( XMLStreamReader reader ) {
      super();
      _reader = reader;
    }

    public void read() throws XMLStreamException {
      while( _reader.hasNext() ) {
        _reader.next();
        if( _reader.isStartElement() ) {
          String elementName = _reader.getLocalName();

          if( "Coverage".equals( elementName ) ) { //$NON-NLS-1$
            String sReportVersion = _reader.getAttributeValue( null, "ver" ); //$NON-NLS-1$
            if( UString.isEmpty( sReportVersion ) ) {
              throw new XMLStreamException( "No version information in coverage report." ); //$NON-NLS-1$
            }
            if( !ICoverageSessionManager.COVERAGE_REPORT_VER2.equals( sReportVersion ) ) {
              throw new XMLStreamException( "Incompatible coverage report version: " + sReportVersion ); //$NON-NLS-1$
            }
          } else if( "Loc".equals( elementName ) ) { //$NON-NLS-1$
            readLocation( _reader );
          }
        } else if( _reader.isEndElement() ) {
          String elementName = _reader.getLocalName();

          if( "Locations".equals( elementName ) ) { //$NON-NLS-1$
            // here ends the part which we need to parse.
            break;
          }
        }
      }
    }
  }

  /**
   * Pull reader for storage files. The version is checked on `CvgData` instead of `Coverage`, and
   * only the first `Loc` is read before the loop stops.
   */
  static class StaxCvgStorageLocReader extends StaxLocationsReader {

    private final XMLStreamReader _reader;

    public StaxCvgStorageLocReader( XMLStreamReader reader ) {
      super();
      _reader = reader;
    }

    public void read() throws XMLStreamException {
      while( _reader.hasNext() ) {
        _reader.next();
        if( !_reader.isStartElement() ) {
          continue;
        }
        String elementName = _reader.getLocalName();
        if( "CvgData".equals( elementName ) ) {
          String sReportVersion = _reader.getAttributeValue( null, "ver" ); //$NON-NLS-1$
          if( UString.isEmpty( sReportVersion ) ) {
            throw new XMLStreamException( "No version information in coverage report." ); //$NON-NLS-1$
          }
          if( !ICoverageSessionManager.COVERAGE_REPORT_VER2.equals( sReportVersion ) ) {
            throw new XMLStreamException( "Incompatible coverage report version: " + sReportVersion ); //$NON-NLS-1$
          }
        } else if( "Loc".equals( elementName ) ) {
          // Stored under the fixed key "1" through the two-argument overload, so no `locRef`
          // attribute is needed; `readLocation(InputStream)` retrieves it through
          // `getLocationRefs`.
          readLocation( Integer.toString( 1 ), _reader );
          break;
        }
      }
    }
  }

  /**
   * Location-filtered reader that records items and hashes only; `CtxCvg` elements are ignored by
   * the base handler.
   */
  static class CvgItemWithoutTestsReader extends CvgItemReader<CvgItem> {
    public CvgItemWithoutTestsReader( Set<String> modifiedLocRefs ) {
      super( modifiedLocRefs );
    }

    @Override
    protected CvgItem createCvgItem( String sItemRef, CoverableItem item, int itemHash ) {
      return new CvgItem( sItemRef, item, itemHash );
    }
  }

  /**
   * SAX state machine over coverage data. `CoverageData` of type "LC" enables processing, and
   * `CvgData` with a `locRef` in the modified set opens a location. Nested `Item` elements form
   * parent chains through `_parentItem`, and `DynCvg` sets the current item reference for
   * subclasses. When `CvgData` closes, the location's item map is stored and a fresh one is
   * started.
   */
  abstract static class CvgItemReader<T extends CvgItem> extends DefaultHandler {
    /**
     * Items of the location currently open, keyed by `itemRef`; protected so subclasses can attach
     * test references to them.
     */
    protected Map<String, T> _items = new HashMap<>();
    private final Map<String, Map<String, T>> _results = new HashMap<>();
    /**
     * Innermost open `Item`; new items take it as their parent, and each `Item` end moves it back
     * one level.
     */
    private CoverableItem _parentItem;
    private final Set<String> _modifiedLocRefs;
    protected boolean _bModifiedLocation = false;
    /**
     * Set again on every `CoverageData` start and kept until the next one; while it is false, all
     * end events are ignored.
     */
    private boolean _supportedCvg = false;
    /**
     * `itemRef` of the open `DynCvg`, or `null` outside one.
     */
    protected String _sItRef;
    private String _sLocRef;

    public CvgItemReader( Set<String> modifiedLocRefs ) {
      _modifiedLocRefs = modifiedLocRefs;
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
      if( "CoverageData".equals( qName ) ) { //$NON-NLS-1$
        String cvgType = attributes.getValue( "type" ); //$NON-NLS-1$
        // A missing type or any type other than "LC" disables processing of the sections that
        // follow.
        _supportedCvg = "LC".equals( cvgType ); //$NON-NLS-1$
      } else if( _supportedCvg && "CvgData".equals( qName ) ) { //$NON-NLS-1$
        _sLocRef = attributes.getValue( "locRef" ); //$NON-NLS-1$
        _bModifiedLocation = _sLocRef != null && _modifiedLocRefs.contains( _sLocRef );
      } else if( _bModifiedLocation && "Item".equals( qName ) ) { //$NON-NLS-1$
        String sItemId = attributes.getValue( "id" ); //$NON-NLS-1$
        String sItemName = attributes.getValue( "name" ); //$NON-NLS-1$
        String sItemRef = attributes.getValue( "itemRef" ); //$NON-NLS-1$

        // All three attributes are required; one missing aborts the whole parse.
        if( sItemId == null || sItemName == null || sItemRef == null ) {
          throw new SAXException( WRONG_FORMAT_MESSAGE );
        }

        int itemHashData = resolveItemHashData( attributes );
        CoverableItem item = new CoverableItem( sItemName, sItemId, _parentItem );
        T itemInfo = createCvgItem( sItemRef, item, itemHashData );
        _items.put( sItemRef, itemInfo );
        // Items nested inside this element will take it as their parent.
        _parentItem = item;
      } else if( _bModifiedLocation && "DynCvg".equals( qName ) ) {
        _sItRef = attributes.getValue( "itemRef" );
      }
    }

    /**
     * Factory hook so each subclass decides the item type stored.
     */
    protected abstract T createCvgItem( String sItemRef, CoverableItem item, int itemHash );

    /**
     * A missing or blank `hash` becomes the sentinel -1, which the impact methods treat as always
     * impacted; otherwise the value is parsed by `CodeBlockFileUtil.parseMethodFullHash`.
     */
    private int resolveItemHashData( Attributes attributes ) {
      String itemHash = attributes.getValue( "hash" );
      if( UString.isEmptyTrimmed( itemHash ) ) {
        return -1;
      } else {
        return CodeBlockFileUtil.parseMethodFullHash( itemHash );
      }
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException {
      // not supported coverage type, skip it
      if( !_supportedCvg ) {
        return;
      }

      // Only modified locations are stored. Other locations never add items, so there is nothing
      // to reset for them. Swapping in a new map keeps the stored one from being changed by later
      // locations.
      if( "CvgData".equals( qName ) ) { //$NON-NLS-1$
        if( _bModifiedLocation ) {
          _results.put( _sLocRef, _items );
          _items = new HashMap<>();
          _sLocRef = null;
          _bModifiedLocation = false;
        }
      } else if( _bModifiedLocation && "Item".equals( qName ) ) { //$NON-NLS-1$
        // An `Item` end without an open item means the nesting is broken.
        if( _parentItem == null ) {
          throw new SAXException( WRONG_FORMAT_MESSAGE );
        }
        _parentItem = _parentItem.getParent();
      } else if( "DynCvg".equals( qName ) ) {
        _sItRef = null;
      }
    }

    /**
     * Live result map, complete only after the parse has finished.
     */
    public Map<String, Map<String, T>> getItemsData() {
      return _results;
    }
  }

  /**
   * Storage reader that records items and hashes only, without test references.
   */
  static class StorageItemWithoutTestsReader extends StorageItemReader<CvgItem> {
    @Override
    protected CvgItem createCvgItem( String sItemRef, CoverableItem item, int itemHash ) {
      return new CvgItem( sItemRef, item, itemHash );
    }
  }

  /**
   * Unfiltered counterpart of `CvgItemReader` for storage files: no coverage-type or location
   * check. Items from every `CvgData` section are merged into one flat map keyed by `itemRef`.
   */
  abstract static class StorageItemReader<T extends CvgItem> extends DefaultHandler {
    protected Map<String, T> _items = new HashMap<>();
    private Map<String, T> _results = new HashMap<>();
    private CoverableItem _parentItem;
    protected String _sItRef;

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
      if( "Item".equals( qName ) ) { //$NON-NLS-1$
        String sItemId = attributes.getValue( "id" ); //$NON-NLS-1$
        String sItemName = attributes.getValue( "name" ); //$NON-NLS-1$
        String sItemRef = attributes.getValue( "itemRef" ); //$NON-NLS-1$

        if( sItemId == null || sItemName == null || sItemRef == null ) {
          throw new SAXException( WRONG_FORMAT_MESSAGE );
        }

        int itemHashData = resolveItemHashData( attributes );
        CoverableItem item = new CoverableItem( sItemName, sItemId, _parentItem );
        T itemInfo = createCvgItem( sItemRef, item, itemHashData );
        _items.put( sItemRef, itemInfo );
        _parentItem = item;
      } else if( "DynCvg".equals( qName ) ) {
        _sItRef = attributes.getValue( "itemRef" );
      }
    }

    protected abstract T createCvgItem( String sItemRef, CoverableItem item, int itemHash );

    private int resolveItemHashData( Attributes attributes ) {
      String itemHash = attributes.getValue( "hash" );
      if( UString.isEmptyTrimmed( itemHash ) ) {
        return -1;
      } else {
        return CodeBlockFileUtil.parseMethodFullHash( itemHash );
      }
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException {
      if( "Item".equals( qName ) ) { //$NON-NLS-1$
        if( _parentItem == null ) {
          throw new SAXException( WRONG_FORMAT_MESSAGE );
        }
        _parentItem = _parentItem.getParent();
      } else if( "CvgData".equals( qName ) ) { //$NON-NLS-1$
        // Only items closed by a `CvgData` end reach the results. The same `itemRef` in two
        // sections keeps the later item.
        _results.putAll( _items );
        _items = new HashMap<>();
      } else if( "DynCvg".equals( qName ) ) {
        _sItRef = null;
      }
    }

    public Map<String, T> getItemsData() {
      return _results;
    }
  }

  /**
   * Accumulates the flattened tests and suites from the report tree. The lists are returned
   * directly, so callers add to them and read them in place.
   */
  private static class TestDataContainer {

    private final List<ITestInfo> _tests = new ArrayList<>();

    private final List<ITestSuiteInfo> _suites = new ArrayList<>();

    public List<ITestInfo> getTests() {
      return _tests;
    }

    public List<ITestSuiteInfo> getSuites() {
      return _suites;
    }
  }
}
