package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.clipboard.IClipboardPasteSupportElement;

/**
 * Listener in the form of an observer that is called for every pasted object.
 */
public interface IPasteListener {
  /**
   * Method that is called for every object that has been pasted.
   *
   * @param pastedObject_ Object that has been pasted. Cannot be <code>null</code>.
   * @param data_ Input data used during operation.
   */
  void objectPasted( IClipboardPasteSupportElement pastedObject_, Object data_);

  /**
   * Method that is called for every object which paste has been undone.
   *
   * @param obj_ Object for which paste operation has been undone. Cannot be <code>null</code>.
   * @param data_ Input data used during operation.
   */
  void pasteUndone( IClipboardPasteSupportElement obj_, Object data_);
}
