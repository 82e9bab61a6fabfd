package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.ui.UCommonImageProvider;
import com.ellelia.xtest.common.ui.clipboard.IClipboard;
import com.ellelia.xtest.common.ui.clipboard.IClipboardPasteSupportElement;
import com.ellelia.xtest.common.ui.clipboard.IClipboardProvider;
import com.ellelia.xtest.common.ui.clipboard.IUndoablePasteSupportElement;

/**
 * Paste object in the clipboard to some element.
 */
public class PasteFromClipboardAction
  extends ParasoftSelectionAction
  implements IUndoableAction {
  
  private IClipboardProvider _clipboardProvider = null;
  private IPasteListener _pasteListener = null;
  

  /**
   * Creates paste action.
   * @param clipboardProvider The provider for the clipboard, 
   * to be used to query for clipboard contents before determining 
   * if the action should be enabled or visible.
   */
  public PasteFromClipboardAction( IClipboardProvider clipboardProvider ) {
    // The provider is kept and asked for its clipboard on every enablement check, so a clipboard
    // that appears or disappears later is picked up without rebuilding the action.
    _clipboardProvider = clipboardProvider;
    
    // set paste icon
    setImage( UCommonImageProvider.getInstance().getImage("actions/paste.gif") );
  }
  
  /**
   * @see com.ellelia.xtest.common.ui.actions.ParasoftSelectionAction#isVisible()
   */
  @Override
  public boolean isVisible() {
    // Visibility follows enablement, so the action is hidden whenever there is nothing it could
    // paste.
    return isEnabled();
  }

  /**
   * @see com.ellelia.xtest.common.ui.actions.ParasoftSelectionAction#isEnabled()
   */
  @Override
  public boolean isEnabled() {
    // check if elements supports paste
    IClipboardPasteSupportElement pasteSupport = getElementInSelection();
    // Only a single selected element that implements paste support can enable the action; multiple
    // or empty selections leave it disabled.
    if (pasteSupport == null) {
      return false;
    }
    
    // check if paste supports type in the clipboard
    Object contents = getClipboardContents( pasteSupport.getContentsType() );
    // Null covers every failure path of the lookup: no clipboard, an unsupported type, or an empty
    // slot for the type.
    if (contents == null) {
      return false;
    }
    
    // check if paste element supports accepts contents
    return pasteSupport.acceptsContents( contents );
  }
  
  /**
   * Updates enabled state of the action.
   */
  public void updateEnabledState() {
    // The enabled flag is not recomputed on its own; callers must invoke this after the selection
    // or clipboard changes.
    super.setEnabled( isEnabled() );
  }

  /**
   * Executes action. This should not be used by clients, instead they should use
   * operation to do an undoable action.
   */
  public void run() {
    // do nothing
  }
  
  /**
   * Sets paste listeners which will be notified of paste event.
   */
  public void setPasteListener( IPasteListener listener ) {
    // Only one listener is held; a second call replaces the first and logs a warning rather than
    // adding to a list.
    if (_pasteListener != null) {
      Logger.getLogger().warn( "Replacing paste listener " + _pasteListener );
    }
    _pasteListener = listener;
  }
  
  
  /** 
   * Returns paste support element which is selection 
   * in provider passed to constructor.
   */
  protected IClipboardPasteSupportElement getElementInSelection() {
    // if single selection
    Object selection = getSingleSelection();
    if (selection == null) {
      return null;
    }
    
    // if selection supports paste
    if (!(selection instanceof IClipboardPasteSupportElement)) {
      return null;
    }
    
    return (IClipboardPasteSupportElement)selection;
  }
  
  /**
   * Returns contents from the clipboard if contents is not null 
   * and of the supplied type. 
   */
  protected Object getClipboardContents( int type ) {
    // The provider may legitimately return null when no clipboard is available, and that disables
    // paste.
    IClipboard clipboard = _clipboardProvider.getClipboard();
    if (clipboard == null) {
      return null;
    }
    
    // The type is checked first because the clipboard contract throws IllegalArgumentException for
    // unsupported types.
    if (!clipboard.supportsDataType( type )) {
      return null;
    }
    
    return clipboard.getContents( type );
  }

  
  /**
   * @see com.ellelia.xtest.common.ui.actions.IUndoableAction#createOperation()
   */
  public IOperation createOperation() {
    // get selected element in selection
    IClipboardPasteSupportElement pasteElement = getElementInSelection();
    // Reaching this point with no paste element means the operation was requested while the action
    // should have been disabled.
    if (pasteElement == null) {
      // this means there is potentially a problem in code that enables/disables this action
      Logger.getLogger().warn( 
        "Operation requested though no valid element in selection: " + UArrays.toString( getSelection() ) );
      // A null operation is returned instead of an exception, so callers must check for null
      // before registering it.
      return null;
    }
    
    // get copy of contents that might change between calls
    Object contents = getClipboardContents( pasteElement.getContentsType() );

    // create paste operation depending on supported functionalities
    if (pasteElement instanceof IUndoablePasteSupportElement) {
      IUndoablePasteSupportElement undoablePaste = (IUndoablePasteSupportElement)pasteElement;
      // The contents are read once here and fixed in the operation, so later clipboard changes do
      // not affect do or redo.
      return new UndoableOperation( undoablePaste, contents, _pasteListener );
    }
    
    // only basic paste, no undo
    return new NonUndoableOperation( pasteElement, contents, _pasteListener );
  }
  
  
  // INTERNAL CLASSES
  
  /**
   * Operation which does not support undoing of paste.
   */
  private static final class NonUndoableOperation 
    implements IOperation {
    
    /**
     * Selected element to paste to.
     */
    private IClipboardPasteSupportElement _element = null;
    /**
     * Content which can be pasted.
     */
    private Object _toPaste = null;
    /**
     * Returned when paste was applied.
     */
    private Object _pasted = null;
    /**
     * Listener notified about paste.
     */
    private IPasteListener _listener = null;
    
    /**
     * Constructor for class.
     */
    public NonUndoableOperation( 
        IClipboardPasteSupportElement element, Object toPaste, IPasteListener listener ) {
      _element = element;
      _toPaste = toPaste;
      _listener = listener;
    }
    
    
    /**
     * @see com.ellelia.xtest.common.ui.actions.IUndoableAction.IOperation#canDo()
     */
    public boolean canDo() {
      // An operation runs at most once: after a successful paste stores a result, canDo turns
      // false.
      if (_element == null || _toPaste == null || _pasted != null) {
        return false;
      }
      return true;
    }

    /**
     * @see com.ellelia.xtest.common.ui.actions.IUndoableAction.IOperation#canUndo()
     */
    public boolean canUndo() {
      return false;
    }

    /**
     * @see com.ellelia.xtest.common.ui.actions.IUndoableAction.IOperation#canRedo()
     */
    public boolean canRedo() {
      return false;
    }

    /**
     * @see com.ellelia.xtest.common.ui.actions.IUndoableAction.IOperation#doOperation()
     */
    public void doOperation() 
      throws UndoableOperationException {
      // Null from applyContents means the paste failed; in that case the listener is not notified
      // and canDo stays true.
      _pasted = _element.applyContents( _toPaste );
      if (_pasted != null && _listener != null) {
        _listener.objectPasted( _element, _pasted );
      }
    }
    
    /**
     * @see com.ellelia.xtest.common.ui.actions.IUndoableAction.IOperation#undo()
     */
    public void undo() 
      throws UndoableOperationException {
      // not supported
    }
    
    /**
     * @see com.ellelia.xtest.common.ui.actions.IUndoableAction.IOperation#redo()
     */
    public void redo() 
      throws UndoableOperationException {
      // not supported
    }
    
  }
  
  
  /**
   * Undoable paste operation. To work requires IUndoablePastSupportElement.
   */
  private static final class UndoableOperation 
    implements IOperation {
    
    /**
     * Selected element to paste to.
     */
    private IUndoablePasteSupportElement _element = null;
    /**
     * Content which can be pasted.
     */
    private Object _toPaste = null;
    /**
     * Returned when paste was applied.
     */
    private Object _pasted = null;
    /**
     * Listener notified about paste.
     */
    private IPasteListener _listener = null;
    
    /**
     * Constructor for class.
     */
    public UndoableOperation( 
        IUndoablePasteSupportElement element, Object toPaste, IPasteListener listener ) {
      _element = element;
      _toPaste = toPaste;
      _listener = listener;
    }
    
    
    /**
     * @see com.ellelia.xtest.common.ui.actions.IUndoableAction.IOperation#canDo()
     */
    public boolean canDo() {
      // This is the same run-once rule; undo clears the stored result, and that re-enables canDo
      // and therefore redo.
      if (_element == null || _toPaste == null || _pasted != null) {
        return false;
      }
      return true;
    }

    /**
     * @see com.ellelia.xtest.common.ui.actions.IUndoableAction.IOperation#canUndo()
     */
    public boolean canUndo() {
      // Undo is possible only after a successful paste, because applyContents returned non-null.
      if (_element == null || _pasted == null) {
        return false;
      }
      return true;
    }

    /**
     * @see com.ellelia.xtest.common.ui.actions.IUndoableAction.IOperation#canRedo()
     */
    public boolean canRedo() {
      // Redo is possible exactly when a fresh do is, which is the state that undo leaves behind.
      return canDo();
    }

    /**
     * @see com.ellelia.xtest.common.ui.actions.IUndoableAction.IOperation#doOperation()
     */
    public void doOperation() 
      throws UndoableOperationException {
      _pasted = _element.applyContents( _toPaste );
      if (_pasted != null && _listener != null) {
        _listener.objectPasted( _element, _pasted );
      }
    }
    
    /**
     * @see com.ellelia.xtest.common.ui.actions.IUndoableAction.IOperation#undo()
     */
    public void undo() 
      throws UndoableOperationException {
      // The listener is told before the stored result is cleared, so it still receives the pasted
      // object.
      _element.undoApply( _pasted );
      if (_listener != null) {
        _listener.pasteUndone( _element, _pasted );
      }
      // Clearing the stored result flips the operation back to the "can do" state for redo.
      _pasted = null;
    }
    
    /**
     * @see com.ellelia.xtest.common.ui.actions.IUndoableAction.IOperation#redo()
     */
    public void redo() 
      throws UndoableOperationException {
      // Redo pastes the original clipboard contents again and does not reuse the undone result.
      doOperation();
    }
    
  }
  
  
}
