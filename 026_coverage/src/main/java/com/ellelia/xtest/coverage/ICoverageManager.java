package com.ellelia.xtest.coverage;

import com.ellelia.xtest.common.api.ILocationDescriptor;
import com.ellelia.xtest.common.api.ILocationInfo;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.coverage.api.ICoverable;
import com.ellelia.xtest.coverage.api.ICoverableStructureHandler;
import com.ellelia.xtest.coverage.api.ICoverageImportSummary;
import com.ellelia.xtest.coverage.api.ICoverageTypeDescription;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.internal.markers.ICoverageMessageProvider;
import com.ellelia.xtest.coverage.internal.storage.IStatsInitListener;
import com.ellelia.xtest.coverage.internal.xml.CoverageFactoriesManager;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Properties;

/**
 * Gives coverage data and location references for one session; also receives statistics
 * initialization callbacks.
 */
public interface ICoverageManager extends IStatsInitListener {
   String getSessionId();  
   
   CoverageFactoriesManager getFactoriesManager();

   IModifiableLocationsReferences getLocationsReferences();

   /**
    * Returns reference to the location. The newly created reference is returned of existing one
    * where duplicated location is found.
    * 
    * @param locationDescriptor
    *        location to make reference from its location info.
    * @return found or newly created location reference.
    */
   String getLocationRef( ILocationDescriptor locationDescriptor );

   /**
    * Input-based variant of the location reference lookup.
    */
   String getLocationRef( ITestableInput input );

   /**
    * Returns coverage type description for given type.
    * 
    * @param sCoverageType
    *        the type of the coverage. It must be one of the supported coverage types.
    * @return coverage type description.
    */
   ICoverageTypeDescription getCoverageTypeDescription( String sCoverageType );

   /**
    * Returns structure handler for given coverage type.
    * 
    * @param sCoverageType
    *        the type of the coverage. It must be one of the supported coverage types.
    * @return structure handler for given coverage type.
    */
   ICoverableStructureHandler getStructureHandler( String sCoverageType );

   /**
    * Returns message provider for given coverage type.
    * 
    * @param sCoverageType
    *        the type of the coverage. It must be one of the supported coverage types.
    * @return marker provider for given coverage type.
    */
   ICoverageMessageProvider getMessageProvider( String sCoverageType );

   /**
    * Check if only loaded coverage file into this session contains any coverage information (static info or dynamic info), if any
    * coverage info exists, then the coverage result is imported.
    * 
    * @return True if coverage result exists.
    */
   boolean containsCoverageInfo();

   /**
    * Check if coverage file contains any coverage info for specified coverage type.
    * 
    * @param sCoverageType
    *        specified coverage type.
    * @return True when type exists otherwise false.
    */
   boolean containsCoverageInfo( String sCoverageType );

   /**
    * Clear already loaded coverage collection, only for coverage manager in session mode.
    */
   void clear();
   
   /**
    * Register coverage data for all location descriptors.
    * 
    * @param cvgInfos
    *        list of coverage datas to register.
    */
   void addCoverageInfos( List<ICoverageInfo> cvgInfos );

   /**
    * Returns coverage static information for given coverable resource.
    * 
    * @param sCoverageType
    *        type of the coverage for static information
    * @param resource
    *        the coverable resource
    * @return coverage static information
    */
   IStaticCoverageInfo getStaticInfo( String sCoverageType, ICoverable resource );

   /**
    * Returns coverage dynamic information for given coverable resource.
    * 
    * @param sCoverageType
    *        type of the coverage for dynamic information
    * @param resource
    *        the coverable resource
    * @return coverable dynamic information
    */
   IDynamicCoverageInfo getDynamicInfo( String sCoverageType, ICoverable resource );

   /**
    * Get list of static coverage coverable objects for given coverage type.
    * 
    * @param sCoverageType
    *        coverage type.
    * @return list of static coverage coverables.
    */
   List<ICoverable> getAllStaticInfoCoverables( String sCoverageType );

   /**
    * Imports coverage from a URL and returns a summary of the import.
    */
   ICoverageImportSummary importCoverage( URL file, IProgressMonitor monitor );

   ICoverageImportSummary importCoverage( final InputStream io, IProgressMonitor monitor );

   void exportCoverage( URL file, String sFormat, Properties properties, IProgressMonitor monitor );

   /**
    * Returns the coverage data for one location reference and coverage type; callers treat null as
    * no data.
    */
   LocationCoverageData getCoverageData( String locationRef, String sCoverageType );

   /**
    * Returns locations for a reference id as covered by one test case.
    */
   List<ILocationInfo> getLocations( String sLocationReferenceId, TestCaseIdentifier testCaseId );

}
