package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.clipboard.IClipboardProvider;

import java.util.List;

/**
 * Action that cuts data: copies data to clipboard and deletes selected objects.
 */
public class CutMultipleToClipboardAction extends AbstractCutToClipboardAction implements IUndoableAction
{
  /**
   * Create instance of action that cuts multiple elements to a clipboard.
   */
  public CutMultipleToClipboardAction( IClipboardProvider clipboardProvider_,
                                         ParasoftSelectionAction deleteAction_)
  { 
      // The multiple-element delegate hands cut a List, which hasElements expects.
      super( clipboardProvider_, 
             new CopyMultipleToClipboardActionDelegate(), 
             deleteAction_);
  }

  /**
   * Only a non-empty List counts. Null or any other type means there is nothing to cut.
   */
  protected boolean hasElements( Object clipboardCopyElements_)
  {
      boolean ret = false;
      if( clipboardCopyElements_ instanceof List) {
          ret = !((List)clipboardCopyElements_).isEmpty();
      }
      return ret;
  }
}
