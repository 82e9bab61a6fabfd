package com.ellelia.xtest.services.api;

/**
 * 
 * A container that exposes basic information about a controller.
 * 
 */
public interface IControllerInfo {

  /**
   * Name of the controller.
   */
  String getName();

  /**
   * Identifier of the controller.
   */
  String getId();

  /**
   * Version of the controller.
   */
  String getVersion();
}
