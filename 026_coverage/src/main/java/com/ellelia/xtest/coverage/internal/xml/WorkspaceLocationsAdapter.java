/*
 * Adapts locations from a coverage file to the current workspace by asking IWorkspaceInfoProvider
 * for a matching input for each stored location. Each reference is sorted into adapted, not
 * matched or skipped. processLocations has to run before getAdaptedLocation, shouldSkip and
 * getOriginalFileHash, because those only read the maps it fills. Repository references pass
 * through unchanged.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.locations.LocationsException;
import com.ellelia.xtest.common.locations.LocationsReader;
import com.ellelia.xtest.common.locations.RepositoriesReader;
import com.ellelia.xtest.coverage.IWorkspaceInfoProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Converts locations read from coverage file to locations that are valid in the current workspace.
 * When processing locations, the workspace information is used to find the current workspace location that matches the location from the coverage data file.  If a match is found, the current workspace location is used in the adapted location.
 */
public class WorkspaceLocationsAdapter implements ILocationsAdapter {

  private final IWorkspaceInfoProvider _workspaceInfo;
  private final Map<String,String> _repositoriesMapping;
  /**
   * Keyed by the original location reference from the coverage file.
   */
  private final Map<String,ReadLocation> _adaptedLocations;
  private final Set<String> _notMatched;
  private final Set<String> _skipped;
  private final Set<String> _modified;
  /**
   * Hash recorded in the coverage file for each matched workspace input, stored as a decimal
   * string.
   */
  private final Map<ITestableInput,String> _originalFileHashes;

  WorkspaceLocationsAdapter( IWorkspaceInfoProvider workspaceInfo )
  {
    _workspaceInfo = workspaceInfo;
    _repositoriesMapping = new HashMap<>();
    _adaptedLocations = new HashMap<>();
    _notMatched = new HashSet<>();
    _skipped = new HashSet<>();
    _modified = new HashSet<>();
    _originalFileHashes = new HashMap<>();
  }

  @Override
  public void processRepositories( RepositoriesReader repositoriesReader ) throws SAXException
  {
    Map<String,Properties> repositoriesProps = repositoriesReader.getRepositoriesProperties();

    for( String repositoryRef : repositoriesProps.keySet() ) {
      // Identity mapping: each repository reference maps to itself.
      _repositoriesMapping.put( repositoryRef, repositoryRef );
    }
  }

  @Override
  public void processLocations( LocationsReader locationsReader ) throws SAXException
  {
    Set<String> originalLocRefs = locationsReader.getLocationRefs();
    
    IWorkspaceInfoProvider.Status status;
    try {
      for( String originalLocRef : originalLocRefs ) {
        final Properties storedLocation = locationsReader.getStoredLocation( originalLocRef );
        if( storedLocation == null ) {
          throw new SAXException( "Failed to get location data for reference id " + originalLocRef );
        }
        // Read before matching so that the provider can compare it with the current workspace
        // file.
        final long originalFileHash = LocationUtil.getFileHash(storedLocation);
        // adapting file path for local workspace
        ITestableInput adaptedInput = _workspaceInfo.matchLocation(storedLocation);
        if(adaptedInput == null){
          _notMatched.add( originalLocRef );
        }else{
          // Written before the status check, so skipped inputs keep their hash as well.
          _originalFileHashes.put(adaptedInput, Long.toString(originalFileHash));
          status = _workspaceInfo.getLocationStatus( adaptedInput, originalFileHash );
  
          // @formatter:off
          switch( status ){
            // OutdatedImport keeps the location but marks it modified. For OutdatedNotImport,
            // continue moves the for loop to the next reference, so no adapted entry is stored.
            // Every other status is adapted as it is.
            case OutdatedImport: _modified.add( originalLocRef ); break;
            case OutdatedNotImport: _skipped.add( originalLocRef ); continue;
            default:
          }
          // @formatter:on
          _adaptedLocations.put(originalLocRef, new ReadLocation(null, adaptedInput, originalFileHash));
        }
      }
    }
    catch( LocationsException le ) {
      // LocationsException is rethrown wrapped in SAXException, the only checked exception this
      // method declares.
      throw new SAXException(le);
    }
  }

  @Override
  public Map<String,String> getRepositoriesMapping()
  {
    return _repositoriesMapping;
  }

  @Override
  public ILocationsAdapter.AdaptedLocationData getAdaptedLocation( String reportLocationRef ) throws SAXException
  {
    ReadLocation location = _adaptedLocations.get(reportLocationRef);
    if(location == null){
      return null;
    }
    // Workspace-adapted locations always use STATIC_DATA_SHOULD_MATCH with a single reference;
    // unknown, unmatched and skipped references yield null.
    return new AdaptedLocationData(location, MatchedLocation.MergeStrategy.STATIC_DATA_SHOULD_MATCH, Collections.singletonList( location.getLocationRef()));
  }

  @Override
  public boolean shouldSkip( String originalLocRef )
  {
    // Unmatched references and OutdatedNotImport ones are skipped, while OutdatedImport ones are
    // not.
    return _notMatched.contains( originalLocRef ) || _skipped.contains( originalLocRef );
  }
  
  @Override
  public String getOriginalFileHash( ITestableInput input )
  {
    // null when the input was never matched.
    return _originalFileHashes.get(input);
  }
}
