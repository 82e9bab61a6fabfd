package com.ellelia.xtest.services.api;

/**
 * 
 * A container that exposes basic information about a controller that contains a display name.
 * 
 */
public interface INamedControllerInfo extends IControllerInfo {

  /**
   * Gets the display name of the controller.
   */
  String getDisplayName();
}
