/*
 * Gathers static helpers for coverage: choosing the report version from preferences, sharing test
 * case identifiers through a weak cache, merging dynamic coverage data, building storage directory
 * paths, collecting static infos, detecting runtime coverables, labelling coverables, and
 * resolving location reference IDs. Reference resolution first reads an attribute on the coverage
 * info or its input. Failing that, it asks the location and source control post-processor
 * services, which two static proxies built at class load supply. A resolved ID is written back
 * onto the info, so the next call for the same info returns at the first check.
 */
package com.ellelia.xtest.coverage;

import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.ILocationDescriptor;
import com.ellelia.xtest.common.api.ILocationInfo;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.cache.ConcurrentReferenceMap;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.locations.ILocationSourceControlAttributes;
import com.ellelia.xtest.common.locations.ILocationsReferences;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.services.ParasoftServiceProxy;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.coverage.api.ICoverable;
import com.ellelia.xtest.coverage.api.ICoverableStructureHandler;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.api.ILocationCoverable;
import com.ellelia.xtest.coverage.api.IProjectMemberCoverable;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.infos.StaticCoverageInfo;
import com.ellelia.xtest.coverage.internal.CoverableStructureHandler;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.coverage.internal.CoverageProfiler;
import com.ellelia.xtest.coverage.internal.CoverageSessionManager;
import com.ellelia.xtest.coverage.internal.CoverageStatisticsManager;
import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.attributes.IResultAttributes;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/*
 * Static methods for coverage library.
 */
public final class CoverageUtil {

   /**
    * Private so the class cannot be instantiated; every member is static.
    */
   private CoverageUtil() {}

   /**
    * Returns the version of a report that has to be generated according to the context. If no provided, current version
    * is returned
    * 
    * @param context
    *        Provided context.
    * @return The version of the report.
    * @throws CoverageException
    *         Thrown when bad version was provided in the context.
    */
   public static String getReportVersion( IParasoftServiceContext context ) throws CoverageException {
      Properties prop = context.getPreferences();
      // A missing property, or one that is empty after trimming, falls through to
      // DEFAULT_REPORT_VERSION.
      String sVersion = prop.getProperty( "report.coverage.version" ); //$NON-NLS-1$
      if( sVersion != null ) {
         sVersion = sVersion.trim();
         if( sVersion.length() > 0 ) {
            try {
               // Matching uses exact, case-sensitive equals on the trimmed text, so the only
               // values accepted are the two known version constants; any other non-blank value
               // throws.
               if( !ICoverageSessionManager.COVERAGE_REPORT_VER1.equals( sVersion )
                  && !ICoverageSessionManager.COVERAGE_REPORT_VER2.equals( sVersion ) ) {
                  throw new CoverageException( "Unrecognized coverage report version provided in context: " + sVersion ); //$NON-NLS-1$
               }

               return sVersion;
            }
            catch( NumberFormatException nfe ) {
               throw new CoverageException( "Unrecognized coverage report version provided in context: " + sVersion ); //$NON-NLS-1$
            }
         }
      }

      // The default is COVERAGE_REPORT_VER2.
      return DEFAULT_REPORT_VERSION;
   }

   /**
    * Builds a fresh identifier only to look it up in the shared cache, so equal identifiers come
    * back as one shared instance.
    */
   public static TestCaseIdentifier getWeakTestCaseIdentifier( String sTestId, String sTestCaseId, String sProps ) {
      TestCaseIdentifier toCheck = new TestCaseIdentifier( sTestId, sTestCaseId, sProps );
      return getWeakTestCaseIdentifier( toCheck );
   }

   /**
    * The lookup depends on TestCaseIdentifier equality. On a miss, a copy built from weakly
    * interned strings is stored as both key and value, and later equal lookups return that copy.
    * Because the map is weak on both sides, an entry can disappear once no caller holds the
    * instance, and the next lookup then builds a new one.
    */
   public static TestCaseIdentifier getWeakTestCaseIdentifier( TestCaseIdentifier tcId ) {
      TestCaseIdentifier fromCache = TEST_CASE_ID_CACHE.get( tcId );
      if( fromCache != null ) {
         return fromCache;
      }
      tcId = new TestCaseIdentifier( UString.weakIntern( tcId.getTestId() ), UString.weakIntern( tcId
         .getTestCaseId() ), UString.weakIntern( tcId.getTestProperties() ) );
      TEST_CASE_ID_CACHE.put( tcId, tcId );
      return tcId;
   }

   /**
    * A null id list means no filtering and defers to the single-argument overload. An empty list
    * matches nothing and gives an empty set. Data shared by several test cases is kept once,
    * because results go into a HashSet.
    */
   public static Set<CoverageDynamicData> getCoveredElementsData( IDynamicCoverageInfo dynamicInfo,
                                                                  List<TestCaseIdentifier> testCaseIds ) {
      if( testCaseIds == null ) {
         return getCoveredElementsData( dynamicInfo );
      }
      Set<CoverageDynamicData> elementsData = new HashSet<>();
      Map<TestCaseIdentifier, Collection<CoverageDynamicData>> resultsMap = dynamicInfo.getResultsMap();
      for( Iterator<Map.Entry<TestCaseIdentifier, Collection<CoverageDynamicData>>> itEntries = resultsMap.entrySet()
         .iterator(); itEntries.hasNext(); ) {
         Map.Entry<TestCaseIdentifier, Collection<CoverageDynamicData>> entry = itEntries.next();
         TestCaseIdentifier tcIdentifier = entry.getKey();
         // List.contains is a linear scan, so the cost grows with the number of map entries times
         // the number of requested ids.
         if( !testCaseIds.contains( tcIdentifier ) ) {
            continue;
         }
         Collection<CoverageDynamicData> data = entry.getValue();
         elementsData.addAll( data );
      }
      return elementsData;
   }

   /**
    * Unions the data of every test case in the results map, with no filtering.
    */
   public static Set<CoverageDynamicData> getCoveredElementsData( IDynamicCoverageInfo dynamicInfo ) {
      Set<CoverageDynamicData> elementsData = new HashSet<>();
      Map<TestCaseIdentifier, Collection<CoverageDynamicData>> resultsMap = dynamicInfo.getResultsMap();
      for( Iterator<Collection<CoverageDynamicData>> itValues = resultsMap.values().iterator(); itValues.hasNext(); ) {
         Collection<CoverageDynamicData> data = itValues.next();
         elementsData.addAll( data );
      }
      return elementsData;
   }

   /**
    * Only the concrete CoverableStructureHandler can map a coverage info to its coverable. Any
    * other handler is logged as an error and gives null.
    */
   public static ILocationCoverable findCoverable( ICoverableStructureHandler structureHandler, ICoverageInfo cvgInfo ) {
      if( !( structureHandler instanceof CoverableStructureHandler ) ) {
         Logger.getLogger().error( "Instance of CoverableStructureHandler expected." );
         return null;
      }

      return ( (CoverableStructureHandler)structureHandler ).getCoverable( cvgInfo );
   }

   /**
    * A new SimpleDateFormat is made on each call, since that class is not thread-safe. The pattern
    * has millisecond resolution, so two calls in the same millisecond return the same id.
    */
   public static String generateTemporarySessionId() {
      SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd_HH-mm-ss-SSS" );
      return DEFAULT_SESSION_PREFIX + format.format( new Date() );
   }

   /**
    * Returns the coverage storage directory to store coverage 
    * 
    * @param context
    *        Service context.
    * @param sessionId
    *        Session identifier.
    * @param storageDirectoryName
    *        Name of the coverage directory inside of the local storage dir.
    *            
    * @return Coverage session directory.
    */
   public static File getStorageDir( IParasoftServiceContext context, String sessionId, String storageDirectoryName ){
      // The result is localStorage/storageDirectoryName/sessionDir, where sessionDir is the
      // session id with invalid file name characters replaced and then trimmed. Nothing is created
      // on disk.
      File localStorageDir = FileUtil.getLocalStorageDir( context );
      File coverageDir = new File( localStorageDir, storageDirectoryName );
      
      String sessionDirName = FileUtil.replaceInvalidFileNameChars( sessionId );
      return new File( coverageDir, sessionDirName.trim() );
   }

   /**
    * Returns all directories inside of the local storage dir that are associated with coverage. The
    * directories are filtered by {@link CoverageStorageFactory.StorageVersion#directoryName}.
    * 
    * @param context
    *        Service context.
    * @return List of coverage directories.
    */
   public static List<File> getAllStorageDirs( IParasoftServiceContext context ) {
      // Versions with a null directoryName are skipped. listFiles returns null when the directory
      // is missing or is not a directory, so such versions add nothing. Only subdirectories are
      // collected; plain files are ignored.
      File localStorageDir = FileUtil.getLocalStorageDir( context );

      List<File> result = new ArrayList<File>();
      
      for( CoverageStorageFactory.StorageVersion v : CoverageStorageFactory.StorageVersion.values() ) {
         if( v.directoryName != null ) {
            File coverageDir = new File( localStorageDir, v.directoryName );
            File[] files = coverageDir.listFiles();
            if( files != null ) {
               for( File file : files ) {
                  if( file.isDirectory() ) {
                     result.add( file );
                  }
               }
            }
         }
      }
      return result;
   }

   /**
    * The manager must be a CoverageSessionManager, because the cast throws ClassCastException for
    * any other implementation.
    */
   public static List<IStaticCoverageInfo> getStaticInfos( ICoverageSessionManager manager,
                                                           List<ILocationDescriptor> locations, String sCoverageType ) {
      CoverageStatisticsManager statsManager = ( (CoverageSessionManager)manager ).getCoverageStatisticsManager();
      return getStaticInfos( statsManager, locations, sCoverageType );
   }

   /**
    * For each descriptor, the location reference is resolved and the data of the requested
    * coverage type is fetched. Locations without data are skipped, and the result keeps the order
    * of the input list.
    */
   public static List<IStaticCoverageInfo> getStaticInfos( ICoverageManager manager,
                                                           List<ILocationDescriptor> locations, String sCoverageType ) {
      List<IStaticCoverageInfo> allStaticInfos = new ArrayList<IStaticCoverageInfo>();
      for( ILocationDescriptor locationDescriptor : locations ) {
         String locationRef = manager.getLocationRef( locationDescriptor );
         LocationCoverageData cvgData = manager.getCoverageData( locationRef, sCoverageType );
         if( cvgData != null ) {
            for( IStaticCoverageInfo info : cvgData.getStaticInfos() ) {
               allStaticInfos.add( info );
            }
         }
      }
      return allStaticInfos;
   }

   /**
    * Logs current content of coverage profiler and resets it.
    */
   public static void logAndResetProfiler() {
      CoverageProfiler.logAndReset();
   }

   /**
    * Returns performance meter that may be used to do measurement of coverage related task.
    * 
    * @param extClass
    *        the class the meter belongs to.
    * @param sMeterId
    *        id of the meter
    * @return the meter
    */
   public static PerformanceMeter getMeter( Class<?> extClass, String sMeterId ) {
      return CoverageProfiler.getMeter( extClass, sMeterId );
   }

   /**
    * Returns value of RUNTIME attribute of given coverable.
    * 
    * @param coverable the coverable to check.
    * @return <code>true</code> when RUNTIME attribute of given coverable is set to true otherwise <code>false</code>.
    */
   public static boolean isRuntime( ICoverable coverable ) {
      // A location coverable is runtime only when its "runtime" attribute is present and
      // Boolean.parseBoolean accepts it, which means a case-insensitive "true". For example,
      // "TRUE" counts, but "yes" does not. A null location info is logged and gives false.
      if( coverable instanceof ILocationCoverable ) {
         ILocationInfo info = ((ILocationCoverable)coverable).getLocationInfo();
         if (info == null) {
            Logger.getLogger().error("Failed to get location info from ILocationCoverable because of null location info."); //$NON-NLS-1$
            return false;
         }
         String runtimeTag = ((ILocationCoverable)coverable).getLocationInfo().getAttribute( "runtime" ); //$NON-NLS-1$
         if( runtimeTag != null && Boolean.parseBoolean( runtimeTag )) {
            return true;
         }
         else {
            return false;
         }
      } else {
         // A project member coverable implemented as AbstractCoverable is runtime when any
         // descendant is. The children are searched depth-first, stopping at the first match.
         // Every other kind of coverable gives false.
         boolean isRuntime = false;
         if( coverable instanceof IProjectMemberCoverable ) {
            if( coverable instanceof CoverableStructureHandler.AbstractCoverable ) {
               List<CoverableStructureHandler.AbstractCoverable> children = ( (CoverableStructureHandler.AbstractCoverable)coverable ).getChildren();
               for( ICoverable childCoverable : children ) {
                  // Because the loop returns as soon as the flag becomes true, the flag is always
                  // false at the start of each pass, and the |= acts as a plain assignment.
                  isRuntime |= isRuntime( childCoverable );
                  if( isRuntime ) {
                     return isRuntime;
                  }
               }
            }
         }
         return isRuntime;
      }     
   }

   ////////////////////////////////////////////////////////
   ///////////////// Location referencing /////////////////
   ////////////////////////////////////////////////////////
   private static ParasoftServiceProxy<IResultPostProcessorService> _locationProcessorProxy;
   /**
    * Both proxies look up a result post-processor service by its "post.processor.id" property: one
    * selects the locations processor, the other the source control processor. Because they are
    * built in the static initializer, they are created once per class load, and getService may
    * return null when no matching service is available.
    */
   private static ParasoftServiceProxy<IResultPostProcessorService> _scontrolProcessorProxy;

   static {
      _locationProcessorProxy = new ParasoftServiceProxy<IResultPostProcessorService>( IResultPostProcessorService.class,
         null, ServiceUtil.createPropertyFilter( "post.processor.id", //$NON-NLS-1$
            "LocationsProcessor" ) ); //$NON-NLS-1$

      _scontrolProcessorProxy = new ParasoftServiceProxy<IResultPostProcessorService>( IResultPostProcessorService.class,
         null, ServiceUtil.createPropertyFilter( "post.processor.id", //$NON-NLS-1$
            "SourceControlProcessor" ) ); //$NON-NLS-1$
   }

   /**
    * Resolution goes in this order: the info's own attribute, the attribute of an attributed
    * input, a lookup that adds a new mapping if none exists, then post-processing followed by a
    * second such lookup. A non-null result is stored on the info.
    */
   public static String getLocationReference( ICoverageInfo cvgInfo, ILocationsReferences locationReferences,
                                              IParasoftServiceContext context ) {
      String sRefId = cvgInfo.getAttribute( ICoverageConstants.COVERAGE_LOCATION_REFERENCE_ATTR_NAME );
      if( sRefId != null ) {
         return sRefId;
      }

      ITestableInput input = cvgInfo.getInput();
      if( input instanceof IAttributedTestableInput ) {
         sRefId = ( (IAttributedTestableInput)input ).getAttribute( ICoverageConstants.COVERAGE_LOCATION_REFERENCE_ATTR_NAME );
         if( sRefId != null ) {
            return sRefId;
         }
      }

      // Try to get imported reference Id
      sRefId = getLocationReference( cvgInfo, locationReferences, true );

      // Attempt to get the referenceId
      if( sRefId == null && process( cvgInfo, context ) ) {
         // Processing only runs after the first lookup failed, and it returns false when the
         // context is of the wrong type or the location service is absent; in either case no
         // second lookup happens.
         sRefId = getLocationReference( cvgInfo, locationReferences, true );
      }

      if( sRefId != null ) {
         // The resolved ID is cached as an attribute on the info, so later calls return at the
         // first check without running the processors again.
         cvgInfo.addAttribute( ICoverageConstants.COVERAGE_LOCATION_REFERENCE_ATTR_NAME, sRefId );
      }
      return sRefId;
   }

   /**
    * Unlike the coverage info overload, this one never adds a mapping. After the input's attribute
    * is checked, the input is wrapped in a temporary StaticCoverageInfo with no items and
    * processed. Null is returned unless locationReferences already holds a reference, and nothing
    * is stored back on the input.
    */
   public static String getLocationReference( ITestableInput input, ILocationsReferences locationReferences,
                                              IParasoftServiceContext context ) {
      if( input instanceof IAttributedTestableInput ) {
         String sRefId = ( (IAttributedTestableInput)input ).getAttribute( ICoverageConstants.COVERAGE_LOCATION_REFERENCE_ATTR_NAME );
         if( sRefId != null ) {
            return sRefId;
         }
      }

      ICoverageInfo cvgInfo = new StaticCoverageInfo( input, null, Collections.emptyList(), null );
      if( !process( cvgInfo, context ) ) {
         return null;
      }

      return getLocationReference( cvgInfo, locationReferences, false );
   }

   /**
    * For a location coverable, the label is the item name when an item exists, and otherwise the
    * location name.
    */
   public static String getDefaultLabel( ICoverable coverable ) {
      if( coverable instanceof ILocationCoverable ) {
         ILocationCoverable locationCoverable = (ILocationCoverable)coverable;
         CoverableItem item = locationCoverable.getItem();
         if( item != null ) {
            return item.getName();
         }
         // Provide location name
         return locationCoverable.getLocationName();
      }
      else if( coverable instanceof IProjectMemberCoverable ) {
         IProjectMemberCoverable projMemberCoverable = (IProjectMemberCoverable)coverable;
         String sPath = projMemberCoverable.getProjectRelativePath();
         if( sPath != null ) {
            // Keeps the text after the last '/': for example, "src/a/B.java" gives "B.java", while
            // a path without a slash is returned whole. A null path falls back to the project
            // name.
            int idx = sPath.lastIndexOf( "/" ); //$NON-NLS-1$
            if( idx < 0 ) {
               return sPath;
            }
            return sPath.substring( idx + 1 );
         }
         return projMemberCoverable.getProjectName();
      }

      // Coverables of any other type are logged and labelled null.
      Logger.getLogger().error( "Coverable of unrecognized type received." ); //$NON-NLS-1$
      return null;
   }

   /**
    * Get reference ID from cvgInfo
    * 
    * @param cvgInfo
    * @param locationReferences
    * @param addIfNotPresent
    *        Specify whether to add a new mapping to the locationReferences or not
    * @return
    */
   private static String getLocationReference( ICoverageInfo cvgInfo, ILocationsReferences locationReferences,
                                               boolean addIfNotPresent ) {
      // Null when the location processor service is unavailable or adapts the info to nothing; in
      // that case no reference can be looked up or created.
      ILocationAttributes locationAttrs = getLocationAttributes( cvgInfo );

      if( locationAttrs == null ) {
         return null;
      }

      // This may be null when no source control service is available or the result is not under
      // version control; the lookup then relies on location attributes alone.
      ILocationSourceControlAttributes locationSCAttrs = getLocationSourceControlAttributes( cvgInfo );

      // When adding is not allowed, the existence check runs first, so getReferenceId is only
      // reached for a mapping that is already present.
      if( !addIfNotPresent && !LocationUtil.hasReferenceId( locationAttrs, locationSCAttrs, locationReferences ) ) {
         return null;
      }

      return LocationUtil.getReferenceId( locationAttrs, locationSCAttrs, locationReferences );
   }

   /**
    * Wraps the single info in a list, attaches the location processor, and, when it is available,
    * chains the source control processor over that output. Returns true even when no source
    * control processor exists.
    */
   private static boolean process( ICoverageInfo cvgInfo, IParasoftServiceContext context ) {
      if( !( context instanceof IResultsServiceContext ) ) {
         Logger.getLogger()
            .warnTrace( "Instance of IResultsServiceContext expected, but call with context: " + context ); //$NON-NLS-1$
         return false;
      }

      IResultsServiceContext resContext = (IResultsServiceContext)context;

      IResultPostProcessorService locProcessor = _locationProcessorProxy.getService();
      if( locProcessor == null ) {
         return false;
      }

      List<IResult> results = new ArrayList<IResult>();
      results.add( cvgInfo );

      Iterable<IResult> resultsIter;
      resultsIter = locProcessor.attachProcessor( results, resContext, null );

      IResultPostProcessorService scProcessor = _scontrolProcessorProxy.getService();
      if( scProcessor != null ) {
         resultsIter = scProcessor.attachProcessor( resultsIter, resContext, null );
      }

      // Pulling the first element drives the attached processors over the one result; the returned
      // element itself is discarded. This must happen before the adapt calls in the attribute
      // helpers read the computed attributes.
      resultsIter.iterator().next(); // try to process results

      return true;
   }

   /**
    * Get the location attributes from an attributed result. The getAttributes method of
    * ILocationAttributes performs location matching, finding location on disk that match the test
    * object.
    * 
    * @param result
    *        Attributed result for which the attributes are requested
    * @return Location attributes for the attributed result
    */
   private static ILocationAttributes getLocationAttributes( IAttributedResult result ) {
      IResultPostProcessorService service = _locationProcessorProxy.getService();
      // The adapted result is cast directly to ILocationAttributes, so the locations processor is
      // expected to adapt to that type.
      return (service != null) ? (ILocationAttributes)service.adapt( result ) : null;
   }

   /**
    * Get the source control attributes for the given attributed result. The getAttributes method
    * of ILocationSourceControlAttributes performs matching to locations under version control. If
    * the matched location is under version control, attributes for this location are returned.
    * 
    * @param result
    *        Attributed result for which the attributes are requested
    * @return Source control attributes for the attributed result; null is returned if the result is
    *         not under version control.
    */
   private static ILocationSourceControlAttributes getLocationSourceControlAttributes( IAttributedResult result ) {
      IResultPostProcessorService processor = _scontrolProcessorProxy.getService();
      if( processor != null ) {
         // Attributes of any other type are treated the same as a missing service, and null is
         // returned.
         IResultAttributes attrs = processor.adapt( result );
         if( attrs instanceof ILocationSourceControlAttributes ) {
            return (ILocationSourceControlAttributes)attrs;
         }
      }

      return null;
   }

   /**
    * Default coverage report version.
    */
   public static final String DEFAULT_REPORT_VERSION = ICoverageSessionManager.COVERAGE_REPORT_VER2;

   /**
    * Prefix of the default session id.
    */
   private static final String DEFAULT_SESSION_PREFIX = "session_"; //$NON-NLS-1$

   
   /**
    * Maps each canonical identifier to itself, with weak keys and weak values. It is public, so
    * any caller can read or fill it directly, bypassing the interning in
    * getWeakTestCaseIdentifier.
    */
   public static final ConcurrentReferenceMap<TestCaseIdentifier, TestCaseIdentifier> TEST_CASE_ID_CACHE =
      new ConcurrentReferenceMap<>( ConcurrentReferenceMap.WEAK, ConcurrentReferenceMap.WEAK );
}
