/*
 * A shared, do-nothing monitor reached through INSTANCE. Every report is dropped, isCanceled is
 * always false, and adding or removing a cancel listener returns false without ever calling the
 * listener.
 */
package com.ellelia.xtest.common.progress.depr;

@Deprecated
public final class EmptyProgressMonitor implements IParasoftProgressMonitor {

  /** Constructs a new instance */
  private EmptyProgressMonitor() {}

  public boolean addCancelListener( ICancelable listener ) { return false; }

  public void beginTask( final String name, final int totalWork ) {}

  public void done() {}

  public boolean isCanceled() { return false; }

  public boolean removeCancelListener( ICancelable listener ) { return false; }

  /**
   * Ignoring the cancel request is what keeps isCanceled false even after a caller tries to
   * cancel.
   */
  public void setCanceled( final boolean value ) {}

  public void setTaskName( final String name ) {}

  public void subTask( final String name ) {}

  public void worked( final int work ) {}

  public void internalWorked( final double work ) {}

  public void detailSubTask( final String name ) {}

  public final static EmptyProgressMonitor INSTANCE = new EmptyProgressMonitor();
}
