package com.ellelia.xtest.common.ui.xeditors;

/**
 * Radio button.
 *
 */
public interface IXRadioButton extends IXEditor {

  /**
   * Marks this radio button as selected. If other radio button was selected previously, it will be
   * cancelled.
   */
  public void setSelected();

  /**
   * Returns true if this radio button is selected.
   *
   * @return True if this radio button is selected.
   */
  public boolean isSelected();

  /**
   * Returns name of this option.
   *
   * @return Name of this option.
   */
  public String getOptionName();

}
