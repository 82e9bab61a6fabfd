package com.ellelia.xtest.common.ui.editors;

/**
 * Interface for editor events.
 */
public interface IEditorListener {
  
  
  /**
   * Invoked when content was changed.
   */
  public void documentChanged( IEditor editor );
  
  /**
   * Invoked when editor was closed.
   */
  public void editorClosed( IEditor editor );
  
  /**
   * Invoked when input file was changed.
   */
  public void editorInputChanged( IEditorDataInput input );
  
}
