package com.ellelia.xtest.results.factory;

/**
 * Manages the available result factories.
 */
public interface IResultFactoriesManager {

  /**
   * Gets all known result factories.
   */
  IResultFactory[] getAllResultFactories();

  /**
   * Gets result factories for the given owner.
   * @param sOwnerId the ID of the owner
   * @return result factories for the owner
   */
  IResultFactory[] getResultFactories( String sOwnerId );

}
