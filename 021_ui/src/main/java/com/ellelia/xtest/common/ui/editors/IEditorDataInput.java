package com.ellelia.xtest.common.ui.editors;

/**
 * Input wrapper class containing data model object.
 */
public interface IEditorDataInput {


  /**
   * Identifier for linking customized editor UI to provide editors factory for property pages or for main editor form.
   */
  public String getEditorId();
  

  /**
   * Used for tab/title identification.
   */
  public String getName();
  

  /**
   * Used for tab/title tooltip identification.
   */
  public String getToolTipText();

}
