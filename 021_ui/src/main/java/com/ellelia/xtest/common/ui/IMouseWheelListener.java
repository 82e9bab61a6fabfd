/*
 * Callback contract for scroll notifications, given a MouseEvent with source and position.
 */
package com.ellelia.xtest.common.ui;

public interface IMouseWheelListener {
  public void mouseScrolled( MouseEvent evt );
}
