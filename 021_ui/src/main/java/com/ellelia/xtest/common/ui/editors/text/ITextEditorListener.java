package com.ellelia.xtest.common.ui.editors.text;

import java.util.List;

/** Listener interface of editors changes */
public interface ITextEditorListener {

  /** Indicates that new editor has been opened */
  public void editorOpened( ITextEditor editor );
  
  /** Indicates that editor has been closed */
  public void editorClosed( ITextEditor editor );
  
  /** Indicates that editor has been activated */
  public void editorActivated( ITextEditor activeEditor );
  
  /**
   * Indicates that editor has been saved.
   * @param saved list of saved editors.
   */
  public void editorsSaved( List<ITextEditor> saved );
}
