package com.ellelia.xtest.common;

/**
 * Interface for tool specific extension modules.
 */
public interface IToolSpecificExtensionModule
{

  /**
   * Returns the ID of the corresponding tool specific extension module.
   * 
   * @return ID of the corresponding extension module.
   */
  String getToolSpecificExtensionModuleId();
  
  /**
   * Disposes this extension module.
   */
  void dispose();

}
