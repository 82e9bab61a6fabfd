package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.results.api.ITrafficDetails;

/**
 * Interface for classes that store reference information about traffic data and generate references for traffic
 * details.
 */
public interface ITrafficReferences
{

  /**
   * Generates and stores reference information for an traffic details object.
   * @return the reference id for the traffic object
   */
  String getReferenceId( ITrafficDetails traffic );

  /**
   * Returns <code>true</code> if the given traffic data was previously obtained from
   * <code>getReferenceId()</code>.
   */
  boolean hasTraffic( ITrafficDetails traffic );

}
