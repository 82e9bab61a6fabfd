package com.ellelia.xtest.common.ui.xeditors;

/**
 * Checkbox control.
 *
 */
public interface IXCheckBox extends IXEditor {

  /**
   * Sets new value for the check box.
   *
   * @param isChecked Is the check box checked?
   */
  public void setValue( boolean isChecked );

  /**
   * Returns true if this check box is checked and false otherwise.
   *
   * @return True is check box is checked and false otherwise.
   */
  public boolean getValue();

}
