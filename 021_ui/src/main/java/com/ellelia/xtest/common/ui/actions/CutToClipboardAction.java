package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.clipboard.IClipboardProvider;

/**
 * Action that cuts data: copies data to clipboard and deletes selected objects.
 */
public class CutToClipboardAction extends AbstractCutToClipboardAction implements IUndoableAction
{
  /**
   * Create instance of action that cuts a single selected element to a clipboard.
   */
  public CutToClipboardAction( IClipboardProvider clipboardProvider_,
                                 ParasoftSelectionAction deleteAction_)
  { 
      // The single-element delegate hands cut one element or null.
      super( clipboardProvider_, 
             new CopyToClipboardActionDelegate(), 
             deleteAction_);
  }

  /**
   * Any non-null object counts as something to cut.
   */
  protected boolean hasElements( Object clipboardCopyElements_)
  {
      if( clipboardCopyElements_ != null) {
          return true;
      }
      return false;
  }
}
