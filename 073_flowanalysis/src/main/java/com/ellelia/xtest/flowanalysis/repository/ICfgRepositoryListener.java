package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.language.api.IModelUnit;

/**
 * Listener for CfgRepository events.
 */
public interface ICfgRepositoryListener {

  /**
   * Invoked as soon as CFG retrieving is about to start.
   */
  public void onStart( IModelUnit modelUnit );

  /**
   * Invoked as soon as CFG has been found and retrieved successfully.
   */
  public void onSuccess( IModelUnit modelUnit );

  /**
   * Invoked as soon as CFG retrieving failed.
   * 
   * @param sParseError
   *          If not null, it contains a message describing failure cause.
   */
  public void onFailure( IModelUnit modelUnit, String sParseError );

  /**
   * Invoked as soon as processing of the specified model unit is skipped.
   */
  public void onSkip( IModelUnit modelUnit );
}
