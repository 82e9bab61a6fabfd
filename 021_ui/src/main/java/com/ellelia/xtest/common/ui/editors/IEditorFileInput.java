package com.ellelia.xtest.common.ui.editors;

import java.io.File;

/**
 * Input wrapper for file model object.
 */
public interface IEditorFileInput extends IEditorDataInput {


  /**
   * @return true when the file can be modified, false when it can only be read.
   */
  public boolean isEditable();
  
  
  
  /**
   * @return file which is edited.
   */
  public File getFile();

}
