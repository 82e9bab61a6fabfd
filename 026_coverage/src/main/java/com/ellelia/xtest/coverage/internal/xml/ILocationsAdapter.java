/*
 * Translates location and repository references read from a stored coverage file into references
 * of the current locations registry. An implementation is first given the repositories and the
 * locations from readers. It is then asked, one original location reference at a time, for the
 * adapted location, a merge strategy and the references it matched.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.locations.LocationsReader;
import com.ellelia.xtest.common.locations.RepositoriesReader;
import com.ellelia.xtest.coverage.internal.xml.MatchedLocation.MergeStrategy;

import java.util.Collection;
import java.util.Map;

import org.xml.sax.SAXException;

public interface ILocationsAdapter {
  public void processRepositories(RepositoriesReader repositoriesReader) throws SAXException;
  
  public void processLocations(LocationsReader locationsReader) throws SAXException;
  
  public Map<String, String> getRepositoriesMapping();
  
  public boolean shouldSkip(String originalLocRef);
  
  public AdaptedLocationData getAdaptedLocation(String originalLocRef) throws SAXException;
  
  public String getOriginalFileHash(ITestableInput input);
  
  /**
   * Result of getAdaptedLocation: the location as now held in the registry, how stored data should
   * be merged into it, and the registry references that were matched. The constructor is
   * package-private, so only this package builds it.
   */
  public class AdaptedLocationData {
    public final ReadLocation adaptedLocation;
    public final MergeStrategy mergeStrategy;
    public final Collection<String> matchedLocationRefs;
    
    AdaptedLocationData(ReadLocation adaptedLocation, MergeStrategy mergeStrategy,
            Collection<String> matchedLocationRefs) {
      this.adaptedLocation = adaptedLocation;
      this.mergeStrategy = mergeStrategy;
      this.matchedLocationRefs = matchedLocationRefs;
    }
  }
}
