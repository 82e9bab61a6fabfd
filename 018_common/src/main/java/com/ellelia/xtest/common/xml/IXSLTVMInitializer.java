package com.ellelia.xtest.common.xml;

import java.util.Properties;

/**
 * Implementation of this interface is meant to configure
 * XSLT VM environment specific properties.
 */
public interface IXSLTVMInitializer
{

  /**
   * Initializes XSLT VM using given initializer parameters.
   * 
   * @param initParams property container with custom initializer parameters
   */
  void initialize(Properties initParams);
  
  /**
   * Appends initialization parameters.
   * 
   * @param initParams property container with custom initializer parameters
   */
  void addInitParams(Properties initParams);
  
}
