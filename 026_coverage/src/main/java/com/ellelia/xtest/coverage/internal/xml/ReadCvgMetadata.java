/*
 * Holds metadata gathered while reading stored coverage: the coverage type id, read location, test
 * ids, the storage version and coverage type version, and the affecting sessions. All fields are
 * assigned once in the package-private constructor, so only code in this package can create one.
 */
package com.ellelia.xtest.coverage.internal.xml;

import java.util.Set;

/**
 * Coverage metadata used to update global families in database during read data.
 *
 */
public class ReadCvgMetadata {

  private final String _sCvgTypeId;
  private final ReadLocation _readLocation;
  private final Set<String> _testIds;
  private final String _sVersion;
  private final String _sCvgTypeVersion;
  private final Set<String> _affectingSessions;

  /**
   * No argument is checked. Both sets are kept by reference, so later changes the caller makes to
   * them show through the getters.
   */
  ReadCvgMetadata( String sCvgTypeId, ReadLocation readLocation, Set<String> testIds, String sVersion, String sCvgTypeVersion, Set<String> affectingSessions ) {
    _sCvgTypeId = sCvgTypeId;
    _readLocation = readLocation;
    _testIds = testIds;
    _sVersion = sVersion;
    _sCvgTypeVersion = sCvgTypeVersion;
    _affectingSessions = affectingSessions;
  }

  public String getCvgTypeId() {
    return _sCvgTypeId;
  }

  public ReadLocation getReadLocation() {
    return _readLocation;
  }

  /**
   * Returns the same set that was passed as testIds.
   */
  public Set<String> getEncodedTestIds() {
    return _testIds;
  }

  public String getVersion() {
    return _sVersion;
  }
  
  public String getCvgTypeVersion() {
    return _sCvgTypeVersion;
  }
  
  public Set<String> getAffectingSessions() {
    return _affectingSessions;
  }
}
