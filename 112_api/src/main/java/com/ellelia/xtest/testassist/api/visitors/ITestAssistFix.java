/*
 * Describes a fix by label and group ID and hands out its work as a runnable tied to a monitor,
 * which takes state changes and counts of applied sub-fixes.
 */
package com.ellelia.xtest.testassist.api.visitors;

import com.ellelia.xtest.common.api.progress.IRunnableWithProgress;

public interface ITestAssistFix {

  public enum FixState {
    Ready( true ),
    Completed( false ),
    Canceled( true ),
    Failed( false );

    private FixState( boolean enable ) {
      _enabled = enable;
    }

    private boolean _enabled;

    /**
     * True for Ready and Canceled and false for Completed and Failed, as each constant sets it.
     */
    public boolean getEnabled() {
      return _enabled;
    }
  }

  public interface IFixStateMonitor {
    public void fixStateChanged( FixState state, String... stateInfo );

    public void subFixesApplied( int number );

    public boolean isAutomaticallyApplying();
  }

  public String getLabel();

  public IRunnableWithProgress getImplementation( IFixStateMonitor fixStateMonitor );

  public String getGroupId();
}
