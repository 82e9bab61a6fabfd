/*
 * Pairs baseline coverage storage files with target storage files that share a location reference
 * id, keeping only pairs whose location file hash differs. All baseline files must be added before
 * any target file. addTargetStorageFile looks up the baseline entry by reference id and silently
 * skips targets with no matching baseline entry. It also skips targets for which hasReferenceId is
 * false. Results are read back through the baseline-to-target map.
 */
package com.ellelia.xtest.testimpact;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.locations.SharedLocationsReferences;
import com.ellelia.xtest.coverage.xml.CoverageDataFile;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ModifiedStorageLocations {
  
   protected final SharedLocationsReferences _locationReferences = new SharedLocationsReferences( true );  // NOSONAR 
   
   /**
    * Keyed by location reference id. Each value pairs the baseline storage file with that
    * location's file hash, which is later compared against the target hash.
    */
   protected final Map<String, Pair<CoverageDataFile, Long>> _baselineStorageData = new HashMap<>();

   /**
    * Maps a baseline file to its target file, only for locations present in both whose hashes
    * differ. getModifiedBaseLineStorageFiles returns a live view of its keys.
    */
   protected final Map<CoverageDataFile, CoverageDataFile> _storagesMapping = new HashMap<>(); 
   
   
   
   public Collection<CoverageDataFile> getModifiedBaseLineStorageFiles(){
      return _storagesMapping.keySet();
   }
   
   
   public CoverageDataFile getMatchedTargetStorageFile( CoverageDataFile baselineReport ) {
      return _storagesMapping.get( baselineReport );
   }
   
   
   public Iterable<Path> getUnmatchedBaseLineStorageFiles() {
      return null;
   }


   public void addBaselineStorageFile( Properties location, CoverageDataFile baselineStorageFile ) {
      String refId = _locationReferences.getReferenceId( location );
      
      // The first file wins: a second baseline file for the same reference id is logged and
      // dropped.
      if( _baselineStorageData.containsKey( refId ) )
      { 
         // this should never happen
         Logger.getLogger().warn( "Multiple files for single location in baseline storage spotted." );
      }
      else {
         Long locationHash = LocationUtil.getFileHash( location );
         _baselineStorageData.put( refId, new Pair<>( baselineStorageFile, locationHash ) );
      }
   }


   public void addTargetStorageFile( Properties targetLocation, CoverageDataFile targetStorageFile ) {
      if( !_locationReferences.hasReferenceId( targetLocation ) )
      {
         return;
      }
      
      String   refId      = _locationReferences.getReferenceId( targetLocation );
      Long     targetHash = LocationUtil.getFileHash( targetLocation );
      
      Pair<CoverageDataFile, Long> baselineReportLocData = _baselineStorageData.get( refId );
      
      //baselineReportLocData == null means that the location is new. 
      if( baselineReportLocData != null ) {
         Long  baselineHash =      baselineReportLocData.getSecond();
         // If UObject.equals reports the hashes equal, nothing is recorded. For example, hash 42
         // on both sides leaves the map untouched, while 42 against 43 maps the baseline file to
         // the target file.
         if ( UObject.equals( baselineHash, targetHash )) {
            //the storage files are identical. 
            return;
         }
         else {
            //the file has been modified, add to modified storages map
            CoverageDataFile baselineStorageFileSource =  baselineReportLocData.getFirst();
            // put replaces any earlier target for the same baseline file, so the last target added
            // for a location wins.
            _storagesMapping.put( baselineStorageFileSource, targetStorageFile );
         }
      }
      
      
   }
   
}
