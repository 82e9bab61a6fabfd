package com.ellelia.xtest.common.ui.actions;

/**
 * Action supporting undo and redo operations.
 */
public interface IUndoableAction extends IAction {


  /**
   * Creates an information object for the undoable operation.
   * 
   * @return information object for the undoable operation
   */
  public IOperation createOperation();

  /**
   * Undoable operation which changes the model. 
   */
  public static interface IOperation {

    /**
     * Validates if the operation can be done.
     * @return <code>true</code> if the operation can be done otherwise <code>false</code>>
     */
    public boolean canDo();
    
    /**
     * Validates if the operation can be undone.
     * @return <code>true</code> if the operation can be undone otherwise <code>false</code>>
     */
    public boolean canUndo();

    /**
     * Validates if the operation can be redone.
     * @return <code>true</code> if the operation can be redone otherwise <code>false</code>>
     */
    public boolean canRedo();

    /**
     * Performs the operation by changing the model.
     */
    public void doOperation() throws UndoableOperationException;

    /**
     * Undoes the operation by undoing changes in the model.
     */
    public void undo() throws UndoableOperationException;

    /**
     * Redoes the operation like after doOperation() method is called.
     */
    public void redo() throws UndoableOperationException;

  }

  /**
   * Information about the operation used to created an information object for undoable operation.
   */
  public static interface IOperationInfo {
  }

  /**
   * Undoable operation with initializible information about the operation 
   * used to created an information object.
   */
  public static interface IInitializableOperation extends IOperation {

    /**
     * Initializes an information object for the undoable operation.
     * @param info information about the operation used to created an information object
     */
    public void initialize( IOperationInfo info );

  }
  
}
