package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;

/**
 * Group of {@link IXRadioButton}s. Helps simplify the code and use only one instance to control this group.
 *
 */
public interface IXRadioGroup {

  /**
   * Returns all radio buttons from this group.
   *
   * @return List of radio buttons in this group.
   */
  public IXRadioButton[] getRadioButtons();

  /**
   * Returns the selected option in this group. Options are counted from 0,1..n.
   *
   * @return Number of selected radio button or <code>-1</code> if none of radio buttons is
   * selected.
   */
  public int getSelected();

  /**
   * Adds listener for this group.
   *
   * @param listener The listener which will be notified when a radio button change happened.
   */
  public void addPropertyChangeListener( IParasoftPropertyChangeListener listener );

  /**
   * Sets enabled flag for all radio buttons within this group.
   *
   * @param enabled <code>true</code> if all radio buttons contained in this control should be enabled.
   */
  void setEnabled( boolean enabled );
}
