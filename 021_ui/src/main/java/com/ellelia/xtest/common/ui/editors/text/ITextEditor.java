package com.ellelia.xtest.common.ui.editors.text;

import com.ellelia.xtest.common.api.ISourceRange;

import java.io.File;

/**
 * Text editor provides unified access to underlying (back-end) editor.
 */
public interface ITextEditor {

  /**
   * Returns underlying file for this editor.
   * @return the file opened in an editor.
   */
  File getFile();

  /**
   * Returns a dirty state of this editor.
   * @return <code>true</code> if this editor is dirty
   *         and must be saved.
   */
  boolean isDirty();
  
  /**
   * Saves the contents of this editor.
   * @throws DocumentException if saving failed
   */
  public void save()
    throws DocumentException;
 
  /**
   * Returns text document of this editor.
   * @return text document of this editor
   */
  IDocument getDocument()
    throws DocumentException;

  /**
   * Region to be selected and revealed in this editor.
   * @param range the range to be selected and revealed.
   */
  public void selectAndReveal( ISourceRange range );
}
