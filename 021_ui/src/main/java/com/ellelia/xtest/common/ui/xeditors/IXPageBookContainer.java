package com.ellelia.xtest.common.ui.xeditors;

/**
 * Page book container. Only one page is shown at the time.
 *
 */
public interface IXPageBookContainer extends IXBaseContainer {

  /**
   * Adds page to this page book container.
   * 
   * @param widget Page to add.
   */
  public void addPage( IXBaseContainer widget );

  /**
   * Gets name of currently selected page.
   * 
   * @return Name of the selected page.
   */
  public String getSelected();

  /**
   * Marks selected page in this page book container.
   * 
   * @param newSelection Name of the page to select.
   */
  public void setSelected( String newSelection );
}
