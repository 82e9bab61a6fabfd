/*
 * Defines a menu item that can be run, with a label, a tool tip, an enabled state, normal,
 * disabled and hover images, a user-configurable flag and listeners for property changes.
 */
package com.ellelia.xtest.common.ui.actions;

import com.ellelia.xtest.common.ui.images.IXTestImage;

public interface IAction extends IMenuItem {

  /**
   * String names for the label, enabled, image and tool-tip properties of an action.
   */
  static final String LABEL = "label";
  static final String ENABLED = "enabled";
  static final String IMAGE = "image";
  static final String TOOL_TIP_TEXT = "toolTipText";

  public void setEnabled( boolean b );

  public String getLabel();
  public void setLabel( String sLabel );

  public String getToolTipText();
  public void setToolTipText( String sToolTipText );

  public IXTestImage getImage();
  public IXTestImage getDisabledImage();
  public IXTestImage getHoverImage();
  public void setImage( IXTestImage icon );
  public void setDisabledImage( IXTestImage icon );
  public void setHoverImage( IXTestImage icon );

  public void run();

  public boolean isEnabled();
  
  public boolean isUserConfigurable();
  public void setUserConfigurable( boolean bUserConfigurable );

  public void addPropertyChangeListener( IActionPropertyChangeListener listener );
  public void removePropertyChangeListener( IActionPropertyChangeListener listener );

}
