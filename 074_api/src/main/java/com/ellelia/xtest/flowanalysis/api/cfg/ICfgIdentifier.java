package com.ellelia.xtest.flowanalysis.api.cfg;

import java.io.Serializable;

/**
 * Unique ID of CFG.
 */
public interface ICfgIdentifier extends Serializable {
  /**
   * Shared zero-length array, so callers can return it instead of null.
   */
  public static final ICfgIdentifier[] EMPTY = new ICfgIdentifier[0];
  
  /**
   * Fully qualified method name.
   * @return fully qualified method name
   */
  public String getMethodIdentifier();
  
  /**
   * Graph version.
   * @return graph version
   */
  public String getVersion();
  
  /**
   * Number of elements in control flow graph this identifier 
   * represents.
   * @return number of elements in control flow graph this identifier 
   * represents
   */
  public int getNumOfElements();
}
