package com.ellelia.xtest.coverage;

import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;

/**
 * Adds storage and import operations to the session manager.
 */
public interface ICoverageSessionManagerExt extends ICoverageSessionManager {

   /**
    * Gives the session's location references, which can be modified.
    */
   IModifiableLocationsReferences getLocationReferences();

   /**
    * Removes coverage of the given session from storage.
    * 
    * @param sessionId session to delete.
    */
   void removeCoverage( String sessionId );

   /**
    * Creates the coverage importer to the underlying coverage session manager.
    * @return new instance of the {@link CoverageImporter}.
    */
   CoverageImporter createCoverageImporter();

   /**
    * Disables storage monitoring. Note that disabling it may result that big number of collected
    * coverage data can occupy a large amount of the JVM memory.
    */
   void disableStorageMonitor();

   /**
    * Synchronously write all coverage data from the cache to the corresponding storage.
    * @param flushResultContainers when true also flush result container.
    */
   void flush( boolean flushResultContainers );
}
