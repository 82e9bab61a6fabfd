package com.ellelia.xtest.common.ui.clipboard;

/**
 * Interface for objects which are able to return clipboard objects.
 */
public interface IClipboardProvider {
  
  /**
   * Returns clipboard.
   * @return The clipboard. Can be null in cases where no clipboard is provided.
   */
  public IClipboard getClipboard();
  
}
