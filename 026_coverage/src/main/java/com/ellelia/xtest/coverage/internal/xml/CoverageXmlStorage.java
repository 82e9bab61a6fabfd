/*
 * Abstract storage for coverage results kept as XML data files in a directory. Subclasses supply
 * the storage version, the writer, the readers and the tests metadata, while this class keeps
 * in-memory indexes: key to data file, file to metadata, key to session tags, and test mappings.
 * initializeMetadata or initializeStatistics fill these indexes from disk once. storeCoverage,
 * removeCoverage and clearStorage then keep them in step with the files. Loading and removal find
 * files through the key map once metadata is loaded, and before that by location hash through the
 * files manager.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.locations.ILocationsReferences;
import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.common.locations.SharedLocationsReferences;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.SAXIncompatibleVersionException;
import com.ellelia.xtest.common.xml.SAXInterruptException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.LocationCoverageData;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.calculators.ICoverageCalculator;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.coverage.internal.CoverageProfiler;
import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.coverage.internal.storage.ICoverageData;
import com.ellelia.xtest.coverage.internal.storage.ICoverageExportInfo;
import com.ellelia.xtest.coverage.internal.storage.IFileSystemBasedStorage;
import com.ellelia.xtest.coverage.internal.storage.IStatsInitListener;
import com.ellelia.xtest.coverage.internal.storage.TestsMetadata;
import com.ellelia.xtest.coverage.xml.CoverageDataFile;
import com.ellelia.xtest.coverage.xml.CoverageFilesManager;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.stream.FactoryConfigurationError;

import org.xml.sax.SAXException;

/**
 * Manages data files with coverage results.
 */
public abstract class CoverageXmlStorage implements IFileSystemBasedStorage
{
  /** Helper for creating all factories used for parsing and storing coverage XML files */
  private final CoverageFactoriesManager _factoriesManager;

  /** A manager for all managed coverage files */
  private final CoverageFilesManager     _cvgFilesManager;

  /** Help when loading statistics */
  private final IStatsInitListener       _initListener;

  /** Help writing coverage data */
  private final CoverageXmlWriter        _cvgWriter;

  /** Maps {@linkplain LocRefKey} to {@linkplain CoverageDataFile} */
  private final Map<LocRefKey, CoverageDataFile> _storageFiles;

  /** Maps data files to the metadata of their covered locations */
  private final Map<CoverageDataFile, CoveredLocMetadata> _fileToMetadataMap;

  /** Informations about tests assigned to coverage data files */
  protected final TestsMetadata          _testsMetadata;

  /** Lists of sessions per single covered location */
  private final Map<LocRefKey, Set<String>> _storageKeysToSessionTags;

  /**
   * Used to compute location hashes and stored location properties during loading and removal;
   * cvgFileUpdate instead reads properties from the factories manager's references.
   */
  private final IModifiableLocationsReferences _locationsReferences;
  
  /** Is statistics initialized */
  private boolean                        _bStatisticsLoaded = false;

  /** Is metadata initialized */
  private boolean                        _bMetadataLoaded = false;

  public CoverageXmlStorage( 
      final IParasoftServiceContext context, 
      final IStatsInitListener initListener, 
      final File storageDir, 
      final CoverageFactoriesManager factoriesManager,
      final IModifiableLocationsReferences locationsReferences )
  {
    _factoriesManager = factoriesManager;
    _initListener = initListener;
    _storageFiles = new HashMap<LocRefKey, CoverageDataFile>();
    // createTestsMetadata and createWriter are overridable calls made during construction, so
    // subclass overrides run before the subclass's own fields are assigned and must not depend on
    // them.
    _testsMetadata = createTestsMetadata();
    _storageKeysToSessionTags = new HashMap<>();
    _cvgFilesManager = new CoverageFilesManager( storageDir, Messages.LOADING_COVERAGE_TASK_MSG );
    _fileToMetadataMap = new HashMap<>();
    // Must come after _factoriesManager is assigned, because the writer is built from it.
    _cvgWriter = createWriter( context, _factoriesManager );
    _locationsReferences = locationsReferences;
  }

  /**
   * Returns the version of storage.
   * @return The version of storage.
   */
  protected abstract CoverageStorageFactory.StorageVersion getVersion();
  
  /**
   * Returns the storage version specific test metadata object.
   * 
   * @return Metadata object for current storage. 
   */
  protected abstract TestsMetadata createTestsMetadata();

  protected abstract CoverageXmlWriter createWriter( IParasoftServiceContext context, CoverageFactoriesManager factoriesManager );

  /**
   * A fresh reader is made for every data file parsed, and it is given the key of the file being
   * loaded.
   */
  protected abstract CoverageReader createReader( final CoverageFactoriesManager factoriesManager, LocRefKey fileKey );
  
  /**
   * Variant used by initializeStatistics; the metadata is whatever initializeMetadata cached for
   * the file and may be null.
   */
  protected abstract CvgStatisticsReader createStatisticsReader(
      final CoverageFactoriesManager factoriesManager, final CoveredLocMetadata metadata );

  /**
   * Variant used by initializeMetadata, which always passes true to read only the metadata part of
   * a file.
   */
  protected abstract CvgStatisticsReader createStatisticsReader(
      final CoverageFactoriesManager factoriesManager, final boolean bMetadataOnly );

  /*
   *  (non-Javadoc)
   * @see com.ellelia.xtest.coverage.internal.storage.ICoverageDataStorage#getStorageDir()
   */
  @Override
  public File getStorageDir()
  {
    return _cvgFilesManager.getStorageDir();
  }

  /*
   *  (non-Javadoc)
   * @see com.ellelia.xtest.coverage.internal.storage.ICoverageDataStorage#getCoverageData(java.util.Collection, com.ellelia.xtest.common.api.progress.IProgressMonitor)
   */
  @Override
  public ICoverageData getCoverageData( Collection<LocRefKey> fileKeys, final IProgressMonitor progressMonitor )
  {
    // Loads every requested key in order into a single ReadCoverageData. An exception while
    // preparing or looping is logged and whatever was read so far is still returned.
    PerformanceMeter meter = CoverageProfiler.getMeter( CoverageXmlStorage.class, "getCoverageData" );
    meter.start();
    try {
      // The files manager has to be initialized before getStorageFiles can answer lookups by type
      // id and hash.
      _cvgFilesManager.initialize( null );
      final ReadCoverageData coverageData = new ReadCoverageData();
      try {
        progressMonitor.startTask( Messages.LOADING_COVERAGE_TASK_MSG, fileKeys.size() );
        // One parser is created here and reused for every file in the loop.
        final SAXParser parser = XMLUtil.createSAXParser();
        for( LocRefKey fileKey : fileKeys ) {
          loadFile( fileKey, _locationsReferences, coverageData, parser );
          // Ticking before the cancel check counts the key just loaded; cancelling stops before
          // the next key, not in the middle of a file.
          progressMonitor.tick();
          if( progressMonitor.isCanceled() ) {
            Logger.getLogger().debug( "Loading coverage is canceled." );
            break;
          }
        }
      } catch( ParserConfigurationException pce ) {
        Logger.getLogger().error( pce );
      } catch( SAXException saxe ) {
        Logger.getLogger().error( saxe );
      } catch( Exception exc ) {
        Logger.getLogger().error( "Error loading coverage results" );
        Logger.getLogger().error( exc );
      }
      // Returned even after a logged failure, so callers may get partial data with no error signal
      // beyond addFailedFile entries.
      return coverageData;
    } finally {
      meter.stop();
    }
  }

  /*
   *  (non-Javadoc)
   * @see com.ellelia.xtest.coverage.internal.storage.ICoverageDataStorage#createExporter(com.ellelia.xtest.coverage.internal.storage.ICoverageExportInfo)
   */
  @Override
  public XmlStorageExporter createExporter( ICoverageExportInfo exportInfo )
      throws CoverageException
  {
    // Chooses the exporter by report version; any value other than the two known versions ends in
    // CoverageException.
    String reportVersion = exportInfo.getReportVersion();
    if( ICoverageSessionManager.COVERAGE_REPORT_VER1.equals( reportVersion ) ) {
      return new XmlStorageExporterV1( this, exportInfo );
    } else if( ICoverageSessionManager.COVERAGE_REPORT_VER2.equals( reportVersion ) ) {
      return new XmlStorageExporterV2( this, exportInfo );
    } else {
      throw new CoverageException( "Failed to create coverage storage exporter. Unsupported report version: " + reportVersion );
    }
  }
  
  /*
   *  (non-Javadoc)
   * @see com.ellelia.xtest.coverage.internal.storage.IFileSystemBasedStorage#getTestCaseIds()
   */
  @Override
  public Collection<TestCaseIdentifier> getTestCaseIds() throws CoverageException
  {
    return _testsMetadata.getAllTestCaseIds();
  }

  /*
   *  (non-Javadoc)
   * @see com.ellelia.xtest.coverage.internal.storage.IFileSystemBasedStorage#getTestCaseIds(java.util.Collection)
   */
  @Override
  public Collection<TestCaseIdentifier> getTestCaseIds( Collection<LocRefKey> locRefKey )
      throws CoverageException
  {
    return _testsMetadata.getTestCaseIds( locRefKey );
  }

  /**
   * Load coverage from a file. 
   *  
   * @param fileKey file key 
   * @param locationReferences references used to find the stored locations
   * @param coverageData an instance of {@link ReadCoverageData}
   * @param parser a SAX parser
   * @throws SAXException when an unexpected error occurs
   */
  private void loadFile( LocRefKey fileKey, IModifiableLocationsReferences locationReferences, ReadCoverageData coverageData, SAXParser parser )
      throws SAXException
  {
    // Candidate files for the key are collected first, because the hash lookup may return several
    // files for one key.
    Collection<CoverageDataFile> dataFiles = new ArrayList<>();
    boolean metadataInitialized = isMetadataInitialized();
    // Once metadata is loaded, the key map is the source of truth and yields at most one file.
    if(metadataInitialized){
      CoverageDataFile dataFile = _storageFiles.get( fileKey );
      if(dataFile != null){
        dataFiles.add( dataFile );
      }
    }else{
      // Without metadata, files are found by coverage type id plus the location hash computed from
      // the location ref.
      String sCvgTypeId = fileKey.getCvgTypeId();
      int locationHash =  locationReferences.getLocationHashCode( fileKey.getLocationRef() );
      Collection<CoverageDataFile> newDataFiles = _cvgFilesManager.getStorageFiles( sCvgTypeId, locationHash );
      if ( newDataFiles != null ) {
        dataFiles.addAll( newDataFiles );  
      }
      // Shared references also know a legacy hash, so files named under the older hashing are
      // found and loaded too.
      if(locationReferences instanceof SharedLocationsReferences){
        int oldLocationHash =  ((SharedLocationsReferences)locationReferences).getLegacyLocationHashCode( fileKey.getLocationRef() );
        Collection<CoverageDataFile> oldDataFiles = _cvgFilesManager.getStorageFiles( sCvgTypeId, oldLocationHash );
        if ( oldDataFiles != null ) {
          dataFiles.addAll( oldDataFiles );  
        }  
      }
    }
    
    // A key with no files adds nothing to coverageData and is not recorded as failed.
    if( dataFiles.size() > 0 ) {
      for(CoverageDataFile dataFile : dataFiles){
        // The base check always passes; when a subclass rejects the key, the key's index entries
        // are dropped, the file is deleted and the key is reported as failed.
        if( verifyLoadCvg( fileKey ) ) {
          ReadLocation locationData = null;
          // Stored location data is only supplied when metadata is loaded; otherwise the reader
          // gets null.
          if(metadataInitialized){
            String sLocationRef = fileKey.getLocationRef();
            Properties storedLocation = locationReferences.getLocation( sLocationRef );
            if(storedLocation != null){
              locationData = new ReadLocation( sLocationRef, storedLocation );
            }
          }
          loadCoverage( fileKey, dataFile, coverageData, locationData, parser );
        } else {
          cvgFileRemoved( fileKey );
          dataFile.delete();
          coverageData.addFailedFile( fileKey );
        }
      }
    }
  }

  /**
   * Load coverage from a file. 
   *  
   * @param fileKey file key 
   * @param cvgDataFile file to load 
   * @param cvgData an instance of {@linkplain ReadCoverageData}
   * @param locationData the stored location data (or null)
   * @param parser a SAX parser
   */
  private void loadCoverage( 
      final LocRefKey fileKey, 
      final CoverageDataFile cvgDataFile,
      final ReadCoverageData cvgData, 
      final ReadLocation locationData,
      final SAXParser parser ) {
    // Parses one data file with a new reader and merges the result into the shared cvgData. Every
    // listed error is logged rather than thrown, so one unreadable file does not stop the
    // remaining keys.
    PerformanceMeter meter = CoverageProfiler.getMeter( CoverageXmlStorage.class, "getCoverageData.FILE" );
    meter.start();
    InputStream stream = null;
    try {
      stream = cvgDataFile.getInputStream();
      final CoverageReader coverageReader = createReader( _factoriesManager, fileKey );
      coverageReader.setLocationData( locationData );
      parser.parse( stream, coverageReader );
      // Reached only after a complete parse, so a file whose parse throws contributes nothing.
      coverageReader.getReadCoverageData( cvgData );
    } catch( SAXIncompatibleVersionException sive ) {
      Logger.getLogger().warn( sive.getMessage() );
    } catch( SAXInterruptException sie ) {
      Logger.getLogger().warn( sie.getMessage() );
    } catch( SAXException saxe ) {
      Logger.getLogger().error( saxe );
    } catch( FactoryConfigurationError fce ) {
      Logger.getLogger().error( fce );
    } catch( FileNotFoundException fnfe ) {
      Logger.getLogger().error( "Can't read file: " + cvgDataFile + " because " + fnfe.getMessage() );
    } catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
    } finally {
      // The stream is closed whether or not parsing succeeded; stream may still be null here if
      // getInputStream failed.
      IOUtils.close( stream );
      meter.stop();
    }
  }

  /*
   *  (non-Javadoc)
   * @see com.ellelia.xtest.coverage.internal.storage.ICoverageDataStorage#removeCoverage(java.util.Collection)
   */
  @Override
  public void removeCoverage( Collection<LocRefKey> fileKeys )
  {
    // Deletes every data file for each key, using the same lookup as loadFile: the key map when
    // metadata is loaded, and current or legacy hash otherwise.
    PerformanceMeter meter = CoverageProfiler.getMeter( CoverageXmlStorage.class, "removeCoverage" );
    meter.start();
    try {
      // Initialization is needed before the hash-based lookup below.
      _cvgFilesManager.initialize( null );
      for( LocRefKey fileKey : fileKeys ) {
        Collection<CoverageDataFile> dataFiles = new ArrayList<>();
        if(isMetadataInitialized()){
          CoverageDataFile dataFile = _storageFiles.get( fileKey );
          if(dataFile != null){
            dataFiles.add( dataFile );
          }
        } else {
          String sCvgTypeId = fileKey.getCvgTypeId();
          int locationHash =  _locationsReferences.getLocationHashCode( fileKey.getLocationRef() );
          Collection<CoverageDataFile> newDataFiles = _cvgFilesManager.getStorageFiles( sCvgTypeId, locationHash );
          if ( newDataFiles != null ) {
            dataFiles.addAll( newDataFiles );  
          }
          if(_locationsReferences instanceof SharedLocationsReferences){
            int oldLocationHash =  ((SharedLocationsReferences)_locationsReferences).getLegacyLocationHashCode( fileKey.getLocationRef() );
            Collection<CoverageDataFile> oldDataFiles = _cvgFilesManager.getStorageFiles( sCvgTypeId, oldLocationHash );
            if ( oldDataFiles != null ) {
              dataFiles.addAll( oldDataFiles );  
            }  
          }
        }
        if( dataFiles.size() > 0 ){
          for(CoverageDataFile dataFile : dataFiles){
            // Index entries for the key are cleared before each file is deleted; with several
            // files for one key this runs once per file.
            cvgFileRemoved( fileKey );
            dataFile.delete();
          }
        }
      }
    } catch( Exception exc ) {
      Logger.getLogger().error( "Error removing coverage files" );
      Logger.getLogger().error( exc );
    } finally {
      meter.stop();
    }
  }

  /*
   *  (non-Javadoc)
   * @see com.ellelia.xtest.coverage.internal.storage.ICoverageDataStorage#storeCoverage(com.ellelia.xtest.coverage.calculators.ICoverageCalculator, com.ellelia.xtest.coverage.LocationCoverageData, java.util.Set)
   */
  @Override
  public void storeCoverage( 
      final ICoverageCalculator calculator, 
      final LocationCoverageData coverageData,
      final Set<String> affectingSessions ) throws CoverageException
  {
    // Writes coverage for one location into its data file, creating or replacing the file as
    // needed and updating the indexes from the metadata the writer returns.
    PerformanceMeter meter = CoverageProfiler.getMeter( CoverageXmlStorage.class, "storeCoverage(ICoverageCalculator, ...)" );
    meter.start();
    try {
      // Ensures the key map reflects files already on disk before looking up the key; after the
      // first call this returns immediately.
      initializeStatistics();
      // Null data still triggers initialization but stores nothing.
      if(coverageData == null){
        return;
      }
      
      String sCvgTypeId = coverageData.getCvgTypeId();
      String sLocationRef = coverageData.getLocationRef();
      int locationHash = coverageData.getLocationHash();
      final List<IDynamicCoverageInfo> dynamicInfos = Arrays.asList(coverageData.getDynamicInfos());
      final List<IStaticCoverageInfo> staticInfos = Arrays.asList(coverageData.getStaticInfos());
      
      // Files are keyed by the pair of coverage type id and location ref.
      LocRefKey key = new LocRefKey( sCvgTypeId, sLocationRef );
      CoverageDataFile dataFile = _storageFiles.get( key );

      // Check if there are any coverage results to save
      if( !checkInfos( dynamicInfos, staticInfos, dataFile ) ) {
        return;
      }

      // if file exists but it's hash code is older than current, we have to delete it
      if (!CoverageStorageFactory.StorageVersion.V1.equals(getVersion()) && dataFile != null && !CoverageFilesManager.isDataFileNameUpToDate( dataFile, sCvgTypeId, locationHash ) ){
        _storageFiles.remove( key );
        dataFile.delete();
        dataFile = null;
      }
      // bNewFile tells cvgFileUpdate to register the file in the key map; reused files are already
      // there.
      boolean bNewFile = false;
      boolean bStoredSuccessfully = false;
      try{
        if( dataFile == null ) {
          dataFile = _cvgFilesManager.createDataFile( sCvgTypeId, locationHash );
          bNewFile = true;
        }
        // The key's already-stored session tags are extended with the newly affecting sessions.
        // When a set exists for the key, that same set is mutated in place.
        final Set<String> encodedSessionTags = getEncodedSessionTags( key, affectingSessions );
        final CoveredLocMetadata locMetadata = _cvgWriter.writeCoverage( calculator, coverageData, dataFile,  encodedSessionTags );
        // Set only after the writer returns, so the finally block deletes the file if writing
        // threw, whether it was new or existing.
        bStoredSuccessfully = true;
        // Replaces the key's test mappings and session tags with those in the metadata just
        // written.
        cvgFileUpdate( key, dataFile, locMetadata, bNewFile );
      } catch( final FactoryConfigurationError e ) {
        // Only FactoryConfigurationError is wrapped; other runtime failures propagate after the
        // finally cleanup.
        throw new CoverageException( e );
      }finally{
        if(!bStoredSuccessfully &&  dataFile != null ){
          dataFile.delete();
        }
      }
    } finally{
      meter.stop();
    }
  }

  @Override
  public void clearStorage() {
    // Deletes all files and clears every index, then resets both flags so the next access scans
    // the directory again.
    _cvgFilesManager.deleteAll();
    _storageFiles.clear();
    _testsMetadata.clear();
    _storageKeysToSessionTags.clear();
    _fileToMetadataMap.clear();
    _bStatisticsLoaded = false;
    _bMetadataLoaded = false;
  }
  
  /**
   * Returns a set of stored location refs keys.
   * @return Set of location refs keys.
   */
  @Override
  public Set<LocRefKey> getStoredLocationRefKeys() {
    // Goes through getStoredFiles so metadata is loaded first.
    return getStoredFiles().keySet();
  }
  
  /**
   * Returns a map of stored files
   * @return Map of: locationsRefKeys to data files.
   */
  public Map<LocRefKey, CoverageDataFile> getStoredFiles() {
    // The internal map itself is returned, so changes made by callers alter this storage's index.
    initializeMetadata();
    return _storageFiles;
  }
  
  /**
   * Returns records for given test id.
   * @return A collection of locations refs.
   */
  @Override
  public Collection<String> getLocationRefs( String sCvgTypeId, String sTestId ) {
    // The test id is encoded the same way as ids in stored metadata, and keys are then filtered by
    // coverage type. An unknown test id gives an empty set.
    initializeMetadata();
    Set<String> locRefs = new HashSet<String>();
    String sEncodedTestId = CvgXmlUtil.encodeAttrForMetadata( sTestId );
    Set<LocRefKey> storageKeys = _testsMetadata.getStorageKeys( sEncodedTestId );
    if(storageKeys != null){
      for(LocRefKey key : storageKeys){
        if( sCvgTypeId.equals( key.getCvgTypeId() )){
          locRefs.add( key.getLocationRef() );
        }
      }
      
    } 
    return locRefs;
  }
  
  /**
   * Returns a coverage factories manager.
   * 
   * @return the coverage factories manager.
   */
  public CoverageFactoriesManager getFactoriesManager() {
    return _factoriesManager;
  }


  @Override
  public boolean hasSessionTag(String sessionTag) {
    // Null or empty tags return false without loading metadata.
    if (UString.isEmpty(sessionTag)) {
      return false;
    }
    initializeMetadata();
    // Tags are stored encoded, as in getEncodedSessionTags, so the lookup value is encoded the
    // same way; every key's set is scanned.
    String encoded = CvgXmlUtil.encodeAttrForMetadata(sessionTag);
    for (Set<String> encodedSessions : _storageKeysToSessionTags.values()) {
      if (UCollection.isEmpty(encodedSessions)) {
        continue;
      }
      if (encodedSessions.contains(encoded)) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Checks if a data file for a specified location should be loaded or removed.
   * @param fileKey The data file key for which the load verification is done.
   * @return True if this storage can be loaded cleanly.
   */
  protected boolean verifyLoadCvg( LocRefKey fileKey )
  {
    // The base implementation accepts every key; subclasses override this to make loadFile and
    // processMetadata delete files they reject.
    return true;
  }
  
  /**
   * Returns true iff statistics are loaded.
   * @return True iff statistics are loaded.
   */
  public boolean isStatisticsInitialized() {
    return _bStatisticsLoaded;
  }
  
  /**
   * Returns true iff metadata are loaded.
   * @return True iff metadata are loaded.
   */
  public boolean isMetadataInitialized() {
    return _bMetadataLoaded;
  }

  /**
   * Initializes statistics for already saved coverage data files.
   */
  @Override
  public synchronized void initializeStatistics()
  {
    // Runs only once per storage, guarded by the flag and synchronized. Both flags are set in
    // finally, so a failure or cancel is not retried until clearStorage resets them.
    if( _bStatisticsLoaded )
    {
      return;
    }
    IProgressMonitor progressMonitor = EmptyProgressMonitor.getInstance();
    Logger.getLogger().debug( "Coverage initialization started." );
    final PerformanceMeter fullMeter =
        CoverageProfiler.getMeter( CoverageXmlStorage.class, "initializeStatistics" );
    fullMeter.start();
    try {
      // Every file the manager lists is scanned, one statistics read per file with a shared
      // parser.
      final List<CoverageDataFile> cvgFiles = _cvgFilesManager.getStorageFiles();
      progressMonitor.startTask( Messages.LOADING_COVERAGE_TASK_MSG, cvgFiles.size() );
      final SAXParser parser = XMLUtil.createSAXParser();

      for( final CoverageDataFile cvgFile : cvgFiles ) {
        final PerformanceMeter meter =
            CoverageProfiler.getMeter( CoverageXmlStorage.class, "initializeStatistics.FILE" );
        meter.start();
        try {
          // Metadata cached by an earlier initializeMetadata is reused. That file was already
          // registered, so it counts as valid without processing it again.
          CoveredLocMetadata metadata = _fileToMetadataMap.get( cvgFile );
          final CvgStatisticsReader reader = createStatisticsReader( _factoriesManager, metadata );
          final ReadCvgStatistics cvgStats = CvgXmlUtil.loadStatistics( cvgFile, reader, parser );
          
          boolean bHasValidMetadata = false;
          // Without cached metadata, the metadata read with the statistics is registered now. A
          // file with no statistics read is skipped without being registered or deleted.
          if(metadata == null){
            if(cvgStats != null) {
              metadata = cvgStats.getMetadata();
              bHasValidMetadata = processMetadata(cvgFile, metadata);
            }
          }else{
            bHasValidMetadata = true;
          }
          // The listener receives statistics only for files whose metadata was registered; the
          // type id and location come from the freshly read metadata.
          if( bHasValidMetadata && cvgStats != null ) {
            final CoveredLocMetadata cvgMetadata = cvgStats.getMetadata();
            String sCvgTypeId = cvgMetadata.getCvgTypeId();
            ReadLocation readLocation = cvgMetadata.getReadLocation();
            _initListener.readStatistics( sCvgTypeId, readLocation, cvgStats.getStatistics() );
          }
        } finally {
          meter.stop();
        }
        progressMonitor.tick();
        if( progressMonitor.isCanceled() ) {
          Logger.getLogger().debug( "Loading coverage is canceled." );
          break;
        }
      }
    }
    catch( Exception exc ) {
      Logger.getLogger().error( "Error loading coverage results: " + exc.getMessage() );
    } finally {
      Logger.getLogger().debug( "Loading coverage finished" );
      _bStatisticsLoaded = true;
      // A full statistics pass also registers metadata, so initializeMetadata becomes a no-op
      // after this.
      _bMetadataLoaded = true;
      fullMeter.stop();
      progressMonitor.endTask();
    }
  }


  @Override
  public synchronized void initializeMetadata(){
    // Registers metadata for every file without reading statistics, and caches it per file for a
    // later initializeStatistics. It does not set the statistics flag, so initializeStatistics
    // still runs later.
    if( _bMetadataLoaded )
    {
      return;
    }
    IProgressMonitor progressMonitor = EmptyProgressMonitor.getInstance();
    Logger.getLogger().debug( "Coverage initialization started." );
    final PerformanceMeter fullMeter =
        CoverageProfiler.getMeter( CoverageXmlStorage.class, "initializeMetadata" );
    fullMeter.start();
    try {
      final List<CoverageDataFile> cvgFiles = _cvgFilesManager.getStorageFiles();
      progressMonitor.startTask( Messages.LOADING_COVERAGE_TASK_MSG, cvgFiles.size() );
      final SAXParser parser = XMLUtil.createSAXParser();

      for( final CoverageDataFile cvgFile : cvgFiles ) {
        final PerformanceMeter meter =
            CoverageProfiler.getMeter( CoverageXmlStorage.class, "initializeMetadata.FILE" );
        meter.start();
        try {
          // A metadata-only reader is created per file, while the parser is shared.
          final CvgStatisticsReader reader = createStatisticsReader( _factoriesManager, true );
          final CoveredLocMetadata cvgMetadata = CvgXmlUtil.loadMetadata( cvgFile, reader, parser );
          
          // Only files accepted by processMetadata are cached; rejected files have already been
          // deleted.
          if(processMetadata(cvgFile, cvgMetadata)) {
            _fileToMetadataMap.put(cvgFile, cvgMetadata);
          }
        } finally {
          meter.stop();
        }
        progressMonitor.tick();
        if( progressMonitor.isCanceled() ) {
          Logger.getLogger().debug( "Loading coverage is canceled." );
          break;
        }
      }
    }
    catch( Exception exc ) {
      Logger.getLogger().error( "Error loading coverage results: " + exc.getMessage() );
    } finally {
      Logger.getLogger().debug( "Loading coverage finished" );
      _bMetadataLoaded = true;
      fullMeter.stop();
      progressMonitor.endTask();
    }
  }
  
  @Override
  public void flush() {
    _cvgFilesManager.flush( true );
  }
  
  /**
   * Registers one file under its key, taken from the type id and location ref in its metadata.
   * Missing metadata, a key rejected by verifyLoadCvg, or a key already registered causes the file
   * to be deleted. For example, if two files both carry type X for location L, the first one
   * scanned is kept and the second is deleted.
   */
  private boolean processMetadata(CoverageDataFile cvgFile, CoveredLocMetadata cvgMetadata){
    if(cvgMetadata == null){
      cvgFile.delete();
      return false;
    } 
    String sCvgTypeId = cvgMetadata.getCvgTypeId();
    ReadLocation readLocation = cvgMetadata.getReadLocation();
    LocRefKey key = new LocRefKey( sCvgTypeId, readLocation.getLocationRef() );
    if( !_storageFiles.containsKey( key ) ) {
      if( verifyLoadCvg( key ) ) {
        cvgFileUpdate( key, cvgFile, cvgMetadata, true );
        return true;
      } else {
        cvgFile.delete();
      }
    } else {
      Logger.getLogger().error( "Duplicated coverage data for single location." );
      cvgFile.delete();
    }
    return false;  
  }
  
  /**
   * Returns a list of sessions affected with last merge.
   * @return List of encoded session names.
   */
  private Set<String> getEncodedSessionTags( final LocRefKey storageKey, final Set<String> affectingSessions )
  {
    // Reuses the key's existing set when present, so earlier sessions are kept; a new key starts
    // empty.
    Set<String> encodedSessionTags = _storageKeysToSessionTags.get( storageKey );
    if( encodedSessionTags == null ) {
      encodedSessionTags = new HashSet<>();
    }
    
    // Each affecting session is encoded before adding, matching how hasSessionTag and stored
    // metadata compare tags.
    for( final String affectingSession : affectingSessions ) {
      String encoded = CvgXmlUtil.encodeAttrForMetadata(affectingSession);
      encodedSessionTags.add(encoded);
    }
    return encodedSessionTags;
  }
  
  /**
   * Updates coverage file for given LocReferenceKey
   * @param key   it's a location reference key
   * @param dataFile one of physical saves
   * @param locMetadata metadata from covered location
   * @param bNewFile   true if 'dataFile' is new, otherwise false
   */
  private void cvgFileUpdate( LocRefKey key, CoverageDataFile dataFile, CoveredLocMetadata locMetadata , boolean bNewFile )
  {
    // Only new files are put into the key map, replacing any previous entry for the key.
    if( bNewFile ) {
      _storageFiles.remove( key );
      _storageFiles.put( key, dataFile );
    }
    // Test mappings and session tags are always overwritten from the metadata, even for an
    // existing file.
    _testsMetadata.setTestMappings( key, locMetadata );
    _storageKeysToSessionTags.put( key, locMetadata.getAffectingSessions() );
    // Location properties come from the factories manager's references, not from
    // _locationsReferences.
    ILocationsReferences locationReferences = _factoriesManager.getLocationsReferences();
    Properties locationProperties = locationReferences.getLocation( key.getLocationRef() );
    dataFile.setLocationProperties( locationProperties );
  }
  
  private void cvgFileRemoved( LocRefKey key ) {
    // Only the key's index entries are dropped; deleting the file itself is left to the caller.
    _storageFiles.remove( key ); 
    _storageKeysToSessionTags.remove( key );
    _testsMetadata.cvgFileRemoved( key );
  }
  
  /**
   * Checks if there are any coverage data to store. Removes a data file if there are no
   * statistics to save.
   *
   * @param dynamicInfos Collection of dynamic coverage data.
   * @param staticInfos Collection of static coverage information.
   * @param dataFile The data file to delete if there are no coverage data (or null).
   * @return True if there are coverage data (dynamic or static).
   */
  private static boolean checkInfos(
      final List<IDynamicCoverageInfo> dynamicInfos,
      final List<IStaticCoverageInfo> staticInfos,
      final CoverageDataFile dataFile )
  {
    // Data counts as empty only when both lists are null or empty. For example, one dynamic info
    // and zero static infos returns true and keeps the file.
    if(( dynamicInfos == null || dynamicInfos.size() == 0 ) && (staticInfos == null || staticInfos.size() == 0 )) {
      if( dataFile != null ){
        dataFile.delete();
      }
      return false;
    }
    return true;
  }
  
}
