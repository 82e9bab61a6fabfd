package com.ellelia.xtest.common.ui.chooser;

/**
 * Listener called if something has happened in Chooser class. 
 */
public interface IChooserListener {

 
  /**
   * Called when change button has been pressed (and some elements has been selected). 
   * Returned value will be set
   */
  String changePressed(String sOldValue, IChooserItem[] aSelectedItems);
}
