package com.ellelia.xtest.common.process;

/**
 * Process launcher.
 *
 */
public interface IProcessLauncher {

  /**
   * Launches a new process.
   * 
   * @return Process wrapper that starts process.
   * @throws Exception When launching process fails.
   */
  public IParasoftProcess launch( Object[] param ) throws Exception;

  /**
   * Listeners are told when a launched process starts and when it completes.
   */
  public void addLauncherListener( IProcessLauncherListener listener );

  public void removeLauncherListener( IProcessLauncherListener listener );

}
