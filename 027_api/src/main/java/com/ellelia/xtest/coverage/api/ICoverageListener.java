package com.ellelia.xtest.coverage.api;

import com.ellelia.xtest.common.api.ILocationInfo;

import java.util.List;

/**
 * Listens to the changes of the coverage of a session.
 */
public interface ICoverageListener {

  /**
   * Called when an import of coverage starts.
   */
  public void importStarted();

  /**
   * Called when the coverage of the given coverables has been computed.
   */
  public void processingFinished( List<ICoverable> coverables );

  /**
   * Called when a location was replaced by another one.
   */
  public void locationChanged( ILocationInfo original, ILocationInfo updated );

  /**
   * Called when an import of coverage ends.
   */
  public void importFinished();

}
