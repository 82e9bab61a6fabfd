package com.ellelia.xtest.common.ui;

/**
 * Define method which all Parasoft modules should implement.
 */
public abstract class ParasoftModule {

  /**
   * Subclasses should keep initializeModule and finalizeModule paired, because the repository
   * calls them on register and unregister.
   */
  protected ParasoftModule() {}

  /**
   * Initialize module.
   */
  public abstract void initializeModule();

  /**
   * Finalize module.
   */
  public abstract void finalizeModule();

  /**
   * @return parasoft module identifier.
   */
  public abstract ParasoftModuleIdentifier getIdentifier();
}
