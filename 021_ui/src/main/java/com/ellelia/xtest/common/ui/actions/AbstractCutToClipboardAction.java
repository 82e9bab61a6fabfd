/*
 * Implements cut as a copy followed by a delete: run() does nothing, and the work happens in the
 * operation built by createOperation(). That method snapshots the clipboard and the delegate's
 * selected objects, then wraps them with the managed delete action. It uses UndoableOperation when
 * the delete action is an IUndoableAction and NonUndoableOperation otherwise. Both operations call
 * the delegate's runCopyInternal(IClipboard, Object) before deleting, and subclasses supply
 * hasElements to judge whether the snapshot has anything to copy. The delete action shares the
 * selection through selectionChanged, and enablement needs both copy and delete to be possible.
 */
package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.clipboard.IClipboard;
import com.ellelia.xtest.common.ui.clipboard.IClipboardProvider;

/**
 * Action that cuts data: copies data to clipboard and deletes selected objects.
 */
public abstract class AbstractCutToClipboardAction extends AbstractCopyToClipboardAction
{
  /**
   * Delete action surrogate that is managed by this action.
   */
  protected ParasoftSelectionAction _deleteAction = null;

  /**
   * Create instance of action that cuts data to a clipboard.
   */
  protected AbstractCutToClipboardAction( IClipboardProvider clipboardProvider_,
                                          AbstractCopyToClipboardActionDelegate delegate_,
                                          ParasoftSelectionAction deleteAction_)
  {
    super( clipboardProvider_, delegate_);
    
    _deleteAction = deleteAction_;
    // Runs after super, which set the copy icon, so the cut icon replaces it.
    setImage(UCommonImageProvider.getInstance().getImage("actions/cut.gif"));
  }

  /**
   * Does nothing; cutting is performed by the operation from {@link #createOperation()}.
   */
  public void run() {
  }

  /**
   * Passes the selection to the managed delete action as well.
   */
  public void selectionChanged( Object[] selectedObjects_) {
      // The delete action gets the selection first, so an enablement check set off by the
      // superclass reads the delete action's state for the same selection.
      _deleteAction.selectionChanged( selectedObjects_);
      super.selectionChanged( selectedObjects_);
  }

  /**
   * Calculate if the action is enabled for current selection.
   * @return <code>True</code> if action is enabled for the given selection. <code>False</code> otherwise.
   */
  protected boolean calculateIsEnabled()
  {
    // Cut is enabled only when the delegate can copy the selection and the delete action is
    // enabled as well.
    if(!super.calculateIsEnabled()) {return false;}
    
    return _deleteAction.isEnabled();
  }

  protected final Object getSelectedObjects() {
      IClipboard clipboard = getClipboard();
      // The delegate decides the shape of the result: a List of copyable elements for the multiple
      // delegate, a single element or null for the single one. hasElements in each subclass must
      // accept the same shape.
      return _delegate.getSelectedObjects(clipboard);
  }
  
  protected abstract boolean hasElements( Object elements_);

  protected final class UndoableOperation implements IUndoableAction.IOperation
      {
          private IUndoableAction.IOperation _deleteOperation = null;
          private IClipboard _clipboard = null;
          private Object _clipboardCopySupportElements = null;
          
          public UndoableOperation( IUndoableAction.IOperation deleteOperation_, 
                                    IClipboard clipboard_, 
                                    Object copySupportElements_)
          {
              _deleteOperation = deleteOperation_;             
              _clipboard = clipboard_;
              _clipboardCopySupportElements = copySupportElements_;
          }
          
          @Override
          public boolean canDo()
          {
              // Any missing piece blocks the whole cut: no clipboard, nothing to copy, or a delete
              // that cannot run.
              if( _clipboard == null || !hasElements( _clipboardCopySupportElements) || !_deleteOperation.canDo()) 
              {
                  return false;
              }
              return true;
          }
          
          @Override
          public boolean canRedo()
          {
              return _deleteOperation.canRedo();
          }
          
          @Override
          public boolean canUndo()
          {
              return _deleteOperation.canUndo();
          }
          
          @Override
          public void doOperation() throws UndoableOperationException
          {
              // Copy comes before delete, so if the delete throws, the clipboard already holds the
              // contents.
              _delegate.runCopyInternal( _clipboard,  _clipboardCopySupportElements); //put contents into clipboard
              _deleteOperation.doOperation(); //remove selected objects
          }
          
          @Override
          public void redo() throws UndoableOperationException
          {
              _deleteOperation.redo();
          }
          
          @Override
          public void undo() throws UndoableOperationException
          {
              // Undo and redo only reverse or repeat the delete; the clipboard contents set by
              // doOperation stay as they are.
              _deleteOperation.undo();
          }        
      }
  
  protected final class NonUndoableOperation implements IUndoableAction.IOperation
  {
      private IAction _action = null;
      private IClipboard _clipboard = null;
      private Object _clipboardCopySupportElements = null;
      
      public NonUndoableOperation( IAction action_, 
                                   IClipboard clipboard_, 
                                   Object clipboardCopySupportElements_)
      {
          _action = action_;
          _clipboard = clipboard_;
          _clipboardCopySupportElements = clipboardCopySupportElements_;
      }
      
      @Override
      public boolean canDo()
      {
          // Requires the plain delete action itself, since without an undoable operation that
          // action's run() is the only way to delete.
          if( _clipboard == null || !hasElements( _clipboardCopySupportElements) || _action == null) 
          {
              return false;
          }
          return true;
      }
      
      @Override
      public boolean canRedo()
      {
          // Deleting through run() leaves nothing to reverse, so undo and redo are reported as
          // unavailable and their methods do nothing.
          return false;
      }
      
      @Override
      public boolean canUndo()
      {
          return false;
      }
      
      @Override
      public void doOperation() throws UndoableOperationException
      {
          _delegate.runCopyInternal( _clipboard,  _clipboardCopySupportElements); //put contents into clipboard
          _action.run(); //remove selected objects
      }
      
      @Override
      public void redo() throws UndoableOperationException
      {
      }
      
      @Override
      public void undo() throws UndoableOperationException
      {
      }        
  }
  
  /** @see IUndoableAction#createOperation() */
  public IUndoableAction.IOperation createOperation() {
      // Both branches capture the clipboard and selection now, so the operation copies what was
      // selected when it was created, even if the selection changes later.
      IUndoableAction undoableDelete = getUndoableDelete();
      if( undoableDelete != null) {
          IUndoableAction.IOperation deleteOperation = undoableDelete.createOperation();
          // Returning null here means no cut operation at all; the non-undoable path is not tried
          // as a fallback.
          if( deleteOperation == null) { //can't delete selected objects
              Logger.getLogger().warn( "No delete operation can be created for current selection: " + getSelectedObjects());
              return null;
          }
          else { //can delete selected objects
              return new UndoableOperation( deleteOperation, getClipboard(), getSelectedObjects());
          }
      } 
      else { //cannot delete selected objects using undoable action
          return new NonUndoableOperation( _deleteAction, getClipboard(), getSelectedObjects());      
      }
  }

  /**
   * Get undoable delete action if available.
   * @return IUndoableAction or <code>null</code> if unavailable.
   */
  private IUndoableAction getUndoableDelete() {
      // A delete action that isn't an IUndoableAction, including null, sends createOperation down
      // the non-undoable path.
      if( !(_deleteAction instanceof IUndoableAction)) {
          return null;
      }
      return (IUndoableAction)_deleteAction;        
  }
}
