package com.ellelia.xtest.common.ui.dnd;

import com.ellelia.xtest.common.ui.clipboard.IClipboard;

/**
 * Base class which gives clipboard support for drag-n-drop operations.
 */
abstract class AbstractSelectionDNDSupport {

  /**
   * Clipboard which is used to store objects.
   */
  protected IClipboard _clipboard = null;
  
  /**
   * Creates support instance.
   * @param clipboard Clipboard which is to be used as internal drag-n-drop clipboard.
   */
  protected AbstractSelectionDNDSupport( IClipboard clipboard ) {
    // Drag and drop support must share the same clipboard instance, or the data written at drag
    // start will not be visible at drop.
    _clipboard = clipboard;
  }
  
  
  /**
   * Copy <code>data</code> into clipboard.
   */
  protected void copyToClipboard( Object data ) {
    // Each copy stores a single object under the local-selection type and replaces whatever the
    // clipboard held before.
    _clipboard.setContents( new Object[] { data }, new int[] { IClipboard.LOCAL_SELECTION_CONTENT } );
  }
  
  /**
   * Returns content from clipboard.
   */
  protected Object getFromClipboard() {
    // Returns null when nothing has been dragged into the clipboard.
    return _clipboard.getContents( IClipboard.LOCAL_SELECTION_CONTENT );
  }
  
}
