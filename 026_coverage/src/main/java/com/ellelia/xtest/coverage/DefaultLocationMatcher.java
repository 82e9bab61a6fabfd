/*
 * Indexes known locations by their projId, resProjPath and uri properties, recording for each its
 * reference id and whether it came from static coverage data. A lookup then reports a match only
 * when the queried location and the stored one differ in origin, so one can replace the other.
 * Both the map and lookups rely on the same comparator, which ignores every other property.
 */
package com.ellelia.xtest.coverage;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.common.collections.MapWithComparator;
import com.ellelia.xtest.common.containers.GenericPair;
import com.ellelia.xtest.common.locations.ILocationsReferences;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class DefaultLocationMatcher implements ICoverageLocationMatcher {

  /**
   * Pairs of location references and {@code true} if location comes from static coverage
   * data or {@code false} if it is a regular location.
   */
  private final Map<Properties, GenericPair<String, Boolean>> _locations;

  public DefaultLocationMatcher(ILocationsReferences locReferences) {
    IObjectComparator<Properties> locationComparator = createLocationComparator();
    // Keys use the comparator's equality rather than Properties.equals, so two locations that
    // share the three identifying properties count as one; by the Map contract, a later duplicate
    // replaces the earlier entry.
    _locations = MapWithComparator.createHashMap(0, locationComparator);
    Set<Properties> storedLocations = locReferences.getLocations();
    for (Properties location : storedLocations) {
      String refId = locReferences.getReferenceId(location);
      String sRepositoryRef = location.getProperty("repRef"); //$NON-NLS-1$
      // Only the presence of repRef marks static coverage data; its value is never read.
      boolean bSCData = sRepositoryRef != null;
      _locations.put(location, new GenericPair<String, Boolean>(refId, bSCData));
    }
  }

  /**
   * Returns a null reference with no override when the location is unknown or both sides have the
   * same origin. A static query over a stored regular entry yields the stored id with override
   * true. The reverse yields the id with override false.
   */
  public MatchResult findMatchingLocation(Properties location) {
    GenericPair<String, Boolean> data = _locations.get(location);
    if (data == null) {
      return new MatchResult(null, false);
    }
    String sRepositoryRef = location.getProperty("repRef"); //$NON-NLS-1$
    boolean bSCData = sRepositoryRef != null;
    if (bSCData && !data.getSecond()) {
      return new MatchResult(data.getFirst(), true);
    }
    if (!bSCData && data.getSecond()) {
      return new MatchResult(data.getFirst(), false);
    }
    return new MatchResult(null, false);
  }

  /**
   * The constructor calls this before storing any entry, so an override must not depend on
   * subclass fields.
   */
  protected IObjectComparator<Properties> createLocationComparator() {
    return new LocationComparator();
  }

  private static final class LocationComparator implements IObjectComparator<Properties> {

    public boolean equals(Properties firstLocation, Properties secondLocation) {
      return DefaultLocationMatcher.equals(firstLocation, secondLocation);
    }

    public int hashCode(Properties location) {
      return DefaultLocationMatcher.hashCode(location);
    }
  }

  private static boolean equals(Properties firstProperties, Properties secondProperties) {
    String sFirstProjId = firstProperties.getProperty("projId"); //$NON-NLS-1$
    if (!UObject.equals(sFirstProjId, secondProperties.getProperty("projId"))) { //$NON-NLS-1$
      return false;
    }

    if (!UObject.equals(firstProperties.getProperty("resProjPath"), //$NON-NLS-1$
                        secondProperties.getProperty("resProjPath"))) { //$NON-NLS-1$
      return false;
    }

    if (!UObject.equals(firstProperties.getProperty("uri"), //$NON-NLS-1$
                        secondProperties.getProperty("uri"))) { //$NON-NLS-1$
      return false;
    }

    return true;
  }

  /**
   * resProjPath counts only when projId is present. Equal locations share both values, so this
   * stays consistent with equals.
   */
  private static int hashCode(Properties storedProperties) {
    int hash = 1;
    
    String sProjectId = storedProperties.getProperty("projId"); //$NON-NLS-1$
    if (sProjectId != null) {
      hash = 31 * hash + sProjectId.hashCode();
      String sResProjRelatPath = storedProperties.getProperty("resProjPath"); //$NON-NLS-1$
      if (sResProjRelatPath != null) {
        hash = 31 * hash + sResProjRelatPath.hashCode();
      }
    }
    
    String sUri = storedProperties.getProperty("uri"); //$NON-NLS-1$
    if (sUri != null) {
      hash = 31 * hash + sUri.hashCode();
    }
    
    return hash;
  }

}
