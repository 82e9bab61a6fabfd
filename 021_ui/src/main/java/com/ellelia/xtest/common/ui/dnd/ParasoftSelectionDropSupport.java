package com.ellelia.xtest.common.ui.dnd;

import com.ellelia.xtest.common.ui.actions.IUndoableAction;
import com.ellelia.xtest.common.ui.actions.UndoableOperationException;
import com.ellelia.xtest.common.ui.clipboard.IClipboard;
import com.ellelia.xtest.common.ui.clipboard.IClipboardPasteSupportElement;
import com.ellelia.xtest.common.ui.clipboard.IPasteIntoLocationSupportElement;
import com.ellelia.xtest.common.ui.clipboard.IUndoablePasteSupportElement;

/**
 * Implement drop operation for ParasoftSelectionAbstractAction which can be used 
 * to implement drop operations on different controls.
 */
public final class ParasoftSelectionDropSupport 
  extends AbstractSelectionDNDSupport {
  
  /**
   * Resolver which allows to determine logical, undoable targets from 
   * GUI elements. Can be a target of paste.
   */
  private IDropTargetResolver _resolver = null;

  /**
   * Notified about successful paste operation.
   */
  private IDropListener _dropListener = null;
  
  
  /**
   * Value used to denote cancelation of drop operation from any of following methods.
   */
  public static final int INSERT_NONE = -1;
  /**
   * Value used to denote that element to be dropped will be inserted inside 
   * the target area.
   * @see #validateDrop(Object, int) 
   * @see #createDropOperation(Object, Object, int)
   */
  public static final int INSERT_INTO = 0;
  /**
   * Value used to denote that drop will occur before target.
   * @see #validateDrop(Object, int) 
   * @see #createDropOperation(Object, Object, int)
   */
  public static final int INSERT_BEFORE = 1;
  /**
   * Value used to denote that drop operation will occur after target.
   * @see #validateDrop(Object, int) 
   * @see #createDropOperation(Object, Object, int)
   */
  public static final int INSERT_AFTER = 2;
  
  
  /**
   * Creates drop support.
   * @param clipboard Clipboard for data copy instances. It should match clipboard used by 
   * the drag-n-drop operation as we specify the type.
   * @param resolver Resolver that allows to determine proper logical targets for operations.
   * @param dropListener Notified when drop operation ends successfully.
   */
  public ParasoftSelectionDropSupport( IClipboard clipboard, IDropTargetResolver resolver, IDropListener dropListener ) {
    // Resolver and listener may be null; with no resolver, before and after drops are refused, and
    // with no listener, no notifications are sent.
    super( clipboard );
    _resolver = resolver;
    _dropListener = dropListener;
  }
  
  
  /**
   * Checks if <code>target</code> of the drag-n-drop operation can accept the 
   * dragged data from the clipboard before drop operation occurs.
   * @param target Target which is to receive the data.
   * @param insertMode {@link #INSERT_INTO}, {@link #INSERT_BEFORE} or {@link #INSERT_AFTER} 
   * depending which kind of insertion is valid for <code>target</code>.
   * Those mode values are used by the operation target to determine how it should apply the contents operation.
   * @return True if data on the clipboard is can be dropped in the <code>target</code> (if <code>insertMode</code> allows it).
   * If this method call returns <code>false</code> insertion of the data into the target is not 
   * possible.
   */
  public boolean validateDrop( Object target, int insertMode ) {
    // get target based on mode
    IClipboardPasteSupportElement pasteSupport = getPasteSupportElement( target, insertMode );
    // A null result covers INSERT_NONE, an unresolved location, and a target without
    // local-selection paste support.
    if (pasteSupport == null) {
      return false;
    }
    
    // check if data from clipboard is supported by target
    Object contents = getFromClipboard();
    if (contents == null) {
      return false;
    }
    
    // target already contains the data we are coping
    // don't allow dropping it into same element (drag-n-drop to same container would cause it 
    // to be inserted twice - once from source to target and then back to source)
    if (pasteSupport.containsContents( contents ) && insertMode == INSERT_INTO) {
      return false;
    }
    
    if (insertMode == INSERT_INTO) {
      return pasteSupport.acceptsContents( contents );
    } else if (insertMode == INSERT_BEFORE || insertMode == INSERT_AFTER) {
      // This cast is always valid here, because positioned modes resolve only to
      // IPasteIntoLocationSupportElement instances.
      IPasteIntoLocationSupportElement before = (IPasteIntoLocationSupportElement)pasteSupport;
      return before.acceptsLocatedContents( contents );
    }
    
    // unknown insert mode, cancel operation
    Logger.getLogger().warn( "Unknown paste location type to handle: " + insertMode );
    return false;
  }

  /**
   * Returns operation which is to be registered with operation manager and pasted into 
   * the target.
   * @param target Target of the drop operation - same which was returned from <code>validateDrop</code>.
   * @return Operation to be registered to control undo/redo - do not apply contents here, just create the operation. 
   * In case drag-n-drop operation becomes invalid the drop operation may be disposed.
   */
  public DropOperation createDropOperation( Object target, Object data, int insertMode ) {
    // get target for drop contained in this insert mode
    IClipboardPasteSupportElement pasteSupport = getPasteSupportElement( target, insertMode );
    // The support element may be null, and the resulting operation then reports canDo as false
    // instead of failing.
    return new DropOperation( pasteSupport, target, data, insertMode );
  }
  
 
  /**
   * Returns paste support element which should receive the operation based on the current insert mode.
   */
  private IClipboardPasteSupportElement getPasteSupportElement( Object target, int insertMode ) {
    if (insertMode == INSERT_NONE) {
      return null;
    }
    
    // get target for drop contained in this insert mode
    boolean bPositionedPaste = (insertMode == INSERT_BEFORE || insertMode == INSERT_AFTER);
    if (bPositionedPaste) {
      // Before and after drops need the resolver both here and later to find the locator child.
      if (_resolver == null) {
        Logger.getLogger().error( "No resolver - positioned drops should not be allowed." );
        return null;
      }
      
      // resolve location objects for dropping
      // do additional tests for drop into before or after modes
      Object beforeAfter = null;
      if (insertMode == INSERT_BEFORE) {
        beforeAfter = _resolver.resolveDropBefore( target );
      } else if (insertMode == INSERT_AFTER) {
        beforeAfter = _resolver.resolveDropAfter( target );
      }
      // A resolved object that does not implement location paste is treated as "no valid target".
      if (beforeAfter instanceof IPasteIntoLocationSupportElement) {
        return (IPasteIntoLocationSupportElement)beforeAfter;
      }
      
    } else if (target instanceof IClipboardPasteSupportElement) {
      IClipboardPasteSupportElement pasteSupport = (IClipboardPasteSupportElement)target;
      // INSERT_INTO targets must accept local-selection content, the same type the drag side
      // writes.
      if (pasteSupport.getContentsType() == IClipboard.LOCAL_SELECTION_CONTENT) {
        return pasteSupport;
      }
    }
    
    return null;
  }
  
 
  // INNER CLASSES
  
  /**
   * Operation which implements drop logic.
   */
  public final class DropOperation
    implements IUndoableAction.IOperation {
    
    /**
     * Mode used to drop the moved object.
     * @see #INSERT_AFTER
     * @see #INSERT_BEFORE
     * @see #INSERT_INTO
     */
    private int _location = INSERT_NONE;
    /**
     * Element which is the target of the operation.
     */
    private IClipboardPasteSupportElement _supportElement = null;
    /**
     * Data to drop into the element.
     */
    private Object _data = null;
    /**
     * Target instance of the operation - not the paste support 
     * but the raw UI object that was the target.
     */
    private Object _target = null;
    
    /**
     * True if drop was successful.
     */
    private boolean _bDropped = false;
    /**
     * Result of the drop.
     */
    private Object _dropResult = null;
    
    /**
     * Constructor for class.
     */
    public DropOperation( IClipboardPasteSupportElement supportElement, Object target, Object data, int location ) {
      _supportElement = supportElement;
      _target = target;
      _data = data;
      _location = location;
    }
    
    
    /**
     * Returns true if drop was successful.
     */
    public boolean dropSuccessful() {
      return _bDropped;
    }
    
    /**
     * @see IUndoableAction.IOperation#canDo()
     */
    public boolean canDo() {
      if (_supportElement == null) {
        return false;
      }
      return true;
    }
    
    /**
     * @see IUndoableAction.IOperation#canUndo()
     */
    public boolean canUndo() {
      // Undo needs both an undoable target and a stored result from a successful drop.
      if (getUndoableElement() == null || _dropResult == null) {
        return false;
      }
      return true;
    }
    
    /**
     * @see IUndoableAction.IOperation#canRedo()
     */
    public boolean canRedo() {
      return canDo();
    }

    /**
     * @see IUndoableAction.IOperation#doOperation()
     */
    public void doOperation() 
      throws UndoableOperationException {
      doDropOperation( false );
    }
    
    /**
     * @see IUndoableAction.IOperation#undo()
     */
    public void undo() 
      throws UndoableOperationException {
      IUndoablePasteSupportElement undoableElement = getUndoableElement();
      if (undoableElement == null) {
        // An undo on a non-undoable target is reported as an exception rather than ignored.
        throw new UndoableOperationException( "Undo should not be called when there is no undoable element." );
      }
      
      undoableElement.undoApply( _dropResult );
      if (_dropListener != null) {
        _dropListener.dropUndone( _supportElement );
      }
      // reset paste data, so that it can be dropped again
      _data = _dropResult;
      // cleanup after dropping
      _dropResult = null;
      _bDropped = false;
    }
    
    /**
     * @see IUndoableAction.IOperation#redo()
     */
    public void redo() 
      throws UndoableOperationException {
      doDropOperation( true );
    }
    
    /**
     * Applies actual drop operation. If <code>bRedoMode</code> is <code>true</code> this 
     * operation is a redo.
     */
    private void doDropOperation( boolean bRedoMode ) {
      // paste data to target
      Object result = null;
      boolean bDropped = false;
      if (_location == INSERT_INTO) {
        result = _supportElement.applyContents( _data );
        bDropped = (result != null);
        Logger.getLogger().debug( "Dropped " + _data + " into " + _supportElement + ": " + bDropped );
        
      } else if (_location == INSERT_BEFORE) {
        // paste into 'before' element
        Object before = _resolver.resolveLocatorChild( _target );
        // If the locator cannot be resolved the drop fails, and the result stays null.
        if (before != null) {
          IPasteIntoLocationSupportElement beforeLocationSupport = (IPasteIntoLocationSupportElement)_supportElement;
          result = beforeLocationSupport.applyBefore( _data, before, bRedoMode );
          bDropped = (result != null);
          Logger.getLogger().debug( "Dropped " + _data + " before - into " + beforeLocationSupport + ": " + bDropped );
        } else {
          Logger.getLogger().error( "Cannot perform paste before - unable to acquire location: " + _target );
        }
        
      } else if (_location == INSERT_AFTER) {
        // paste into 'after' the element
        Object after = _resolver.resolveLocatorChild( _target );
        if (after != null) {
          IPasteIntoLocationSupportElement afterLocationSupport = (IPasteIntoLocationSupportElement)_supportElement;
          result = afterLocationSupport.applyAfter( _data, after, bRedoMode );
          bDropped = (result != null);
          Logger.getLogger().debug( "Dropped " + _data + " after - into " + afterLocationSupport + ": " + bDropped );
        } else {
          // This message says "before" even in the after branch, so it cannot tell the two cases
          // apart.
          Logger.getLogger().error( "Cannot perform paste before - unable to acquire location: " + _target );
        }
      }
      
      // notify that the object has been dropped
      if (bDropped) {
        if (_dropListener != null) {
          _dropListener.dropFinished( _supportElement, result );
        }
      }
      
      // The state is written after notification on every call, so a failed redo also clears any
      // earlier result.
      _bDropped = bDropped;
      _dropResult = result;
    }
    

    /**
     * Returns element which supports undoable apply operation.
     */
    private IUndoablePasteSupportElement getUndoableElement() {
      if (_supportElement instanceof IUndoablePasteSupportElement) {
        return (IUndoablePasteSupportElement)_supportElement;
      }
      return null;
    }
    
  }

}
