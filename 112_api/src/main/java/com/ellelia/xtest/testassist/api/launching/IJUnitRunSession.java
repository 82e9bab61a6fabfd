/*
 * Tracks a JUnit run session's lifecycle through paired mark and query methods for started,
 * finished, timed-out and cannot-be-executed states.
 */
package com.ellelia.xtest.testassist.api.launching;

public interface IJUnitRunSession {
  public boolean isUtaEnabled();

  public void stop();

  public void setCannotBeExecuted();

  public boolean cannotBeExecuted();

  public void markAsStarted();

  public boolean isStarted();

  public void markAsFinished();

  public boolean isFinished();

  public void markAsTimedOut();

  public boolean isTimedOut();

  public boolean isTerminated();
}
