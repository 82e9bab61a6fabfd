package com.ellelia.jtest.common.api;

import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Internal API exposing useful utilities provided by Jtest
 */
public interface IJtestApplicationService extends IParasoftService {

  /**
   * Identifies the host environment the tool runs in.
   */
  public enum EIDEType {
    Eclipse,
    IntelliJ,
    NetBeans;
  }
  
  public EIDEType getIDEType();
  
}
