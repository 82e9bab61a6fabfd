package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.clipboard.IClipboardProvider;

/**
 * Action that copies data to clipboard.
 */
public class CopyMultipleToClipboardAction extends AbstractCopyToClipboardAction
{
  /**
   * Create instance of action that copies multiple elements to a clipboard.
   */
  public CopyMultipleToClipboardAction( IClipboardProvider clipboardProvider_) {
      // Each action gets its own delegate instance, because the delegate holds a back-reference to
      // one action.
      super( clipboardProvider_, new CopyMultipleToClipboardActionDelegate());
  }

}
