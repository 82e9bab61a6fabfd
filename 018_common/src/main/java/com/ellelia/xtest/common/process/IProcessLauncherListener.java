/*
 * Callbacks for when a process starts and when it completes with its exit value.
 */
package com.ellelia.xtest.common.process;

public interface IProcessLauncherListener {

  public void processStarted();

  public void processCompleted( int exitValue );
}
