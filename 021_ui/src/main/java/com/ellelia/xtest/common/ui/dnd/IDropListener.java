package com.ellelia.xtest.common.ui.dnd;

import com.ellelia.xtest.common.ui.clipboard.IClipboardPasteSupportElement;

/**
 * Interface for listeners which need to be notified about the drop operation.
 */
public interface IDropListener {
  
  /**
   * Method is called when drop operation ends successfully.
   * @param pasteElement The target of drop operation where dragged data 
   * was dropped.
   * @param droppedObject Object which is returned when paste was successfully 
   * applied. Can be treated as dropped image. Should not be <code>null</code>.
   */
  public void dropFinished( IClipboardPasteSupportElement pasteElement, Object droppedObject );
  
  /**
   * Called when drop operation was undone.
   * @param pasteElement The target of drop operation.
   */
  public void dropUndone( IClipboardPasteSupportElement pasteElement );
  
}
