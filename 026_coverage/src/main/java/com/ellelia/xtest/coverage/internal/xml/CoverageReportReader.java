/*
 * Parses an XML coverage report with SAX on its own thread and hands the coverage out one CvgData
 * element at a time to a caller on another thread. run drives the parser through
 * CoverageReportHandler, which first reads the header sections (Coverage attributes, VersionInfos,
 * Repositories, Locations, Tests) through delegate readers and then blocks in suspendParsing until
 * processCoverage asks for the next chunk. Both threads coordinate through _monitor and the flags
 * _bInitialized, _bReadNext and _bFinished. A caller starts the thread, calls waitToInit, then
 * calls processCoverage until it returns null, and can check getErrorMessage for why parsing ended
 * early.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.common.locations.LocationsReader;
import com.ellelia.xtest.common.locations.RepositoriesReader;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.DefaultSAXHandler;
import com.ellelia.xtest.common.xml.SAXIncompatibleVersionException;
import com.ellelia.xtest.common.xml.SAXInterruptException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.IWorkspaceInfoProvider;
import com.ellelia.xtest.coverage.ImportCoverageData;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorage;
import com.ellelia.xtest.coverage.factories.ICoverageTypeFactory;
import com.ellelia.xtest.coverage.internal.CoverageProfiler;
import com.ellelia.xtest.coverage.xml.TestReferencesReader;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML coverage report reader
 * Works in many threads like parser thread, reading thread and controlling thread.
 * Controlling thread is a thread which asks for next chunk of coverage,
 * reading thread actually reads chunks of coverage when they are requested
 * and parsing thread moves SAX parser forward.
 */
public class CoverageReportReader extends Thread {

  private final InputStream _reportStream;
  private final IProgressMonitor _progressMonitor;
  private final CoverageFactoriesManager _storagesManager;
  private final CoverageReportHandler _reportHandler;

  /**
   * Set by the parser thread once the header sections required by the report version have been
   * read; from then on startElement and endElement route tags to coverage reading.
   */
  private boolean _bInitialized = false;
  /**
   * Section flags combined by isInitialized: version 1 reports need only Locations, version 2
   * reports need Locations and Tests.
   */
  private boolean _bLocationsInitialized = false;
  private boolean _bTestsInitialized = false;
  /**
   * Set in run's finally block on success, failure or cancellation, so any waiting thread can stop
   * waiting.
   */
  private boolean _bFinished = false;
  /**
   * Handshake flag: the controlling thread sets it to request a chunk, and the parser thread
   * clears it after a CvgData element has been read.
   */
  private boolean _bReadNext = false;
  private String _sErrorMessage = null;
  /**
   * Lock for every wait and notifyAll between the controlling thread and the parser thread.
   */
  private final Object _monitor = new Object();

  public CoverageReportReader( IModifiableLocationsReferences locationsReferences,
                               CoverageFactoriesManager storagesManager,
                               InputStream reportStream,
                               IParasoftServiceContext context,
                               IProgressMonitor monitor ) {
    // Wraps the modifiable location references and service context as the locations adapter the
    // handler uses.
    this( new InternalLocationsAdapter( locationsReferences, context ), storagesManager, reportStream, monitor );
  }

  public CoverageReportReader( IWorkspaceInfoProvider workspaceInfo,
                               CoverageFactoriesManager storagesManager,
                               InputStream reportStream,
                               IProgressMonitor monitor ) {
    // Same as above, but locations are resolved through workspace information instead.
    this( new WorkspaceLocationsAdapter( workspaceInfo ), storagesManager, reportStream, monitor );
  }

  private CoverageReportReader( ILocationsAdapter locationsAdapter,
                                CoverageFactoriesManager storagesManager,
                                InputStream reportStream,
                                IProgressMonitor monitor ) {
    super( "Coverage reader thread" );
    _reportStream = reportStream;
    // _progressMonitor is then used without null checks in run and in endElement's cancellation
    // check.
    _progressMonitor = ProgressMonitorUtil.nonNull( monitor );
    _storagesManager = storagesManager;
    _reportHandler = new CoverageReportHandler( locationsAdapter );
  }

  /**
   * Waits until read provider is initialized and can read coverage.
   */
  public void waitToInit() {
    // Returns once the header has been read and the parser is blocked in suspendParsing, or once
    // parsing has ended; after a failed parse _bInitialized stays false and the next
    // processCoverage returns null.
    synchronized( _monitor ) {
      while( !_bInitialized && !_bFinished ) {
        try {
          _monitor.wait();
        }
        catch( InterruptedException e ) {
          // should not happen
        }
      }
    }
  }

  /**
   * Used by controlling thread to get next chunk of coverage information from
   * reading thread.
   * @return next chunk of coverage data, or null if reading has finished.
   */
  public ImportCoverageData processCoverage() {
    // The flag is raised before notifying so that the parser, waiting in suspendParsing for
    // exactly this flag, resumes and parses on to the next CvgData that is not skipped.
    _bReadNext = true;
    synchronized( _monitor ) {
      _monitor.notifyAll();
      // The parser clears _bReadNext in endCoverageReader once a chunk is complete; _bFinished
      // ends the wait if the document runs out first.
      while( _bReadNext && !_bFinished ) {
        try {
          _monitor.wait();
        }
        catch( InterruptedException e ) {
          // should not happen
        }
      }
    }
    // Covers both a parse that ended earlier and one that ended during this request, so the
    // caller's loop stops on null.
    if( _bFinished ) {
      return null;
    }
    // These getters are read while the parser thread is still blocked in suspendParsing, so they
    // all describe the CvgData element just finished; its reader is only cleared after the next
    // request resumes the parser.
    final String sCoverageTypeId = _reportHandler.getCvgTypeId();
    final String sLocationRef = _reportHandler.getLocationRef();
    Collection<String> matchedLocationRefs = _reportHandler.getMatchedLocationRefs();
    final String sSessionTag = _reportHandler.getSessionTag();
    MatchedLocation.MergeStrategy mergeStrategy = _reportHandler.getMergeStrategy();
    final List<IStaticCoverageInfo> staticInfos = _reportHandler.getStaticInfos();
    final List<IDynamicCoverageInfo> dynamicInfos = _reportHandler.getDynamicInfos();
    return new ImportCoverageData( sCoverageTypeId, sLocationRef, matchedLocationRefs, sSessionTag, mergeStrategy, staticInfos, dynamicInfos );
  }

  public String getErrorMessage() {
    return _sErrorMessage;
  }

  public Properties getSessionInfo() {
    return _reportHandler.getSessionInfo();
  }

  public String getSessionTag() {
    return _reportHandler.getSessionTag();
  }

  public void run() {
    try {
      // The task ends in the finally block below however parsing ends.
      _progressMonitor.startTask( Messages.IMPORTING_COVERAGE_DATA );
      try {
        SAXParser parser = XMLUtil.createSAXParser();
        // Blocks for the whole document; the handler pauses this call inside suspendParsing
        // between chunks.
        parser.parse( _reportStream, _reportHandler );
      }
      catch( SAXInterruptException ex ) {
        // Cancellation thrown from endElement is expected, so it is logged at info level and
        // reported as a canceled import rather than a parse failure.
        Logger.getLogger().info( ex );
        _sErrorMessage = Messages.REPORT_IMPORT_CANCELED;
      }
      catch( ParserConfigurationException ex ) {
        Logger.getLogger().error( ex );
        _sErrorMessage = Messages.FAILED_TO_PARSE_REPORT;
      }
      catch( SAXException ex ) {
        Logger.getLogger().error( ex );
        _sErrorMessage = Messages.FAILED_TO_PARSE_REPORT;
      }
      catch( IOException ex ) {
        Logger.getLogger().error( ex );
        _sErrorMessage = Messages.IO_ERROR;
      }
      catch( Throwable thr ) {
        Logger.getLogger().error( thr );
        _sErrorMessage = Messages.FAILED_TO_PARSE_REPORT;
      }
      finally {
        // The flag is set before notifying so that threads waking in waitToInit or processCoverage
        // see it and return instead of waiting again.
        _bFinished = true;
        synchronized( _monitor ) {
          _monitor.notifyAll(); // something may happen while waiting in initialization (e.g. wrong coverage file)
        }
        _progressMonitor.endTask();
      }
    }
    catch( Throwable thr ) {
      // Catches failures from starting or ending the progress task so they are logged instead of
      // escaping the thread.
      Logger.getLogger().error( thr );
    }
  }

  public String getOriginalFileHash( ITestableInput input ) {
    return _reportHandler.getOriginalFileHash( input );
  }

  /**
   * SAX handler that reads header sections through delegate readers, then coverage data through
   * per-location readers, pausing after each location's data for the controlling thread.
   */
  private class CoverageReportHandler extends DefaultSAXHandler {

    private final ILocationsAdapter _locations;
    /**
     * The Coverage element's ver attribute; it selects which sections isInitialized requires and
     * is passed to storages and coverage readers.
     */
    private String _sReportVersion = null;
    /**
     * Coverage type id mapped to the version of that type's data, filled from the VersionInfos
     * section; each CoverageData type must have an entry here.
     */
    private Map<String, String> _coverageTypeVersions = new HashMap<>();
    private final Properties _sessionInfo = new Properties();
    private String _sSessionTag = null;
    // for reading version of coverage report type readers
    private VersionsReader _versionsReader = null;
    private RepositoriesReader _repositoriesReader = null;
    // for reading location information
    private LocationsReader _locationsReader = null;
    // for reading test references
    private TestReferencesReader _testReferencesReader = null;
    /**
     * Test case identifiers read from the Tests section, handed to every coverage reader created
     * later.
     */
    private Map<String, TestCaseIdentifier> _readTestRefs = null;
    /**
     * Non-null while inside a CoverageData element, so a later CoverageData start is ignored until
     * the current one closes.
     */
    private CoverageReadersFactory _readersFactory = null;
    private CoverageDataReader _coverageReader = null;
    private String _sCvgTypeId = null;
    /**
     * Location reference as written in the report; endCoverageReader uses it to repeat the skip
     * decision.
     */
    private String _originalLocRef = null;
    private String _adaptedLocRef = null;
    private Collection<String> _matchedLocationRefs = null;
    /**
     * Applies until the first CvgData supplies the strategy of its adapted location.
     */
    private MatchedLocation.MergeStrategy _mergeStrategy = MatchedLocation.MergeStrategy.STATIC_DATA_SHOULD_MATCH;
    private final ITestIdentifierService.ITestIdentifierAdapter _testIdentifierAdapter;

    private CoverageReportHandler( ILocationsAdapter locationsAdapter ) {
      _locations = locationsAdapter;
      ITestIdentifierService idsService = ServiceUtil.getService( ITestIdentifierService.class );
      // Uses a caching wrapper when the test identifier service is available, otherwise the
      // identity adapter.
      _testIdentifierAdapter = idsService != null
          ? new TestIdentifierAdapterWithCache( idsService )
          : ITestIdentifierService.IDENTITY_ADAPTER;
    }

    @Override
    public void startElement( String sUri, String sLocalName, String sQName, Attributes attributes ) throws SAXException {
      // Routing order matters: once initialized, tags go to the active coverage reader or start
      // one; before that, to whichever header section reader is active, checked in this order;
      // otherwise a new section may start.
      if( _bInitialized ) {
        if( _coverageReader != null ) {
          _coverageReader.startElement( sUri, sLocalName, sQName, attributes );
        }
        else {
          startInitializedTagName( sQName, attributes );
        }
      }
      else if( _testReferencesReader != null ) {
        _testReferencesReader.startElement( sUri, sLocalName, sQName, attributes );
      }
      else if( _locationsReader != null ) {
        _locationsReader.startElement( sUri, sLocalName, sQName, attributes );
      }
      else if( _versionsReader != null ) {
        _versionsReader.startElement( sUri, sLocalName, sQName, attributes );
      }
      else if( _repositoriesReader != null ) {
        _repositoriesReader.startElement( sUri, sLocalName, sQName, attributes );
      }
      else {
        startUninitializedTagName( sQName, attributes );
      }
    }

    /**
     * This code is run if report description and related information has been
     * read. Incoming elements are part of coverage data.
     */
    private void startInitializedTagName( String sQName, Attributes attributes ) throws SAXException {
      // A new CoverageData element is accepted only when no coverage type is currently open.
      if( _readersFactory == null ) { // new type of coverage data from file
        if( "CoverageData".equals( sQName ) ) { //$NON-NLS-1$
          _sCvgTypeId = attributes.getValue( "type" ); //$NON-NLS-1$
          if( _sCvgTypeId == null ) {
            throw new SAXException( "Coverage type attribute not found." );
          }
          // The version comes from the VersionInfos section, not from the element, so a type
          // missing there aborts the parse with a SAXException.
          String sVersion = _coverageTypeVersions.get( _sCvgTypeId );
          if( UString.isEmpty( sVersion ) ) {
            throw new SAXException( "Coverage type version attribute not found." );
          }
          ICoverageTypeFactory cvgTypeFactory = _storagesManager.getCoverageFactory( _sCvgTypeId );
          if( cvgTypeFactory != null ) {
            // Compatibility depends on both the type's data version and the report version; only
            // compatible data gets storages to read into.
            if( cvgTypeFactory.isReportCompatible( sVersion, _sReportVersion ) ) {
              ICoverageInfoXmlStorage<IStaticCoverageInfo> staticStorage = cvgTypeFactory.getStaticInfoStorage( _sReportVersion );
              ICoverageInfoXmlStorage<IDynamicCoverageInfo> dynamicStorage = cvgTypeFactory.getDynamicInfoStorage( _sReportVersion );
              _readersFactory = new CoverageReadersFactory( sVersion, _testIdentifierAdapter, staticStorage, dynamicStorage );
            }
            else {
              // A factory with null storages is still created so the rest of this CoverageData is
              // consumed; isInitialized below decides whether its CvgData elements are read.
              _readersFactory = new CoverageReadersFactory( sVersion, _testIdentifierAdapter, null, null );
              Logger.getLogger().warn( "Failed to read coverage of type: " + _sCvgTypeId + ", written in incompatible version: " + sVersion ); //$NON-NLS-1$ //$NON-NLS-2$
            }
          }
          else {
            // we will swallow input up to and including tag CoverageData.
            _readersFactory = new CoverageReadersFactory( sVersion, _testIdentifierAdapter, null, null );
            Logger.getLogger().warn( "Failed to read coverage of unrecognized type: " + _sCvgTypeId ); //$NON-NLS-1$
          }
        }
      }
      else {
        // Non-CvgData tags here, including those nested inside a skipped CvgData, are ignored
        // because no reader exists for them.
        if( _readersFactory.isInitialized() ) {
          if( "CvgData".equals( sQName ) ) { //$NON-NLS-1$
            String originalLocRef = attributes.getValue( "locRef" ); //$NON-NLS-1$
            if( originalLocRef == null ) {
              throw new SAXException( "Location reference attribute not found." );
            }
            // Skipped locations create no reader, so their contents fall through to this method
            // and are ignored and no chunk is delivered for them.
            if( !_locations.shouldSkip( originalLocRef ) ) {
              ILocationsAdapter.AdaptedLocationData adaptedLocationData = _locations.getAdaptedLocation( originalLocRef );
              _originalLocRef = originalLocRef;
              _adaptedLocRef = adaptedLocationData.adaptedLocation.getLocationRef();
              _matchedLocationRefs = adaptedLocationData.matchedLocationRefs;
              _mergeStrategy = adaptedLocationData.mergeStrategy;
              // The reader works on the adapted location together with the test references and
              // report version read from the header.
              _coverageReader = _readersFactory.createReader( adaptedLocationData.adaptedLocation, _readTestRefs, _sReportVersion );
            }
          }
        }
      }
    }

    /**
     * This code is run against version 1 and version 2 XML files before coverage
     * data is reached and reads the report header sections.
     */
    private void startUninitializedTagName( String sQName, Attributes attributes ) throws SAXException {
      if( "Coverage".equals( sQName ) ) { //$NON-NLS-1$
        _sReportVersion = attributes.getValue( "ver" ); //$NON-NLS-1$
        // Only the two known report versions are accepted; anything else aborts with an
        // incompatible-version exception caught in run as a parse failure.
        if( UString.isEmpty( _sReportVersion ) ) {
          throw new SAXIncompatibleVersionException( "No version information in coverage report." ); //$NON-NLS-1$
        }
        else if( !ICoverageSessionManager.COVERAGE_REPORT_VER1.equals( _sReportVersion ) &&
            !ICoverageSessionManager.COVERAGE_REPORT_VER2.equals( _sReportVersion ) ) {
          throw new SAXIncompatibleVersionException( "Incompatible coverage report version: " + _sReportVersion ); //$NON-NLS-1$
        }
        // All Coverage attributes except ver become session properties, e.g. ver, tag and user
        // attributes yield properties tag and user.
        readSessionInfo( attributes );
        _sSessionTag = attributes.getValue( "tag" ); //$NON-NLS-1$
      }
      else if( "VersionInfos".equals( sQName ) ) { //$NON-NLS-1$
        // Each section start installs a delegate reader that receives all tags until the section's
        // closing tag clears it.
        _versionsReader = new VersionsReader();
      }
      else if( "Tests".equals( sQName ) ) { //$NON-NLS-1$
        _testReferencesReader = new TestReferencesReader( _testIdentifierAdapter );
        // The map is kept so every coverage reader created later can resolve test references.
        _readTestRefs = _testReferencesReader.getTestCaseIds();
      }
      else if( "Repositories".equals( sQName ) ) { //$NON-NLS-1$
        _repositoriesReader = new RepositoriesReader();
      }
      else if( "Locations".equals( sQName ) ) { //$NON-NLS-1$
        // The locations reader is given the repositories mapping held by the adapter at this
        // point.
        _locationsReader = new LocationsReader( _locations.getRepositoriesMapping() );
      }
    }

    @Override
    public void endElement( String sUri, String sLocalName, String sQName ) throws SAXException {
      if( _bInitialized ) {
        // While coverage is being read, end tags go to the current reader; otherwise only the
        // CoverageData end tag matters.
        if( _coverageReader != null ) {
          endCoverageReader( sUri, sLocalName, sQName );
        }
        else if( "CoverageData".equals( sQName ) ) { // the coverage data has been read //$NON-NLS-1$
          // Clearing the factory lets the next CoverageData element open a new coverage type.
          _readersFactory = null;
        }
      }
      else if( _testReferencesReader != null ) {
        endTestReferencesReader( sUri, sLocalName, sQName );
      }
      else if( _locationsReader != null ) {
        endLocationsReader( sUri, sLocalName, sQName );
      }
      else if( _versionsReader != null ) {
        endVersionsReader( sUri, sLocalName, sQName );
      }
      else if( _repositoriesReader != null ) {
        endRepositoriesReader( sUri, sLocalName, sQName );
      }

      // Cancellation is checked after every end tag; the exception aborts parse and run reports
      // the import as canceled.
      if( _progressMonitor.isCanceled() ) {
        throw new SAXInterruptException( "Coverage import operation canceled." ); //$NON-NLS-1$
      }
    }

    /**
     * Copies every attribute except ver into the session properties, keyed by qualified name.
     */
    private void readSessionInfo( Attributes attributes ) {
      for( int i = 0; i < attributes.getLength(); i++ ) {
        String attrName = attributes.getQName( i );
        if( !"ver".equals( attrName ) ) { //$NON-NLS-1$
          _sessionInfo.setProperty( attrName, attributes.getValue( i ) );
        }
      }
    }

    private void endTestReferencesReader( String sUri, String sLocalName, String sQName ) throws SAXException {
      if( "Tests".equals( sQName ) ) { //$NON-NLS-1$
        _testReferencesReader = null;
        // For a version 2 report whose Locations section is already read, this completes the
        // header and the parser pauses here until the first chunk is requested.
        _bTestsInitialized = true;
        // suspend parsing once all required header sections have been read
        if( isInitialized() ) {
          _bInitialized = true;
          suspendParsing();
        }
      }
      else {
        _testReferencesReader.endElement( sUri, sLocalName, sQName );
      }
    }

    private void endLocationsReader( String sUri, String sLocalName, String sQName ) throws SAXException {
      if( "Locations".equals( sQName ) ) { //$NON-NLS-1$
        // The adapter processes the collected locations before the reader is dropped, so CvgData
        // references can be adapted later.
        _locations.processLocations( _locationsReader );
        _locationsReader = null;
        _bLocationsInitialized = true;
        // suspend parsing once all required header sections have been read
        if( isInitialized() ) {
          _bInitialized = true;
          suspendParsing();
        }
      }
      else {
        _locationsReader.endElement( sUri, sLocalName, sQName );
      }
    }

    private boolean isInitialized() throws SAXException {
      // Also rejects the case where a section ended before any Coverage element set the version,
      // since a null version matches neither branch.
      if( ICoverageSessionManager.COVERAGE_REPORT_VER1.equals( _sReportVersion ) ) {
        return _bLocationsInitialized;
      }
      else if( ICoverageSessionManager.COVERAGE_REPORT_VER2.equals( _sReportVersion ) ) {
        if( _bLocationsInitialized && _bTestsInitialized ) {
          return true;
        }
        else {
          return false;
        }
      }
      else {
        throw new SAXIncompatibleVersionException( "Incorrect coverage report version information: " + _sReportVersion ); //$NON-NLS-1$
      }
    }

    private void endVersionsReader( String sUri, String sLocalName, String sQName ) throws SAXException {
      if( "VersionInfos".equals( sQName ) ) { //$NON-NLS-1$
        // Replaces the map with the versions collected from the section.
        _coverageTypeVersions = _versionsReader.getVersions();
        _versionsReader = null;
      }
      else {
        _versionsReader.endElement( sUri, sLocalName, sQName );
      }
    }

    private void endRepositoriesReader( String sUri, String sLocalName, String sQName ) throws SAXException {
      if( "Repositories".equals( sQName ) ) { //$NON-NLS-1$
        // Repositories are handed to the adapter, whose mapping a later Locations section
        // receives.
        _locations.processRepositories( _repositoriesReader );
        _repositoriesReader = null;
      }
      else {
        _repositoriesReader.endElement( sUri, sLocalName, sQName );
      }
    }

    private void endCoverageReader( String sUri, String sLocalName, String sQName ) throws SAXException {
      if( "CvgData".equals( sQName ) ) { //$NON-NLS-1$
        // suspend parsing only if coverage has been read
        if( !_locations.shouldSkip( _originalLocRef ) ) {
          // Clearing the flag marks the request as served; processCoverage wakes on notifyAll and
          // returns this location's data.
          _bReadNext = false;
          suspendParsing();
        }
        // Runs only after suspendParsing returns on the next request, so the controlling thread
        // read this reader's lists while it was still set.
        _coverageReader = null;
      }
      else {
        _coverageReader.endElement( sUri, sLocalName, sQName );
      }
    }

    String getCvgTypeId() {
      return _sCvgTypeId;
    }

    String getLocationRef() {
      return _adaptedLocRef;
    }

    Collection<String> getMatchedLocationRefs() {
      return _matchedLocationRefs;
    }

    MatchedLocation.MergeStrategy getMergeStrategy() {
      return _mergeStrategy;
    }

    public Properties getSessionInfo() {
      return _sessionInfo;
    }

    String getSessionTag() {
      return _sSessionTag;
    }

    public String getOriginalFileHash( ITestableInput input ) {
      return _locations.getOriginalFileHash( input );
    }

    List<IStaticCoverageInfo> getStaticInfos() {
      // Null when no coverage reader is open.
      return _coverageReader == null ? null : _coverageReader.getStaticInfos();
    }

    List<IDynamicCoverageInfo> getDynamicInfos() {
      return _coverageReader == null ? null : _coverageReader.getDynamicInfos();
    }

    /**
     * Wakes the controlling thread waiting in waitToInit or processCoverage, then blocks the
     * parser thread until _bReadNext is raised again by the next processCoverage.
     */
    private void suspendParsing() {
      synchronized( _monitor ) {
        _monitor.notifyAll();
        while( !_bReadNext ) { // wait until the next chunk is requested
          try {
            _monitor.wait();
          }
          catch( InterruptedException e ) {
            // should not happen
          }
        }
      }
    }

  }

  /**
   * Memoizes test identifier adaptation per input id in front of the service's adapter, and
   * interns the adapted strings.
   */
  private static class TestIdentifierAdapterWithCache implements ITestIdentifierService.ITestIdentifierAdapter {

    private final ITestIdentifierService.ITestIdentifierAdapter _wrappedAdapter;
    private final Map<String, String> _adaptedIds = new HashMap<>();

    private TestIdentifierAdapterWithCache( ITestIdentifierService idsService ) {
      _wrappedAdapter = idsService.getTestIdentifierAdapter();
    }

    @Override
    public String adapt( String testIdToAdapt ) {
      // A null id is returned as null without touching the cache or the wrapped adapter.
      if( testIdToAdapt == null ) {
        return null;
      }

      String sAdaptedId = _adaptedIds.get( testIdToAdapt );
      // Only cache misses call the wrapped adapter and are timed; a stored null result also counts
      // as a miss and is adapted again.
      if( sAdaptedId == null ) {
        PerformanceMeter meter = CoverageProfiler.getMeter( getClass(), "TestIdentifierAdapterWithCache.adapt(String)" );
        meter.start();
        try {
          // weakIntern lets equal adapted ids share one string instance across many coverage
          // entries.
          sAdaptedId = UString.weakIntern( _wrappedAdapter.adapt( testIdToAdapt ) );
          _adaptedIds.put( testIdToAdapt, sAdaptedId );
        }
        finally {
          meter.stop();
        }
      }

      return sAdaptedId;
    }
  }
}
