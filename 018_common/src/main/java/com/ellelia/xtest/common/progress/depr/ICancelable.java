package com.ellelia.xtest.common.progress.depr;

/**
 * Registered through addCancelListener, and cancel() is called when that monitor is canceled.
 */
public interface ICancelable {

  /** An empty array of this interface objects */
  public final static ICancelable[] EMPTY = new ICancelable[ 0 ];

  /** Cancel whatever this thing does */
  abstract public void cancel();

}
