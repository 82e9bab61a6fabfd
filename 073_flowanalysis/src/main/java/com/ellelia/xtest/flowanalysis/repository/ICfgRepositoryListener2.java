package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.language.api.IModelUnit;

/**
 * ICfgRepositoryListener version two with additional {@link #onGeneralFailure(IModelUnit, String, String[], String)}
 * method.
 */
public interface ICfgRepositoryListener2 extends ICfgRepositoryListener {

  /**
   * Invoked when CFG retrieving failed, with additional failure details.
   * 
   * @param errorRefIds references to related errors
   * @param checkerId checker id
   */
  void onGeneralFailure( IModelUnit modelUnit, String sParseError, String[] errorRefIds, String checkerId );
}
