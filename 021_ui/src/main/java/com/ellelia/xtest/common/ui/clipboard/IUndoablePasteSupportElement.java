package com.ellelia.xtest.common.ui.clipboard;

/**
 * Interface for elements which can undo apply operations on contents.
 */
public interface IUndoablePasteSupportElement
  extends IClipboardPasteSupportElement {
  
  /**
   * Undoes any data applications done by call to applyContents method. 
   * The reference to this data is returned from by this method call.
   * @param appliedData Data which was returned from call to <code>applyContents()</code> 
   * or null if it was not successfully applied.
   * @return True if action was successful.
   */
  public boolean undoApply( Object appliedData );

}
