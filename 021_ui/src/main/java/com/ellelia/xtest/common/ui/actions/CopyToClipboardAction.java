package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.clipboard.IClipboard;
import com.ellelia.xtest.common.ui.clipboard.IClipboardCopySupportElement;
import com.ellelia.xtest.common.ui.clipboard.IClipboardProvider;

/**
 * Action that copies data to clipboard.
 */
public class CopyToClipboardAction extends AbstractCopyToClipboardAction
{
  /**
   * Create instance of action that copies data to a clipboard.
   */
  public CopyToClipboardAction( IClipboardProvider clipboardProvider_) {
      // The delegate cast in getElementInSelection depends on this constructor passing a
      // CopyToClipboardActionDelegate.
      super( clipboardProvider_, new CopyToClipboardActionDelegate());
  }

  /**
   * Get the selected element that can be copied to the current clipboard.
   * @return selected element or <code>null</code> if there is none.
   */
  protected IClipboardCopySupportElement getElementInSelection() {
      IClipboard clipboard = getClipboard();
      return ((CopyToClipboardActionDelegate)_delegate).getElementInSelection( clipboard);
  }
}
