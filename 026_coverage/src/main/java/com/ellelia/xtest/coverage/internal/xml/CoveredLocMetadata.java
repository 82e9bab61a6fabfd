package com.ellelia.xtest.coverage.internal.xml;

import java.util.Set;

/**
 * Metadata for the aggregated coverage xml file.
 */
public class CoveredLocMetadata {

    /**
     * @param sCvgTypeId
     * @param readLocation location object
     * @param affectingSessions
     */
  protected CoveredLocMetadata( String sCvgTypeId, ReadLocation readLocation,
      Set<String> affectingSessions ) {
    // All three values are stored as given, with no copy or null check.
    _sCvgTypeId = sCvgTypeId;
    _readLocation = readLocation;
    _affectingSessions = affectingSessions;
  }
  
    /**
     * @return unique coverage type id
     */
    public String getCvgTypeId() {
        return _sCvgTypeId;
    }

    /**
     * @return reference of the testable location that was covered
     */
    public ReadLocation getReadLocation() {
        return _readLocation;
    }

    /**
     * @return set of affecting sessions
     */
    public Set<String> getAffectingSessions() {
        // The set is returned as stored, so changes by a caller are seen by every holder of this
        // metadata.
        return _affectingSessions;
    }

    private final String _sCvgTypeId;
    private final ReadLocation _readLocation;
    private final Set<String> _affectingSessions;
}
