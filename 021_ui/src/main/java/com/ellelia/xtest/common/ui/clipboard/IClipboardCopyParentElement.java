package com.ellelia.xtest.common.ui.clipboard;

/**
 * Interface for elements which support copying to clipboard of their direct children.
 * Uses method from <code>IClipboardCopySupportElement</code> to get content 
 * for each element.
 */
public interface IClipboardCopyParentElement {
  
  /**
   * Returns array of clipboard copy elements held 
   * by implementing element.
   */
  public IClipboardCopySupportElement[] getClipboardElements();
  
}
