package com.ellelia.xtest.common.nativecode;

/**
 * Utility useful when we want to set up environment per task - on multiple set requests and restore at the end.
 */
public interface IEnvironmentSwitcher {

  /**
   * Set up environment variables.
   * @param asEnv likely <code>{'EXECUTE_DEBUG=break_on_overflow=12', ...}</code>
   */
  public void switchEnvironment( final String[] asEnv ) throws NativeCodeException;


  /**
   * Restore environment to the state established at construction.
   */
  public void restoreEnvironment() throws NativeCodeException;

}
