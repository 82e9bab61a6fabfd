package com.ellelia.xtest.common.nativecode;

/**
 * Utility useful when we want to set up environment per task - on multiple set requests and restore at the end.
 */
public class EnvironmentSwitcher implements IEnvironmentSwitcher {

  /** Initial state of environment, to restore on request. */
  private final String[] _asOriginalEnvironment;


  /**
   * @throws NativeCodeException
   *           if native part cannot be loaded on remote machine
   */
  public EnvironmentSwitcher() throws NativeCodeException {
    // The snapshot is taken once, here, so a later restore returns to the environment as it was
    // when this object was built, not when switching started.
    _asOriginalEnvironment = NativeEnvironment.getEnvironment();
  }


  /**
   * Set up environment variables.
   * @param asEnv likely <code>{'EXECUTE_DEBUG=break_on_overflow=12', ...}</code>
   */
  public void switchEnvironment( final String[] asEnv ) throws NativeCodeException {
    // Only variables named in asEnv are set; variables absent from asEnv keep their current
    // values.
    NativeEnvironment.forceEnvironment( asEnv );
  }


  /**
   * Restore environment to the state established at construction.
   */
  public void restoreEnvironment() throws NativeCodeException {
    // Variables added by a switch and absent from the snapshot are not removed by this restore.
    NativeEnvironment.forceEnvironment( _asOriginalEnvironment );
  }

}
