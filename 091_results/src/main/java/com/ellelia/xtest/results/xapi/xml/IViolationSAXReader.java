package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.results.api.IViolation;

/**
 * Reader for a single violation. isUrgent, getUrgentLevels and the modification-info variant of
 * getReadViolation let locations be repaired when classes changed after analysis.
 */
public interface IViolationSAXReader extends IResultSAXReader {

  /** Returns violation built with the data read by this reader. */
  public IViolation getReadViolation();

  /** Returns violation built with the data read by this reader, using the supplied modification info. */
  public IViolation getReadViolation(IViolationModificationInfo modification);

  /** Returns <code>true</code> if classes were modified (e.g., instrumented) after static analysis. */
  public boolean isUrgent();

  /** Returns analyzer identifier. */
  public String getAnalyzerId();

  /** Returns location levels that need to be repaired. */
  public int[] getUrgentLevels();

  /**
   * Sets the reader used to read locations.
   * @param reader reader to be used for reading locations
   */
  public void setLocations( IResultLocationsReader reader );

  /**
   * Sets the reader used to write original suppression data and suppression-related tags.
   */
  public void setSuppressions( SuppressionAttributesReader reader );

  /** Returns errors when reading locations. */
  public String[] getMissingLocations();
  
  /**
   * @return original author name which detected the violation. If none is found, returns null.
   */
  public String getOriginalAuthor();
  
}
