package com.ellelia.xtest.common.ui.actions;

/**
 * Action shown on a toolbar, which may use a large or a small icon.
 */
public interface IToolbarAction extends IAction {
  /**
   * Sets if the action can use large icon
   * @param bUseLargeImage use large icon if <code>true</code> otherwise do not.
   */
  public void setUseLargeImage( boolean bUseLargeImage );
  
  /**
   * @return <code>true</code> if the action can use large icon
   */
  public boolean isUseLargeImage();
  
}
