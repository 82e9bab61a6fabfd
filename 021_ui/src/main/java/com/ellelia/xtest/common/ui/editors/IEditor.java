package com.ellelia.xtest.common.ui.editors;

import java.io.IOException;

/**
 * Generic interface for custom jforms or graphic view over the (data) input from IEditorDataInput interface.
 */
public interface IEditor {


  /**
   * @return Root data model object.
   */
  public IEditorDataInput getInput();

  /**
   * @param input Root data model object.
   */
  public void setInput( IEditorDataInput input );
  
  
  
  /** @return true when there are uncommitted changes which can be saved */
  public boolean isDirty();

  /**
   * Load data model into a graphic view.
   */
  public void load() throws IOException;

  /**
   * Save graphic view into a data model.
   */
  public void save() throws IOException;
  
  /** 
   * @return true when 'save as' is allowed
   */
  public boolean isSaveAsAllowed();
 
  
  
  /**
   * Linking controls to data model object.
   */
  public void addEditorListener( IEditorListener editorListener );

  /**
   * Unlinking controls to data model object.
   */
  public void removeEditorListener( IEditorListener editorListener );
  
  
  
  /**
   * Frees all associated OS resources.  
   */
  public void dispose();

}
