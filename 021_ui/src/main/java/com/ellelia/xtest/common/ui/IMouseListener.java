package com.ellelia.xtest.common.ui;

/**
 * A common AWT or SWT mouse listener interface used to specify mouseclick event collaborators.
 */
public interface IMouseListener
{
  /**
   * Callback method invoked when a mouse button is double-clicked.
   *
   * @param mouseEvent The event which caused this callback to be invoked.
   */
  public void mouseDoubleClick( MouseEvent mouseEvent );

  /**
   * Callback method invoked when a mouse button is pressed.
   *
   * @param mouseEvent The event which caused this callback to be invoked.
   */
  public void mouseDown( MouseEvent mouseEvent );

  /**
   * Callback method invoked when a mouse button is released.
   *
   * @param mouseEvent The event which caused this callback to be invoked.
   */
  public void mouseUp( MouseEvent mouseEvent );
}
