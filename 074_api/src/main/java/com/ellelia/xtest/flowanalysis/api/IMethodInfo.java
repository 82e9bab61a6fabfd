package com.ellelia.xtest.flowanalysis.api;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCfg;

import java.io.Serializable;

/**
 * Provides information about a method: its CFGs, parameter reassignments and complexity.
 */
public interface IMethodInfo extends Serializable {

  /**
   * Provides the created method CFGs or empty array if information is not available. Returns empty
   * array by default.
   * 
   * @return created method CFGs or empty array if information is not available.
   */
  public IMethodCfg[] getCfgs();

  /**
   * May be empty when no information is available, as in EmptyMethodInfo.
   */
  public ICfgIdentifier[] getCfgIdentifiers();
  
  /**
   * Tells whether this method info represents regular information.
   * 
   * @return {@code true} when method info is regular.
   */
  public boolean isRegular();
  
  /**
   * May be null, as in EmptyMethodInfo, so callers must check before indexing.
   */
  public boolean[] getParametersReassigningInformation();
  
  /**
   * Returns the method code complexity; by default maximum value.
   * 
   * @return the method code complexity; by default maximum value.
   */
  public int getComplexity();

}
