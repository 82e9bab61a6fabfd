package com.ellelia.xtest.common.ui.dnd;

import com.ellelia.xtest.common.ui.actions.IAction;
import com.ellelia.xtest.common.ui.actions.IUndoableAction;
import com.ellelia.xtest.common.ui.actions.UndoableOperationException;
import com.ellelia.xtest.common.ui.clipboard.IClipboard;
import com.ellelia.xtest.common.ui.clipboard.IClipboardCopySupportElement;
import com.ellelia.xtest.common.ui.selection.ISelection;
import com.ellelia.xtest.common.ui.selection.ISelectionProvider;

/**
 * Implement drag operation for ParasoftSelectionAbstractAction which can be used to implement 
 * drag operations on different SWT widgets.
 */
public final class ParasoftSelectionDragSupport 
  extends AbstractSelectionDNDSupport {
  
  /**
   * Deletion action to perform when the moving element is successfully pasted 
   * onto other selection.
   */
  private IAction _deleteAction = null;
  /**
   * Containing the selected element which provides copy and delete operations.
   */
  private ISelectionProvider _selectionProvider = null;
  
  
  /**
   * Creates support instance.
   * @param selectionProvider The provider which we will check for validation of the source in drag start. 
   * Should return selected object and cannot be <code>null</code>. 
   * Selection to be dragged is returned by <code>ISelectionProvideListener</code>.
   * @param clipboard Clipboard which is to be used as drag-n-drop clipboard.
   * @param deleteAction Operation to be performed on the selected source, if the target is 
   * going to accept it. This action <b>MUST</b> delete the rows of the selection. 
   * It may be an <code>IUndoableAction</code> or not, but it <b>MUST</b> be handled correctly 
   * in undo and redo stack.
   */
  public ParasoftSelectionDragSupport( ISelectionProvider selectionProvider, 
                                       IClipboard clipboard, IAction deleteAction ) {
    super( clipboard );
    _selectionProvider = selectionProvider;
    _deleteAction = deleteAction;
  }
  
  /**
   * Verifies if dragging started is proper the selected element should field correct data to copy. 
   * If all is good the contents of the selection is copied into clipboard 
   * to be used in data transfer.
   */
  public boolean dragStart() {
    // get data that can be copied
    IClipboardCopySupportElement copySupport = getCopySupportElement();
    // Only a single selected element with local-selection content type can be dragged; anything
    // else refuses the drag.
    if (copySupport == null) {
      return false;
    }

    // confirm element wants to actually be dragged
    Object data = copySupport.getContents();
    // Null contents mean the element cannot currently be copied, so the drag is refused and the
    // clipboard is left untouched.
    if (data == null) {
      return false;
    }
    
    // copy data to clipboard
    copyToClipboard( data );
    // Returning true commits the drag; the clipboard now holds the data that the drop side reads.
    return true;
  }
  
  /**
   * Returns content from the local clipboard, which is the data which was 
   * put into clipboard during the drag start.
   */
  public Object getDraggedData() {
    return getFromClipboard();
  }
  
  /**
   * During a drop operation this method creates drop operation that needs to be 
   * done on the source of dragged object.<p>
   * It should do nothing if source operation was not successful.
   * @return Not-null operation.
   */
  public IUndoableAction.IOperation createDropCleanOperation() {
    // An undoable delete goes through its own operation so that the source removal joins the undo
    // stack together with the drop.
    if (_deleteAction instanceof IUndoableAction) {
      IUndoableAction undoableDelete = (IUndoableAction)_deleteAction;
      IUndoableAction.IOperation deleteOperation = undoableDelete.createOperation();
      // Initializable operations are tagged with DNDOperationInfo so they can tell the delete came
      // from a drag-and-drop move.
      if (deleteOperation instanceof IUndoableAction.IInitializableOperation) {
        ((IUndoableAction.IInitializableOperation)deleteOperation).initialize( new DNDOperationInfo() );
      }
      // This may be null if the delete action declines to create an operation, despite the
      // "not-null" note in the method comment.
      return deleteOperation;
    } else {
      // delete action will not be undone
      return new NonUndoableDeleteOperation( _deleteAction );
    }
  }

  
  /**
   * Returns valid clipboard element which is the provider selection.
   */
  private IClipboardCopySupportElement getCopySupportElement() {
    // get single selected object if possible
    Object val = getSingleSelection();
    if (val instanceof IClipboardCopySupportElement) {
      IClipboardCopySupportElement copySupport = (IClipboardCopySupportElement)val;
      // The content type must match the type the drop side accepts, or the drag is refused.
      if (copySupport.getContentsType() == IClipboard.LOCAL_SELECTION_CONTENT) {
        return copySupport;
      }
    }
    
    return null;
  }
  
  /**
   * Returns selection object if current selection is a single element.
   */
  private Object getSingleSelection() {
    ISelection selection = _selectionProvider.getSelection();
    if (selection == null) {
      return null;
    }
    
    Object[] selArray = selection.getSelectedElementsArray();
    if (selArray == null) {
      return null;
    }
    
    // Multi-selection drags are not supported; exactly one element is required.
    if (selArray.length != 1) {
      return null;
    }
    
    return selArray[ 0 ];
  }
  
  
  // INNER CLASSES
  
  /**
   * Operation which executes delete action without undo support.
   */
  private static final class NonUndoableDeleteOperation
    implements IUndoableAction.IOperation {
    
    private IAction _deleteAction = null;
    
    /**
     * The source delete here runs once and cannot be reversed by undo.
     */
    public NonUndoableDeleteOperation( IAction deleteAction ) {
      _deleteAction = deleteAction;
    }
    
    
    public boolean canDo() {
      if (_deleteAction == null) {
        return false;
      }
      return true;
    }

    public boolean canUndo() {
      return false;
    }

    public boolean canRedo() {
      return false;
    }

    public void doOperation() throws UndoableOperationException {
      _deleteAction.run();
    }

    public void undo() throws UndoableOperationException {
      // can't undo
    }
    
    public void redo() throws UndoableOperationException {
      // can't redo
    }
    
  }
  
  
  /**
   * Operation info which provides information about undoable operation that was created due to DND operation.
   */
  public static class DNDOperationInfo
    implements IUndoableAction.IOperationInfo {
    
    protected DNDOperationInfo() {
      // HIDDEN CONSTRUCTOR
    }
    
  }
  
}
