package com.ellelia.xtest.common.progress.depr;

/** Interface to fines customize certain aspects of a standard progress monitor cancelable dialog */
public interface IProgressMonitorCancelableDialog {

  /**
   * Replaces the label shown on the dialog's cancel button.
   */
  public abstract void setCancelButtonText( String label );

}
