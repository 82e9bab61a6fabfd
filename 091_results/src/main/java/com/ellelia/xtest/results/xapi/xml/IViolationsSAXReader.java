package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.results.api.IViolation;

import org.xml.sax.ContentHandler;

/**
 * Reader for a whole violations stream. SAX events are fed in, and violations are pulled out one
 * at a time until getNextViolation returns null.
 */
public interface IViolationsSAXReader extends ContentHandler {

  /**
   * Returns next violation read in this reader, or <code>null</code> if there are no more violations left.
   */
  public IViolation getNextViolation();

  /** Returns list of missing locations (as string representation). */
  public String[] getMissingLocations();

  /**
   * Sets if all resources referenced by locations should be checked with hash when reading this model.
   */
  public void setResourceHashVerifification( boolean checkResource );

  /**
   * Sets the reader used to read locations.
   * @param reader reader to be used for reading locations
   */
  public void setLocations( IResultLocationsReader reader );

  /**
   * Returns information about each violation, parent violation and coverage data being currently imported.
   * Function can return <code>null</code> meaning that no data is currently parsed within this importer.
   * @return info about current item
   */
  public String[] getMessages();

  /**
   * Sets reference to parent SAX reader if this reader is a part of a composed reader. Otherwise the parent reader should
   * be set to <code>null</code> value.
   * @param parentReader reference to super SAX reader.
   */
  public void setParentReader( IParentViolationsReader parentReader );

}
